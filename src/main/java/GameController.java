public class GameController {

	public static GameEngine engine = null;
	private static int mode = 0;
	static int lastValue = 0;

	
	public GameController(int newMode, int size) {

		mode = newMode;

		switch (mode) {
				
			case 2: // peg solitaire mode
				engine = new GameEngine(size);
				break;
		}
	}

	public boolean isFinished() {
		return engine.isFinished();
	}

	public void move(int val, int val2) {
		boolean b = false;
		int event = (val & 0xf00000) >> 20;

		if (mode == 2) b = engine.isProcessing();

		if ((event == 1) || ((event == 2) || (event == 0)) && ((lastValue != val) || ((lastValue == val) && (!b)))) {
			if (mode == 2) {
				try {
					engine.move(val, val2);
				}
				catch (Exception e) {	}				
			}

			lastValue = val;
		}
	}

	public void reset() {
		switch (mode) {
			case 2:
				engine.reset();
				break;
		}
	}
	
	public void select(int xdir, boolean undoCapability) {
		switch(mode)	{
			case 2: 
				engine.select(xdir); 
				break;
		}
	}
}
