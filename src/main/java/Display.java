/** The game's display state: the key held, its fonts and the races it runs. */
final class Display {
    /**
     * The last key pressed, or 0 once any key is released.
     */
    static int key;
    static Font smallFont;
    static Font bigFont;
    static Font hudFont;
    static Record[] records;
    /**
     * Index into records, and so the track of the next race. Screen.step wraps it.
     */
    static int recordIndex;

    static int width() {
        return Screen.width;
    }

    /** One race: the track it is run on. */
    static final class Record {
        final int trackId;

        Record(int trackId) {
            this.trackId = trackId;
        }
    }
}
