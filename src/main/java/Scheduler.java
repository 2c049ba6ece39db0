/** Steps the race in 20 ms substeps and ranks its cars. */
final class Scheduler {
    /**
     * Entries may be null; advance skips them.
     */
    static Car[] cars = {};

    private static int held;

    static void setCars(Car[] race) {
        cars = race;
    }

    /** Adds dt ms, sped up by 1 << shift, and extra ms, to the clock; 0 and 0 run in real time. */
    static void advance(int dt, int shift, int extra) {
        // Leftover ms carry into the next call: 30 then 30 gives 1 step, then 2. With dt 10, shift
        // 1 and extra 40, it gives 60 ms, which is 3 steps.
        held += (dt << shift) + extra;
        RaceView.updateSteps = held / 20;
        held %= 20;
        for (int i = 0; i < cars.length; ++i) {
            if (cars[i] != null) {
                // Place is 1 plus the number of cars strictly ahead, so tied cars share a place.
                cars[i].place = 1;
                for (int j = 0; j < cars.length; ++j) {
                    if (cars[j] != null && cars[j].lapProgress > cars[i].lapProgress) {
                        ++cars[i].place;
                    }
                }
            }
        }
    }

    static void reset() {
        // Drops any carried ms.
        held = 0;
    }
}
