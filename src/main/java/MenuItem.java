/**
 * Holds one menu entry: a text, an integer value and a selected flag, plus optional extra, flag
 * and label fields. Each setter assigns the three common fields and at most one optional field,
 * leaving the others as they were, while setFlag and setExtra each change a single optional field.
 */
class MenuItem {

    public String text = "";
    public int value = 0;
    public boolean selected = false;
    public int extra = 0;
    public boolean flag = false;
    public String label = "";

    /**
     * Leaves extra, flag and label at their defaults of 0, false and empty.
     */
    MenuItem() {
        text = "";
        value = 0;
        selected = false;
    }

    public void setAll(String text, int value, boolean selected) {
        this.text = text;
        this.value = value;
        this.selected = selected;
    }

    public void setWithExtra(String text, int value, boolean selected, int extra) {
        this.text = text;
        this.value = value;
        this.selected = selected;
        this.extra = extra;
    }

    public void setWithFlag(String text, int value, boolean selected, boolean flag) {
        this.text = text;
        this.value = value;
        this.selected = selected;
        this.flag = flag;
    }

    public void setWithLabel(String text, int value, boolean selected, String label) {
        this.text = text;
        this.value = value;
        this.selected = selected;
        this.label = label;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }
}
