import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * The browser screen. It owns the windows (PageViews), paints the active one, passes keys and
 * taps to it, runs the command codes of the soft keys and menus, and builds every Callback.
 */
public final class BrowserApp extends Canvas implements CommandListener {

    // ---------------------------------------------------------------- geometry
    static int screenWidth;
    static int screenHeight;
    /** Bottom edge of the title bar. */
    static int bottomY;
    /** Top of the page area; the window strip lies between bottomY and contentTop. */
    static int contentTop;
    static int contentHeight;
    static int contentWidth;
    /** Layout width of the dialog text (Metrics modes other than 0). */
    static int popupTextWidth;
    /** Top of the bottom soft-key bar. */
    static int hotZoneY;
    static byte tabWidth = 28;
    static int popupX;
    static int popupTop;
    static int popupContentTop;
    static int popupWidth;
    static int popupHeight;
    static int visibleHeight;
    /** The screen's height less the page area's, so PageLoader's visible height is contentHeight. */
    static int siteBarHeight;
    private static final int STRIP_HEIGHT = 8;

    // ---------------------------------------------------------------- colours, labels, data
    /** Page background. */
    static int pageBackground = 0xFFFFFF;
    /** The layout's fallback background colour (Metrics), the same white. */
    static int defaultBackground = HTMLConstants.NO_VALUE;
    static String uipLabel = null;
    static String keywordLabel = null;
    static String searchFieldName = "";
    static String urlFieldName = "";
    static String startPageSearchUrl = "http://www.google.com/search?q=";
    /** Recent pages, oldest first: MenuItems with title, url and kind (the load mode). */
    static Vector recentPages = new Vector();
    /** Passed to ArrayUtil.isFirstRun: the settings store whose absence marks a first run. */
    static String settingsStoreName = ArrayUtil.storeNames[0];

    // ---------------------------------------------------------------- server and device values
    static String homeUrl = "ext:home";
    static String proxyHost = "";
    static String userName = "";
    static String password = "";
    static String serialNumber = null;
    static String assignedServer = "";
    static String phoneServer = "";
    static int configFetchAttempts = 0;
    static String userAgent = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    static String ssid = "";
    static String platform = "java";
    static String deviceName = "";
    static String imei = "";
    static String extParam = null;

    // ---------------------------------------------------------------- memory and traffic
    /** Heap size and free heap in KB, refreshed by the memory checks. */
    static int totalMemory;
    static int freeMemory;
    static int memFlags = 0;
    /** Bytes received, added by every CountingInputStream on close. */
    static long bytesReceived = 0;
    private static boolean touch = false;

    // ---------------------------------------------------------------- instance state
    Display display;
    Font font;
    Font secondaryFont;
    int[] colors;
    int[] palette;
    Image[] images = new Image[5];
    byte scrollbarWidth = 4;
    byte viewMode = 0;
    String emptyLabel = WebClient.uiStrings[19];
    int dirtyFlags = -1;
    boolean navigationFlag = false;
    /** A secondary view shown over the windows; none is opened, so it stays null. */
    PageView view = null;
    int keywordIndex = -1;
    CookieManager cookieManager = new CookieManager();
    boolean cacheDirty = false;
    long lastUpdate = 0L;

    CascadeMenu rootMenu;
    CascadeMenu linkMenu;
    CascadeMenu imageLinkMenu;
    CascadeMenu textMenu;

    Action homeAction;
    Action optionsAction;
    Action defaultCommands;
    Action goBackAction;
    Action goForwardAction;
    Action switchTabAction;
    Action cancelAction;
    Action openAction;
    Action closeAction;
    Action menuAction;
    Action confirmAction;
    Action declineAction;
    Action retryAction;

    Command okAction;
    Command backAction;
    Command clearAction;
    Command pasteAction;

    private WebClient midlet;
    private Vector tabs = new Vector();
    private int current = -1;
    private boolean started = false;
    private boolean loadingDone = false;
    private String clipboard = null;
    private String lastFind = null;
    private String downloadUrl = null;
    /** The TextBox opened by codes 2, 5 and 46, and the code it answers. */
    private TextBox inputBox = null;
    private int inputCode = 0;
    /** Dynamic data: name -> version and name -> bytes, plus the items fetched by this update. */
    private Hashtable dynVersions = new Hashtable();
    private Hashtable dynData = new Hashtable();
    private Vector fetchedItems = new Vector();

