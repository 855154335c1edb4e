/*
 * Base canvas that adapts raw device input and painting for subclasses. Key codes are normalized
 * before reaching onKeyDown, onKeyUp and onKeyRepeat, and pointer coordinates are mapped into
 * drawing space before the onPointer hooks. Painting goes through one shared Painter to
 * onPaintLayer. When buffered is set, drawing goes into an off-screen image whose width and height
 * are swapped, then is drawn rotated a quarter turn, and getWidth, getHeight and pointer mapping
 * all report that rotated space. When the platform check or hasRepeatEvents calls for it, a Timer
 * emulates one repeat after a key is held.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BrowserCanvas extends Canvas {
    /**
     * Shared by every instance; it is rebound to the current Graphics at each paint and unbound
     * afterwards.
     */
    private static Painter painter = null;
    /**
     * Static, so all instances share one off-screen image; paint rebuilds it whenever the screen
     * size differs from the one it was made for.
     */
    private static Image buffer = null;
    protected boolean buffered = false;
    protected int transform = computeTransform();
    private int bufferHeight = 0;
    private int bufferWidth = 0;
    /**
     * requestRedraw makes this nonzero, and redrawIfDirty only repaints while it is nonzero.
     */
    public int dirtyFlags = 0;
    /**
     * Repeat-emulation state: 1 allows emulation, 2 suspends it until the next release, and 3 is
     * set once native repeats arrive and is never left by this class.
     */
    private byte keyState = 1;
    /**
     * Raw, untranslated code of the last press, replayed by fireLastKey.
     */
    private static int lastKeyCode = 0;
    private static Timer repeatTimer = null;
    /**
     * 0 when no key is down, 1 after a press, 2 after a native repeat.
     */
    private byte pendingKeyState = 0;

    /**
     * Assigns as well as returns so paint can refresh the field in place: a Settings.rotation of 0
     * selects TRANS_ROT90, any other value TRANS_ROT270.
     */
    private int computeTransform() {
        transform = Settings.rotation == 0 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
        return transform;
    }

    private static void cancelRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    protected void keyPressed(int keyCode) {
        // A new press while the previous one is still pending, with no release between, moves to
        // state 2, dropping any scheduled repeat and suspending emulation.
        if ((Util.platform == -1 || Util.platform == 4 || !hasRepeatEvents()) && keyState == 1 && pendingKeyState != 0) {
            keyState = 2;
            cancelRepeat();
            pendingKeyState = 0;
        }
        try {
            pendingKeyState = 1;
            onKeyDown(translateKey(keyCode));
        } catch (Exception ex) {}
        // Emulate a key repeat after a hold where the device sends no repeat events
        if ((Util.platform == -1 || Util.platform == 4 || !hasRepeatEvents()) && keyState == 1) {
            // The raw code is kept because fireLastKey translates it again when the timer fires
            // 800 ms later; cancelling first leaves at most one timer outstanding.
            lastKeyCode = keyCode;
            cancelRepeat();
            repeatTimer = new Timer();
            repeatTimer.schedule(new DelayedKeyTask(1, this), 800L);
        }
    }

    public final void fireLastKey() {
        // Runs on the Timer's background thread and sends the repeat to the static controller's
        // onKeyRepeat, not to this canvas's own hook.
        WebClient.controller.onKeyRepeat(translateKey(lastKeyCode));
    }

    protected void keyReleased(int keyCode) {
        try {
            // Leaving state 2 on release re-enables emulation for the next press.
            if ((Util.platform == -1 || Util.platform == 4 || !hasRepeatEvents()) && keyState == 2) {
                keyState = 1;
            }
            pendingKeyState = 0;
            cancelRepeat();
            onKeyUp(translateKey(keyCode));
        } catch (Exception ex) {}
    }

    protected void keyRepeated(int keyCode) {
        try {
            // State 3 stops keyPressed from scheduling emulated repeats from now on, since neither
            // keyPressed nor keyReleased leaves it.
            keyState = 3;
            pendingKeyState = 2;
            cancelRepeat();
            onKeyRepeat(translateKey(keyCode));
        } catch (Exception ex) {}
    }

    protected void onKeyDown(int keyCode) {}
    protected void onKeyUp(int keyCode) {}
    protected void onKeyRepeat(int keyCode) {}

    public int getWidth() {
        // In buffered mode the logical width is the physical height: super.getHeight before the
        // buffer exists, then the buffer's width. Otherwise a size recorded at an earlier buffered
        // paint takes precedence over the live size.
        if (buffered) {
            if (buffer == null) return super.getHeight();
            return buffer.getWidth();
        }
        if (bufferWidth > 0) return bufferWidth;
        return super.getWidth();
    }

    public int getHeight() {
        if (buffered) {
            if (buffer == null) return super.getWidth();
            return buffer.getHeight();
        }
        if (bufferHeight > 0) return bufferHeight;
        return super.getHeight();
    }

    public static void clearBuffer() {
        buffer = null;
    }

    private static void bindPainter(Graphics g) {
        if (painter == null) {
            painter = new Painter(g);
        } else {
            painter.setGraphics(g);
        }
    }

    protected void paint(Graphics g) {
        if (buffered) {
            // Rotated mode: draw into an off-screen buffer, then blit it with the sprite transform
            computeTransform();
            if (buffer != null) {
                // A buffer made for a different screen size is dropped and rebuilt below.
                if (bufferHeight != super.getHeight() || bufferWidth != super.getWidth()) {
                    buffer = null;
                }
            }
            if (buffer == null) {
                try {
                    bufferHeight = super.getHeight();
                    bufferWidth = super.getWidth();
                    int w = bufferWidth;
                    if (w < 0) w = g.getClipHeight();
                    int h = bufferHeight;
                    if (h < 0) h = g.getClipWidth();
                    // Sides are swapped: on a 240x320 screen the buffer is 320 wide and 240 high.
                    // A creation failure leaves buffer null, so the next block throws and turns
                    // buffering off.
                    buffer = Image.createImage(h, w);
                } catch (Exception ex) {}
            }
            try {
                Graphics bg = buffer.getGraphics();
                bindPainter(bg);
                int bw = buffer.getWidth();
                int bh = buffer.getHeight();
                bg.setClip(0, 0, bw, bh);
                try {
                    // Subclass paint failures are swallowed so the buffer is still drawn to the
                    // screen.
                    onPaintLayer(painter);
                } catch (Exception ex) {}
                // Swapping the buffer's sides back gives the physical screen size as the clip.
                g.setClip(0, 0, bh, bw);
                Sprite sp = new Sprite(buffer);
                sp.setTransform(transform);
                sp.defineReferencePixel(0, 0);
                sp.setPosition(0, 0);
                sp.paint(g);
            } catch (Throwable t) {
                // Any failure in the buffered path, including a null buffer, turns buffering off;
                // later paints draw directly unless buffered is set again.
                buffered = false;
                buffer = null;
            }
        } else {
            bindPainter(g);
            try {
                onPaintLayer(painter);
            } catch (Throwable t) {}
        }
        // Drops the reference, since the Graphics handed to paint is only valid during this call.
        if (painter != null) painter.setGraphics(null);
    }

    protected void onPaintLayer(Painter g) {}

    public final void requestRedraw() {
        // ORing in 30 makes dirtyFlags nonzero, and the repaint is requested at once.
        dirtyFlags |= 30;
        repaint();
    }

    public final void redrawIfDirty() {
        if (dirtyFlags == 0) return;
        repaint();
    }

    public final void repaintNow() {
        repaint();
    }

    // Maps screen coordinates into the coordinate space of the rotated buffer
    private int[] mapPointer(int x, int y) {
        int[] xy = new int[2];
        if (buffered) {
            // With TRANS_ROT90 on a 240-wide screen, a touch at (10, 50) becomes (50, 230);
            // otherwise, on a 320-high screen, it becomes (270, 10).
            if (transform == Sprite.TRANS_ROT90) {
                xy[0] = y;
                xy[1] = super.getWidth() - x;
            } else {
                xy[0] = super.getHeight() - y;
                xy[1] = x;
            }
        } else {
            xy[0] = x;
            xy[1] = y;
        }
        return xy;
    }

    protected void pointerPressed(int x, int y) {
        int[] xy = mapPointer(x, y);
        onPointerPressed(xy[0], xy[1]);
    }

    protected void pointerReleased(int x, int y) {
        int[] xy = mapPointer(x, y);
        onPointerReleased(xy[0], xy[1]);
    }

    protected void pointerDragged(int x, int y) {
        int[] xy = mapPointer(x, y);
        onPointerDragged(xy[0], xy[1]);
    }

    protected void onPointerPressed(int x, int y) {}
    protected void onPointerReleased(int x, int y) {}
    protected void onPointerDragged(int x, int y) {}

    // Normalizes device-specific key codes; -99999 marks a key with no mapping yet
    private int translateKey(int keyCode) {
        // Digit, star and pound keys skip all mapping and keep their code.
        if (isNumericKey(keyCode)) return keyCode;
        String name = null;
        try {
            // If getKeyName throws, the name stays null and only the numeric tables below apply.
            name = getKeyName(keyCode);
        } catch (Exception ex) {}
        if (name != null) {
            if (!Util.isEmpty(name)) {
                name = name.toLowerCase();
                int mapped;
                if (name.equals("sk2(left)")) mapped = -6;
                else if (name.equals("sk1(right)")) mapped = -7;
                else if (name.indexOf("soft") != -1) {
                    // Soft-key names split by last character or prefix: "soft1" gives -6 and
                    // "soft2" gives -7, but a code already equal to the other value keeps it, so
                    // code -7 named "soft1" stays -7.
                    if (name.charAt(name.length() - 1) == '1' || name.startsWith("left")) mapped = keyCode == -7 ? -7 : -6;
                    else if (name.charAt(name.length() - 1) == '2' || name.startsWith("right") || name.charAt(name.length() - 1) == '4') mapped = keyCode == -6 ? -6 : -7;
                    else mapped = -99999;
                } else if (name.equals("clear")) mapped = -8;
                else if (name.equals("select") || name.equals("ok") || name.equals("send") || name.equals("fire") || name.equals("navi-center") || name.equals("start") || name.equals("enter")) mapped = FIRE;
                else if (name.equals("up") || name.equals("navi-up") || name.equals("up arrow") || name.equals("↑")) mapped = UP;
                else if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow") || name.equals("↓")) mapped = DOWN;
                else if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow") || name.equals("sideup") || name.equals("←")) mapped = LEFT;
                else if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow") || name.equals("sidedown") || name.equals("→")) mapped = RIGHT;
                else mapped = -99999;
                if (mapped != -99999) {
                    return mapped;
                }
            }
        }
        int mapped;
        // Fallback by raw code when the name gave no mapping: letter codes pass through unchanged,
        // and a few codes map differently per Util.platform.
        if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90)) mapped = keyCode;
        else if (keyCode == -11 && Util.platform == 0) mapped = 0;
        else if (keyCode == -11 && Util.platform == 3) mapped = -11;
        else if (keyCode == -22 && Util.platform == 2) mapped = 0;
        else if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == -202 || keyCode == 57345 || keyCode == 113 || keyCode == 65 || keyCode == 66) mapped = -6;
        else if (keyCode == -7 || (keyCode == -22 && Util.platform != 3) ||keyCode ==22|| keyCode == -203 || keyCode == 57346 || keyCode == 68 || keyCode == 67|| keyCode == 112 || keyCode == 106) mapped = -7;
        else if (keyCode == -5 || keyCode == -10 || (keyCode == -20 && Util.platform != 3) || keyCode == 20 || keyCode == 23|| keyCode == -14|| keyCode == -26 || keyCode == -200 || keyCode == 13) mapped = FIRE;
        else if (keyCode == -8 || keyCode == 8) mapped = -8;
        else if (keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204) mapped = -10000;
        else mapped = -99999;
        if (mapped != -99999) {
            return mapped;
        }
        // Codes matched by neither table fall back to the MIDP game action, and to the raw code if
        // that is 0.
        int gameAction = gameActionFor(keyCode);
        return gameAction != 0 ? gameAction : keyCode;
    }

    public static boolean isNumericKey(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return true;
        }
        return false;
    }

    private int gameActionFor(int keyCode) {
        // These codes are returned unchanged instead of being looked up as a game action.
        if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90) || keyCode == -8 || keyCode == -11 || keyCode == 33 || keyCode == 63 || (keyCode >= 43 && keyCode <= 45)) {
            return keyCode;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {}
        return action;
    }

}
