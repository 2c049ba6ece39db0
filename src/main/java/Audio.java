/** The volume of the game's sound, 0 to 100. */
final class Audio {
    static int volume = 100;

    /** Sets the volume from a level of 0 to 6120. */
    static void fade(int level) {
        // Integer division maps 0..6120 onto 0..100: 6120 gives 100, 3060 gives 50, and anything
        // under 62 gives 0.
        volume = level * 100 / 6120;
    }
}