    public BrowserApp(WebClient midlet) {
        this.midlet = midlet;
        this.display = midlet.display;
        // Full screen is set before getWidth and getHeight are read for the layout below.
        setFullScreenMode(true);
        touch = hasPointerEvents();
        Prefs.loadBasicSettings();
        Prefs.loadAdvancedSettings();
        Prefs.loadAccount();
        loadRecentPages();
        String search = midlet.getAppProperty("Search-URL");
        if (search != null && search.length() > 0) {
            startPageSearchUrl = search;
        }
        String platformName = System.getProperty("microedition.platform");
        if (platformName != null) {
            deviceName = platformName;
        }
        // Both fonts must be set before layoutScreen, which reads their heights.
        font = ArrayUtil.getSystemFont();
        secondaryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Indices read by paint: [2] title bar, [3] bottom bar, [4] strip background, [5] current
        // window cell, [14] other window cells.
        colors = new int[] {
                0x6E96C7, 0x4A78B0, 0x2E5C98, 0x2E5C98, 0xDDE6F1, 0x6E96C7, 0xFFFFFF, 0xFFFFFF,
                0x0050C0, 0x6E96C7, 0xC8D8F0, 0xFFFFFF, 0x0050C0, 0xDDE6F1, 0xA8BCD8, 0x6E96C7,
                0xC8E0FF, 0x8FB8E8, 0x000000, 0x6E96C7, 0x4A78B0, 0xDDE6F1, 0x828282, 0xF9F9F9,
                0xDDE6F1, 0xB3B3B3, 0x828282, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x4A78B0 };
        palette = new int[] { 0x000000, 0x000000, 0xFFFFFF, 0x2E5C98, 0x4A78B0, 0x6E6E6E };
        layoutScreen(getWidth(), getHeight());

        String[] buttons = WebClient.buttonLabels;
        String[] menuLabels = WebClient.menuLabels;
        // command has no case for -128, so these actions carry no command of their own.
        homeAction = new Action(buttons[0], -128);
        optionsAction = new Action(buttons[1], -128);
        defaultCommands = new Action(buttons[7], -128);
        goBackAction = new Action(buttons[4], 14);
        goForwardAction = new Action(buttons[3], 21);
        switchTabAction = new Action(buttons[8], -128);
        cancelAction = new Action(buttons[1], -128);
        openAction = new Action(menuLabels[30], -128);
        closeAction = new Action(buttons[7], -128);
        menuAction = new Action(buttons[0], -128);
        confirmAction = new Action(buttons[5], -128);
        declineAction = new Action(buttons[6], -128);
        retryAction = new Action(menuLabels[13], -128);
        String[] dialogLabels = WebClient.dialogButtons;
        okAction = new Command(dialogLabels[0], Command.OK, 1);
        backAction = new Command(dialogLabels[1], Command.BACK, 1);
        clearAction = new Command(dialogLabels[2], Command.SCREEN, 2);
        pasteAction = new Command(dialogLabels[3], Command.SCREEN, 3);

        // Root menu: Open, Navigation and Window groups, then Find and Exit.
        rootMenu = new CascadeMenu(40, this);
        // A group header has code -128 and no parent; the leaves after it name it as their parent.
        MenuItem group = rootMenu.addItem(menuLabels[0], (byte) -128, null);
        rootMenu.addItem(menuLabels[6], (byte) 6, group);
        rootMenu.addItem(menuLabels[7], (byte) 2, group);
        rootMenu.addItem(menuLabels[10], (byte) 5, group);
        group = rootMenu.addItem(menuLabels[1], (byte) -128, null);
        rootMenu.addItem(menuLabels[13], (byte) 13, group);
        rootMenu.addItem(menuLabels[14], (byte) 14, group);
        rootMenu.addItem(menuLabels[15], (byte) 21, group);
        group = rootMenu.addItem(menuLabels[23], (byte) -128, null);
        rootMenu.addItem(menuLabels[24], (byte) 12, group);
        rootMenu.addItem(menuLabels[25], (byte) 11, group);
        rootMenu.addItem(menuLabels[26], (byte) 26, group);
        rootMenu.addItem(menuLabels[27], (byte) 27, group);
        rootMenu.addItem(menuLabels[46], (byte) 46, null);
        // -127 is the exit code, confirmed first when Prefs.confirmExit is set.
        rootMenu.addItem(menuLabels[5], (byte) -127, null);
        // Context menus, placed at the focused item (mode 1).
        linkMenu = linkMenu(menuLabels);
        imageLinkMenu = linkMenu(menuLabels);
        textMenu = new CascadeMenu(8, (byte) 1, this);
        textMenu.addItem(menuLabels[35], (byte) 35, null);
        textMenu.addItem(menuLabels[46], (byte) 46, null);
    }

    /** Open (30), open in a new window (29) and copy (35). */
    private CascadeMenu linkMenu(String[] menuLabels) {
        CascadeMenu menu = new CascadeMenu(8, (byte) 1, this);
        menu.addItem(menuLabels[30], (byte) 30, null);
        menu.addItem(menuLabels[29], (byte) 29, null);
        menu.addItem(menuLabels[35], (byte) 35, null);
        return menu;
    }

    /** Sets the geometry statics for a w x h screen. */
    private void layoutScreen(int w, int h) {
        int fh = font.getHeight();
        screenWidth = w;
        screenHeight = h;
        // Font height 16 on a 240 x 320 screen gives bottomY 18, contentTop 26, hotZoneY 300,
        // contentHeight 273 and siteBarHeight 47.
        bottomY = fh + 2;
        contentTop = bottomY + STRIP_HEIGHT;
        hotZoneY = h - fh - 4;
        contentHeight = hotZoneY - 1 - contentTop;
        // The scrollbar's width is kept off the page area.
        contentWidth = w - scrollbarWidth;
        visibleHeight = contentHeight;
        siteBarHeight = h - contentHeight;
        popupX = w >> 4;
        popupWidth = w - (popupX << 1) - 2;
        popupHeight = contentHeight * 3 / 4;
        // '-' binds tighter than '>>', so this centres the popup: (273 - 204) >> 1 = 34 gives
        // popupTop 60.
        popupTop = contentTop + (contentHeight - popupHeight >> 1);
        popupContentTop = popupTop + secondaryFont.getHeight() + 4;
        popupTextWidth = popupWidth - 4;
    }

