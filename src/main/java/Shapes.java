import javax.microedition.lcdui.Graphics;

/** Draws the HUD's box: black with a white edge. */
final class Shapes {
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        // drawRect covers w + 1 by h + 1 pixels, so the edge reaches one pixel past the fill on
        // the right and bottom.
        g.drawRect(x, y, w, h);
    }
}
