import javax.microedition.lcdui.Graphics;

/**
 * Start screen: a stage text from startupStrings with a progress bar while the MIDlet starts, and
 * on the first run (stage 9) the welcome that leads to the address entry for the start page.
 */
class StartScreen extends BrowserCanvas {
    /** 1 while the start screen is in use, 2 once the browser took over. */
    public int state = 1;
    /** True on the first run, when no start page is stored. */
    public boolean firstRun;
    int stage = 0;

    StartScreen(WebClient m) {
        // Nothing to keep: the welcome reaches the controller through WebClient.controller.
    }

    /** Shows startupStrings[n] and a progress bar of n/9. */
    void setStage(int n) {
        stage = n;
        requestRedraw();
    }

    protected void onPaintLayer(Painter p) {
        int w = getWidth();
        int h = getHeight();
        p.fillRect(0, 0, w, h, 0x000000);
        p.drawString(WebClient.startupStrings[stage], w / 2, h / 2, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFFFF);
        p.fillRect(10, h / 2 + 4, (w - 20) * stage / 9, 6, 0x3080FF);
        if (stage == 9) {
            p.drawString(WebClient.startupStrings[10], 2, h - 2, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF);
        }
    }

    protected void onKeyDown(int keyCode) {
        welcome();
    }

    protected void onPointerPressed(int x, int y) {
        welcome();
    }

    // On the welcome, any key or tap hands over to the browser and asks for the start page.
    private void welcome() {
        if (stage == 9 && state == 1) {
            state = 2;
            WebClient.controller.openEntry(WebClient.dialogStrings[2]);
        }
    }
}
