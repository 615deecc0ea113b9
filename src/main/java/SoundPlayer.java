import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds /snd/id.mid through MMAPI, and a short tone for id -1. Where the machine has
 * no sound device the players fail, and it stays quiet.
 */
public class SoundPlayer {
    private Player player;
    /**
     * When false, play does nothing at all, the short tone included.
     */
    private boolean enabled = true;

    /** Plays sound id, loops times, or without end for -1. */
    void play(int id, int loops) {
        if (!enabled) {
            return;
        }
        try {
            if (id == -1) {
                // MMAPI's playTone takes a MIDI note, a length in ms and a volume of 0 to 100. It
                // leaves the current player running.
                Manager.playTone(84, 60, 60);
                return;
            }
            // One player at a time: a new sound closes the one playing.
            stop();
            player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + id + ".mid"), "audio/midi");
            player.realize();
            // -1 loops without end. MMAPI rejects 0 with an exception, and then nothing plays.
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            // After any failure no player is kept, so stop has nothing to close.
            player = null;
        }
    }

    void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
                // already gone
            }
            player = null;
        }
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }
}
