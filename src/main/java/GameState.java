import javax.microedition.lcdui.Graphics;

/** The race overlay: the race clock, and the course and car drawn where the camera puts them. */
final class GameState {
    private Car car;
    private int time;
    private boolean running;

    void prepare() {
        // The clock stays stopped until start.
        time = 0;
        running = false;
    }

    void setMode(int trackId) {
        Config.mode = trackId;
        // Building the course also resets all its rows.
        Course.build(trackId);
    }

    void start() {
        running = true;
    }

    void setCar(Car car) {
        this.car = car;
    }

    /** Runs the clock until the car has finished, and writes it to Game.label as m:ss:cc. */
    void update(int dt) {
        // The clock stops for good once the car's state leaves 0, even while running.
        if (running && car.state == 0) {
            time += dt;
        }
        int cs = time / 10;
        // Centiseconds to m:ss:cc. 61230 ms gives cs 6123, which prints "1:01:23". Minutes are not
        // padded.
        Game.label = cs / 6000 + ":" + cs / 1000 % 6 + cs / 100 % 10 + ":" + cs / 10 % 10 + cs % 10;
    }

    /**
     * Draws the course's rows and the car. The world point (smoothX, -smoothY), in pixels, lands
     * on the screen at (cameraX, cameraY), in 12-bit fixed point.
     */
    void render(float smoothX, float smoothY, int cameraX, int cameraY) {
        Graphics g = Screen.painter.g;
        // left is the screen x of world x 0, in pixels.
        int left = (cameraX >> 12) - (int) smoothX;
        int top = (cameraY >> 12) + (int) smoothY;
        for (int i = 0; i < Course.sections.length; ++i) {
            // Rows are 16 pixels, so each section covers the rows from its start up to the next
            // section's start.
            for (int j = Course.sectionAt(i) >> Course.ROW_SHIFT; j < Course.sectionAt(i + 1) >> Course.ROW_SHIFT; ++j) {
                // Rows whose bit 0 is set are gone and left undrawn.
                if ((Course.rowFlags[0][j] & 1) == 0) {
                    // Collapsible rows are brown, rows of marker sections yellow, and all others
                    // grey.
                    g.setColor(j >= Course.startIndex && j <= Course.endIndex ? 0x996633 : Course.isOpen(i) ? 0xFFCC00 : 0x707070);
                    // rowPos is in fixed point and adds to the ground, so a falling row draws
                    // lower.
                    g.fillRect(left + (j << 4), top + (Course.groundAt(i) + Course.rowPos[0][j] >> 12), 16, 8);
                }
            }
        }
        g.setColor(0xE00000);
        // A 16 x 8 box centred on posX, with its bottom edge on posY.
        g.fillRect(left + (car.posX >> 12) - 8, top + (car.posY >> 12) - 8, 16, 8);
    }
}
