import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

/**
 * Test helper: starts the test site, the stand-in for the vendor's servers and the MIDlet in
 * MicroEmulator's headless host (in-memory record store), and drives the browser as a user would.
 */
class Phone {
    static final String JAD = "src/main/resources/WebClient.jad";
    static BrowserApp app;

    static void start() throws Exception {
        TestSite.start();
        VendorStub.main(new String[] {"stubs/data"});
        startMidlet();
    }

    static void startMidlet() throws Exception {
        // Cleared first, so the wait below sees the browser of this start and not one left over
        // from an earlier run.
        WebClient.browser = null;
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", JAD, "WebClient"});
        // Ready only when the browser exists and its own canvas is the current screen, not a text
        // box or list.
        await(() -> WebClient.browser != null && WebClient.browser.display.getCurrent() == WebClient.browser);
        app = WebClient.browser;
        // The start page is then loaded before any test step runs.
        awaitLoaded();
    }

    /**
     * Starts the MIDlet in a new headless host with the descriptor jad, as Headless.main does.
     * Given the record stores of an earlier host it is a restart: the MIDlet's classes then come
     * from a class loader of their own, so that its statics start afresh as on a phone. screen
     * sees every repaint. Returns the host's record stores.
     */
    static org.microemu.RecordStoreManager host(String jad, org.microemu.RecordStoreManager stores,
            org.microemu.app.ui.DisplayRepaintListener screen) throws Exception {
        org.microemu.app.Headless h = new org.microemu.app.Headless();
        // Headless keeps its context and emulator in private fields, so reflection is the only way
        // to add the repaint listener and pass our own arguments.
        java.lang.reflect.Field f = h.getClass().getDeclaredField("context");
        f.setAccessible(true);
        ((org.microemu.EmulatorContext) f.get(h)).getDisplayComponent().addDisplayRepaintListener(screen);
        f = h.getClass().getDeclaredField("emulator");
        f.setAccessible(true);
        org.microemu.app.Common c = (org.microemu.app.Common) f.get(h);
        // A first start shares the system class loader, so tests read the MIDlet's statics
        // directly. A restart loads target/classes in a strict loader of its own, so those statics
        // start from their defaults.
        String loader = stores == null ? "--usesystemclassloader" : "--appclassloader strict --appclasspath target/classes";
        // The arguments are split on spaces, so the jad path must not contain one. The record
        // store is always in memory.
        c.initParams(new java.util.ArrayList<>(java.util.Arrays.asList(("--rms memory " + loader + " --propertiesjad "
                + jad + " WebClient").split(" "))), new org.microemu.app.util.DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
        // Handing over the earlier stores is what makes this a restart: the data written before is
        // still there.
        if (stores != null) {
            c.setRecordStoreManager(stores);
        }
        c.initMIDlet(true);
        return c.getRecordStoreManager();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 tries 100 ms apart, about thirty seconds in all.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // A last check after the loop, so a condition met during the final sleep still passes.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static PageState page() {
        return app.getActiveView().resolveCurrentPage();
    }

    static void awaitLoaded() throws InterruptedException {
        // The pause gives a load started by the previous step time to show as busy, so the check
        // cannot pass on the page that came before.
        Thread.sleep(300);
        await(() -> {
            PageView v = app.getActiveView();
            // Loaded means a view with a resolved page and a loader that is absent or idle.
            return v != null && v.resolveCurrentPage() != null && (v.loader == null || !v.loader.isBusy());
        });
    }

    /** Runs a command code as the menu does, then answers its text box with the given text. */
    static void enter(int code, String text) throws Exception {
        app.command((byte) code);
        answer(text);
        awaitLoaded();
    }

    /** Answers the TextBox on screen with the given text and OK, and waits for the canvas. */
    static void answer(String text) throws Exception {
        await(() -> app.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) app.display.getCurrent();
        box.setString(text);
        app.commandAction(app.okAction, box);
        await(() -> app.display.getCurrent() == app);
    }

    /** The page's text and link records, as PageView reads them back, one per line. */
    static String text() throws Exception {
        return text(page());
    }

    /** The given page's text and link records, as PageView reads them back, one per line. */
    static String text(PageState p) throws Exception {
        // Flushes the page's streams first, so readText sees every record written so far.
        p.flushStreams();
        // readText is private and static: it is called through reflection with a null target, and
        // its last argument 2 is passed as it stands.
        java.lang.reflect.Method read = PageView.class.getDeclaredMethod("readText", PageState.class, int.class, int.class);
        read.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.kinds.length; i++) {
            Object s = read.invoke(null, p, i, 2);
            // Records with no text come back null and add no line.
            if (s != null) {
                b.append(s).append('\n');
            }
        }
        return b.toString();
    }

    /** The record of the first form control with this name (any when null) and value or label. */
    static int control(String name, String value) {
        PageState p = page();
        for (int i = 0; i < p.size; i++) {
            // Only records of kind 12 are looked at. Each is reached through itemIndices to its
            // ListItem.
            if (p.kinds[i] == 12) {
                ListItem it = (ListItem) p.items.elementAt(p.itemIndices[i]);
                if ((name == null || name.equals(ArrayUtil.bytesToString(it.name)))
                        && (value == null || value.equals(it.label) || value.equals(ArrayUtil.bytesToString(it.value)))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Moves the focus to the record with the phone's up and down keys, then presses fire. */
    static void fire(int record) throws Exception {
        // A -1 from control or link means nothing matched. It fails here instead of moving the
        // focus.
        if (record < 0) {
            throw new AssertionError("no such record");
        }
        PageState p = page();
        // The direction is chosen again at each press, so an overshoot turns back. After 60
        // presses the loop gives up.
        for (int i = 0; i < 60 && p.anchorIndex != record; i++) {
            app.keyPressed(app.getKeyCode(p.anchorIndex > record ? Canvas.UP : Canvas.DOWN));
        }
        if (p.anchorIndex != record) {
            throw new AssertionError("the keys did not reach record " + record);
        }
        app.keyPressed(app.getKeyCode(Canvas.FIRE));
        awaitLoaded();
    }

    /** Fires on a text control and answers its text box. */
    static void type(int record, String text) throws Exception {
        fire(record);
        answer(text);
        awaitLoaded();
    }

    /** The pairs an echo page shows, after its first line: the method (and the cookie). */
    static String echoed(String method) throws Exception {
        String text = text();
        if (!text.startsWith(method)) {
            throw new AssertionError(text);
        }
        // Everything after the first line, which holds the method and any cookie.
        return text.substring(text.indexOf('\n') + 1);
    }

    /** A field of the object, private or not. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The index of the first link record whose address contains the given text, or -1. */
    static int link(String address) {
        PageState p = page();
        for (int i = 0; i < p.kinds.length; i++) {
            Object[] link = PageView.readTextAndStyle(p, i);
            if (link != null && link[0] != null && ((String) link[0]).indexOf(address) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
