/*
 * Runs the WebClient MIDlet's first start once against a vendor stub that serves a temporary copy
 * of stubs/data and the local TestSite. Each repaint is recorded as it happens, and the tests then
 * check that run or drive the browser it leaves open. start does all of the first run before any
 * test: it copies the data, starts both servers, hosts the JAD with a paint hook that fills
 * screens and shown, and waits until the browser is current with its page loaded. It also
 * snapshots the stored items and the first page in static fields, because later tests change the
 * store and the data folder.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first run of the MIDlet against the stand-in (its data folder copied, so that a test can
 * change an item): the network test, the update check with its command jobs, the stored items;
 * then, on the browser, favourites, downloads and the statistics sync.
 */
public class FirstRunTest {
    /** What the screen showed at each repaint: the loading screen's text, else the screen's class. */
    static final List<String> screens = Collections.synchronizedList(new ArrayList<>());
    /** The screen as last painted. */
    static volatile org.microemu.device.MutableImage shown;
    /**
     * The temporary folder the vendor stub serves; anUpdateFetchesNewAndChangedItemsOnly writes
     * new item files into it.
     */
    static Path data;
    /** The dynamic data the first run stored, and the page it opened. */
    static String firstItems;
    static String firstPage;

    @BeforeClass
    public static void start() throws Exception {
        // A copy is made so that tests can rewrite items while stubs/data keeps the originals that
        // the assertions compare against.
        data = Files.createTempDirectory("cdata");
        for (Path f : Files.newDirectoryStream(Paths.get("stubs/data"))) {
            Files.copy(f, data.resolve(f.getFileName()));
        }
        TestSite.start();
        VendorStub.main(new String[] {data.toString()});
        // Clearing browser first makes the paint hook record "null" until the new MIDlet has set
        // its browser.
        WebClient.browser = null;
        Phone.host(Phone.JAD, null, image -> {
            shown = image;
            Displayable d = WebClient.browser == null ? null : WebClient.browser.display.getCurrent();
            // toString's "@hash" suffix is removed so that a screen is recorded by its class name
            // alone.
            screens.add(d instanceof LoadingCanvas ? text((LoadingCanvas) d) : String.valueOf(d).replaceAll("@.*", ""));
        });
        Phone.app = WebClient.browser;
        // The loading screens come first; only the browser canvas being current marks the end of
        // the first run.
        Phone.await(() -> Phone.app.display.getCurrent() == Phone.app);
        Phone.awaitLoaded();
        // The snapshot is taken before any test runs, because the update test rewrites the stored
        // items.
        firstItems = stored().toString();
        firstPage = Phone.page().pageUrl;
    }

