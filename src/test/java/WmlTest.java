import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WML decks loaded directly (NetworkLoader through Callback and PageLoader): forms, redirects,
 * cookies, the error page, timers and timed addresses, then the rules from elements to page records.
 */
public class WmlTest {
    static final String SITE = TestSite.BASE;

    @BeforeClass
    public static void start() throws Exception {
        Prefs.navigationMode = 0; // the down key reaches each control in turn
        Phone.start();
    }

    /** Opens the named select and answers its list with the given choice and OK. */
    static void choose(String name, int index) throws Exception {
        // Firing the select opens a List screen, which is awaited before it is touched.
        Phone.fire(Phone.control(name, null));
        Phone.await(() -> Phone.app.display.getCurrent() instanceof List);
        List list = (List) Phone.app.display.getCurrent();
        list.setSelectedIndex(index, true);
        Phone.app.commandAction(Phone.app.okAction, list);
    }

    static int requests(String line) {
        synchronized (TestSite.requests) {
            int n = 0;
            for (String r : TestSite.requests) {
                // Counts exact matches of the whole request line only.
                n += r.equals(line) ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void deckOpensDirectlyAndItsFormPosts() throws Exception {
        Phone.enter(2, SITE + "deck.wml");
        PageState p = Phone.page();
        assertEquals("Deck One", p.pageTitle);
        assertEquals(1, p.loadMode);
        assertEquals("Hello WML.\nnext deck\nName: \n", Phone.text());
        // the image came through the image job and the line after it lies below it
        int img = 0;
        // The loop is unbounded, so a page with no kind-6 record fails with an index error.
        while (p.kinds[img] != 6) {
            img++;
        }
        assertEquals(16, p.widths[img]);
        // The next record's top is compared without its sign and must be at least 12 below the
        // image's top.
        assertTrue(Math.abs(p.tops[img + 1]) >= p.tops[img] + 12);
        Phone.type(Phone.control("n", null), "ann lee");
        choose("s", 1);
        Phone.fire(Phone.control(null, "send"));
        String echo = Phone.text();
        // The echo starts with the method and ends with one "name=value" line per sent field.
        assertTrue(echo, echo.startsWith("POST") && echo.endsWith("\nn=ann lee\ns=y\n"));
    }

    @Test
    public void redirectIsFollowedAndTheCookieSentNext() throws Exception {
        Phone.enter(2, "ext:a:" + SITE + "redirect?to=/wsetcookie");
        assertEquals(SITE + "wsetcookie", Phone.page().pageUrl);
        Phone.fire(Phone.link("wecho"));
        assertTrue(Phone.text(), Phone.text().startsWith("GET cookie deck=d42"));
    }

    @Test
    public void missingDeckShowsTheErrorPage() throws Exception {
        Phone.enter(2, "ext:a:" + SITE + "missing.wml");
        assertEquals("Error 404", Phone.page().pageTitle);
        assertTrue(Phone.text(), Phone.text().startsWith("404 Not Found\nThe server has not found"));
    }

    @Test
    public void timerRefreshAndOnenterforwardMoveOn() throws Exception {
        long start = System.currentTimeMillis();
        Phone.enter(2, SITE + "timer.wml");
        assertEquals("Deck Two", Phone.page().pageTitle);
        // The timer deck must have waited at least one second before Deck Two.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        Phone.enter(2, SITE + "refresh.wml");
        assertEquals("Deck Two", Phone.page().pageTitle);
        Phone.enter(2, SITE + "forward.wml");
        assertEquals("Deck Two", Phone.page().pageTitle);
        assertEquals(SITE + "deck2.wml", Phone.page().pageUrl);
    }

    @Test
    public void timedAddressWaitsThenLoadsDirectly() throws Exception {
        // The counts before and after show that the timed address fetched the deck exactly once.
        int before = requests("GET /deck.wml");
        long start = System.currentTimeMillis();
        Phone.enter(2, "t:slp:2|ext:a:" + SITE + "deck.wml");
        // "slp:2" in the address means a wait of at least 2000 ms before loading.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals("Deck One", Phone.page().pageTitle);
        // fetched once, by the browser itself, and its links are plain addresses
        assertEquals(before + 1, requests("GET /deck.wml"));
        assertEquals(SITE + "deck2.wml", PageView.readTextAndStyle(Phone.page(), Phone.link("deck2"))[0]);
    }

    @Test
    public void elementsBecomePageRecordsAndVariablesFillTheAddress() throws Exception {
        Phone.enter(2, SITE + "rules.wml");
        PageState p = Phone.page();
        // onenterforward's setvar fills $(v) in the title and text; $$ is a dollar; prev stays text
        assertEquals("Rules vee", p.pageTitle);
        assertEquals("Text vee costs $5.\nback\n", Phone.text());
        // an image inside <a> is an image link; the template's do is not laid out
        int link = Phone.link("deck2.wml");
        assertEquals(4, p.kinds[link]);
        assertEquals(6, p.flags[link]);
        // -1 means no control has that label.
        assertEquals(-1, Phone.control(null, "Tpl"));
        assertEquals(1, p.flags[Phone.control("w", null)]);
        ListItem select = (ListItem) p.items.elementAt(p.itemIndices[Phone.control("m", null)]);
        // One selection byte per option, in option order.
        assertArrayEquals(new byte[] {0, 1, 1}, select.selection);
        // do + go is a submit button; $(w) in its address takes the field typed on the phone
        Phone.type(Phone.control("w", null), "typed");
        Phone.fire(Phone.control(null, "Go"));
        String echo = Phone.text();
        assertTrue(echo, echo.startsWith("GET") && echo.endsWith("\nq=typed\n"));
    }

    @Test
    public void fragmentPicksTheCardOrElseTheFirst() throws Exception {
        Phone.enter(2, SITE + "rules.wml#b");
        assertEquals("Card B.\n", Phone.text());
        Phone.enter(2, SITE + "rules.wml#none");
        // An unknown fragment falls back to the first card, whose title is shown.
        assertEquals("Rules vee", Phone.page().pageTitle);
    }

    @Test
    public void otherTextGoesBackToTheProxy() throws Exception {
        Phone.enter(2, "ext:a:" + SITE + "page2.html");
        assertEquals("Page Two", Phone.page().pageTitle);
        // loadMode is 1 for a deck loaded directly (see the first test) and 0 here.
        assertEquals(0, Phone.page().loadMode);
    }

    @Test
    public void errorPageKeepsMarkupAndDollarsAsText() throws Exception {
        PageState page = new PageState();
        // The loader is built with only the Metrics and the page; setting url is all load needs
        // here.
        NetworkLoader loader = new NetworkLoader(null, null, null, Metrics.create(page), page);
        loader.url = SITE;
        loader.load(ErrorPage.build("a <b> & \"c\"", 500, "R&D $5"));
        assertEquals("Error 500", page.pageTitle);
        // Markup, entities and "$5" in the error arguments come out as literal text, not as tags
        // or variables.
        assertEquals("500 R&D $5\na <b> & \"c\"\n", Phone.text(page));
    }
}
