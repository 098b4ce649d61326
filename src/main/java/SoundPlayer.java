import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sounds, kept as the bytes of their resources and played one at a time.
 */
public final class SoundPlayer {
    // Sound on or off, as the player chose.
    public static boolean enabled;
    /**
     * Indexed by sound id, so ids run from 0 to 255.
     */
    public static byte[][] sounds = new byte[256][];
    private static Player player;
    private static int volume = 100;
    // The sound play last started (-1: none) and its loop count; stop keeps them for resume, since
    // a stopped player cannot start again.
    private static int current = -1;
    private static int currentLoops;
    private static int stopped = -1;
    private static int stoppedLoops;

    /** Keeps the sound's resource bytes; call it while the sound's data file is cached. */
    public static void loadSound(int id) {
        sounds[id] = GameCanvas.readResource(id);
    }

    /** Plays a sound once in place of the one playing; nothing plays while sound is off. */
    public static void play(int id) {
        play(id, 1);
    }

    /** Plays sound id loops times; -1 repeats it until it is stopped. */
    public static void play(int id, int loops) {
        if (!enabled || id < 0 || sounds[id] == null) {
            return;
        }
        // The previous player is closed first, so at most one player exists.
        reset();
        current = id;
        currentLoops = loops;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            // Each play makes a new player, so the stored volume is applied to it again.
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            // A phone that cannot play the sound stays silent.
            player = null;
        }
    }

    /** Frees the last sound before a location's music starts. */
    public static void prepare() {
        reset();
    }

    public static void stop() {
        if (current != -1) {
            stopped = current;
            stoppedLoops = currentLoops;
            current = -1;
        }
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // A player that fails to stop is dropped without being closed.
                player = null;
            }
        }
    }

    /** Stops and frees the playing sound; the loaded sounds stay. */
    public static void reset() {
        stop();
        // The halted sound is forgotten, so resume after reset plays nothing.
        stopped = -1;
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** Whether a sound was started and not stopped since. */
    public static boolean isPlaying() {
        return current != -1;
    }

    /** Starts again the sound that stop halted, at volume level (0 to 100). */
    public static void resume(int level) {
        if (stopped != -1) {
            play(stopped, stoppedLoops);
            // The level replaces the stored volume for this sound and for later ones.
            setVolume(level);
        }
    }

    /** Sets the volume, 0 to 100, of this and later sounds. */
    public static void setVolume(int level) {
        // Clamped to the range, so 150 gives 100 and -5 gives 0.
        volume = Math.min(100, Math.max(0, level));
        VolumeControl control = player == null ? null : (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }
}
