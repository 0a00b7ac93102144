import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Browsing through the stand-in's dispatch server, transcoding proxy and WAP gateway, with the
 * test site on loopback: the phone is driven by its keys, its text boxes and its lists.
 */
public class ProxyTest {
    @BeforeClass
    public static void start() throws Exception {
        // the sequential navigation setting: the down key reaches each control of a row in turn
        Prefs.navigationMode = 0;
        Phone.start();
    }

    @Test
    public void startPageShowsItsBoxesRecentPagesAndVersion() throws Exception {
        Phone.enter(2, TestSite.BASE + "page2.html");
        Phone.app.command((byte) 6);
        Phone.awaitLoaded();
        String text = Phone.text();
        assertTrue(text, text.contains("Page Two\n") && text.contains("Version :6.0.0.22"));
        assertTrue(control("ext:uip", null) >= 0 && control("keyword", null) >= 0);
        assertTrue(Phone.page().owner instanceof CellPainter);
    }

    @Test
    public void typedAddressLoadsThroughTheProxy() throws Exception {
        java.util.Set<String> status = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());
        Thread watch = new Thread(() -> {
            try {
                while (true) {
                    status.add(String.valueOf(Phone.app.getActiveView().statusText));
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
            }
        });
        watch.start();
        Phone.enter(2, TestSite.BASE + "slow");
        watch.interrupt();
        assertTrue(status.toString(), status.contains(WebClient.loadingMessages[8]));
        assertEquals(null, Phone.app.getActiveView().statusText);

        Phone.enter(2, TestSite.BASE + "index.html");
        PageState p = Phone.page();
        assertEquals("Test Site", p.pageTitle);
        assertEquals("Welcome\nFirst paragraph of text.\nSecond paragraph with a \nlink to page two\n.\n"
                + "apple\npear\nforms\ncookie\n", Phone.text());
        assertEquals("the painter starts at the first line's first record", 0, p.stackShorts[0]);
        int image = -1;
        int rule = -1;
        for (int i = 0; i < p.size; i++) {
            image = p.bytes[i] == 6 ? i : image;
            rule = p.bytes[i] == 27 ? i : rule;
        }
        assertTrue(rule >= 0 && p.lengths[rule] > 100);
        assertEquals(16, p.lengths[image]);
        assertEquals(12, p.counts[image]);
    }

    @Test
    public void fireOnLinksLoadsPagesAndSendsTheSiteCookieBack() throws Exception {
        Phone.enter(2, TestSite.BASE + "index.html");
        fire(Phone.link("page2.html"));
        assertEquals(TestSite.BASE + "page2.html", Phone.page().pageUrl);
        assertTrue(Phone.text().contains("This is page two."));
        Phone.enter(2, TestSite.BASE + "index.html");
        fire(Phone.link("setcookie"));
        fire(Phone.link("echo"));
        assertTrue(Phone.text(), Phone.text().startsWith("GET cookie session=abc123\n"));
    }

    @Test
    public void formFilledOnThePhoneReachesTheSiteByGetAndPost() throws Exception {
        Phone.enter(2, TestSite.BASE + "form.html");
        type(control("t", null), "hello world");
        type(control("pw", null), "s3cret&");
        fire(control("c", "yes"));
        fire(control("r", "two"));
        fire(control("s", null));
        List list = (List) Phone.app.display.getCurrent();
        list.setSelectedIndex(1, true);
        Phone.app.commandAction(List.SELECT_COMMAND, list);
        type(control("ta", null), "two\nlines");
        fire(control(null, "Send GET"));
        assertEquals("t=hello world\npw=s3cret&\nh=hid\nc=yes\nr=two\ns=b\nta=two lines\n", echoed("GET"));
        assertTrue(TestSite.requests.contains("GET /echo?t=hello+world&pw=s3cret%26&h=hid&c=yes&r=two&s=b&ta=two%0Alines"));

        Phone.enter(2, TestSite.BASE + "form.html");
        type(control("pt", null), "posted value");
        fire(control(null, "Send POST"));
        assertEquals("pt=posted value\n", echoed("POST"));
    }

    @Test
    public void searchBoxLoadsTheSearchAddressWithTheKeyword() throws Exception {
        Phone.app.command((byte) 6);
        Phone.awaitLoaded();
        fire(control("keyword", null));
        answer("phone cases");
        assertEquals("q=phone cases\n", echoed("GET"));
    }

    @Test
    public void stoppedStandInShowsConnectionFailedThenLoadsAgain() throws Exception {
        VendorStub.stop();
        try {
            Phone.enter(2, TestSite.BASE + "page2.html");
            PageView v = Phone.app.getActiveView();
            assertEquals(1, v.displayMode);
            java.lang.reflect.Field popup = PageView.class.getDeclaredField("popupPage");
            popup.setAccessible(true);
            assertTrue(Phone.text((PageState) popup.get(v)).startsWith("Connection failed"));
        } finally {
            VendorStub.main(new String[] {"stubs/data"});
        }
        Phone.app.keyPressed(-7);
        assertEquals(0, Phone.app.getActiveView().displayMode);
        Phone.enter(2, TestSite.BASE + "page2.html");
        assertTrue(Phone.text().contains("This is page two."));
    }

    @Test
    public void pagesLoadThroughTheGatewayInGatewayMode() throws Exception {
        byte mode = Prefs.imageQuality;
        Prefs.imageQuality = 0;
        try {
            Phone.enter(2, TestSite.BASE + "page2.html");
            assertTrue(Phone.text().contains("This is page two."));
            assertTrue(VendorStub.forwarded.toString(), VendorStub.forwarded.contains("http://" + BrowserApp.assignedServer + "/"));
        } finally {
            Prefs.imageQuality = mode;
        }
    }

    /** The pairs an echo page shows, after its first line: the method (and the cookie). */
    static String echoed(String method) throws Exception {
        String text = Phone.text();
        assertTrue(text, text.startsWith(method));
        return text.substring(text.indexOf('\n') + 1);
    }

    /** The record of the first form control with this name (any when null) and value or label. */
    static int control(String name, String value) {
        PageState p = Phone.page();
        for (int i = 0; i < p.size; i++) {
            if (p.bytes[i] == 12) {
                ListItem it = (ListItem) p.queue.elementAt(p.widths[i]);
                if ((name == null || name.equals(ArrayUtil.bytesToString(it.primary)))
                        && (value == null || value.equals(it.label) || value.equals(ArrayUtil.bytesToString(it.value)))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Moves the focus to the record with the phone's up and down keys, then presses fire. */
    static void fire(int record) throws Exception {
        assertTrue("no such record", record >= 0);
        PageState p = Phone.page();
        for (int i = 0; i < 60 && p.anchorIndex != record; i++) {
            Phone.app.keyPressed(Phone.app.getKeyCode(p.anchorIndex > record ? Canvas.UP : Canvas.DOWN));
        }
        assertEquals(record, p.anchorIndex);
        Phone.app.keyPressed(Phone.app.getKeyCode(Canvas.FIRE));
        Phone.awaitLoaded();
    }

    /** Fires on a text control and answers its text box. */
    static void type(int record, String text) throws Exception {
        fire(record);
        answer(text);
    }

    static void answer(String text) throws Exception {
        Phone.answer(text);
        Phone.awaitLoaded();
    }
}
