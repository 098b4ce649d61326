/**
 * What the player has achieved over all games.
 */
public final class GameProgress {
    // Set once the game has been played to its end.
    public static boolean completed;
}
