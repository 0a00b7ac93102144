import javax.microedition.lcdui.Image;

/**
 * Base view whose handler methods do nothing, for subclasses to override. selectedIndex and
 * scrollIndex start at -1, meaning nothing is selected.
 */
public class NestedView {

    Action headItem;
    Action tailItem;
    CascadeMenu menu;
    BrowserApp browser;
    PageView page;
    String url;
    short selectedIndex;
    short scrollIndex;
    Action leftItem;
    Action rightItem;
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
        leftItem = null;
        rightItem = null;
        ownedPage = null;
        cursor = 0;
    }

    public NestedView(BrowserApp browserapp, PageView pageview) {
        // Chains to the no-argument constructor first, so every field gets its default before
        // browser and page are set.
        this();

        browser = browserapp;
        page = pageview;

    }

    public void handleEvent(PageState pagestate) {}

    public void handleItem(Action action) {}

    public void handleKey(int i) {}

    public void handleInput(byte byte0) {}

    public final void setCommands(Action action, Action action1) {
        leftItem = action;
        rightItem = action1;
    }

    public final void setOwnedPage(PageState pagestate) {
        ownedPage = pagestate;
    }
}
