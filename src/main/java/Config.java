/** The track last selected. */
final class Config {
    /**
     * Index into Tables.courses, written by GameState.setMode.
     */
    static int mode;
}
