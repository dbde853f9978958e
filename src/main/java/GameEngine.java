/*
 * Keeps one prefetched MMAPI player per sound, built at construction from resources numbered from
 * 0, and plays at most one of them at a time through current. play stops and rewinds the previous
 * sound, rebuilds a player that has closed, sets the loop count and the volume, then starts it.
 * stop and setVolume act only on current, and isPlaying reads that player's state. A sound that
 * fails to load leaves a null slot and clears available.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Sound player: one MMAPI player for each of the game's MIDI sounds, /snd0.mid and on */
public class GameEngine {

    /**
     * Slot i holds the player for the resource "/snd" + i + ".mid"; a failed load leaves null in
     * that slot.
     */
    Player[] players;
    /**
     * Stays set after stop, so isPlaying has to check the player's state rather than test for
     * null.
     */
    private Player current = null;
    private boolean available = true;

    public GameEngine(int size) {
        players = new Player[size];
        for (int i = 0; i < size; i++) {
            players[i] = createPlayer(i);
            if (players[i] == null) {
                available = false;
            }
        }
    }

    /**
     * Returns null when the device cannot play the sound: it refuses it, or hands back a player
     * that is already closed.
     */
    private Player createPlayer(int sound) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream("/snd" + sound + ".mid"), "audio/midi");
            // realize comes before prefetch, so the player is ready before play starts it; an
            // exception in either step also ends in null.
            if (player.getState() != Player.CLOSED) {
                player.realize();
                player.prefetch();
                return player;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** True when every sound has a player. */
    public boolean isAvailable() {
        return available;
    }

    public boolean isPlaying() {
        return current != null && current.getState() == Player.STARTED;
    }

    /**
     * Stops what plays and starts sound id & 0xff, looping as bits 8-15 say (0 forever). A player
     * closed at the end of its last loop is created again.
     */
    public void play(int id, int volume) throws Exception {
        // Stopping first also lets setLoopCount below succeed, because MMAPI refuses it on a
        // started player.
        stop();
        int sound = id & 0xff;
        if (players[sound].getState() == Player.CLOSED) {
            players[sound] = createPlayer(sound);
        }
        current = players[sound];
        // Bits 8 to 15 give the loop count: id 0x10d plays sound 13 once, while 0x0d gives 0 and
        // so -1, which loops until stopped.
        int loops = (id & 0xff00) >> 8;
        current.setLoopCount(loops == 0 ? -1 : loops);
        setVolume(volume);
        current.start();
    }

    public void stop() {
        if (current != null) {
            try {
                current.stop();
                // Rewinds so that the next start of this player begins at the start; failures here
                // are ignored.
                current.setMediaTime(0);
            } catch (Exception e) {
            }
        }
    }

    /** Sets the volume, 0 to 100, of the sound playing. */
    public void setVolume(int volume) {
        if (current != null) {
            // On a device without a volume control the level stays as it is.
            VolumeControl control = (VolumeControl) current.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
