/** The game's data: the backdrop's colours and the courses, one per track. */
final class Tables {
    /** The backdrop's two tile colours, cellTable[0][track] and cellTable[1][track]. */
    static final int[][] cellTable = {
        {0x203048, 0x402020},
        {0x2C4060, 0x583030}
    };

    /**
     * Each course in pixels: its end, its first and last collapsible rows (16 pixels each), then
     * each section's start x, ground y and whether a marker run is laid over it (1) or not (0).
     */
    static final int[][] courses = {
        {2400, 48, 55, 0, 0, 0, 480, 0, 1, 576, 0, 0, 1040, -16, 0, 1360, 8, 0, 1760, 0, 0, 2208, 0, 0},
        {2800, 60, 67, 0, 0, 0, 400, -10, 0, 560, -10, 1, 640, -10, 0, 1200, 6, 0, 1600, -10, 0, 2080, 0, 0, 2560, 0, 0}
    };
}
