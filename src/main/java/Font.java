import javax.microedition.lcdui.Graphics;

/** The game's font: a bold system font of one size, drawn in white. */
final class Font {
    private final javax.microedition.lcdui.Font font;

    Font(int size) {
        // size is one of the lcdui Font.SIZE_ constants.
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_BOLD, size);
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    int height() {
        return font.getHeight();
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // Every string is white, whatever colour g held before.
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }
}
