/*
 * MIDlet entry point that builds the browser on the first startApp and afterwards only chooses
 * which screen to show. The first start creates the Display and the static MainCanvas controller,
 * runs Util's three init steps, loads and applies the saved config, then shows a StartScreen and
 * starts the controller. A failure there falls back to showing the controller, and a redraw is
 * requested whenever the controller exists. pauseApp only records a flag that the next startApp
 * reads to pick the screen to restore, and destroyApp hands shutdown to the controller. The static
 * arrays hold the English text of the user interface, grouped by area.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet {
    /**
     * Static so other classes reach the canvas without a WebClient reference, as
     * BrowserCanvas.fireLastKey does; it is assigned only during the first startApp and is null
     * before that.
     */
    public static MainCanvas controller;
    public Display display = null;
    /**
     * Set by pauseApp and cleared by the next startApp, which reads it to choose the screen to
     * restore.
     */
    private boolean paused = false;
    /**
     * True until the first startApp, which clears it before setup so that later calls take the
     * resume path even if setup failed.
     */
    private boolean firstStart = true;
    public boolean wasPaused = false;
    /**
     * True when the startup setting was empty at launch; it selects the resume branch in startApp
     * and is also copied into the StartScreen.
     */
    public boolean firstRun = false;

    public StartScreen page = null;
    /**
     * Set by the constructor, which the platform runs before startApp.
     */
    public static WebClient instance = null;
    /**
     * Menu labels; several, such as Refresh, Back and Open, appear more than once, so a label
     * alone does not identify one entry.
     */
    public static final String[] menuStrings = {"Open","Navigation","Tools","Phone","Settings","Exit","Start Page","Website","Quick Search","Bookmarks","Search","Site","Help","Refresh","Back","Forward","Save As","General Settings","Display Settings","Network Settings","Browser Settings","Forward","Back","Windows","Next","Previous","New Window","Close Current","Background","New Window","Open","Add Bookmark","Refresh","Send SMS","Personal Settings","Copy","Selected Text","Selected Link","Current Screen","File Manager","Files","Download Manager","Save As","Shortcuts","Restore Default","Clear History","Find Page","Image Browser","Page Content","Save to Netdisk","Make Call","Themes","Switch","Rotate Screen","Network Check","Run in back","Close All","Save Image","Close","History","Context Menu","Font Size","Large Font","Medium Font","Small Font","","Refresh","Send URL","Operation Mode","Common Mode","Mouse Mode","Help Info"};
	public static final String[] commonStrings = {"Menu","Cancel","Save","Forward","Back","OK","","Back","Switch","Select","Search","Micro"};
	public static final String[] inputStrings = {"OK","Cancel","Empty","Paste","Input History"};
    public static final String[] progressStrings = {"Connecting ","Receiving data ","Download Image","Opening page ","Wait for refresh","","","","","","","","","",""};
    public static final String[] loadErrorStrings = {"Loading page error","Error Code：","Response Code: "," *Please check network configuration is correct.", " *Site temporarily unavailable or too busy.","Try this following action：","Back","Retry","Network Check","Search More"};
    public static final String[] settingsStrings = {"Font Size","Small","Medium","Large","Image Quality","No Image","Micro","Low","Standard","High","Network Approach","Monternet","Direct Internet","Cache","Page Size","Download Section","With built-in browser","HTTP","Pre-read Type","No","Yes","","Smooth Scrolling","Full Scren View","General Settings","Save successful!","Secondary Connection","Save login info","Auto Login","Browser Type","Browser Identification (UA)","WAP Compression Transfer","Browser","Page Optimized","Content Folding","Don't use sub","Disable","UA Type","Shadow connection (recommended for Sony Ericsson non touch screen series).","Backlight Settings","Screen Rotation Settings","Rotate Left","Rotate Right","Scroll Bar Settings","Not set","Proxy Settings","Default Proxy","Pop-up Info","Reject","Accept","URL Enter Fill in","Zoom Mode"};
    public static final String[] dialogStrings = {"Button","Reset","http://portal.example","Search","","Please select","Normal Network","Connection error, contact your service provider check network settings.","Recommended to exit NAVIO and re-initialized again.","Bookmarks","History","More","Space Key","Tip: less free storage space, clean up disk data!","","","","","\"OK\" for use default browser to download.","Unnamed","Enter Keyword","Traffic Statistics","","Phone Number","Message Text","Send","Tell a Friend","","Send SMS","Tips:","Exit form NAVIO translate by MORVEN™?"," Pixel","Tips:","Copy failed","Clipboard is empty!","Clipboard","OK","Change","Delete","Delete All","Back","Registration","Page Info","Page URL","Link URL","Image URL","Free Memory","Total Memory","Operation successful!","Sure to do this?","Operation failed!","Browse...","No input records!","Page URL:","Focus Image URL:","Focus Link URL:","Page Title:","Total Image:","Total Objects:","Total Memory:","Free Memory:","Upload","Download","Cache","Input History","Visited History","Traffic","COOKIES","Clear success!","Edit","Error","Search Engine","Window Number","Press \"OK\" to continue, \"Cancel\" will use HTTP to download.","NAVIO 7.0.2.36 (EN) Java translate by MORVEN™. \nVisit morven.example","Original","Adaptive","File name","Installs","Open","Save","Cancel",": Call own browser to download and install",": Call own browser to download and open file",": NAVIO browser to download the file and save it to your phone","Tips:","","","Preview: You can directly view the contents of file.",": Not recommended options for advanced users only","(Recommended)","(Not recommended)","Enter Refresh Interval (S)","Refresh interval can't less than 30 or more than 999 seconds.","Restore to default settings and delete all user data？","Default key 1 to navigate a larger image","Copy successful","Copy failed, too much contents.","Paste failed, contents too much","Switched","Mode","Enter Content"};

    public static final String[] bookmarkStrings = {"Bookmarks","Menu","Back","Open","Add","Add Bookmark","Add Folder","Manage","Edit","Move Up","Move Down","Move to Folder","Sync. Manager","Delete","Delete All","Export","Import","Add Bookmark","Folder","Title","Path","Save","Edit Bookmark","Edit Folder","OK","Delete this bookmark?","Folder","/","Delete all bookmarks?","Enter content not complete, please fill out full to continue!","Sync. Bookmark","Open In Back","Bookmark already exists, overwrite?","Move to Top","Move to Bottom"};
    public static final String[] shortcutStrings = {"Restore Default","Space Key","Shortcut keys can't be changed!","Save success!"};
    public static final String[] upgradeStrings = {"Update", "View Details", "Server busy, please wait update！","Download upgrade package (with own browser, direct download):","","Download guide installation address","NAVIO Client Upgrade"};
    public static final String[] omaStrings = {"OMA Download","Use OMA agreement to download file?","Type","Name","Size","Vendor","ObjectURI","InstallNotifyURI","NextURI","InstallParam","OMA error description，OjbectURI not exist"};

    public static final String[] fileManagerStrings = {"File System","Back","Menu","Open","Delete","Copy","Paste","Rename","Operation","Property","Position","Size","Time Modify","Readable","Writable","Hide","Name","Copy successful, select folder to paste.","Please copy files!","Select Folder","Exit","Select File","File operation failed!","Download","File name","Enter Name","Save Path", "Select Folder","Save","*Please check the file name is too long", "*Please check the file name contains special characters","File already exists, rename it to save!","Failed create file：","Proposed to amend document management rights.","Try another folder","Because of cell phone restrictions, NAVIO rename file to download；","Save data into mmc or download folder in \"_\" changed to \".\"","Add to download task successfully", "File download successful","Not support for HTTP, paused will be re-downloaded, continue?","Downloading files, want to exit?","Image","Music","Ringtones","Image","Video","Revoke Election"};
    public static final String[] downloadStrings = {"Window Switch","Exit Manager","Download Manager","Pause Download","Resume Download","Re-download","Delete Task","Wait","Pause","Completed","Error","Delete file(s)","Already downloaded task","Downloading Task","","Details","Save Path","File Size","Already downloaded","Speed","File Manager","Support for HTTP","Delete All","Create file failed","Upload","Disk full.","Surplus","New Task","Downloading","Downloaded","Start All","Pause All"};
    public static final String[] themeStrings = {"Themes","Black","Purple","Blue","Night"};
    public static final String[] startupStrings = {"Initialization"," NAVIO7.0 "," Configuration data"," Dynamic Data"," Check for update"," Updating data"," Enter NAVIO"," Cancel Operation"," Testing network"," Welcome to NAVIO "," Start ","  Network test finished","Detection of fonts, it may take a few minutes, be patient.","","","","Network failed","Recommendded contact your local carrier launched data services packages.","Mobile Card: ","Unicom Card: ","Telecom Card：","tel:10086","tel:10010","tel:10000","Click to call","Click to go home"};
	public static final String[] softkeyStrings = {"OK","Open In New","Symbol/Paste [*]","Empty","Back","Delete"};
	public static final String[] helpStrings = {"Press \"0\" Start Page","Press \"9\" Forward","Press \"7\" Back","Press \"*\" Fast Refresh","Press \"1\" Open In New","Press \"3\" Switch Window","Press \"# +2\" Open Bookmark","Press \"1\" New Window","Press \"1\" Open Bookmark."};

    public WebClient() {
        instance = this;
    }

    protected void startApp() {
        if (firstStart) {
            firstStart = false;
            try {
                display = Display.getDisplay(this);
                controller = new MainCanvas(this);

                // Util's three init steps run in this order before the config is loaded, and
                // applyConfig then applies the loaded result to this MIDlet.
                Util.preInit();
                Util.init();
                Util.postInit();

                Util.applyConfig(this, Util.loadConfig(controller));

                page = new StartScreen(this);

                // Chained assignment gives the MIDlet and the StartScreen the same value; it is
                // computed after the config was applied, so it reflects the loaded startup
                // setting.
                firstRun = page.firstRun = Util.isEmpty(MainCanvas.startupSetting);

                // The StartScreen becomes current and is set to stage 1 before the controller is
                // initialized and started with the first-run flag.
                display.setCurrent(page);
                page.setStage(1);
                controller.init();
                controller.start(firstRun);
            } catch (Throwable t) {
                // Any Throwable during setup, Errors included, leaves the controller as the screen
                // the user sees.
                display.setCurrent(controller);
            } finally {
                // Runs after both success and failure, but only once the controller has been
                // constructed.
                if (controller != null) controller.requestRedraw();
            }
            return;
        }

        // Resume after pauseApp; which screen comes back depends on firstRun and on the
        // StartScreen's state.
        if (paused) {
            if (firstRun) {
                // On a first run, a StartScreen still in state 1 is shown again; otherwise the
                // controller replaces a missing display or a StartScreen, and any other current
                // screen is set again.
                if (page != null && page.state == 1) {
                    display.setCurrent(page);
                } else if (display.getCurrent() == null || (display.getCurrent() instanceof StartScreen)) {
                    display.setCurrent(controller);
                } else {
                    display.setCurrent(display.getCurrent());
                }
            } else if (page != null) {
                // After a normal launch, the StartScreen is shown on resume whenever one exists.
                display.setCurrent(page);
            }
            paused = false;
        } else {
            // A startApp with no preceding pauseApp simply shows the controller.
            display.setCurrent(controller);
        }
    }

    protected void pauseApp() {
        // Only records the pause; nothing is released here.
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // Shutdown is delegated to the controller whatever the unconditional flag says.
        controller.shutdown();
    }

}
