/*
 * Runs the browser screen. It draws the current PageWindow's lines between a title bar and a
 * soft-key bar, and turns keys, taps and the address entry into scrolling, link focus and page
 * actions. init must run before start and startup, because both use window. startup either leaves
 * the start screen on its welcome stage (first run) or opens startupSetting and takes over the
 * display. Slower actions are handed to ActionThread with a code and a target instead of running
 * in the key handler, and painting reads the window's top, focus, loading and status.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The controller: the browser canvas that shows its PageWindow, takes over from the start screen,
 * handles keys and taps, and is the address entry's CommandListener.
 */
class MainCanvas extends BrowserCanvas implements CommandListener {
    /** The start page URL, kept in the config record; empty until the first run stores one. */
    public static String startupSetting = "";
    /**
     * The MIDlet whose display this canvas switches and whose start screen it replaces.
     */
    private final WebClient midlet;
    /**
     * Null until init, so startup, key handling and painting all depend on init having run.
     */
    PageWindow window = null;
    private boolean firstRun = false;
    /**
     * Number of dots, 0 to 3, after the loading label; it is also the substring length taken from
     * "...".
     */
    private int dots = 0;

    MainCanvas(WebClient m) {
        midlet = m;
    }

    void init() {
        window = new PageWindow(this);
        // Repeating task: first run after 500 ms, then every 500 ms.
        Util.timer.schedule(new DelayedKeyTask(0, this), 500L, 500L);
    }

    void start(boolean firstRun) {
        this.firstRun = firstRun;
        new ActionThread(2, this).start();
    }

    // Startup: a first run waits on the welcome; a later launch opens the start page at once.
    void startup() {
        StartScreen page = midlet.page;
        if (firstRun) {
            // Stage 9 is the welcome. The start screen keeps the display, and its own key and tap
            // handling leads to openEntry.
            page.setStage(9);
            return;
        }
        page.setStage(6);
        window.open(startupSetting);
        midlet.display.setCurrent(this);
        // State 2 marks the start screen as replaced; clearing midlet.page then drops it once this
        // canvas is current.
        page.state = 2;
        midlet.page = null;
    }

    static void openStartPage() {
        WebClient.controller.window.open(startupSetting);
    }

    static void exit() {
        WebClient.instance.destroyApp(true);
        WebClient.instance.notifyDestroyed();
    }

    void onTimer() {
        if (window.loading) {
            // Cycles 0, 1, 2, 3, 0, so from 3 the next tick gives 0 and the dots never exceed the
            // three available.
            dots = (dots + 1) % 4;
            // Marks the canvas dirty on each loading tick so the dots animate; when idle, only
            // other changes cause a repaint.
            dirtyFlags |= 1;
        }
        redrawIfDirty();
    }

    void shutdown() {
        // The config is saved before the timer is cancelled and the network work is handed off.
        Util.saveConfig(this);
        Util.timer.cancel();
        new ActionThread(1, Util.tasks).start();
    }