    protected void sizeChanged(int w, int h) {
        layoutScreen(w, h);
        // -1 marks every part dirty.
        dirtyFlags = -1;
        repaint();
    }

    protected void showNotify() {
        dirtyFlags = -1;
        repaint();
    }

    // ---------------------------------------------------------------- painting

    /**
     * Paints the parts marked in dirtyFlags (2 page area, 8 bottom bar, anything else all); a
     * repaint whose clip reaches beyond the marked parts paints everything.
     */
    protected void paint(Graphics g) {
        int dirty = dirtyFlags;
        // The flags are cleared before painting, so parts marked while painting wait for the next
        // repaint.
        dirtyFlags = 0;
        int top = (dirty & 2) != 0 ? bottomY : hotZoneY - 1;
        // Unmarked (0), all-marked (-1), any bit besides 2 and 8, or a clip starting above the
        // marked parts paints the whole screen. Dirty 8 with clip Y 0 paints all.
        boolean all = dirty == 0 || dirty == -1 || (dirty & ~10) != 0 || g.getClipY() < top;
        boolean content = all || (dirty & 2) != 0;
        PaintContext pc = new PaintContext(g);
        PageView v = getActiveView();
        int w = screenWidth;
        if (content) {
            g.setClip(0, bottomY, w, contentTop - bottomY);
            paintStrip(g);
            g.setClip(0, contentTop, w, contentHeight);
            g.setColor(pageBackground);
            g.fillRect(0, contentTop, w, contentHeight);
            if (v != null) {
                // Each part has its own catch, so one failing part does not stop the bars and
                // overlays.
                try {
                    v.paintPage(pc);
                    v.paintFocus(pc);
                } catch (Exception e) {
                }
                pc.setOrigin(0, 0);
                // The scrollbar is drawn with the full-screen clip and a reset origin.
                g.setClip(0, 0, w, screenHeight);
                try {
                    v.paintScrollbar(pc);
                } catch (Exception e) {
                }
            }
        }
        if (all) {
            g.setClip(0, 0, w, bottomY);
            g.setColor(colors[2]);
            g.fillRect(0, 0, w, bottomY);
            if (v != null) {
                try {
                    v.paintTitleBar(pc);
                } catch (Exception e) {
                }
            }
        }
        if (all || (dirty & 8) != 0) {
            g.setClip(0, hotZoneY - 1, w, screenHeight - hotZoneY + 1);
            g.setColor(colors[3]);
            g.fillRect(0, hotZoneY - 1, w, screenHeight - hotZoneY + 1);
            if (v != null) {
                try {
                    v.paintBottomBar(pc);
                } catch (Exception e) {
                }
            }
        }
        if (content && v != null) {
            try {
                // Menu, overlay and dialog go last so they sit on top of both bars. Each gets the
                // full clip again.
                g.setClip(0, 0, w, screenHeight);
                v.paintMenu(pc);
                g.setClip(0, 0, w, screenHeight);
                v.paintOverlay(pc);
                g.setClip(0, 0, w, screenHeight);
                pc.setOrigin(0, 0);
                v.paintDialog(pc);
            } catch (Exception e) {
            }
            pc.setOrigin(0, 0);
        }
    }

    /** The window strip: one cell per window, the current one highlighted. */
    private void paintStrip(Graphics g) {
        int n = tabs.size();
        g.setColor(colors[4]);
        g.fillRect(0, bottomY, screenWidth, contentTop - bottomY);
        for (int i = 0; i < n; i++) {
            // Integer division spreads the remainder: 240 px over 7 windows puts cells at 0, 34,
            // 68 and so on.
            int x = i * screenWidth / n;
            int x2 = (i + 1) * screenWidth / n;
            g.setColor(i == current ? colors[5] : colors[14]);
            g.fillRect(x + 1, bottomY + 1, x2 - x - 2, contentTop - bottomY - 2);
        }
    }

    /** Repaints the bottom bar alone when only it is marked, otherwise the whole screen. */
    public void refresh() {
        // Only a flag of exactly 8 limits the repaint to the bottom bar.
        if (dirtyFlags == 8) {
            repaint(0, hotZoneY - 1, screenWidth, screenHeight - hotZoneY + 1);
        } else {
            repaint();
        }
    }

    // ---------------------------------------------------------------- input

