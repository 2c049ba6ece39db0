/** The course being raced, built from Tables.courses: its sections, and its rows of 16 pixels. */
final class Course {
    /** A row is 16 cells: 1 << 16 in 12-bit fixed point. */
    static final int ROW_SHIFT = 16;

    static int[] sections;
    static int[][] pickupStates;
    static int[][] rowSpeed;
    static int[][] rowPos;
    static int[][] rowFlags;
    static int startIndex = -1;
    static int endIndex = -1;

    private static int[] data;

    static void build(int track) {
        data = Tables.courses[track];
        // Three header ints, then three per section: track 0's 24 ints give 7 sections.
        sections = new int[(data.length - 3) / 3];
        for (int i = 0; i < sections.length; ++i) {
            // Pixels to 12-bit fixed point.
            sections[i] = data[3 + 3 * i] << 12;
        }
        startIndex = data[1];
        endIndex = data[2];
        // reset sizes the row arrays from data, so data must be set first.
        reset();
    }

    /** Where section i starts; at i == sections.length, the course's end. */
    static int sectionAt(int i) {
        // Past the last section this gives the course's end, which bounds the section scans in Car
        // and GameState.
        return i < sections.length ? sections[i] : data[0] << 12;
    }

    /** The ground line of section i. */
    static int groundAt(int i) {
        return data[4 + 3 * i] << 12;
    }

    static boolean isOpen(int i) {
        return data[5 + 3 * i] != 0;
    }

    /** Once car c has finished, no more rows fall away. */
    static boolean isBlocked(int c) {
        // Scheduler.cars[c] must be non-null.
        return Scheduler.cars[c].state != 0;
    }

    /** Puts every row back in place. */
    static void reset() {
        // One row per 16 pixels of course: track 0's 2400 gives 150 rows, all zeroed.
        int rows = data[0] >> 4;
        pickupStates = new int[1][rows];
        rowSpeed = new int[1][rows];
        rowPos = new int[1][rows];
        rowFlags = new int[1][rows];
    }
}