    @Test
    public void firstRunTestsTheNetworkFetchesTheItemsAndShowsTheBrowser() throws Exception {
        List<String> seen = new ArrayList<>();
        // Consecutive repeats are collapsed, because every repaint adds an entry; for example A,
        // A, B, A becomes A, B, A.
        for (String s : new ArrayList<>(screens)) {
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) {
                seen.add(s);
            }
        }
        String shown = String.join("|", seen);
        // The network test screen has to come first, the update check has to be followed directly
        // by upgrading, and the sequence has to end on the browser.
        assertTrue(shown, shown.matches(".*Initialize Network Test\\[1\\].*Initialize Check For Update\\|"
                + "Initialize Upgrading.*\\|BrowserApp"));
        // On the first run the update request reports version 0 for both notice and tips.
        assertTrue(VendorStub.received.contains("cd_update notice:0;tips:0"));
        assertEquals("{notice=1 " + file("stubs/data/notice") + ", tips=2 " + file("stubs/data/tips") + "}",
                firstItems);
        assertTrue(BrowserApp.serialNumber, BrowserApp.serialNumber.matches("sn\\d{8}"));
        assertEquals("ext:home", firstPage);
    }

    @Test
    public void anUpdateFetchesNewAndChangedItemsOnly() throws Exception {
        // notice keeps version 1 but gets new text, tips moves from 2 to 3, and news is new. The
        // request must then name only news and tips, and the stored notice must keep its old text.
        Files.write(data.resolve("notice"), "version: 1\nchanged text, same version\n".getBytes());
        Files.write(data.resolve("tips"), "version: 3\nnewer tips\n".getBytes());
        Files.write(data.resolve("news"), "version: 7\nnews\n".getBytes());
        Phone.app.checkForUpdate(true);
        // The update runs in the background, so the test waits until the new tips version has been
        // stored.
        Phone.await(() -> "3".equals(Phone.app.getStoredValue("tips")));
        assertTrue(VendorStub.received.contains("cd_update news:0;tips:2"));
        assertEquals("{news=7 " + file(data + "/news") + ", notice=1 " + file("stubs/data/notice") + ", tips=3 "
                + file(data + "/tips") + "}", stored().toString());
    }

    @Test
    public void aDownloadIsHandedToThePhoneOnlyAfterOk() throws Exception {
        List<String> handed = Collections.synchronizedList(new ArrayList<>());
        // The listener captures the text the emulator reports when the MIDlet hands an address to
        // the phone.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> handed.add(text));
        Phone.enter(2, TestSite.BASE + "fav.html");
        Phone.fire(Phone.link("tune.bin"));
        // The pause lets any early hand-off show up; the list must still be empty before OK is
        // pressed.
        Thread.sleep(300);
        assertEquals(Collections.emptyList(), handed);
        Phone.app.getActiveView().onCommand(Phone.app.confirmAction);
        Phone.await(() -> !handed.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: " + TestSite.BASE + "tune.bin",
                handed.get(0));
    }

    @Test
    public void tenDirectRequestsSendTheStatisticsWhichAnOkClears() throws Exception {
        int before = VendorStub.received.size();
        String sync = null;
        // Up to eleven direct loads of deck.wml are made, and after each one the requests that
        // arrived since before are scanned for one starting with "<sync".
        for (int i = 0; i < 11 && sync == null; i++) {
            Phone.enter(2, TestSite.BASE + "deck.wml");
            Thread.sleep(200);
            for (String r : new ArrayList<>(VendorStub.received.subList(before, VendorStub.received.size()))) {
                sync = r.startsWith("<sync") ? r : sync;
            }
        }
        assertNotNull(sync);
        // The sync must end by naming the test site's host and port with the count 10.
        assertTrue(sync, sync.endsWith("><f><nv><n>127.0.0.1:18090</n><n>10</n></nv></f></sync>"));
        Phone.await(() -> Callback.getStats().isEmpty());
    }

    @Test
    public void favorecAddsAFavouriteWhichTheBoxOpensAndDeletesOnlyWhenConfirmed() throws Exception {
        Phone.enter(2, TestSite.BASE + "fav.html");
        // Firing an AddFavorite link adds the favourite without leaving fav.html, as the next
        // assertion checks.
        Phone.fire(Phone.link("AddFavorite('page2"));
        Phone.fire(Phone.link("AddFavorite('/index"));
        assertEquals(TestSite.BASE + "fav.html", Phone.page().pageUrl);
        // Command 6 opens the favourites box, whose rows row then looks up.
        Phone.app.command((byte) 6);
        Phone.awaitLoaded();
        Phone.fire(row(TestSite.BASE + "page2.html"));
        assertEquals(TestSite.BASE + "page2.html", Phone.page().pageUrl);
        Phone.app.command((byte) 6);
        Phone.awaitLoaded();
        int row = row(TestSite.BASE + "page2.html");
        // DOWN is pressed at most 30 times, until the page2 row has the focus.
        for (int i = 0; i < 30 && Phone.page().anchorIndex != row; i++) {
            Phone.app.keyPressed(Phone.app.getKeyCode(Canvas.DOWN));
        }
        Thread.sleep(300);
        // The bar is captured before '#' so that the dialog's soft keys can be seen repainting it.
        int[] bar = softKeyBar();
        Phone.app.keyPressed('#');
        // the dialog's keys show on the bar at once
        Phone.await(() -> !java.util.Arrays.equals(bar, softKeyBar()));
        // Declining leaves both favourites in place; '#' followed by confirming then deletes only
        // page2.
        Phone.app.getActiveView().onCommand(Phone.app.declineAction);
        String both = "[" + TestSite.BASE + "page2.html, " + TestSite.BASE + "index.html]";
        assertEquals(both, CellPainter.getFavorites().toString());
        Phone.app.keyPressed('#');
        Phone.app.getActiveView().onCommand(Phone.app.confirmAction);
        Phone.awaitLoaded();
        assertEquals("[" + TestSite.BASE + "index.html]", CellPainter.getFavorites().toString());
        assertEquals(-1, row(TestSite.BASE + "page2.html"));
        // The "Delete All" row, once confirmed, empties the favourites and removes its own row.
        Phone.fire(row(null));
        Phone.app.getActiveView().onCommand(Phone.app.confirmAction);
        Phone.awaitLoaded();
        assertEquals("[]", CellPainter.getFavorites().toString());
        assertEquals(-1, row(null));
    }

    @Test
    public void aFavouritesPageShowsTheSiteTabsAndTheOtherTabLoadsItsFavourite() throws Exception {
        Phone.enter(2, TestSite.BASE + "fav.html");
        Phone.fire(Phone.link("AddFavorite('page2"));
        Phone.fire(Phone.link("AddFavorite('/index"));
        Phone.enter(2, TestSite.BASE + "page2.html");
        PageState page2 = Phone.page();
        PageView v = Phone.app.getActiveView();
        // The current history entry read here is a tab page that wraps page2, not page2 itself.
        PageState tabs = (PageState) ((java.util.Vector) Phone.field(v, "history")).elementAt((Integer) Phone.field(v, "historyIndex"));
        assertEquals(1, tabs.flagBits);
        assertEquals(2, tabs.events.size());
        assertEquals(0, tabs.selectedTab);
        // The first tab's event holds page2 as its third element; the second tab's event carries
        // an Image as its second element.
        assertSame(page2, ((Object[]) tabs.events.elementAt(0))[2]);
        assertTrue(((Object[]) tabs.events.elementAt(1))[1] instanceof javax.microedition.lcdui.Image);
        // '0' switches to the other tab and loads its favourite, index.html.
        Phone.app.keyPressed('0');
        Phone.awaitLoaded();
        assertEquals(1, tabs.selectedTab);
        assertEquals(TestSite.BASE + "index.html", Phone.page().pageUrl);
        int requests = VendorStub.received.size();
        // A second '0' returns to page2 without a new load, so the stub receives no further
        // request.
        Phone.app.keyPressed('0');
        Thread.sleep(300);
        assertSame(page2, Phone.page());
        assertEquals(requests, VendorStub.received.size());
    }

    /** The soft-key bar's pixels as last painted. */
    static int[] softKeyBar() {
        // The bar runs from hotZoneY to the bottom of the screen; getRGB copies those rows with a
        // scan length of w.
        int w = BrowserApp.screenWidth;
        int h = BrowserApp.screenHeight - BrowserApp.hotZoneY;
        int[] pixels = new int[w * h];
        shown.getRGB(pixels, 0, w, 0, BrowserApp.hotZoneY, w, h);
        return pixels;
    }

    /** The favourites box's row of an address ("Delete All" for null), or -1. */
    static int row(String url) {
        PageState p = Phone.page();
        // Rows of kind -120 are the favourites rows. Objects.equals lets a null address match the
        // row whose secondary text reads back as null, which is the "Delete All" row.
        for (int i = 0; i < p.size; i++) {
            if (p.kinds[i] == -120 && java.util.Objects.equals(url,
                    ArrayUtil.bytesToString(((ListItem) p.items.elementAt(p.itemIndices[i])).secondary))) {
                return i;
            }
        }
        return -1;
    }

    /** The dynamic data as stored in the record store: name -> "version content". */
    static TreeMap<String, String> stored() throws Exception {
        // the items stored by the first run
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Prefs.loadCdData()));
        // The record holds a positive long, an unsigned-short item count, and for each item a UTF
        // name, a UTF version and int-length content bytes.
        assertTrue(in.readLong() > 0);
        TreeMap<String, String> items = new TreeMap<>();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            String name = in.readUTF();
            String version = in.readUTF();
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            items.put(name, version + " " + new String(b, "UTF-8"));
        }
        return items;
    }

    static String file(String name) throws Exception {
        // The whole file is read as UTF-8, so it compares with the stored content exactly.
        return new String(Files.readAllBytes(Paths.get(name)), "UTF-8");
    }

    /** The loading screen's text, as its drawScreen writes it. */
    static String text(LoadingCanvas c) {
        StringBuilder b = new StringBuilder();
        c.drawScreen(new PaintContext(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                b.append(s);
            }
        }));
        return b.toString();
    }
}
