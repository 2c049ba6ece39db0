/*
 * Animates a set of image frames. update spends elapsed time in 100 ms slices, each slice moving
 * one frame on. A looping sprite wraps back to frame 0, and any other sprite stops on its last
 * frame. setFrame and play choose the frame to show, and paint draws that frame at its top-left
 * corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An animated sprite: each frame shows for FRAME_MS, looping or stopping on the last. */
final class Sprite {
    /**
     * One frame's share of time. A 250 ms update moves two frames on and keeps the other 50 ms.
     */
    private static final int FRAME_MS = 100;

    private Image[] frames;
    private final boolean loop;
    private int maxWidth;
    private int maxHeight;
    private int frame;
    private int time;
    private boolean playing;

    /**
     * frames must be non-null and non-empty. maxWidth and maxHeight are the largest sizes over all
     * frames, and the offsets centre smaller frames within that box.
     */
    Sprite(Image[] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
        for (int i = 0; i < frames.length; ++i) {
            maxWidth = Math.max(maxWidth, frames[i].getWidth());
            maxHeight = Math.max(maxHeight, frames[i].getHeight());
        }
    }

    int width() {
        return frames[frame].getWidth();
    }

    int height() {
        return frames[frame].getHeight();
    }

    /**
     * The shift applies to the whole difference. For example, maxWidth 16 and a frame 10 wide give
     * an offset of 3.
     */
    int offsetX() {
        return maxWidth - width() >> 1;
    }

    int offsetY() {
        return maxHeight - height() >> 1;
    }

    /** Shows frame f as if it had been shown for elapsed ms; run says whether it animates on. */
    void setFrame(int f, int elapsed, boolean run) {
        // elapsed is kept as time, so the next update counts it toward the next frame change.
        frame = f;
        time = elapsed;
        playing = run;
    }

    void play(int f) {
        setFrame(f, 0, true);
    }

    void update(int dt) {
        if (!playing) {
            return;
        }
        // The loop ends when less than one frame's time is left, or as soon as a non-looping
        // sprite stops.
        for (time += dt; playing && time >= FRAME_MS; time -= FRAME_MS) {
            if (++frame == frames.length) {
                if (loop) {
                    frame = 0;
                } else {
                    // Stays on the last frame; setting playing false ends the loop with the
                    // leftover time kept.
                    --frame;
                    playing = false;
                }
            }
        }
    }

    /**
     * A looping sprite never reports finished.
     */
    boolean isFinished() {
        return !loop && !playing;
    }

    void paint(Graphics g, int x, int y) {
        g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Once frames is null, any later width, height or paint call fails.
     */
    void dispose() {
        frames = null;
    }
}
