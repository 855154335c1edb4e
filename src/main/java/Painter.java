import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws for the canvases on the Graphics of the current paint; BrowserCanvas rebinds it to each
 * paint's Graphics.
 */
final class Painter {
    /**
     * The one font, shared with the page layout so that wrapped lines fit what is drawn.
     */
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Graphics g;

    Painter(Graphics g) {
        this.g = g;
    }

    void setGraphics(Graphics g) {
        this.g = g;
    }

    void fillRect(int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    void drawString(String s, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }
}
