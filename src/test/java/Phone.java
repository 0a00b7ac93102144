import java.util.function.BooleanSupplier;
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
        WebClient.browser = null;
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", JAD, "WebClient"});
        await(() -> WebClient.browser != null && WebClient.browser.display.getCurrent() == WebClient.browser);
        app = WebClient.browser;
        awaitLoaded();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static PageState page() {
        return app.getActiveView().resolveCurrentPage();
    }

    static void awaitLoaded() throws InterruptedException {
        Thread.sleep(300);
        await(() -> {
            PageView v = app.getActiveView();
            return v != null && v.resolveCurrentPage() != null && (v.listener == null || !v.listener.isBusy());
        });
    }

    /** Runs a command code as the menu does, then answers its text box with the given text. */
    static void enter(int code, String text) throws Exception {
        app.command((byte) code);
        await(() -> app.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) app.display.getCurrent();
        box.setString(text);
        app.commandAction(app.addAction, box);
        awaitLoaded();
    }

    /** The page's text and link records, as PageView reads them back, one per line. */
    static String text() throws Exception {
        PageState p = page();
        p.flushStreams();
        java.lang.reflect.Method read = PageView.class.getDeclaredMethod("readText", PageState.class, int.class, int.class);
        read.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.bytes.length; i++) {
            Object s = read.invoke(null, p, i, 2);
            if (s != null) {
                b.append(s).append('\n');
            }
        }
        return b.toString();
    }

    /** The index of the first link record whose address contains the given text, or -1. */
    static int link(String address) {
        PageState p = page();
        for (int i = 0; i < p.bytes.length; i++) {
            Object[] link = PageView.readTextAndStyle(p, i);
            if (link != null && link[0] != null && ((String) link[0]).indexOf(address) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
