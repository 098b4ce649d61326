/**
 * The game's sounds, kept as the bytes of their resources.
 */
public final class SoundPlayer {
    public static byte[][] sounds = new byte[256][];

    /** Keeps the sound's resource bytes; call it while the sound's data file is cached. */
    public static void loadSound(int id) {
        sounds[id] = GameCanvas.readResource(id);
    }
}