    /** Shows the address entry with the given text; OK opens it, Cancel returns to the page. */
    void openEntry(String text) {
        // Prefilled with text, with a limit of 1024 characters and the URL input constraint.
        TextBox box = new TextBox(WebClient.menuStrings[7], text, 1024, TextField.URL);
        box.addCommand(new Command(WebClient.inputStrings[0], Command.OK, 1));
        box.addCommand(new Command(WebClient.inputStrings[1], Command.CANCEL, 2));
        box.setCommandListener(this);
        midlet.display.setCurrent(box);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            // Trimming makes a whitespace-only entry count as empty.
            String url = ((TextBox)d).getString().trim();
            // An empty entry stays open.
            if (url.length() == 0) return;
            // Only the first accepted address becomes the start page; later entries just open.
            if (Util.isEmpty(startupSetting)) startupSetting = url;
            window.open(url);
        }
        // Both OK with a non-empty address and Cancel return to this canvas.
        midlet.display.setCurrent(this);
    }

    private int lineHeight() {
        return Painter.font.getHeight();
    }

    private int visibleLines() {
        // Height minus the two bars, each lineHeight()+2 tall, divided by the line height. For
        // example, height 320 and line height 16 give (320-36)/16 = 17 lines.
        return (getHeight() - 2 * (lineHeight() + 2)) / lineHeight();
    }

    // Focuses link n and scrolls its first line into view.
    private void focus(int n) {
        PageWindow w = window;
        // Out-of-range indices are ignored. LEFT from focus 0 or -1 does nothing, and RIGHT from
        // -1 focuses link 0.
        if (n < 0 || n >= w.links.size()) return;
        w.focus = n;
        int line = w.lineLinks.indexOf(new Integer(n));
        if (line < w.top) w.top = line;
        else if (line >= w.top + visibleLines()) w.top = line - visibleLines() + 1;
    }

    protected void onKeyDown(int keyCode) {
        PageWindow w = window;
        switch (keyCode) {
            case UP:
                if (w.top > 0) w.top--;
                break;
            case DOWN:
                // Stops once the last line is on the bottom row; with fewer lines than the screen
                // holds, the bound is not positive and DOWN never scrolls.
                if (w.top < w.lines.size() - visibleLines()) w.top++;
                break;
            case LEFT:
                focus(w.focus - 1);
                break;
            case RIGHT:
                focus(w.focus + 1);
                break;
            case FIRE:
                if (w.focus >= 0) w.open((String)w.links.elementAt(w.focus));
                break;
            case KEY_NUM0:
                new ActionThread(0, this).start();
                break;
            case KEY_NUM7:
                new ActionThread(1, w).start();
                break;
            case KEY_STAR:
                new ActionThread(0, w).start();
                break;
            case KEY_POUND:
                // off -> left -> right -> off; the page is laid out again for the new width.
                if (!buffered) {
                    buffered = true;
                    Settings.rotation = 0;
                } else if (Settings.rotation == 0) {
                    Settings.rotation = 1;
                } else {
                    buffered = false;
                }
                // The buffer is cleared because the drawing width has just changed.
                clearBuffer();
                new ActionThread(2, w).start();
                break;
            // -6 and -7 are the soft-key codes. The left soft key edits the current URL.
            case -6:
                openEntry(w.url);
                break;
            case -7:
                // Chosen by the same three conditions as the right-hand label painted in
                // onPaintLayer: loading, then history, then neither.
                if (w.loading) new ActionThread(1, Util.tasks).start();
                else if (!w.history.isEmpty()) new ActionThread(1, w).start();
                else new ActionThread(1, this).start();
                break;
        }
        // Repaints after every key, including keys that do nothing.
        requestRedraw();
    }

    protected void onKeyRepeat(int keyCode) {
        // Only the arrows repeat, so holding FIRE or a digit does not run its action again.
        if (keyCode == UP || keyCode == DOWN || keyCode == LEFT || keyCode == RIGHT) onKeyDown(keyCode);
    }

    protected void onPointerPressed(int x, int y) {
        int bar = lineHeight() + 2;
        // Maps y below the title bar to a page line. With line height 16 (bar 18), top 0 and y 50,
        // this gives line (50-18)/16 = 2.
        int line = window.top + (y - bar) / lineHeight();
        if (y < bar || line >= window.lines.size()) return;
        // Lines without a link (-1) ignore the tap. A link tap sets focus and then takes the same
        // path as FIRE.
        int link = ((Integer)window.lineLinks.elementAt(line)).intValue();
        if (link >= 0) {
            window.focus = link;
            onKeyDown(FIRE);
        }
    }

    protected void onPaintLayer(Painter p) {
        PageWindow win = window;
        int w = getWidth();
        int h = getHeight();
        int lh = lineHeight();
        int bar = lh + 2;
        p.fillRect(0, 0, w, h, 0xFFFFFF);
        p.fillRect(0, 0, w, bar, 0x204080);
        // Falls back to the URL when the page has no title.
        p.drawString(Util.isEmpty(win.title) ? win.url : win.title, 2, 1, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        // Stops at whichever comes first: the last visible row or the last laid-out line.
        for (int i = 0; i < visibleLines() && win.top + i < win.lines.size(); i++) {
            int n = win.top + i;
            int y = bar + i * lh;
            int link = ((Integer)win.lineLinks.elementAt(n)).intValue();
            int color = link >= 0 ? 0x0000C0 : 0x000000;
            // Every line of the focused link is drawn inverted: white text on the link colour.
            if (link >= 0 && link == win.focus) {
                p.fillRect(0, y, w, lh, 0x0000C0);
                color = 0xFFFFFF;
            }
            p.drawString((String)win.lines.elementAt(n), 2, y, Graphics.TOP | Graphics.LEFT, color);
        }
        // The help line appears only on an empty page that is not loading.
        if (win.lines.isEmpty() && !win.loading) {
            p.drawString(WebClient.helpStrings[0], 2, bar, Graphics.TOP | Graphics.LEFT, 0x808080);
        }
        p.fillRect(0, h - bar, w, bar, 0x204080);
        p.drawString(WebClient.menuStrings[0], 2, h - 1, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
        String right = win.loading ? WebClient.commonStrings[1] : !win.history.isEmpty() ? WebClient.commonStrings[4] : WebClient.menuStrings[5];
        p.drawString(right, w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF);
        if (win.loading) {
            // The progress text comes from the window's status, followed by 0 to 3 animated dots.
            p.drawString(WebClient.progressStrings[win.status] + "...".substring(0, dots), w / 2, h - 1, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF);
        }
        // Painting clears all dirty flags.
        dirtyFlags = 0;
    }
}
