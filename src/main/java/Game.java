import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the race Screen and runs its game loop. */
public final class Game extends MIDlet {
    static Car car;
    static String label = "0:00:00";

    private Screen screen;

    protected void startApp() {
        // startApp runs again after a pause, so only the first call makes the Screen and its loop
        // thread.
        if (screen == null) {
            screen = new Screen();
            new Thread(screen).start();
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        // The flag is all a pause does here. The game loop keeps running.
        RaceView.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
    }
}
