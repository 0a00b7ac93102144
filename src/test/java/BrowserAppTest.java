/*
 * Drives one running BrowserApp through its key, pointer and command entry points and checks the
 * views, pages, menus and screens that result. All tests share the app that start takes from
 * Phone.app and run in name order, so each test begins with the windows, history and page the
 * previous one left. The z_ test ends the MIDlet, so it has to sort last. The helpers turn game
 * actions into this device's key codes, load an address and check that it arrived, and wait for a
 * TextBox to come up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The browser's canvas as WebClient builds it: menus, keys, taps, windows, dialogs and loads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserAppTest {
    /**
     * The one app every test drives; it is set once in start and never replaced.
     */
    static BrowserApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start brings up the emulated phone and the browser before any test runs.
        Phone.start();
        app = Phone.app;
    }

    static void game(int action) {
        // Going through getKeyCode keeps the tests independent of the device's key mapping for
        // game actions.
        app.keyPressed(app.getKeyCode(action));
    }

    static void load(String path) throws Exception {
        // The assertion makes sure the page is the active one before the caller goes on, so later
        // steps act on this exact address.
        Phone.enter(2, TestSite.BASE + path);
        assertEquals(TestSite.BASE + path, Phone.page().pageUrl);
    }

    static TextBox textBox() throws Exception {
        // The text box is not assumed to be current at once; Phone.await polls until the display
        // shows one.
        Phone.await(() -> app.display.getCurrent() instanceof TextBox);
        return (TextBox) app.display.getCurrent();
    }

    @Test
    public void a_menuSoftKeyOpensTheRootMenuAndRunsItsItems() throws Exception {
        // This view is kept so the test can check that a new window took over and that command 27
        // brings this one back.
        PageView first = app.getActiveView();
        app.keyPressed(-6);
        assertEquals(1, app.rootMenu.active);
        // Window > New Window
        game(Canvas.DOWN);
        game(Canvas.DOWN);
        game(Canvas.RIGHT);
        game(Canvas.DOWN);
        game(Canvas.DOWN);
        // FIRE runs the selected item, and running it closes the menu (active drops to 0).
        game(Canvas.FIRE);
        assertEquals(0, app.rootMenu.active);
        assertNotSame(first, app.getActiveView());
        Phone.awaitLoaded();
        assertEquals("ext:home", Phone.page().pageUrl);
        // Command 27 closes the window it opened, as the assertSame that follows shows.
        app.command((byte) 27);
        assertSame(first, app.getActiveView());
    }

    @Test
    public void b_upDownMoveTheFocusAndScroll_aDragScrolls() throws Exception {
        load("long.html");
        PageState page = Phone.page();
        game(Canvas.DOWN);
        // The first DOWN on a fresh page focuses the first link instead of scrolling.
        assertEquals(Phone.link("page2.html"), page.anchorIndex);
        // offset is where the page scrolls to; the next paint brings scrollTop there
        for (int i = 0; i < 3 && page.scrollTarget == 0; i++) {
            game(Canvas.DOWN);
        }
        assertTrue("down scrolls past the last visible link", page.scrollTarget > 0);
        // The loop is bounded at 20 so that a broken scroll fails the assertion instead of hanging
        // the test.
        for (int i = 0; i < 20 && page.scrollTarget > 0; i++) {
            game(Canvas.UP);
        }
        assertEquals(0, page.scrollTarget);
        // A 50-pixel drag upward, from y 200 to y 150; the scroll is applied later, so the test
        // waits for it.
        app.pointerPressed(100, 200);
        app.pointerDragged(100, 150);
        app.pointerReleased(100, 150);
        Phone.await(() -> page.scrollTarget > 0); // dragging up scrolls down
    }

    @Test
    public void d_backAndForwardMoveThroughTheWindowsPages() throws Exception {
        load("index.html");
        load("page2.html");
        // Key -7 goes back, '3' goes forward and '*' goes back again, each followed by a wait for
        // the load.
        app.keyPressed(-7);
        Phone.awaitLoaded();
        assertEquals(TestSite.BASE + "index.html", Phone.page().pageUrl);
        app.keyPressed('3');
        Phone.awaitLoaded();
        assertEquals(TestSite.BASE + "page2.html", Phone.page().pageUrl);
        app.keyPressed('*');
        Phone.awaitLoaded();
        assertEquals(TestSite.BASE + "index.html", Phone.page().pageUrl);

        // a page opened amid a full history drops the pages after the current one and no more
        PageView v = new PageView(app);
        PageState[] pages = new PageState[11];
        for (int i = 0; i < pages.length; i++) {
            v.pushPage(pages[i] = new PageState());
        }
        // Eight back steps from pages[10] land on pages[2], which leaves eight later pages in the
        // history.
        for (int i = 0; i < 8; i++) {
            v.navigateAdjacent((byte) -1);
        }
        // This push replaces pages[3..10]. Three back steps must then each succeed and reach
        // pages[0], which shows that nothing before the current page was dropped.
        v.pushPage(new PageState());
        for (int i = 0; i < 3; i++) {
            assertTrue(v.navigateAdjacent((byte) -1));
        }
        assertSame(pages[0], v.getActivePage());
    }

    @Test
    public void e_searchFromTheMenuOpensATextBoxAndLoads() throws Exception {
        app.keyPressed(-6);
        // RIGHT, DOWN, DOWN, FIRE picks the search item of the root menu, and Phone.answer then
        // types into the text box it opens.
        game(Canvas.RIGHT);
        game(Canvas.DOWN);
        game(Canvas.DOWN);
        game(Canvas.FIRE);
        Phone.answer("kiwi");
        Phone.awaitLoaded();
        assertTrue(Phone.page().pageUrl, Phone.page().pageUrl.startsWith(TestSite.BASE + "search?q=kiwi"));
        // The response must echo the query, which shows that the typed word reached the server.
        assertTrue(Phone.text(), Phone.text().contains("q=kiwi"));
    }

    @Test
    public void f_contextMenuOpensInANewWindowAndCopies_pastePutsItInATextBox() throws Exception {
        load("index.html");
        PageView first = app.getActiveView();
        game(Canvas.DOWN);
        // With a link focused, '1' opens the view's context menu; the test reads it from the
        // private overlay field.
        app.keyPressed('1');
        CascadeMenu overlay = (CascadeMenu) Phone.field(first, "overlay");
        assertEquals(1, overlay.active);
        game(Canvas.DOWN);
        // The second item opens the focused link, page2.html, in a new window.
        game(Canvas.FIRE);
        Phone.awaitLoaded();
        assertNotSame(first, app.getActiveView());
        assertEquals(TestSite.BASE + "page2.html", Phone.page().pageUrl);
        app.command((byte) 27);

        app.keyPressed('1');
        game(Canvas.DOWN);
        game(Canvas.DOWN);
        game(Canvas.FIRE);
        // After the copy item, command 2 opens a text box. The test clears it so that pasting must
        // fill it with the copied link text.
        app.command((byte) 2);
        TextBox box = textBox();
        box.setString("");
        app.commandAction(app.pasteAction, box);
        assertEquals("link to page two", box.getString());
        app.commandAction(app.backAction, box);
        Phone.await(() -> app.display.getCurrent() == app);
    }

    @Test
    public void g_findMovesTheFocusToTheNextMatch() throws Exception {
        load("long.html");
        // Command 46 asks for a search word; "bottom" moves the focus to the index.html link,
        // which lies further down, and so scrolls the page.
        app.command((byte) 46);
        Phone.answer("bottom");
        PageState page = Phone.page();
        assertEquals(Phone.link("index.html"), page.anchorIndex);
        assertTrue(page.scrollTarget > 0);
    }

    @Test
    public void h_windowsOpenSwitchAndClose() throws Exception {
        PageView first = app.getActiveView();
        app.command((byte) 26);
        Phone.awaitLoaded();
        PageView second = app.getActiveView();
        // '9' and '7' switch to the other window; with two windows, either key goes to the one not
        // showing.
        app.keyPressed('9');
        assertSame(first, app.getActiveView());
        app.keyPressed('7');
        assertSame(second, app.getActiveView());
        // window switching wraps around; a tap on the strip picks the window under it
        app.command((byte) 12);
        assertSame(first, app.getActiveView());
        // A tap at the last pixel column of the strip selects the window drawn there, the second
        // one.
        app.sideTap(BrowserApp.screenWidth - 1);
        assertSame(second, app.getActiveView());
        app.command((byte) 27);
        assertSame(first, app.getActiveView());
        // the last window stays open
        app.command((byte) 27);
        assertSame(first, app.getActiveView());
    }

    @Test
    public void i_cancelStopsALoad() throws Exception {
        load("index.html");
        app.command((byte) 2);
        Phone.answer(TestSite.BASE + "slow");
        Phone.await(() -> app.getActiveView().loader.isBusy());
        app.keyPressed(-7);
        assertFalse(app.getActiveView().loader.isBusy());
        // The sleep gives the slow response time to arrive; the title must still not be the slow
        // page's, so the cancel discarded it.
        Thread.sleep(5000);
        assertFalse("slow".equals(Phone.page().pageTitle));
    }

    @Test
    public void z_aConfirmationRunsOnOkOnly_exitAsksAndLeaves() throws Exception {
        // Command -127 asks for confirmation (displayMode 1). Key -7 declines it and leaves the
        // canvas current; a second ask answered with -6 exits the MIDlet.
        app.command((byte) -127);
        assertEquals(1, app.getActiveView().displayMode);
        app.keyPressed(-7);
        assertEquals(0, app.getActiveView().displayMode);
        assertSame(app.display.getCurrent(), app);
        app.command((byte) -127);
        app.keyPressed(-6);
        Phone.await(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof WebClient));
    }
}
