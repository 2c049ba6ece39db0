import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's Canvas: sets up each race, runs the game loop and keeps the key held. */
final class Screen extends Canvas implements Runnable {
    static int width;
    static int height;
    static final Painter painter = new Painter();

    final RaceView view = new RaceView();

    Screen() {
        // Set before reading the size, so width and height cover the whole display.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        Display.smallFont = new Font(javax.microedition.lcdui.Font.SIZE_SMALL);
        Display.bigFont = new Font(javax.microedition.lcdui.Font.SIZE_LARGE);
        Display.hudFont = new Font(javax.microedition.lcdui.Font.SIZE_MEDIUM);
        // One record per course, so races cycle through every track.
        Display.records = new Display.Record[Tables.courses.length];
        for (int t = 0; t < Display.records.length; ++t) {
            Display.records[t] = new Display.Record(t);
        }
        // Runs here so that Game.car exists before the loop thread starts.
        newRace();
    }

    /** Lays out the race of Display.recordIndex and puts a new car at its start. */
    void newRace() {
        RaceView.resetRaceState(0);
        view.resetFinish();
        // loadScreen(1) sets the track from recordIndex and builds its course. loadScreen(0) lays
        // markers over that course's open sections, so it must come after.
        view.loadScreen(1);
        view.loadScreen(0);
        view.loadScreen(5);
        RaceView.resetRaceState(-1);
        view.updateTrackPosition();
        // The finish line is the start of the last section; the rest of the course is the run-out.
        view.finishThreshold = Course.sectionAt(Course.sections.length - 1);
        // A fresh car each race. start hands it to Scheduler as cars[0].
        Game.car = new Car();
        view.start(Game.car, null);
    }

    /** One frame of the game loop; after the finish, finishStep counts the pause before the next race. */
    void step(int dt) {
        view.tick(dt);
        view.layoutCamera(true);
        view.updateCamera(dt);
        // finishStep is -1 while racing.
        if (view.finishStep > -1) {
            // State 1 makes the car brake and stops the race clock.
            Game.car.state = 1;
            view.finishStep += dt;
            // The next race starts once more than 3000 ms have passed since the finish.
            if (view.finishStep > 3000) {
                // After the last record, the races start again at record 0.
                Display.recordIndex = (Display.recordIndex + 1) % Display.records.length;
                newRace();
            }
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // A stalled frame counts as at most 100 ms, so that the car never leaps off the course.
            step((int) Math.min(100, now - last));
            last = now;
            repaint();
            // Waits for the paint, so painting never overlaps the next step.
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the game loop.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        view.paintBackdrop(g);
        view.paint(g);
        view.paintHud(g);
    }

    protected void keyPressed(int keyCode) {
        // Only one key is tracked. '*' and '#' also become the held key.
        Display.key = keyCode;
        if (keyCode == KEY_STAR) {
            // Flips the HUD style between 0 and 1.
            Settings.hudStyle ^= 1;
        } else if (keyCode == KEY_POUND) {
            Options.showTimer = !Options.showTimer;
        }
    }

    protected void keyReleased(int keyCode) {
        // Releasing any key clears it, even while another is still down.
        Display.key = 0;
    }

    /** Unbinds the painter and gives the whole screen back as the clip. */
    static void release(Graphics g) {
        painter.bind(null);
        g.setClip(0, 0, width, height);
    }
}
