/*
 * Runs as the MIDlet entry point and holds shared static data: fixed string tables, server address
 * settings, the single BrowserApp and two reusable buffers. The first startApp builds the display
 * and a LoadingCanvas and reads descriptor properties. It then creates and prepares the
 * BrowserApp, moving the canvas through states 1, 2 and 3 between the slow steps. A returning user
 * with a recorded update time goes straight to prepareStart and action 99; everyone else goes to
 * checkForUpdate. pauseApp and destroyApp both save recent pages through the browser.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet {
    public LoadingCanvas loadingWindow;
    public Display display;
    private boolean hasPaused;
    /**
     * startApp can run again after a pause; this flag limits setup to the first call.
     */
    private boolean firstStart = true;
    
    protected void startApp() {
        if(firstStart) {
            firstStart=false;
            try {
                display = Display.getDisplay(this);
                // The canvas makes itself current and starts its own thread in its constructor, so
                // status text shows while the rest of this method runs on the calling thread.
                loadingWindow = new LoadingCanvas(this);
                channel = getAppProperty("m_ch");
                // The channel read from the m_ch property is kept in a static field, together with
                // its validity as judged by ArrayUtil.
                isChannelValid = ArrayUtil.checkChannel(channel);
                // Descriptor settings point the fixed server addresses elsewhere.
                assignServer = setting("Assign-Server", assignServer);
                dispatchServer = setting("Dispatch-Server", dispatchServer);
                syncServer = setting("Sync-Server", syncServer);
                wapGateway = setting("WAP-Gateway", wapGateway);
                ArrayUtil.init(this);
                // One chained assignment sets both the local flag and the canvas flag. On a first
                // run the canvas shows the initializing text, and firstRunPainted starts false until
                // the first paint sets it.
                boolean isFirstTime = loadingWindow.firstRun = ArrayUtil.isFirstRun(BrowserApp.settingsStoreName);
                loadingWindow.firstRunPainted = !loadingWindow.firstRun;
                // State 1 selects the configuration text, unless the first-run text is showing,
                // and setState returns only after that paint.
                loadingWindow.setState(1);
                // firstRunPainted is still false at this point unless the canvas has painted. The
                // half-second pause gives the first-run screen a chance to appear before the
                // BrowserApp constructor occupies this thread.
                if(!loadingWindow.firstRunPainted) {
                    try {
                        Thread.sleep(500L);
                    } catch(Exception _ex) { }
                }
                browser = new BrowserApp(this);
                // Each setState marks the end of the previous step: 2 after construction and 3
                // after the first tab is opened. Each call waits for the repaint before the next
                // step begins.
                loadingWindow.setState(2);
                browser.addNewTab();
                loadingWindow.setState(3);
                browser.loadDynamicData();
                // isFirstTime holds the value ArrayUtil.isFirstRun returned. A first run or a zero
                // lastUpdate takes the checkForUpdate(true) path instead of a direct start.
                if(!isFirstTime && browser.lastUpdate != 0L) {
                    browser.prepareStart(false);
                    browser.handleAction(99);
                } else {
                    browser.checkForUpdate(true);
                }
            } catch(Throwable _ex) {
                // A failed start shows its error over the screen that is current.
                display.setCurrent(new Alert(null, _ex.toString(), null, AlertType.ERROR));
            }
        }
        // A resume after pauseApp only clears the flag; setup is not repeated.
        if(hasPaused) {
            hasPaused = false;
            return;
        }
    }

    /**
     * Returns the descriptor property, or fallback when the property is absent; an empty string is
     * returned as it is.
     */
    private String setting(String name, String fallback) {
        String value = getAppProperty(name);
        return value == null ? fallback : value;
    }

    /**
     * Pause saves recent pages through the shared browser, just as destroyApp does.
     */
    protected void pauseApp() {
        hasPaused = true;
        browser.saveRecentPages();
    }

    protected void destroyApp(boolean unconditional) {
        browser.saveRecentPages();
    }

    /**
     * Set once in startApp and read by LoadingCanvas to switch the display and to find the current
     * tab. It stays null until the BrowserApp constructor returns.
     */
    public static BrowserApp browser = null;
    public static String channel = null;
    public static boolean isChannelValid = false;
    /**
     * Defaults used when the descriptor lacks Assign-Server, Dispatch-Server, Sync-Server or
     * WAP-Gateway; startApp replaces them on the first start.
     */
    public static String assignServer = "203.0.113.10:18075";
    public static String dispatchServer = "di.browser.example:18075";
    public static String syncServer = "di.browser.example:18074";
    public static String wapGateway = "10.0.0.172:80";
    /** Parse buffer: PageLoader sizes it to twice the page length and resets it at parse start. */
    public static final ExposedByteArrayOutputStream parseBuffer = new ExposedByteArrayOutputStream();
    /** An empty page cleared before each image fetch. */
    public static final PageState pageCache = new PageState();

    /**
     * Label tables are read by position, so entries must stay in order. Several labels appear at
     * more than one position, and each position is a separate index.
     */
    public static final String menuLabels[] = { "Open", "Navigation", "Tools", "Phone", "Settings", "Exit", "Start Page", "Enter Address", "Recommendation", "Bookmarks", "Search", "UZone", "Help", "Reload", "Back", "Forward", "Save As", "Settings", "Appearance", "Network", "Browser", "Forward", "Back", "Window", "Next", "Prev", "New Window", "Close Window", "Background", "New Window", "Open", "Add Bookmark", "Reload", "Send SMS", "Personal Settings", "Copy", "Text", "Link", "Screen", "File Explorer", "File", "Download Manager", "Save as\u2026", "Shortcuts", "Restore", "Clear", "Find", "Image Zoom", "RSS Feeds", "Save To NetDisk", "Call", "Darknight/Normal", "Window Switch", "Screen Rotate"};

    public static final String buttonLabels[] = { "Menu", "Cancel", "Save", "Forward", "Back", "Ok", "Cancel", "Return", "Switch"};

    public static final String dialogButtons[] = { "OK", "Cancel", "Clear", "Paste", "Previous Addresses"};

    public static final String loadingMessages[] = { "Connecting ", "Processing ", "Loading data", "Loading Completed", "Re-Layout ", "Loading Images ", "Connecting[2] ", "Connection Failed ", "Sending Request ", "Processing[WAP] ", "Loading Data[WAP] ", "Reload ", "Waiting "};

    public static final String errorMessages[] = { "Runtime Exception", "Connection failed[Common],Please check network configuration.", "Connection failed[Dispatch],Please check network configuration.", "Connection failed[foxyserver],Please check network configuration.", "Out of memory,Please clear cache or close useless window."};

    public static final String settingLabels[] = { "Font Size", "Small", "Medium", "Large", "Image Quality", "No-Image", "Micro", "Low", "Normal", "High", "Network", "WAP Proxy", "Direct", "Cache Page Numbers", "Page Segmentation", "Download Type", "Built-In Browser", "File Transfer Resuming", "Pre-Load", "No", "Text", "Text&Image", "Smooth Scroll", "Full Screen", "Settings", "Done", "Twi-Request", "Save login Info", "Auto-Login", "Browser Type", "User-Agent", "Use Direct WAP", "Browser", "Page Optimization", "Content Folding", "Not Use", "No", "User-Agent", "Shadow Connection", "", "Rotate Setting", "Rotate Left", "Rotate Right"};

    /**
     * The trailing numbers mark positions, and the empty strings hold their slots so later indexes
     * stay fixed.
     */
    public static final String uiStrings[] = { 
            "Button", // 0
            "Reset", //1 
            "Please Enter Address",//2
            "Search", //3
            "Wap Site", //4
            "Web Site", //5
            "", 
            "", 
            "Network initialization error,please restart NAVIGO.", 
            "Bookmarks", //9
            "History", //10
            "", 
            "", 
            "", 
            "", 
            "", 
            "", 
            "", 
            "", 
            "Untitled", //19
            "Please Enter Keywords", //20 
            "Stat", //21 
            "Image", //22
            "Phone Numbers", //23 
            "Body", //24 
            "Send", //25 
            "", "", 
            "Send SMS", //28 
            "Tips", //29
            "Confirm to exit?", //30
            "Press by [#+*]", //31 
            "Tips", //32 
            "Copy Failed", //33
            "No content!", //34 
            "Clipboard", //35
            "Ok", //36
            "Edit", //37
            "Delete", //38
            "Delete All",//39 
            "Return", //40
            "Register", //41
            "Page Information",//42
            "URL", //43
            "Link", //44 
            "Image",//45
            "Free Memory", //46
            "Total Memory", //47
            "Operation Succeeded!", //48 
            "Confirm to do?", //49 
            "Operation failed", //50 
            "Browse...", //51 
            "No Items!", //52 
            "URL", //53 
            "Image URL", //54 
            "Link URL", //55
            "Title", //56
            "Image Numbers", //57 
            "Object Numbers", //58 
            "JAVA HEAP Size", //59 
            "Free Memory", //60 
            "Upload", //61 
            "Download", //62 
            "Cache", //63 
            "Previous Addresses", //64
            "History", //65
            "Traffic", //66 
            "COOKIES", //67
            "Clear Done!", //68
            "Edit", //69
            "Error", //70
            "Search Engine", //71 
            "Windows Allowed", //72 
            "The build-in browser will be activated to finish download and as a result NAVIGO6 will be closed. Click OK to continue.", //73 
            "", "Orginal Image"
    };

    public static final String bookmarkLabels[] = { "Bookmark", "Menu", "Return", "Open", "New", "Bookmark", "Directory", "Manage", "Edit", "Move Up", "Move Down", "Move To", "Sync", "Delete", "Delete All", "Export", "Import", "Add Bookmark", "Add Directory", "Title", "Address", "Save", "Edit Bookmark", "Edit Folder", "OK", "Delete bookmark?", "Directory", "/", "Delete all bookmarks?", "Content is incomplete, please fill out to continue!", "Sync"};

    /**
     * Assigned in the static block below; LoadingCanvas reads indexes 0 to 8 and 10.
     */
    public static final String startupMessages[];

    static {
        String restoreMessages[] = { "Restore", "Empty", "Cann't be modified!", "Done!"};

        String fileExplorerLabels[] = { "File Explorer", "Return", "Menu", "Open", "Delete", "Copy", "Paste", "Rename", "Operation", "Property", "Path", "Size", "Modified Time", "Readable", "Writable", "Hide", "Name", "Copy succeeded. Please select a directory to store.", "Please copy first!", "Select", "Exit", "Select", "File Operation failed!"};

        String downloadLabels[] = { "Switch", "Exit", "Download Manager", "Stop", "Resume", "Restart", "Delete", "Waiting", "Cancel", "Completed", "Error", "Delete Source File", "Task:", "Completed:", "Waiting", "Information", "Target Path", "Size", "Downloaded", "Speed:", "File Explorer", "File Transfer Resuming", "Delete All", "File creation failed", "Uploading.."};

        String skinNames[] = { "Skin", "Classic", "Simple", "Desert Yellow", "China Red", "Grass Green", "Dark Night"};

        // Index 0 is the prefix that LoadingCanvas joins with a suffix from 1 to 6 or 8, which is
        // why those suffixes begin with a space. Index 7 is shown alone after Cancel, and 10 is
        // shown on a first run.
        startupMessages = (new String[] { "Initialize", " NAVIGO ", " Configuration", " Dynamic Data", " Check For Update", " Upgrading", " Loading Finieshed", " Cancel", " Network Test", " Welcome To NAVIGO ", " Initializing "});


    }



}
