/*
 * Checks sound from the title. The title music player is started and is not restarted when asked
 * for again, stopSound stops it, a request the test expects to be silent plays nothing, and a
 * jingle starts. Then '*' turns sound off, which stops the current sound and blocks later ones.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void titleMusicPlaysOnceUntilResetAndStarTogglesSound() throws Exception {
        Phone.start();
        assertEquals("the null sound device lets every sound load", 2, GameCanvas.audioMode);
        Player music = GameController.player.players[1];
        assertEquals(Player.STARTED, music.getState());
        Thread.sleep(500);
        long played = music.getMediaTime();
        Phone.screen.playSound(1);
        assertTrue("the same music asked again goes on", music.getMediaTime() >= played);
        Phone.screen.stopSound();
        assertFalse(GameController.player.isPlaying());
        Phone.screen.playSound(0x100105);
        assertFalse("no effects in the music setting", GameController.player.isPlaying());
        Phone.screen.playSound(0x10d);
        // The low byte of 0x10d is 13, the slot checked here.
        assertEquals("a jingle starts", Player.STARTED, GameController.player.players[13].getState());
        Phone.press('*');
        assertFalse("star turns sound off", GameCanvas.soundOn);
        assertFalse(GameController.player.isPlaying());
        Phone.screen.playSound(0x10d);
        assertFalse("nothing plays when off", GameController.player.isPlaying());
    }
}
