import java.io.IOException;
import javax.microedition.lcdui.Image;

/** Loads sprite frames, one per id, from the jar's PNG resources "/id.png". */
final class ImageLoader {
    static Image[] load(int id, boolean alpha) {
        return load(new int[] {id}, alpha);
    }

    /**
     * frames[i] is the image for ids[i].
     */
    static Image[] load(int[] ids, boolean alpha) {
        Image[] frames = new Image[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            try {
                // Each frame fails on its own, so the array never holds null.
                frames[i] = Image.createImage("/" + ids[i] + ".png");
            } catch (IOException e) {
                // No art ships: a missing frame is a blank 8 x 8 placeholder.
                frames[i] = Image.createRGBImage(new int[64], 8, 8, alpha);
            }
        }
        return frames;
    }
}
