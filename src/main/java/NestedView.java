/*
 * Holds the shared state of a view grouped under a PageView: links to the BrowserApp and the page,
 * head and tail actions, a menu, a URL, two indices that start at -1, a left and right soft-key
 * pair set together by setCommands, and an optional owned page.
 */
import javax.microedition.lcdui.Image;

public class NestedView {

    Action headItem;
    Action tailItem;
    CascadeMenu menu;
    BrowserApp browser;
    PageView page;
    String url;
    short selectedIndex;
    short scrollIndex;
    Action leftCommand;
    Action rightCommand;
    Action homeAction; // the group's own home soft key; PageView compares the left key with it
    PageState ownedPage;
    int cursor;

    public static Image icon;
    public static int sepWidth;
    public static int sepHeight;

    public NestedView() {
        headItem = null;
        tailItem = null;
        menu = null;
        browser = null;
        page = null;
        url = null;
        selectedIndex = -1;
        scrollIndex = -1;
        leftCommand = null;
        rightCommand = null;
        ownedPage = null;
        cursor = 0;
    }

    public NestedView(BrowserApp app, PageView view) {
        this();

        browser = app;
        page = view;

    }

    /**
     * The four handle methods are empty here, so a view that must react to page events, items,
     * keys or input has to override them.
     */
    public void handleEvent(PageState pageState) {}

    public void handleItem(Action action) {}

    public void handleKey(int key) {}

    public void handleInput(byte byte0) {}

    public final void setCommands(Action left, Action right) {
        leftCommand = left;
        rightCommand = right;
    }

    public final void setOwnedPage(PageState pageState) {
        ownedPage = pageState;
    }
}
