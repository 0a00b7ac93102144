/*
 * Each test drives the one MIDlet that start launches for the whole class, through Phone's static
 * helpers, so the browser state one test leaves is there for the next. Tests that change Prefs or
 * stop VendorStub put them back in a finally block. Most tests open an address with command code 2
 * and its text box, read the page back through Phone.text, and check PageState records or what
 * TestSite and VendorStub received.
 */
import static org.junit.Assert.*;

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
        // Phone.start brings up TestSite, VendorStub and the MIDlet, and returns only once the
        // first page has loaded.
        Phone.start();
    }

    @Test
    public void startPageShowsRecentPagesAndVersion() throws Exception {
        // Loading page two first gives the start page a recent page to list.
        Phone.enter(2, TestSite.BASE + "page2.html");
        // Command code 6 opens the start page without a text box, so the wait for loading is
        // called directly rather than through enter.
        Phone.app.command((byte) 6);
        Phone.awaitLoaded();
        String text = Phone.text();
        assertTrue(text, text.contains("Page Two\n") && text.contains("Version :6.0.0.22"));
        assertTrue(Phone.page().owner instanceof CellPainter);
    }

    @Test
    public void typedAddressLoadsThroughTheProxy() throws Exception {
        // The set is synchronized because the watcher thread writes to it while the test thread
        // reads it; the LinkedHashSet keeps each distinct status text once, in the order seen.
        java.util.Set<String> status = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());
        Thread watch = new Thread(() -> {
            try {
                while (true) {
                    status.add(String.valueOf(Phone.app.getActiveView().statusText));
                    // Sampling every 5 ms while /slow holds its reply for four seconds catches
                    // short-lived status texts; interrupt ends the loop through the
                    // InterruptedException from sleep.
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
            }
        });
        watch.start();
        Phone.enter(2, TestSite.BASE + "slow");
        watch.interrupt();
        // The loading message must have been shown at some point during the wait, and the status
        // text is cleared to null once the page is in.
        assertTrue(status.toString(), status.contains(WebClient.loadingMessages[8]));
        assertEquals(null, Phone.app.getActiveView().statusText);

        Phone.enter(2, TestSite.BASE + "index.html");
        PageState p = Phone.page();
        assertEquals("Test Site", p.pageTitle);
        assertEquals("Welcome\nFirst paragraph of text.\nSecond paragraph with a \nlink to page two\n.\n"
                + "apple\npear\nforms\ncookie\n", Phone.text());
        assertEquals("the painter starts at the first line's first record", 0, p.lineFirstRecords[0]);
        // The loop leaves rule at the index of the last record of kind 27, or at -1 when there is
        // none.
        int rule = -1;
        for (int i = 0; i < p.size; i++) {
            rule = p.kinds[i] == 27 ? i : rule;
        }
        assertTrue(rule >= 0 && p.widths[rule] > 100);
    }

    @Test
    public void fireOnLinksLoadsPagesAndSendsTheSiteCookieBack() throws Exception {
        Phone.enter(2, TestSite.BASE + "index.html");
        // The cookie page links to /echo, so the second fire follows that link; the echo's first
        // line shows the Cookie header that came back, with its == kept intact.
        Phone.fire(Phone.link("setcookie"));
        Phone.fire(Phone.link("echo"));
        assertEquals(TestSite.BASE + "echo", Phone.page().pageUrl);
        assertTrue(Phone.text(), Phone.text().startsWith("GET cookie session=abc123==\n"));
    }

    @Test
    public void formFilledOnThePhoneReachesTheSite() throws Exception {
        Phone.enter(2, TestSite.BASE + "form.html");
        // a reset puts the list back to its first choice, each time
        ListItem s = (ListItem) Phone.page().items.elementAt(Phone.page().itemIndices[Phone.control("s", null)]);
        for (int i = 0; i < 2; i++) {
            Phone.fire(Phone.control("s", null));
            // Firing a select control puts a List on screen; choosing index 1 and sending
            // SELECT_COMMAND does what the phone's select key would.
            List list = (List) Phone.app.display.getCurrent();
            list.setSelectedIndex(1, true);
            Phone.app.commandAction(List.SELECT_COMMAND, list);
            assertEquals(1, s.selection[0]);
            Phone.fire(Phone.control(null, "Reset"));
            assertEquals(0, s.selection[0]);
        }
        Phone.type(Phone.control("t", null), "hello world");
        Phone.type(Phone.control("pw", null), "s3cret&");
        Phone.fire(Phone.control("c", "yes"));
        Phone.fire(Phone.control("r", "two"));
        Phone.fire(Phone.control("s", null));
        List list = (List) Phone.app.display.getCurrent();
        list.setSelectedIndex(1, true);
        Phone.app.commandAction(List.SELECT_COMMAND, list);
        Phone.type(Phone.control("ta", null), "two\nlines");
        Phone.fire(Phone.control(null, "Send GET"));
        // The hidden field h is sent without being touched. The textarea's newline reaches the
        // site as %0A, as the next assertion shows, but reads back as a space in the echo page.
        assertEquals("t=hello world\npw=s3cret&\nh=hid\nc=yes\nr=two\ns=b\nta=two lines\n", Phone.echoed("GET"));
        // The raw query shows the form encoding: a space becomes +, & becomes %26, and the newline
        // becomes %0A.
        assertTrue(TestSite.requests.contains("GET /echo?t=hello+world&pw=s3cret%26&h=hid&c=yes&r=two&s=b&ta=two%0Alines"));
    }

    @Test
    public void searchBoxLoadsTheSearchAddressWithTheKeyword() throws Exception {
        Phone.app.command((byte) 6);
        Phone.awaitLoaded();
        Phone.type(Phone.control("keyword", null), "phone cases");
        assertEquals("q=phone cases\n", Phone.echoed("GET"));
    }

    @Test
    public void stoppedStandInShowsConnectionFailedThenLoadsAgain() throws Exception {
        // With VendorStub stopped the load fails: the view switches to displayMode 1 with a popup
        // page. The finally block restarts VendorStub, so later tests run even if an assertion
        // here fails.
        VendorStub.stop();
        try {
            Phone.enter(2, TestSite.BASE + "page2.html");
            PageView v = Phone.app.getActiveView();
            assertEquals(1, v.displayMode);
            assertTrue(Phone.text((PageState) Phone.field(v, "popupPage")).startsWith("Connection failed"));
        } finally {
            VendorStub.main(new String[] {"stubs/data"});
        }
        // Key code -7 closes the popup; the next line checks that displayMode is back to 0.
        Phone.app.keyPressed(-7);
        assertEquals(0, Phone.app.getActiveView().displayMode);
        Phone.enter(2, TestSite.BASE + "page2.html");
        assertTrue(Phone.text().contains("This is page two."));
    }

    @Test
    public void pagesLoadThroughTheGatewayInGatewayMode() throws Exception {
        byte mode = Prefs.networkMode;
        // Mode 0 sends requests through the gateway, which must forward them to the assigned
        // server's address; the old mode is restored because Prefs is shared by every test.
        Prefs.networkMode = 0;
        try {
            Phone.enter(2, TestSite.BASE + "page2.html");
            assertTrue(Phone.text().contains("This is page two."));
            assertTrue(VendorStub.forwarded.toString(), VendorStub.forwarded.contains("http://" + BrowserApp.assignedServer + "/"));
        } finally {
            Prefs.networkMode = mode;
        }
    }
}
