/*
 * Draws HUD text in the given Font, anchored top-left at (x, y).
 */
import javax.microedition.lcdui.Graphics;

/** Draws the HUD's text. */
final class Drawer {
    static void drawText(Graphics g, Font font, String text, int x, int y) {
        font.drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
