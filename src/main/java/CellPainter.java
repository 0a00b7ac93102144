import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The start page's favourites box (favor_admin). It lists the favourites, kept with
 * Prefs.saveBookmarks as a u16 count followed by one writeUTF address each, as tag rows, and owns
 * the page: fire opens the focused favourite, '#' asks to delete it, and the "Delete All" row asks
 * to delete them all. BrowserApp.runAction(-120, 12 / 4), once confirmed, calls deleteFavorite.
 * Other keys and commands go on to the view.
 */
public final class CellPainter extends NestedView {
    /**
     * Shared by every box: loaded once by getFavorites, then changed in place by addFavorite and
     * deleteFavorite.
     */
    private static Vector favorites;
    private static boolean ready;

    public CellPainter(BrowserApp app, PageView page, String url, int kind) {
        super(app, page);
        this.url = url;
        this.menu = app.rootMenu;
        setCommands(app.homeAction, null);
    }

    /** Loads the favourites and marks the box ready. */
    public void prepare() {
        getFavorites();
        // Set only after the list is loaded, so isReady never reports true before getFavorites has
        // run.
        ready = true;
    }

    /** Lays out one row per favourite and, when there are any, a "Delete All" row (kind 1). */
    public void attach(PageState page, Metrics layout) {
        Vector list = getFavorites();
        // Marks the start so the first favourite begins on its own row.
        layout.flushAndMark();
        for (int i = 0; i < list.size(); i++) {
            MenuItem item = new MenuItem();
            item.title = (String) list.elementAt(i);
            item.url = item.title;
            layout.addTagRecord(item);
            layout.flushAndMark();
        }
        // The "Delete All" row appears only when there is something to delete.
        if (list.size() > 0) {
            MenuItem all = new MenuItem();
            all.title = WebClient.uiStrings[39];
            all.kind = 1;
            layout.addTagRecord(all);
            layout.flushAndMark();
        }
    }

    public static boolean isReady() {
        return ready;
    }

    /** Adds url to the favourites (once) and saves them. */
    public static void addFavorite(String url) {
        Vector list = getFavorites();
        // Null, empty and duplicate addresses are ignored, so each address appears once in the
        // list.
        if (url != null && url.length() > 0 && !list.contains(url)) {
            list.addElement(url);
            save();
        }
    }

    /** The favourites (address strings), read from the record store on first use. */
    static Vector getFavorites() {
        // Read only once. If the stored data is cut short, the entries read before the error are
        // kept and the rest are dropped.
        if (favorites == null) {
            favorites = new Vector();
            try {
                byte[] data = Prefs.loadBookmarks();
                if (data != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    int n = in.readUnsignedShort();
                    for (int i = 0; i < n; i++) {
                        favorites.addElement(in.readUTF());
                    }
                }
            } catch (Exception e) {
            }
        }
        return favorites;
    }

    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Written as a u16 to match readUnsignedShort in getFavorites.
            out.writeShort(favorites.size());
            for (int i = 0; i < favorites.size(); i++) {
                out.writeUTF((String) favorites.elementAt(i));
            }
            Prefs.saveBookmarks(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** The focused tag row's item, or null. */
    private static ListItem focused(PageState page) {
        int i;
        // Only tag rows count. An anchorIndex of -1 means nothing has focus.
        if (page == null || (i = page.anchorIndex) < 0 || page.kinds[i] != -120) {
            return null;
        }
        return (ListItem) page.items.elementAt(page.itemIndices[i]);
    }

    public void handleKey(int key) {
        ListItem it = focused(ownedPage);
        if (it != null && key == Canvas.FIRE) {
            // An odd kind marks the "Delete All" row: fire asks to delete everything (4), while a
            // favourite opens its address.
            if ((it.flags[0] & 1) == 1) {
                browser.runAction((byte) -120, (byte) 4, null);
            } else {
                browser.openUrl(ArrayUtil.bytesToString(it.secondary), null, (byte) 0);
            }
            return;
        }
        // '#' on the "Delete All" row is not handled here and goes on to the view.
        if (it != null && key == Canvas.KEY_POUND && (it.flags[0] & 1) == 0) {
            browser.runAction((byte) -120, (byte) 12, null);
            return;
        }
        browser.getActiveView().performKey(key);
    }

    public void handleItem(Action action) {
        browser.getActiveView().onCommand(action);
    }

    /** Deletes the focused favourite, or all of them, and reloads the page to show the rest. */
    public void deleteFavorite(boolean all) {
        Vector list = getFavorites();
        if (all) {
            list.removeAllElements();
        } else {
            ListItem it = focused(ownedPage);
            if (it != null) {
                // Removes the first equal address. addFavorite keeps the entries unique.
                list.removeElement(ArrayUtil.bytesToString(it.secondary));
            }
        }
        // Saved before the reload, so the stored list already matches what the reloaded box shows.
        save();
        browser.command((byte) 13);
    }
}
