/*
 * Tests RaceView through a full Screen on a MicroEmulator J2SE device. Each test builds a new
 * Screen, which lays out the race of Display.recordIndex, and drives it by calling step, tick or
 * paint directly. No game thread runs. RaceView's private state is read by reflection. The tests
 * cover the camera, the marker run layout, labels, the race clock, the finish and restart,
 * collapsing rows, painting and RaceView's static helpers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** RaceView, tested through the race as Screen sets it up on MicroEmulator's device. */
public class RaceViewTest {
    @BeforeClass
    public static void device() throws Exception {
        // The device is set once for the class, so that Canvas, Font and Image have a display,
        // fonts and input method behind them.
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            final InputMethod input = new J2SEInputMethod();

            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources such as "/strings.txt" and "/id.png" are looked up through Game's class.
            public InputStream getResourceAsStream(String name) { return Game.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, Game.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    Screen screen;
    RaceView view;
    Car car;

    @Before
    public void start() {
        // These statics outlive a test, and the Screen constructor reads them when it starts its
        // race, so they are reset first.
        Display.key = 0;
        Display.recordIndex = 0;
        Settings.hudStyle = 0;
        Options.showTimer = true;
        RaceView.paused = false;
        // The constructor runs newRace, so Game.car is this race's car and view is its RaceView.
        screen = new Screen();
        view = screen.view;
        car = Game.car;
    }

    /** A private field of RaceView. */
    Object get(String name) throws Exception {
        Field f = RaceView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    int at(String name) throws Exception {
        Object value = get(name);
        // Some of RaceView's values are held in one-element int arrays; this reads either kind.
        return value instanceof int[] ? ((int[]) value)[0] : ((Integer) value).intValue();
    }

    /** Runs the game loop at 40 ms a frame until the car is past x pixels, or 10 s have gone. */
    void driveTo(int x) {
        // 10 s at 40 ms a frame is at most 250 steps. The loop gives up early if the car never
        // gets past x, for example with no key held.
        for (int t = 0; t < 10000 && car.posX < x << 12; t += 40) {
            screen.step(40);
        }
    }

    @Test
    public void startHandsOnTheCarAndSnapsTheCamera() throws Exception {
        // start hands the car to Scheduler as cars[0], with slot 1 left empty.
        assertSame(car, Scheduler.cars[0]);
        assertNull(Scheduler.cars[1]);
        // The camera starts at the screen's centre, in 12-bit fixed point.
        assertEquals(Screen.width / 2 << 12, at("cameraX"));
        assertEquals(Screen.height / 2 << 12, at("cameraY"));
        // The overlay follows this car: once it has finished, the clock stands.
        car.state = 1;
        view.tick(500);
        assertEquals("0:00:00", Game.label);
    }

    @Test
    public void loadScreen0LaysAMarkerRunOverEachStretchOfOpenSections() throws Exception {
        // Track 0 has one open section, from 480 to 576, so there is one checkpoint.
        assertEquals(1, at("checkpointCount"));
        // Track 0's run is 96 pixels from 480: an 8-pixel cap, then 5 bars of 16.
        int[] types = ((int[][]) get("segmentTypes"))[0];
        // Positions are in 12-bit fixed point. crossPos is the run's start, 480.
        assertArrayEquals(new int[] {0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 3}, types);
        int[] positions = ((int[][]) get("segmentPositions"))[0];
        assertEquals(488 << 12, positions[0]);
        assertEquals(496 << 12, positions[2]);
        assertEquals(568 << 12, positions[11]);
        assertEquals(480 << 12, at("crossPos"));
    }

    @Test
    public void loadScreen1And5SetTheTrackAndThePickupLabels() throws Exception {
        // Reloading screen 1 after the switch to record 1 builds track 1's course, whose end is
        // 2800.
        Display.recordIndex = 1;
        view.loadScreen(1);
        assertEquals(1, Config.mode);
        assertEquals(2800 << 12, Course.sectionAt(Course.sections.length));
        view.loadScreen(5);
        String[] labels = (String[]) get("pickupLabels");
        assertEquals("BOOST", labels[0]);
        assertEquals("NITRO", labels[1]);
        assertNull(labels[7]);
        assertEquals("SUPER", labels[16]);
    }

    @Test
    public void tickDrivesTimesFinishesAndRestartsThePausedCourse() throws Exception {
        Display.key = Canvas.KEY_NUM6;
        // The first 100 ms show as 10 centiseconds.
        view.tick(100);
        assertTrue(car.posX > 0);
        assertEquals("0:00:10", Game.label);
        Display.key = 0;
        // 100 + 61130 = 61230 ms, which is 6123 cs. That gives 1 minute, then 6123 / 1000 % 6 = 0
        // and 61 % 10 = 1 for the seconds, and 23 for the centiseconds.
        view.tick(61130);
        assertEquals("1:01:23", Game.label);

        // The finish needs posX strictly past finishThreshold; standing on it is not enough.
        car.posX = view.finishThreshold;
        view.tick(20);
        assertEquals(-1, view.finishStep);
        car.posX = view.finishThreshold + 1;
        view.tick(20);
        assertEquals(0, view.finishStep);

        Course.rowFlags[0][50] = 1;
        Course.pickupStates[0][50] = 40;
        car.posX = 0;
        // After a pause, the next tick restarts the course: it unpauses, clears finishStep, and
        // puts back the row that had fallen.
        RaceView.paused = true;
        view.tick(20);
        assertFalse(RaceView.paused);
        assertEquals(-1, view.finishStep);
        assertEquals(0, Course.rowFlags[0][50]);
        assertEquals(0, Course.pickupStates[0][50]);
    }

    @Test
    public void theFinishStartsTheNextRecordsRaceAfterAPause() throws Exception {
        car.posX = view.finishThreshold + 1;
        // The finish is seen in this step's tick. The step then sets state 1, which stops the
        // clock, and adds 40 to finishStep.
        screen.step(40);
        assertEquals(1, car.state);
        String label = Game.label;
        // finishStep reaches 2040, which is still under the 3000 needed.
        screen.step(2000);
        assertEquals(label, Game.label);
        assertSame(car, Game.car);
        // finishStep reaches 3040, past 3000, so the next record's race, on track 1, begins with a
        // new car.
        screen.step(1000);
        assertNotSame(car, Game.car);
        assertEquals(1, Display.recordIndex);
        assertEquals(1, Config.mode);
        assertEquals(-1, view.finishStep);
        // Track 1's only open section starts at 560.
        assertEquals(1, at("checkpointCount"));
        assertEquals(560 << 12, at("crossPos"));
    }

    @Test
    public void layoutCameraFliesTheMarkerAndDropsTheCollapsingRows() throws Exception {
        Display.key = Canvas.KEY_NUM6;
        // At 470 pixels the car has not yet reached the run at 480; by 490 it has.
        driveTo(470);
        assertEquals(0, at("crossingFlags"));
        driveTo(490);
        assertEquals(1, at("crossingFlags"));
        assertFalse(((Boolean) get("bounceUsed")).booleanValue());
        // Steps at most 2 s of frames, waiting for bounceUsed to turn true.
        for (int t = 0; t < 2000 && !((Boolean) get("bounceUsed")).booleanValue(); t += 40) {
            screen.step(40);
        }
        assertTrue(((Boolean) get("penaltyActive")).booleanValue());
        // The penalty's timer starts at 1000 ms.
        assertEquals(1000, at("resetTimerMs"));
        assertEquals(0, car.boostCount());
        driveTo(600);
        // By 600 pixels, parts 3 and 4 are hit, and each takes a pickup slot.
        assertTrue(car.hit[3] && car.hit[4]);
        assertEquals(2, car.boostCount());

        // Braking on the collapsible rows (48 to 55): the row under the car counts down and falls.
        driveTo(760);
        Display.key = Canvas.KEY_NUM4;
        boolean countedDown = false;
        // Stops when the car crashes or 3 s have gone, noting whether the row under the car was
        // ever partway through its count.
        for (int t = 0; t < 3000 && !car.crashed; t += 40) {
            screen.step(40);
            int state = Course.pickupStates[0][car.trackIndex[0]];
            countedDown |= state > 0 && state < Car.COLLAPSE_MS;
        }
        int row = car.trackIndex[0];
        assertTrue(countedDown);
        assertTrue(Course.rowPos[0][row] >= 106496);
        assertEquals(1, Course.rowFlags[0][row] & 1);
        assertTrue(car.crashed);
        // The crash puts the car on row 56, which is track 0's endIndex plus 1.
        assertEquals(56 << Course.ROW_SHIFT, car.posX);
        // On the next tick, the crash with boosts held starts the skid penalty and its timer.
        screen.step(40);
        assertTrue(((Boolean) get("penaltyActive")).booleanValue());
        assertEquals(960, at("resetTimerMs"));
    }

    @Test
    public void updateCameraEasesTowardTheTargetWithoutOvershooting() throws Exception {
        // A speed above TOP_SPEED puts the target left of the camera. Each easing step must stay
        // between the two, and 40 steps of 50 ms must end exactly on the target.
        car.speed = 28672;
        view.layoutCamera(true);
        int target = at("targetX");
        int last = at("cameraX");
        assertTrue(target < last);
        for (int i = 0; i < 40; ++i) {
            view.updateCamera(50);
            int x = at("cameraX");
            assertTrue(x <= last && x >= target);
            last = x;
        }
        assertEquals(target, last);

        // smoothX follows a jump in the car's position.
        car.posX = 100 << 12;
        view.updateCamera(50);
        assertEquals(10.0F, ((Float) get("smoothX")).floatValue(), 0.01F);
    }

    /** Paints the whole screen on a fresh image and returns what it printed. */
    String paint(Image image) {
        // System.out is captured so that a test can check the drawing printed nothing, or printed
        // its failure message. The real stream is restored even if paint throws.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try {
            screen.paint(image.getGraphics());
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the value compares with plain RGB colours.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void paintDrawsTheBackdropTheCourseTheCarAndTheHud() throws Exception {
        for (int i = 0; i < 100; ++i) {
            view.updateCamera(50);
        }
        Image image = Image.createImage(Screen.width, Screen.height);
        // Empty output means the drawing reported no failure.
        assertEquals("", paint(image));
        // The backdrop's first tile, the car where the camera put it, the clock's box.
        int a = pixel(image, 0, Screen.height - 1);
        // The two pixels must hold the track 0 backdrop's two colours, in either order.
        int b = pixel(image, 12, Screen.height - 1);
        assertTrue(a == Tables.cellTable[0][0] && b == Tables.cellTable[1][0] || a == Tables.cellTable[1][0] && b == Tables.cellTable[0][0]);
        assertEquals(0xE00000, pixel(image, Screen.width / 2, Screen.height / 2 + 4));
        int box = Screen.width - 10;
        // Black here is inside the clock's box.
        assertEquals(0, pixel(image, box, 8));

        Settings.hudStyle = 1;
        paint(image = Image.createImage(Screen.width, Screen.height));
        // With HUD style 1 the clock's box is gone from this spot.
        assertNotEquals(0, pixel(image, box, 8));
        // A face that failed to load leaves the place to draw alone.
        Field face = RaceView.class.getDeclaredField("smileySprite");
        face.setAccessible(true);
        face.set(view, null);
        // Painting with no face sprite still reports no failure.
        assertEquals("", paint(image));

        Settings.hudStyle = 0;
        // With '4' held and the clock hidden, this spot is not black.
        Display.key = Canvas.KEY_NUM4;
        Options.showTimer = false;
        paint(image = Image.createImage(Screen.width, Screen.height));
        assertNotEquals(0, pixel(image, box, 8));
        // A key code outside the number keys, with the clock shown, also leaves this spot not
        // black.
        Display.key = 65539;
        Options.showTimer = true;
        paint(image = Image.createImage(Screen.width, Screen.height));
        assertNotEquals(0, pixel(image, box, 8));

        Course.sections = null;
        // With no sections, painting does not throw out of paint; the failure is printed as
        // "gameDraw failed".
        assertTrue(paint(image).indexOf("gameDraw failed") > -1);
    }

    @Test
    public void trackPositionDirectionFrameAndRadiusKeepTheirEdges() throws Exception {
        Display.recordIndex = 1;
        // The marker's coordinates come from the column of cellTable for record 1's track.
        view.updateTrackPosition();
        assertEquals(Tables.cellTable[0][1], at("markerX"));
        assertEquals(Tables.cellTable[1][1], at("markerY"));

        // 10 and 9 give different frames, and -350 gives the same frame as 10.
        assertEquals(17, RaceView.directionFrame(10));
        assertEquals(0, RaceView.directionFrame(9));
        assertEquals(16, RaceView.directionFrame(30));
        assertEquals(17, RaceView.directionFrame(-350));

        // The same point is within the radius at 16 but not at 17.
        assertTrue(RaceView.isWithinRadius(0, 0, 8, 12, 16));
        assertFalse(RaceView.isWithinRadius(0, 0, 8, 12, 17));
    }
}
