/*
 * Tests the browser end to end in MicroEmulator's headless device. Each test serves fixed pages
 * from a local HttpServer, launches the MIDlet, and drives it with raw key codes, taps and TextBox
 * commands. It then polls the controller's PageWindow until the expected page, error or state
 * appears. The server and the static start page and rotation are reset before each test, because
 * those statics persist between launches in one JVM. browse covers the first-run path through the
 * welcome and the address entry that most tests start from.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless device against pages served on 127.0.0.1, driving it
 * with device key codes, taps and commands as the emulator delivers them.
 */
public class WebClientTest {
    /**
     * Raw device codes as the emulator delivers them; MainCanvas receives the soft keys as -6 and
     * -7.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    HttpServer server;
    String base;
    /**
     * Volatile because the stall handler reads it on a server thread while stop clears it.
     */
    volatile boolean stalled = true;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        StringBuffer items = new StringBuffer();
        // Twenty list items give more lines than one screen holds, so scrolling has room.
        for (int i = 1; i <= 20; i++) items.append("<li>Item ").append(i);
        // The page covers entities, hidden title, script and style content, and one relative, one
        // root-relative and one absolute link, which become links 0, 1 and 2.
        page("/dir/index.html", "<html><head><title>Home &amp; Co</title><script>var hidden = 1;</script>"
                + "<style>p {}</style></head><body><h1>Fish &lt;and&gt; chips&nbsp;&#65;</h1><p>A paragraph long enough "
                + "to be wrapped over more than one line of the small screen.</p><a href=\"sub/page.html\">Sub</a> "
                + "<a href='/other.html'>Other</a> <a href=\"" + base + "/gone\">Gone</a><ul>" + items + "</ul></body></html>");
        page("/dir/sub/page.html", "<title>Sub page</title>Sub body");
        page("/other.html", "<title>Other</title>Other body");
        server.createContext("/stall", x -> {
            // Holds the exchange for up to 600 × 100 ms = 60 s, longer than the 30 s watchdog,
            // then closes without a response.
            for (int i = 0; i < 600 && stalled; i++) sleep(100);
            x.close();
        });
        server.createContext("/gone", x -> {
            // Length -1 sends the 404 with no body.
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        // Cleared because an earlier test may have stored a start page or changed the rotation.
        MainCanvas.startupSetting = "";
        Settings.rotation = 0;
    }

    void page(String path, String html) {
        server.createContext(path, x -> {
            byte[] body = html.getBytes("UTF-8");
            // Sends Content-Length equal to the encoded body size.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
    }

    @After
    public void stop() {
        // Lets a held stall handler finish its loop before the server stops.
        stalled = false;
        server.stop(0);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls up to 100 times at 50 ms, about 5 s, then asserts once more so a failure names
        // what was awaited.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess(WebClient.instance);
    }

    static DisplayAccess display() {
        return midlet().getDisplayAccess();
    }

    static void key(int code) {
        // Each call is a press plus a release, so no key repeat starts.
        display().keyPressed(code);
        display().keyReleased(code);
    }

    static PageWindow window() {
        return WebClient.controller.window;
    }

    static String text() {
        StringBuffer b = new StringBuffer();
        Vector lines = window().lines;
        // Joins the lines with single spaces, so comparisons do not depend on where the text
        // wrapped.
        for (int i = 0; i < lines.size(); i++) b.append(i > 0 ? " " : "").append(lines.elementAt(i));
        return b.toString();
    }

    static void launch() throws Exception {
        // Record stores are kept in memory, and the relaunch in the first test still reads what
        // the exit stored.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WebClient"});
    }

    static void enter(String url) {
        TextBox box = (TextBox)display().getCurrent();
        box.setString(url);
        // A fresh OK command works because commandAction checks only the command type.
        display().commandAction(new Command(WebClient.inputStrings[0], Command.OK, 1), box);
    }

    static void loaded(String title) {
        // Requires the canvas to be current, loading to be finished and the title to match; error
        // pages have no title, so they never satisfy this.
        await("page " + title + " shown", () -> display().getCurrent() == WebClient.controller
                && !window().loading && title.equals(window().title));
    }

    static void welcome() {
        // The start screen must be both on stage 9 and current.
        await("welcome", () -> WebClient.instance.page.stage == 9 && display().getCurrent() == WebClient.instance.page);
    }

    /** First launch through the welcome and the address entry to the page at path. */
    void browse(String path) throws Exception {
        launch();
        welcome();
        // Any key on the welcome leads to the address entry.
        key(Canvas.KEY_NUM5);
        await("address entry", () -> display().getCurrent() instanceof TextBox);
        enter(base + path);
    }

    // Finds the line of link n and returns the y of its middle on the unrotated canvas.
    static int linkY(int n) {
        int lh = Painter.font.getHeight();
        return lh + 2 + (window().lineLinks.indexOf(new Integer(n)) - window().top) * lh + lh / 2;
    }

    @Test
    public void firstLaunchStoresTheStartPageThatTheNextLaunchOpens() throws Exception {
        launch();
        // Nothing is stored yet, so this launch is a first run.
        assertTrue(WebClient.instance.page.firstRun);
        welcome();
        // A tap anywhere acts like a key on the welcome.
        display().pointerPressed(10, 10);
        await("address entry", () -> display().getCurrent() instanceof TextBox);
        TextBox box = (TextBox)display().getCurrent();
        assertEquals(WebClient.dialogStrings[2], box.getString());
        // Whitespace only is trimmed to empty, so the same TextBox must stay current.
        enter("  ");
        sleep(200);
        assertSame("an empty entry stays open", box, display().getCurrent());
        enter(base + "/dir/index.html");
        loaded("Home & Co");
        assertEquals(base + "/dir/index.html", MainCanvas.startupSetting);
        // Two presses go off, left, right, so rotated mode with rotation 1 is what gets stored at
        // exit.
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_POUND);
        // Neither loading nor any history, so the right soft key exits.
        key(SOFT_RIGHT);
        WebClient first = WebClient.instance;
        await("exit", () -> MIDletBridge.getCurrentMIDlet() != first);

        // Clearing these statics proves the relaunch restores them from the record store.
        MainCanvas.startupSetting = "";
        Settings.rotation = 0;
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        loaded("Home & Co");
        assertEquals(base + "/dir/index.html", window().url);
        // A later launch drops the start screen once the browser takes over.
        assertNull(WebClient.instance.page);
        assertTrue(WebClient.controller.buffered);
        assertEquals(1, Settings.rotation);
    }

    static void resume() {
        // Pause then start, as on a resume; the sleep lets any display switch settle.
        midlet().pauseApp();
        try {
            midlet().startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        sleep(300);
    }

    @Test
    public void resumeShowsTheScreenOfEachLaunch() throws Exception {
        launch();
        welcome();
        StartScreen page = WebClient.instance.page;
        key(Canvas.KEY_NUM5);
        await("address entry", () -> display().getCurrent() instanceof TextBox);
        resume();
        assertTrue("the entry stays", display().getCurrent() instanceof TextBox);
        // Puts the replaced start screen back on display to check that a resume still shows the
        // browser.
        display().setCurrent(page);
        await("leftover start screen", () -> display().getCurrent() == page);
        resume();
        assertSame(WebClient.controller, display().getCurrent());

        // Set directly so the exit stores it and the next launch opens it without the welcome.
        MainCanvas.startupSetting = base + "/other.html";
        key(SOFT_RIGHT);
        WebClient first = WebClient.instance;
        await("exit", () -> MIDletBridge.getCurrentMIDlet() != first);
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        loaded("Other");
        resume();
        assertSame(WebClient.controller, display().getCurrent());
    }

    @Test
    public void pageIsLaidOutAndLinksOpen() throws Exception {
        browse("/dir/index.html");
        loaded("Home & Co");
        // &amp;, &lt; and &gt; decode to their characters, &nbsp; becomes a space that collapses,
        // and &#65; becomes the letter A.
        assertTrue(text(), text().startsWith("Fish <and> chips A A paragraph long enough to be wrapped over"));
        // Script and style bodies must not reach the text.
        assertFalse(text().contains("hidden") || text().contains("{}"));
        for (int i = 0; i < window().lines.size(); i++) {
            String line = (String)window().lines.elementAt(i);
            // Only lines with a space must fit width-4, because a single word wider than the
            // screen cannot be wrapped.
            assertTrue(line, line.indexOf(' ') < 0 || Painter.font.stringWidth(line) <= WebClient.controller.getWidth() - 4);
        }
        // Relative hrefs resolve against the page's directory, root-relative ones against the
        // host, and absolute ones stay unchanged.
        assertEquals(base + "/dir/sub/page.html", window().links.elementAt(0));
        assertEquals(base + "/other.html", window().links.elementAt(1));
        assertEquals(base + "/gone", window().links.elementAt(2));
        // Focus goes -1 → 0 → 1 → 0 → 1.
        key(RIGHT);
        key(RIGHT);
        key(LEFT);
        key(RIGHT);
        await("second link focused", () -> window().focus == 1);
        key(FIRE);
        loaded("Other");
        // KEY_NUM7 returns to the previous page.
        key(Canvas.KEY_NUM7);
        loaded("Home & Co");
        display().pointerPressed(10, linkY(0));
        loaded("Sub page");
        assertEquals(base + "/dir/sub/page.html", window().url);
    }

    @Test
    public void rotationPaintsThroughTheBufferAndMapsTaps() throws Exception {
        browse("/dir/index.html");
        loaded("Home & Co");
        MainCanvas c = WebClient.controller;
        int w = c.getWidth();
        int h = c.getHeight();
        Image screen = Image.createImage(w, h);
        // Paints unrotated first to sample the title bar colour.
        c.paint(screen.getGraphics());
        int title = pixel(screen, w / 2, 2);
        key(Canvas.KEY_POUND);
        await("rotated left", () -> c.buffered && Settings.rotation == 0);
        c.paint(screen.getGraphics());
        // While rotated, the canvas reports swapped dimensions.
        assertEquals(h, c.getWidth());
        assertEquals(w, c.getHeight());
        assertEquals("title bar along the right edge", title, pixel(screen, w - 3, h / 2));
        assertNotEquals(title, pixel(screen, w / 2, 2));
        // Screen (x, y) is buffer (y, w - x) when rotated left.
        display().pointerPressed(w - linkY(1), 10);
        loaded("Other");
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_POUND);
        // Two more presses go right, then off; rotation keeps 1 after switching off.
        await("rotation off", () -> !c.buffered && Settings.rotation == 1);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Reads a single pixel as ARGB.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void heldKeyRepeatsAfter800msUnlessReleased() throws Exception {
        browse("/dir/index.html");
        loaded("Home & Co");
        // Pressed without release: the first move is immediate.
        display().keyPressed(DOWN);
        await("one line down", () -> window().top == 1);
        sleep(400);
        // At about 400 ms the key has not yet repeated; a repeat arrives later.
        assertEquals(1, window().top);
        await("repeated", () -> window().top == 2);
        // After the release, one press moves once, and no repeat follows even after 1.2 s.
        display().keyReleased(DOWN);
        key(DOWN);
        await("one line down", () -> window().top == 3);
        sleep(1200);
        assertEquals(3, window().top);
    }

    @Test
    public void missingUnreachableAndStalledPagesShowErrors() throws Exception {
        String[] e = WebClient.loadErrorStrings;
        browse("/gone");
        await("404", () -> !window().loading && window().lines.size() > 0);
        // Error page text is e[0], e[2] followed by the code, then e[4]; e[4] is trimmed because
        // text() collapses surrounding spaces.
        assertEquals(e[0] + " " + e[2] + "404 " + e[4].trim(), text());

        // The socket is closed at once, leaving a local port with nothing listening, so the
        // connect fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        key(SOFT_LEFT);
        await("address entry", () -> display().getCurrent() instanceof TextBox);
        enter("http://127.0.0.1:" + closed.getLocalPort() + "/");
        // A failed connect reports code -1, giving e[1] followed by the exception message.
        await("unreachable", () -> !window().loading && text().startsWith(e[0] + " " + e[1]));
        assertTrue(text(), text().endsWith(e[3].trim()));

        key(SOFT_LEFT);
        await("address entry", () -> display().getCurrent() instanceof TextBox);
        enter(base + "/stall");
        // Status 0 means the request has not yet received a response.
        await("stalled", () -> TaskManager.running != null && window().status == 0);
        sleep(300);
        assertTrue(window().loading);
        // Backdating the start by 31 s makes the next watchdog tick exceed 30 s. Closing the
        // connection ends the blocked request with an exception, reported like an unreachable
        // page.
        TaskManager.running.started -= 31000;
        await("aborted by the watchdog", () -> !window().loading && text().startsWith(e[0] + " " + e[1]));
    }

    @Test
    public void translateKeyNormalisesDeviceCodes() throws Exception {
        launch();
        int[] got = new int[1];
        // Records the code that reaches onKeyDown after translation.
        BrowserCanvas probe = new BrowserCanvas() {
            protected void onKeyDown(int keyCode) {
                got[0] = keyCode;
            }
        };
        // {platform, device code, translated}: named soft keys, digits, names, the code tables,
        // the platform-dependent codes and the game-action fallback.
        int[][] cases = {{-1, -6, -6}, {-1, -7, -7}, {-1, 53, 53}, {-1, 35, 35}, {-1, -5, 8}, {-1, -1, 1}, {-1, -3, 2},
            {-1, -21, -6}, {-1, -203, -7}, {-1, 13, 8}, {-1, -8, -8}, {-1, 97, 97}, {-1, -11, -10000}, {-1, -22, -7},
            {-1, -20, 8}, {0, -11, 0}, {2, -22, 0}, {3, -11, -11}, {3, -20, -20}, {-1, -30, -30}};
        try {
            for (int[] c : cases) {
                // Translation depends on Util.platform, so it is set per case and reset in finally
                // for the other tests.
                Util.platform = c[0];
                probe.keyPressed(c[1]);
                probe.keyReleased(c[1]);
                assertEquals("platform " + c[0] + " code " + c[1], c[2], got[0]);
            }
        } finally {
            Util.platform = -1;
        }
    }

    @Test
    public void actionThreadAndDelayedKeyTaskIgnoreUnknownTargetsAndCodes() throws Exception {
        launch();
        welcome();
        PageWindow w = window();
        // An unknown code and a target of an unhandled type must do nothing; the asserts check
        // that no load started and no history grew.
        new ActionThread(3, w).run();
        new ActionThread(0, "target").run();
        new DelayedKeyTask(0, WebClient.instance.page).run();
        new DelayedKeyTask(2, WebClient.controller).run();
        new DelayedKeyTask(0, "target").run();
        assertFalse(w.loading);
        assertEquals("", w.url);
        assertTrue(w.history.isEmpty());
    }
}
