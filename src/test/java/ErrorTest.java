/*
 * Gives loadImage a stream whose every read fails, and checks that it returns null and that red
 * pixels show in the top 40 rows half a second later.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ErrorTest {

    @Test
    public void aResourceThatCannotBeReadShowsItsMessageInRed() throws Exception {
        Phone.start();
        InputStream broken = new InputStream() {
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        };
        assertNull(Phone.screen.loadImage(broken, new byte[16]));
        Thread.sleep(500);
        assertTrue(Phone.count(0xff0000, 0, 0, 176, 40) > 0);
    }
}