    /** Soft keys, digits, '*' and '#' pass as raw codes; other keys as game actions. */
    private int mapKey(int k) {
        if (k == -6 || k == -7 || k == KEY_STAR || k == KEY_POUND || k >= KEY_NUM0 && k <= KEY_NUM9) {
            return k;
        }
        int action = 0;
        try {
            // getGameAction throws for codes that are not valid key codes; those keys are ignored.
            action = getGameAction(k);
        } catch (Exception e) {
        }
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
            return action;
        }
        // 0 means the key is ignored.
        return 0;
    }

    protected void keyPressed(int k) {
        int code = mapKey(k);
        PageView v = getActiveView();
        if (code == 0 || v == null) {
            return;
        }
        try {
            v.dispatchKey(code, Prefs.navigationMode);
        } catch (Exception e) {
        }
    }

    /** Held direction keys repeat (scrolling and focus moves). */
    protected void keyRepeated(int k) {
        int code = mapKey(k);
        // UP..DOWN is 1..6, which covers all four directions; FIRE (8) does not repeat.
        if (code >= UP && code <= DOWN) {
            keyPressed(k);
        }
    }

    protected void pointerPressed(int x, int y) {
        try {
            // With no view the call throws and the tap is dropped.
            getActiveView().onPress(x, y);
        } catch (Exception e) {
        }
    }

    protected void pointerReleased(int x, int y) {
        try {
            getActiveView().onRelease(x, y);
        } catch (Exception e) {
        }
    }

    protected void pointerDragged(int x, int y) {
        try {
            getActiveView().onDrag(x, y);
        } catch (Exception e) {
        }
    }

    /**
     * Answers the TextBox and List screens: OK writes the text or choice back (or runs the address,
     * search or find entry), Clear empties the text, Paste inserts the clipboard, Cancel goes back.
     */
    public void commandAction(Command c, Displayable d) {
        // Clear and Paste return before setCurrent, so the TextBox stays on screen.
        if (d instanceof TextBox && (c == clearAction || c == pasteAction)) {
            TextBox tb = (TextBox) d;
            if (c == clearAction) {
                tb.setString("");
            } else if (clipboard != null) {
                try {
                    // insert throws when the result would exceed the box's maximum size; the paste
                    // is then dropped.
                    tb.insert(clipboard, tb.getCaretPosition());
                } catch (Exception e) {
                }
            }
            return;
        }
        // Any other command returns to the canvas and repaints it all.
        display.setCurrent(this);
        dirtyFlags = -1;
        repaint();
        // Back or cancel drops the pending input box without acting on it.
        if (c != okAction && c != List.SELECT_COMMAND) {
            inputBox = null;
            return;
        }
        // Only the address, search and find box is inputBox. Any other TextBox or List edits the
        // focused control.
        if (d == inputBox) {
            inputBox = null;
            finishInput(((TextBox) d).getString());
            return;
        }
        PageView v = getActiveView();
        PageState p = v.getActivePage();
        // The focused item must still be the control the screen was opened for.
        ListItem it = (ListItem) p.items.elementAt(p.itemIndices[p.anchorIndex]);
        if (d instanceof List) {
            List list = (List) d;
            if (it.flags[0] == 1) {
                // A multiple choice stores one 0/1 byte per option, in List order.
                boolean[] sel = new boolean[list.size()];
                list.getSelectedFlags(sel);
                for (int i = 0; i < sel.length; i++) {
                    it.selection[i] = (byte) (sel[i] ? 1 : 0);
                }
            } else {
                it.selection[0] = (byte) list.getSelectedIndex();
            }
            if (it.submitOnChange) {
                submitForm(v, p, p.loadMode);
            }
        } else {
            it.label = ((TextBox) d).getString();
        }
    }

    /** Opens a TextBox for code 2 (address), 5 (search) or 46 (find). */
    private void openInput(int code, String title, String text) {
        inputCode = code;
        // Input is limited to 1024 chars. A null text opens an empty box.
        TextBox tb = new TextBox(title, text, 1024, TextField.ANY);
        tb.addCommand(okAction);
        tb.addCommand(backAction);
        tb.addCommand(clearAction);
        tb.addCommand(pasteAction);
        tb.setCommandListener(this);
        inputBox = tb;
        display.setCurrent(tb);
    }

    private void finishInput(String text) {
        // Empty input does nothing.
        if (text.length() == 0) {
            return;
        }
        PageView v = getActiveView();
        switch (inputCode) {
        case 2:
            uipLabel = text;
            if (text.indexOf("://") == -1 && !text.startsWith("ext:")) {
                text = "http://" + text;
            }
            loadUrl(v, text, (byte) 0);
            break;
        case 5:
            keywordLabel = text;
            // The search text is percent-encoded after the prefix, so "a b" is sent as "a%20b".
            loadUrl(v, startPageSearchUrl + ArrayUtil.encode(text, true), (byte) 0);
            break;
        case 46:
            lastFind = text;
            v.findText(text);
            v.repaintContent();
            break;
        default:
            break;
        }
    }

    // ---------------------------------------------------------------- windows

    public void addNewTab() {
        tabs.addElement(new PageView(this));
        // The new window becomes the current one.
        current = tabs.size() - 1;
        dirtyFlags = -1;
        refresh();
    }

    /** The current window; LoadingCanvas stops its loader on Cancel. */
    public PageView getTabAt() {
        return getActiveView();
    }

    /** The view on screen (the current window). */
    public PageView getActiveView() {
        int i = current;
        if (i < 0 || i >= tabs.size()) {
            return null;
        }
        return (PageView) tabs.elementAt(i);
    }

    private void switchTo(int i) {
        int n = tabs.size();
        if (n == 0) {
            return;
        }
        // Wraps both ways: 11 from the first window goes to the last. i must be at least -n.
        current = (i + n) % n;
        dirtyFlags = -1;
        refresh();
    }

    /** A tap on the window strip picks the window under x. */
    public void sideTap(int x) {
        int n = tabs.size();
        if (n > 0 && x >= 0 && x < screenWidth) {
            // 240 px wide with 3 windows: x = 100 picks window 1.
            switchTo(x * n / screenWidth);
        }
    }

    private void closeWindow() {
        // The last window is never closed.
        if (tabs.size() <= 1) {
            return;
        }
        PageView v = getActiveView();
        tabs.removeElementAt(current);
        v.destroy();
        // current keeps its index, so the next window takes its place, or the new last one when
        // the last was closed.
        switchTo(current >= tabs.size() ? tabs.size() - 1 : current);
    }

    // ---------------------------------------------------------------- commands

    /**
     * Runs a command code: 2 address, 5 search, 6 start page, 11/12 previous/next window, 13 reload,
     * 14 back, 21 forward, 26 new window, 27 close window, 29/30 open the focused link in a new
     * window / here, 35 copy, 46 find, -127 exit, 102 context menu. Other codes do nothing.
     */
    public void command(byte code) {
        PageView v = getActiveView();
        if (v == null) {
            return;
        }
        switch (code) {
        case 2:
            openInput(2, WebClient.uiStrings[2], uipLabel);
            break;
        case 5:
            openInput(5, WebClient.uiStrings[20], keywordLabel);
            break;
        case 6:
            openStart(v);
            break;
        case 11:
            switchTo(current - 1);
            break;
        case 12:
            switchTo(current + 1);
            break;
        case 13:
            reloadPage();
            break;
        case 14:
            navigate(v, (byte) -1);
            break;
        case 21:
            navigate(v, (byte) 1);
            break;
        case 26:
            addNewTab();
            openStart(getActiveView());
            break;
        case 27:
            closeWindow();
            break;
        case 29: {
            PageState p = v.getActivePage();
            // anchorIndex -1 means nothing is focused.
            Object[] link = p == null || p.anchorIndex == -1 ? null : v.readCurrentText(p);
            if (link != null && link[0] != null) {
                String url = ArrayUtil.resolveUrl(p.pageUrl, (String) link[0]);
                addNewTab();
                // The fresh page has no referrer, so load pushes it into the new window. The old
                // page's loadMode is kept.
                load(getActiveView(), new PageState(), url, (byte) 0, null, null, null, p.loadMode, null);
            }
            break;
        }
        case 30:
            v.performKey(FIRE);
            break;
        case 35:
            copy(v);
            break;
        case 46:
            openInput(46, WebClient.menuLabels[46], lastFind);
            break;
        case -127:
            if (Prefs.confirmExit) {
                runAction((byte) -127, (byte) 0, null);
            } else {
                exit();
            }
            break;
        case 102:
            v.openOverlay();
            break;
        default:
            break;
        }
    }

    /** Only a secondary (kind 1) view sends this, and none is opened: nothing to do. */
    public void command(byte kind, byte arg, PageState page) {
    }

    /** A leaf of the root or a context menu. */
    public void runCommand(byte code) {
        command(code);
    }

    /** A leaf of a menu with a negative mode; no such menu is built, so the code alone is run. */
    public void runCommand(byte mode, byte code, ComponentScreen screen) {
        command(code);
    }

    /**
     * An action that needs confirming: the first call shows the dialog, the call made on OK runs
     * it. -127 exit, -120 delete one (12) or all (4) favourites, 49 hand a download to the phone.
     */
    public void runAction(byte kind, byte arg, Object data) {
        PageView v = getActiveView();
        if (kind == -1 || v == null) {
            return;
        }
        // True means the confirm dialog was just shown. The call made on OK gets false and runs
        // the action.
        if (v.beginAction(kind, arg, data)) {
            // the dialog and its keys show at once, as on the menu's path
            v.requestRepaint();
            return;
        }
        switch (kind) {
        case -127:
            exit();
            break;
        case -120: {
            PageState p = v.getActivePage();
            if (p != null && p.owner instanceof CellPainter) {
                ((CellPainter) p.owner).deleteFavorite(arg == 4);
            }
            break;
        }
        case 49:
            try {
                // platformRequest returns true when the MIDlet must exit before the phone can
                // handle the address.
                if (downloadUrl != null && midlet.platformRequest(downloadUrl)) {
                    exit();
                }
            } catch (Exception e) {
            }
            break;
        default:
            break;
        }
    }

    /** Only a secondary view's Open key calls this; none is opened. */
    public void showHistory(String title) {
    }

    /** Code 35: the focused item's text, or the visible text, goes to the clipboard. */
    private void copy(PageView v) {
        PageState p = v.getActivePage();
        String text = null;
        if (p != null) {
            // With an item focused only its text is copied; otherwise the visible text is. Nothing
            // to copy shows uiStrings[33].
            text = p.anchorIndex != -1 ? v.getSelectedText(p) : v.collectText(p);
        }
        if (text == null || text.length() == 0) {
            v.showDialog(new String[] { WebClient.uiStrings[33] }, 1);
        } else {
            clipboard = text;
        }
    }

    private void exit() {
        // Recent pages are saved before notifyDestroyed, which must come last.
        saveRecentPages();
        midlet.notifyDestroyed();
    }

    /** Shows a start step on the loading screen; after 99 (done) later steps are ignored. */
    public void setProgress(int state) {
        if (loadingDone) {
            return;
        }
        // Once 99 has been seen this stays true for the rest of the run.
        loadingDone = state == 99;
        // The first-run text gives way to the steps of the network test and the update.
        midlet.loadingWindow.firstRun = false;
        midlet.loadingWindow.setState(state);
    }

    /** 99 ends the loading screen; every code goes to LoadingCanvas.setState. */
    public void handleAction(int code) {
        setProgress(code);
    }

    // ---------------------------------------------------------------- loads

    /**
     * Builds a Callback, makes it the view's loader and starts it. A load without a referring
     * page fills page in place, so a page not yet in the view is pushed first.
     */
    private void load(PageView v, PageState page, String url, byte method, String[] names,
            String[] values, String[] meta, byte mode, PageState referrer) {
        // indexOfPage returns -1 when the page is not in the view.
        if (referrer == null && v.indexOfPage(page) == -1) {
            v.pushPage(page);
        }
        Callback cb = new Callback(this, v, page, url, method, names, values, null, null, meta,
                mode, referrer);
        v.setLoader(cb);
        cb.start();
    }

    /** A link or typed address, loaded from the view's current page; "ext:a:" loads directly. */
    private void loadUrl(PageView v, String url, byte mode) {
        if (url.startsWith("ext:a:")) {
            // "ext:a:x" loads "x" with mode 1.
            url = url.substring("ext:a:".length());
            mode = 1;
        }
        PageState cur = v.getActivePage();
        String[] meta = null;
        if (cur != null) {
            url = ArrayUtil.resolveUrl(cur.pageUrl, url);
            // meta[0] is the referring page's address.
            meta = new String[] { cur.pageUrl, null, null };
        }
        // a timed address waits in a page of its own, which must be the view's current page
        load(v, new PageState(), url, (byte) 0, null, null, meta, mode,
                url.startsWith("t:slp:") ? null : cur);
    }

    private void openStart(PageView v) {
        // A null or empty home address falls back to "ext:home".
        String url = homeUrl == null || homeUrl.length() == 0 ? "ext:home" : homeUrl;
        load(v, new PageState(), url, (byte) 0, null, null, null, (byte) 0, v.getActivePage());
    }

    /** Opens an activated link; a direct page (loadMode 1) or style 1 loads it directly. */
    public void openUrl(String url, String[] meta, byte style) {
        PageView v = getActiveView();
        PageState cur = v.getActivePage();
        // Read as style == 1 || (cur != null && cur.loadMode == 1).
        loadUrl(v, url, (byte) (style == 1 || cur != null && cur.loadMode == 1 ? 1 : 0));
    }

    /** A form submit: the focused control's form (its arg) with the form's fields. */
    public void submitForm(PageView v, PageState page, byte phase) {
        if (v == null) {
            v = getActiveView();
        }
        ListItem it = (ListItem) page.items.elementAt(page.itemIndices[page.anchorIndex]);
        // A control with a negative arg belongs to no form and submits nothing.
        if (it.arg < 0) {
            return;
        }
        ListItem form = (ListItem) page.items.elementAt(it.arg);
        // form.values holds the action bytes at [0] and two more meta fields at [1] and [2];
        // flags[0] is the method. A form without an action is not submitted.
        String action = ArrayUtil.bytesToString((byte[]) form.values.elementAt(0));
        if (action == null) {
            return;
        }
        String[][] fields = new String[2][];
        ArrayUtil.readPostFields(fields, page, it.arg, 0);
        String[] meta = { page.pageUrl, ArrayUtil.bytesToString((byte[]) form.values.elementAt(1)),
                ArrayUtil.bytesToString((byte[]) form.values.elementAt(2)) };
        load(v, new PageState(), ArrayUtil.resolveUrl(page.pageUrl, action), form.flags[0],
                fields[0], fields[1], meta, phase, page);
    }

    /** A load of url into page (a new one when null) as job state, in view (the window when null). */
    public void submitRequest(PageView v, String url, String[] meta, byte mode, PageState page,
            int state, int pendingId) {
        if (v == null) {
            v = getTabAt();
        }
        if (page == null) {
            page = new PageState();
        }
        Callback cb = new Callback(this, v, page, url, (byte) 0, null, null, null, null, meta, mode,
                null, state);
        // pendingId -1 means the load has no pending id.
        cb.pendingId = pendingId;
        v.setLoader(cb);
        cb.start();
    }

    /** A side tab's "t:slp:" address; the page is saved under it so the job can check it. */
    public void dispatchUrl(PageView v, String url, String[] meta, byte mode, PageState page) {
        v.savePage(page, url);
        submitRequest(v, url, meta, mode, page, 0, -1);
    }

    /** Repeats the current page's original request in place. */
    public void reloadPage() {
        PageView v = getActiveView();
        PageState p = v.getActivePage();
        // A page with no header came from no request and cannot be repeated.
        if (p == null || p.header == null) {
            return;
        }
        Header h = p.header;
        Callback cb = new Callback(this, v, p, h.url, h.method, h.formNames, h.formValues,
                h.extraNames, h.extraValues, h.meta, h.loadMode, null);
        cb.reloadPending = true;
        v.setLoader(cb);
        cb.start();
    }

    /** Back (-1) or forward (1) through the view's pages; a page cleared meanwhile is reloaded. */
    private void navigate(PageView v, byte direction) {
        if (v.navigateAdjacent(direction)) {
            PageState p = v.getActivePage();
            // A cleared page has no kinds left; it is reloaded from its header.
            if (p != null && p.kinds == null && p.header != null) {
                reloadPage();
            }
        }
    }

    /** A page finished loading: it joins the recent pages and the screen is repainted. */
    public void pageLoaded(PageState page) {
        String url = page.pageUrl;
        // Internal "ext:" pages and the command job's addresses stay out of the recent pages.
        if (url != null && !url.startsWith("ext:") && url.indexOf("command/command=null") == -1) {
            // Walking backwards keeps removals from skipping entries. Each address appears once,
            // newest last.
            for (int i = recentPages.size() - 1; i >= 0; i--) {
                if (url.equals(((MenuItem) recentPages.elementAt(i)).url)) {
                    recentPages.removeElementAt(i);
                }
            }
            MenuItem item = new MenuItem();
            item.url = url;
            item.title = page.pageTitle != null && page.pageTitle.length() > 0 ? page.pageTitle : url;
            item.kind = page.loadMode;
            recentPages.addElement(item);
            // Above 10 pages the oldest goes.
            if (recentPages.size() > 10) {
                recentPages.removeElementAt(0);
            }
        }
        dirtyFlags = -1;
        refresh();
    }

    /** A direct load with a pending id ended; only the view needs repainting. */
    public void finishPending(int pendingId, PageView v, PageState page) {
        v.requestRepaint();
    }

    /** Content the browser cannot show goes to the download path. */
    public void showUnsupported(String url, String referer) {
        startDownload(url, referer);
    }

    /** Asks (runAction 49), then hands the address to the phone. */
    public void startDownload(String url, String referer) {
        downloadUrl = url;
        runAction((byte) 49, (byte) 0, null);
    }

    /** downloadParams = {url, referer, cookie, filename, "down:ser"}. */
    public void queueDownload(String[] downloadParams) {
        startDownload(downloadParams[0], downloadParams[1]);
    }

    /** Recent pages are the only store kept after a load; saved once at a time. */
    public void saveCache() {
        cacheDirty = true;
        saveRecentPages();
        cacheDirty = false;
    }

    // ---------------------------------------------------------------- start and update

    /** Opens the start page in the first window, once. */
    public void prepareStart(boolean flag) {
        if (started) {
            return;
        }
        started = true;
        openStart(getTabAt());
    }

    /** Starts the cd_query command job; its chain ends in finishUpdate. */
    public void checkForUpdate(boolean force) {
        setProgress(50);
        submitRequest(null, "command/command=null?ctype=cd_query", null, (byte) 0, null, 5, -1);
    }

    /** The update chain ended: the fetched items are stored and the browser is shown. */
    public void finishUpdate() {
        lastUpdate = System.currentTimeMillis();
        for (int i = 0; i < fetchedItems.size(); i++) {
            MenuItem item = (MenuItem) fetchedItems.elementAt(i);
            // An item whose bytes never arrived is not stored, so its old version and bytes stay.
            if (item.data != null) {
                dynVersions.put(item.name, item.value);
                dynData.put(item.name, item.data);
            }
        }
        fetchedItems.removeAllElements();
        saveDynamicData();
        // On first start the start page is opened before the loading screen ends.
        if (!started) {
            prepareStart(false);
            handleAction(99);
        }
    }

    /** A cd_query reply is about to be read: items from an earlier reply are dropped. */
    public void clearFetchedItems() {
        fetchedItems.removeAllElements();
    }

    /** The stored version of an item, or null. */
    public String getStoredValue(String name) {
        return (String) dynVersions.get(name);
    }

    /** An announced item is fetched unless its version is the stored one. */
    public boolean acceptsEvent(String name, String value) {
        // value must be non-null; an item with no stored version is always fetched.
        return !value.equals(getStoredValue(name));
    }

    /** The record a fetched item's bytes are read into; stored when the chain ends. */
    public MenuItem createMenuItem(String name, String value) {
        MenuItem item = new MenuItem();
        item.name = name;
        item.value = value;
        fetchedItems.addElement(item);
        return item;
    }

    /** Reads the dynamic-data record: lastUpdate, then name, version and bytes of each item. */
    public void loadDynamicData() {
        try {
            byte[] bytes = Prefs.loadCdData();
            if (bytes == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // Layout: long lastUpdate, u16 count, then per item UTF name, UTF version, int length
            // and bytes. A read error keeps the items read so far.
            lastUpdate = in.readLong();
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                String name = in.readUTF();
                dynVersions.put(name, in.readUTF());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                dynData.put(name, data);
            }
        } catch (Exception e) {
        }
    }

    private void saveDynamicData() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(lastUpdate);
            // The count is a u16. Every versioned name also has bytes, since finishUpdate and
            // loadDynamicData store both together.
            out.writeShort(dynVersions.size());
            Enumeration e = dynVersions.keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                byte[] data = (byte[]) dynData.get(name);
                out.writeUTF(name);
                out.writeUTF((String) dynVersions.get(name));
                out.writeInt(data.length);
                out.write(data);
            }
            Prefs.saveCdData(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Saves the recent pages (title, url, kind each). */
    public void saveRecentPages() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: u16 count, then UTF title, UTF url and a byte kind per page. Any error
            // leaves the store unwritten.
            out.writeShort(recentPages.size());
            for (int i = 0; i < recentPages.size(); i++) {
                MenuItem item = (MenuItem) recentPages.elementAt(i);
                out.writeUTF(item.title);
                out.writeUTF(item.url);
                out.writeByte(item.kind);
            }
            Prefs.saveHistoryData(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private void loadRecentPages() {
        try {
            byte[] bytes = Prefs.loadHistoryData();
            if (bytes == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                MenuItem item = new MenuItem();
                item.title = in.readUTF();
                item.url = in.readUTF();
                item.kind = in.readByte();
                // Entries are appended, so a read that fails midway keeps the pages read so far.
                recentPages.addElement(item);
            }
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- favourites and site bar

    /** The favourite findSite last found, and the page it was asked about. */
    private int siteIndex = -1;
    private PageState sitePage = null;

    /**
     * Index of url among the favourites, or -1; -1 too for a tab's page loaded on selection, which
     * already stands in its tabbed page.
     */
    public int findSite(String url, PageState page) {
        PageView v = getActiveView();
        // The current page that is not in the view is a tab's page loaded on selection.
        if (v.getActivePage() == page && v.indexOfPage(page) == -1) {
            return -1;
        }
        sitePage = page;
        return siteIndex = CellPainter.getFavorites().indexOf(url);
    }

    /**
     * The tabbed page of the favourites, one tab {address, image, page} each. The page findSite
     * was asked about stands in its favourite's tab; the others hold an empty page whose message
     * loads the favourite through "t:slp:" when the tab is selected.
     */
    public PageState getSiteBarPage() {
        PageState bar = new PageState();
        bar.flagBits = 1;
        bar.events = new Vector();
        Vector favorites = CellPainter.getFavorites();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < favorites.size(); i++) {
            String url = (String) favorites.elementAt(i);
            PageState page = sitePage;
            if (i != siteIndex) {
                page = new PageState();
                // Every tab but the found one gets a fresh page that loads its favourite only when
                // selected.
                page.addTimedJump("0|" + url);
            }
            // the host is written along the tab, which stands upright in the strip
            String host = new UrlParts(url).host;
            // The label is the host's width plus 8 by tabWidth - 8 (20 px). Turned by 270 degrees
            // it becomes 20 px wide and runs down the strip.
            Image label = Image.createImage(f.stringWidth(host) + 8, tabWidth - 8);
            Graphics g = label.getGraphics();
            g.setFont(f);
            g.setColor(0);
            g.drawString(host, 4, (label.getHeight() - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            Image image = Image.createImage(label, 0, 0, label.getWidth(), label.getHeight(), Sprite.TRANS_ROT270);
            bar.events.addElement(new Object[] { url, image, page });
        }
        return bar;
    }

    /** No search engine icons are kept. */
    public Image getKeywordIcon() {
        return null;
    }

    // ---------------------------------------------------------------- dialog page

    /** Lays out the dialog lines into page (buttons is the layout PageView picks the keys by). */
    static void buildPage(PageState page, String[] messages, int buttons) {
        Metrics m = Metrics.createWithMode(page, true, 1);
        m.init(512, 1);
        for (int i = 0; i < messages.length; i++) {
            m.appendData(ArrayUtil.stringToBytes(messages[i]));
            // Each message is flushed as a line of its own.
            m.flushLine();
        }
        m.adjustScroll();
    }

    // ---------------------------------------------------------------- memory

    private static void updateMemory() {
        Runtime r = Runtime.getRuntime();
        // Both figures are in KB (>> 10).
        totalMemory = (int) (r.totalMemory() >> 10);
        freeMemory = (int) (r.freeMemory() >> 10);
    }

    /** Fewer than bytes free. */
    static boolean isMemoryLow(long bytes) {
        updateMemory();
        // This compares bytes, not the KB figures.
        return Runtime.getRuntime().freeMemory() < bytes;
    }

    /** Less than an eighth of the heap free. */
    static boolean isLowMemory() {
        updateMemory();
        // With a 2048 KB heap, below 256 KB free is low.
        return freeMemory < totalMemory >> 3;
    }

    static boolean isTouchDevice() {
        return touch;
    }

    /** Makes bytes available if it can, dropping the pages of the other windows. */
    public boolean reserveMemory(int bytes, int mode) {
        if (Runtime.getRuntime().freeMemory() >= bytes) {
            // Pages are dropped only when the heap is short.
            return true;
        }
        freeMemory();
        return Runtime.getRuntime().freeMemory() >= bytes;
    }

    /** Drops all but the current page of the windows not shown; true if any page went. */
    public boolean freeMemory() {
        int removed = 0;
        PageView active = getActiveView();
        for (int i = 0; i < tabs.size(); i++) {
            PageView v = (PageView) tabs.elementAt(i);
            if (v != active) {
                // The current window's pages are never dropped.
                removed += v.removePages((byte) 1, 1000, 0);
            }
        }
        System.gc();
        updateMemory();
        return removed > 0;
    }

    /** Called on OutOfMemoryError during layout. */
    public void recoverMemory() {
        freeMemory();
    }

    /** Called after a failure or a large request: collects garbage and refreshes the figures. */
    public void reportStatus() {
        System.gc();
        updateMemory();
    }
}
