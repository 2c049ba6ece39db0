import javax.microedition.lcdui.Canvas;

/**
 * A car on the Course, driven by the key held: '6' speeds up, '4' brakes. Positions are 12-bit
 * fixed point and speed is the distance per 20 ms substep.
 */
final class Car {
    /**
     * Three cells a substep. RaceView's camera trails the car by 500 ms of its travel, so at this
     * speed the car stays on a 176-pixel screen.
     */
    static final int TOP_SPEED = 12288;
    /** How long a collapsible row holds once the car rolls onto it, in ms. */
    static final int COLLAPSE_MS = 300;
    /** How far below the ground a gap's bottom lies: 48 cells. */
    static final int GAP_DEPTH = 48 << 12;

    /**
     * Positions are 12-bit fixed point, so posX >> 12 is in pixels. y grows downward.
     */
    int posX;
    int posY;
    int speed;
    int lean;
    /**
     * Always equal to posX after an update. Scheduler ranks the cars by it.
     */
    int lapProgress;
    /**
     * 0 while racing. Any other value makes update brake and stops the race clock.
     */
    int state;
    int place = 1;
    boolean crashed;
    final int[] trackIndex = new int[1];
    final int segmentCount = 5;
    final boolean[] hit = new boolean[segmentCount];
    /**
     * Thirteen slots, -1 meaning free. markPickup fills them in order and nothing in Car frees
     * them.
     */
    final int[] pickupSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    private int ground;
    private int fallSpeed;

    Car() {
        // A new car starts at x 0 on section 0's ground.
        posY = ground = Course.groundAt(0);
    }

    void update(int dt) {
        // crashed holds for one update only: it is true just on the update that hit a gap's
        // bottom.
        crashed = false;
        // Once finished, the car brakes to a stop in the run-out.
        int key = state == 0 ? Display.key : Canvas.KEY_NUM4;
        if (key == Canvas.KEY_NUM6) {
            // 12 a ms, so a 20 ms substep adds 240. Reaching TOP_SPEED from rest takes about 1 s.
            speed = Math.min(TOP_SPEED, speed + 12 * dt);
            lean = Math.min(16384, lean + 16 * dt);
        } else {
            // Coasting loses 3 a ms and braking 40 a ms, never below 0.
            speed = Math.max(0, speed - (key == Canvas.KEY_NUM4 ? 40 : 3) * dt);
            // Lean eases off by dt/256 of itself: 16384 with dt 100 loses 6400.
            lean = Math.max(0, lean - lean * dt / 256);
        }
        // speed is per 20 ms, so it is scaled by dt/20: speed 240 over 20 ms moves 240.
        posX += speed * dt / 20;
        lapProgress = posX;

        // The scan finds the last section whose start is at or before posX, and stops at the last
        // section.
        int section = 0;
        while (section < Course.sections.length - 1 && Course.sectionAt(section + 1) <= posX) {
            ++section;
        }
        ground = Course.groundAt(section);

        int row = trackIndex[0] = posX >> Course.ROW_SHIFT;
        // The countdown starts only from 0, so rolling on a row that is already counting down
        // leaves it alone.
        if (row >= Course.startIndex && row <= Course.endIndex && Course.pickupStates[0][row] == 0) {
            Course.pickupStates[0][row] = COLLAPSE_MS;
        }

        // Once falling, the car keeps falling even after it has left the gone row.
        if (fallSpeed > 0 || (Course.rowFlags[0][row] & 1) != 0) {
            // Gravity adds 448 to the fall speed every 20 ms.
            fallSpeed += 448 * dt / 20;
            posY += fallSpeed * dt / 20;
            if (posY >= ground + GAP_DEPTH) {
                // The car hits the gap's bottom and is put back on the road past the gap.
                crashed = true;
                fallSpeed = 0;
                // Shift binds looser than +, so this is row endIndex + 1, the first row past the
                // collapsible ones: on track 0, 56 << 16.
                posX = Course.endIndex + 1 << Course.ROW_SHIFT;
                posY = ground;
            }
        } else {
            posY = ground;
        }
    }

    boolean isPitted() {
        // Larger y is lower, so the car is pitted while it is below its ground.
        return posY > ground;
    }

    /** Part s of the car: five points 4 cells apart along it. */
    int xAt(int s) {
        // This is (s - 2) << 14, i.e. 4 cells a part: s = 0 is 8 cells behind posX and s = 4 is 8
        // cells ahead.
        return posX + (s - 2 << 14);
    }

    int yAt(int s) {
        return posY;
    }

    /** Marks part s hit; a newly hit part puts its pickup into the first free slot. */
    void markPickup(int s, boolean on) {
        // The loop runs only for a part newly turned on. If all 13 slots are full, the pickup is
        // lost.
        for (int i = 0; on && !hit[s] && i < pickupSlots.length; ++i) {
            if (pickupSlots[i] < 0) {
                pickupSlots[i] = s;
                break;
            }
        }
        // Set after the loop, which needs the part's old state.
        hit[s] = on;
    }

    int boostCount() {
        int n = 0;
        // Counts filled slots, so turning a part off does not lower it.
        for (int i = 0; i < pickupSlots.length; ++i) {
            if (pickupSlots[i] > -1) {
                ++n;
            }
        }
        return n;
    }

    int getPlace() {
        return place;
    }
}
