import javax.microedition.lcdui.Graphics;

/** Holds the Graphics that the game draws on, and paints the tiled backdrop. */
final class Painter {
    /**
     * Bound per paint and set back to null by Screen.release.
     */
    Graphics g;

    void bind(Graphics g) {
        this.g = g;
    }

    /** Fills the rectangle with size-pixel tiles in a checkerboard of the colours a and b. */
    static void paintTile(Graphics g, int x, int y, int w, int h, int a, int b, int size) {
        for (int ty = 0; ty < h; ty += size) {
            for (int tx = 0; tx < w; tx += size) {
                // tx and ty are multiples of size, so this is the parity of column plus row.
                g.setColor(((tx + ty) / size & 1) == 0 ? a : b);
                // The last column and row are clipped to the rectangle.
                g.fillRect(x + tx, y + ty, Math.min(size, w - tx), Math.min(size, h - ty));
            }
        }
    }
}
