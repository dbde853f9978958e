/**
 * Holds one static GameEngine, created only in mode 2, and forwards play, stop and setVolume to
 * it; other modes do nothing. Bits 20 to 23 of a sound code give its event. Event 1 always plays,
 * while events 0 and 2 skip a repeat of the last sound that is still playing. Playback exceptions
 * are ignored.
 */
public class GameController {

	public static GameEngine player = null;
	private static int mode = 0;
	static int lastSound = 0;

	
	public GameController(int newMode, int sounds) {

		mode = newMode;

		switch (mode) {
				
			case 2: // MMAPI players
				player = new GameEngine(sounds);
				break;
		}
	}

	public boolean isAvailable() {
		return player.isAvailable();
	}

	public void play(int sound, int volume) {
		boolean playing = false;
		int event = (sound & 0xf00000) >> 20;

		if (mode == 2) playing = player.isPlaying();

		if ((event == 1) || ((event == 2) || (event == 0)) && ((lastSound != sound) || ((lastSound == sound) && (!playing)))) {
			if (mode == 2) {
				try {
					player.play(sound, volume);
				}
				catch (Exception e) {	}				
			}

			lastSound = sound;
		}
	}

	public void stop() {
		switch (mode) {
			case 2:
				player.stop();
				break;
		}
	}
	
	public void setVolume(int volume, boolean first) {
		switch(mode)	{
			case 2: 
				player.setVolume(volume); 
				break;
		}
	}
}
