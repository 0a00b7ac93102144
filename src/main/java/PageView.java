/*
 * Holds one browser view: its page history, soft-key commands, loading progress and popup dialog,
 * and turns pointer and key input into focus moves, scrolling, form actions and app commands.
 * Almost every method starts from resolveCurrentPage, which maps the current history entry to its
 * selected sub-page when that entry is tabbed. Input enters through onPress/onRelease/onDrag or
 * dispatchKey. Keys go to a group view or the page's owner first, then fall back to handleKey.
 * Confirmation is two-step: beginAction shows a popup and sets dialogState, and onCommand runs the
 * pending action when it is confirmed. Painting goes through paintPage and paintPageBody, which
 * read each item's packed record from page.body and use computeRange to touch only visible lines.
 * Repaint requests only take effect while this view is the app's active view.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 页面视图，所有浏览内容最终都在此承载。
 */
public final class PageView {
    /**
     * The owning browser supplies actions, fonts, colours, images and command handling. destroy
     * sets it to null, and after that repaintContent returns early.
     */
    private BrowserApp app = null;

    /**
     * Cascade menu of this view. Kind 0 starts with the app's root menu and setGroup swaps in the
     * group's menu. activeMenu prefers the current page owner's menu over this one.
     */
    CascadeMenu menu = null;
    /**
     * Soft-key commands of this view. When the current page has an owner and mode is 0,
     * setCommands writes to the owner instead and findLeftCommand/findRightCommand read from it,
     * so these fields can go stale while an owned page is shown.
     */
    private Action leftCommand = null;
    private Action rightCommand = null;
    /**
     * openOverlay assigns one of the app's shared menus here. handleKey drops the reference once
     * the menu reports active 0.
     */
    private CascadeMenu overlay = null;    //上下文菜单
    /**
     * historyIndex points into this vector. pushPage keeps its size within ArrayUtil.historyLimit
     * + 1, or within 3 for kinds above 0.
     */
    private Vector history;	// 页面栈
    /**
     * Keyed by the name given to savePage. Entries are one-shot because takeSavedPage removes what
     * it returns.
     */
    private Hashtable savedPages = new Hashtable(); // 恢复点列表
    //当前页面索引，没有页面时为-1
    private int historyIndex = -1;
    /**
     * setMode compares it with the current thread and asks isBusy before leaving loading mode.
     * setLoader and destroy call clearBusy(false) on a loader that is being dropped.
     */
    Callback loader = null;
    /**
     * While mode is 1, canNavigate refuses navigation keys, findLeftCommand ignores the page
     * owner, and the bottom bar shows status text and progress.
     */
    byte mode = 0;                      //0=空闲 1=载入中
    /**
     * Kind 0 is the main page view: it gets the root menu and a right key derived from history.
     * Any kind above 0 makes isBusy, isSuspended and hasDialog return true.
     */
    private byte kind = 0; // 页面视图的类型
    /**
     * Left label of the bottom bar while loading. setLoadProgress writes it and reset clears it.
     */
    String statusText = null;

    /**
     * Progress numerator for paintBottomBar. setMode(1) resets it to 0, which hides the bar until
     * the first progress update.
     */
    private int bytesDone = 0;		// 已下载字节
    /**
     * Starts at 1, and setMode(1) resets it to 1, so paintBottomBar divides by a non-zero value
     * until setLoadProgress supplies a real total.
     */
    private int bytesTotal = 1;		// 预期下载字节

    /**
     * When set, dispatchKey and dispatchCommand hand input to this group unless a confirmation
     * dialog is pending.
     */
    NestedView group = null;

    /**
     * Shared by every instance. paintPageBody allocates it lazily with bufferSize chars. Readers
     * whose first readChars call fails allocate a buffer of the byte length for that call only.
     */
    private static char[] charBuffer = null;        //文本解码缓冲区
    private static int bufferSize = 1024;
    /**
     * Set by onPress when a menu or the overlay took the press, so onRelease skips its own tap and
     * swipe handling for that gesture.
     */
    private boolean viewHandled = false;
    private boolean listHandled = false;
    /**
     * dragging means the press landed on the scrollbar thumb, so onDrag converts movement into
     * thumb-proportional scrolling. scrollOnDrag means a plain drag should scroll the content or
     * the popup.
     */
    private boolean dragging = false;
    private boolean scrollOnDrag = false;

    /**
     * Press point kept for the swipe test, the isNear tap test and the 20 px movement threshold in
     * onDrag.
     */
    private int pressX = 0;
    private int pressY = 0;
    /**
     * Static, so the long-press test in onRelease compares against the most recent press of any
     * instance. A release more than 800 ms later without movement counts as a long press.
     */
    private static long lastPressTime = 0l;
    /**
     * Previous pointer y. onDrag scrolls by the difference from it and then stores the new y.
     */
    private int lastPointerY = 0;
    /**
     * Written by paintScrollbar and read by onDrag to turn thumb movement into content movement.
     * It stays 0 until the scrollbar has been painted with a thumb.
     */
    private int thumbHeight = 0;
    /**
     * Becomes true once the pointer strays more than 20 px from the press point and stays true
     * until the release. This suppresses the long press and the tap-to-confirm.
     */
    private boolean moved = false;

    /**
     * beginAction records the action waiting for confirmation here, and onCommand runs it through
     * app.runAction when confirmAction arrives. The value -1 with null data means nothing is
     * pending.
     */
    private byte pendingKind = -1;
    private byte pendingArg = -1;
    private Object pendingData = null;
    /**
     * Action that onCommand runs when retryAction arrives. beginAction resets it to -1 and null.
     */
    private byte alternateKind = -1;
    private byte alternateArg = -1;
    private Object alternateData = null;

    /**
     * Values used here: 0 is idle, 1 means a confirmation popup is waiting for an answer, 2 means
     * it was confirmed and the next beginAction call should let the action through.
     */
    private byte dialogState = 0;	// 当前处理 对话框状态
    public byte displayMode = 0;	// [ 0=正常(全屏) | 1=弹出 ]
    /**
     * Page shown inside the popup. handleKey scrolls it in popup mode, and showDialog clears the
     * old one before building a new one.
     */
    private PageState popupPage = null;
    private String title = null;
    /**
     * Soft-key commands while displayMode is 1. showPopup chooses them from its buttonLayout
     * argument.
     */
    private Action popupLeft = null;
    private Action popupRight = null;

    /**
     * Frame colours for text inputs and link items, passed to drawGradientFrame as two two-colour
     * pairs.
     */
    private static int[] borderColors = {0x4F4F4F, 0xE7E7E7, 0xB3B3B3};
    /**
     * paintPageBody reads entries 0, 5, 6 and 7 for the two-band button fill.
     */
    private static int[] gradientColors = {0xEBEFF7, 0x6E96C7, 0x6E96C7, 0xF9F9F9,
                                           0xF9F9F9, 0xDDE6F1, 0xC1D2E7, 0xD3E0EE};
    /**
     * Select-box colours: index 0 fills the arrow button, 1 draws the outline, 4 draws the inner
     * top and left lines.
     */
    private static int[] buttonColors = {0xCDC9C9, 0x363636, 0xFFFFFF, 0x828282, 0x828282};

    /**
     * 构造函数
     */
    public PageView() {}

    /**
     * 构造函数
     * 
     * @param app 对应的浏览器程序
     */
    public PageView(BrowserApp app) {
        // Delegates with kind 0, the main page view.
        this(app, (byte)0);
    }

    /**
     * 构造函数
     * 
     * @param app 对应的浏览器程序
     * @param kind 视图类型
     */
    public PageView(BrowserApp app, byte kind) {
        this.app = app;
        this.kind = kind;
        // Must be created before the switch, because setCommands reads the history to choose the
        // right-hand command.
        history = new Vector();
        
        // For kind 0, setCommands tries to derive a right key from history. With empty history no
        // neighbour exists, so it stays null. Kind 1 starts with open and close actions. Other
        // kinds start with no commands.
        switch (kind) {
        case 0: {
            this.menu = app.rootMenu;
            setCommands(app.homeAction, null);
            return;
        }
        case 1: {
            setCommands(app.openAction, app.closeAction);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Saved pages are only kept when Prefs.preLoad is non-zero. Otherwise saving is ignored and
     * takeSavedPage returns null.
     */
    public final void savePage(PageState page, String name) {
        if (Prefs.preLoad == 0) {
            return;
        }
        // Hashtable.put replaces an earlier page saved under the same name.
        this.savedPages.put(name, page);
    }

    /**
     * Takes the saved page out of the table, so a second call with the same name returns null
     * until it is saved again.
     */
    public final PageState takeSavedPage(String name) {
        if (Prefs.preLoad == 0) {
            return null;
        }
        Object saved;
        if ((saved = this.savedPages.get(name)) != null) {
            this.savedPages.remove(name);
            return (PageState) saved;
        }
        return null;
    }

    /**
     * The group must be non-null because its menu is read at once. From then on this view uses the
     * group's menu.
     */
    public final void setGroup(NestedView group) {
        this.group = group;
        this.menu = this.group.menu;
    }

    /**
     * The owner's menu wins when the resolved current page has an owner. Otherwise this view's own
     * menu is used, which may be null.
     */
    private final CascadeMenu activeMenu() {
        PageState page;
        if ((page = resolveCurrentPage()) != null && page.hasOwner()) {
            return page.owner.menu;
        }
        return this.menu;
    }

    /** 左软键命令 */
    public final Action getLeftCommand() {
        //弹出模式下使用弹出框的命令
        if (this.displayMode != 1) {
            return this.findLeftCommand();
        }
        return this.popupLeft;
    }

    /** 右软键命令 */
    public final Action getRightCommand() {
        //弹出模式下使用弹出框的命令
        if (this.displayMode != 1) {
            return this.findRightCommand();
        }
        return this.popupRight;
    }

    /**
     * 查找左软键命令，页面有所属视图时使用所属视图的命令
     */
    public final Action findLeftCommand() {
        PageState page;
        // The owner is consulted only in mode 0. During loading, the cancel command that
        // setMode(1) placed on this view stays visible even for owned pages.
        if ((page = resolveCurrentPage()) != null && page.hasOwner() && this.mode == 0) {
            return page.owner.leftCommand;
        }
        return this.leftCommand;
    }

    /**
     * 查找右软键命令，页面有所属视图时使用所属视图的命令
     */
    public final Action findRightCommand() {
        PageState page;
        if ((page = resolveCurrentPage()) != null && page.hasOwner() && this.mode == 0) {
            return page.owner.rightCommand;
        }
        return this.rightCommand;
    }

    /**
     * 设置载入进度
     * @param loaded 已载入字节
     * @param total 总字节
     * @param phase 载入阶段
     */
    public final void setLoadProgress(int loaded, int total, byte phase) {
        // Progress values are stored as given. statusText is rebuilt each call, so the shown
        // kilobyte count follows the latest loaded value.
        bytesDone = loaded;
        bytesTotal = total;
        String phaseText = null;
        switch (phase) {
        case 0: {
            phaseText = WebClient.loadingMessages[2];
            break;
        }
        case 1: {
            phaseText = WebClient.loadingMessages[5];
            break;
        }
        case 2: {
            // Phases 2 and 3 show a fixed message with no size. The chained assignment sets
            // statusText directly, and the check below keeps it from being overwritten.
            phaseText = this.statusText = WebClient.loadingMessages[4];
            break;
        }
        case 3: {
            phaseText = this.statusText = WebClient.loadingMessages[10];
            break;
        }
        default:
            break;
        }
        if (phase != 2 && phase != 3) {
            // Phases 0 and 1, and unknown phases whose text stays null, append a kilobyte count
            // computed as (loaded + 1) >> 10. For example, loaded 2047 gives 2048 >> 10 = 2, shown
            // as "2 K". Anything under 1023 bytes shows 0.
            this.statusText = ArrayUtil.concat3(phaseText, String.valueOf(loaded + 1 >> 10), " K");
        }
    }

    /**
     * 设置模式
     * @param mode
     */
    public final void setMode(byte mode) {
        // Repeated calls with the current mode do nothing, so progress counters are not reset by a
        // second setMode(1).
        if (this.mode == mode) {
            return;
        }
        // mode is set before setCommands, so the cancel command lands on this view's own fields
        // even when the current page has an owner.
        if (mode == 1) {
            this.mode = mode;
            setCommands(null, this.app.cancelAction);
            bytesDone = 0;
            bytesTotal = 1;
            return;
        }
        // Leaving loading mode resets only from the loader's own thread or once the loader is
        // idle. Otherwise mode stays 1.
        if (this.loader == Thread.currentThread() || !this.loader.isBusy()) {
            reset();
        }
    }

    /**
     * 重置为初始状态
     */
    private final void reset() {
        // setCommands runs while mode may still be 1, so the home action is stored on this view
        // rather than on a page owner. The loader is told to stop being busy last.
        setCommands(this.app.homeAction, null);
        mode = 0;
        statusText = null;
        if (loader != null) {
            loader.clearBusy(false);
        }
    }

    /**
     * 刷新软键命令
     */
    public final void refreshCommands() {
        // Because setCommands is used, the right key is re-derived from history: back, forward or
        // tab switch as the current position allows.
        this.setCommands(this.findLeftCommand(), this.findRightCommand());
    }

    /**
     * 设置软键命令
     * @param left
     * @param right
     */
    public final void setCommands(Action left, Action right) {
        PageState page;
        // Owned pages in mode 0 keep their commands on the owner. This view's fields are not
        // touched in that case.
        if ((page = resolveCurrentPage()) != null && page.hasOwner() && this.mode == 0) {
            page.owner.setCommands(left, right);
            return;
        }
        this.leftCommand = null;
        this.rightCommand = null;
        this.leftCommand = left;
        this.rightCommand = right;
        //右侧为空或为前后切换命令，且为页面视图、左侧为首页命令时，按历史重新选择右侧命令
        if ((this.rightCommand == null || this.rightCommand == app.goBackAction
                || this.rightCommand == app.goForwardAction || this.rightCommand == app.switchTabAction)
                && this.kind == 0 && left == app.homeAction) {
            PageState historyPage;
            // A tabbed current page takes the tab-switch command before any back or forward
            // choice.
            if ((historyPage = this.getHistoryPage()) != null && historyPage.isTabbed()) {
                this.rightCommand = app.switchTabAction;
                return;
            }
            // Each index is -1 when there is no neighbour in that direction or the neighbour page
            // is dirty.
            byte forwardIndex = this.findAdjacentIndex((byte) 1);
            byte backIndex = this.findAdjacentIndex((byte) -1);
            // A request for back keeps back when possible and falls back to forward. Any other
            // request prefers forward, then back. For example, at the last of three clean pages
            // with right null, forward is -1 and back is 1, so the back action is chosen. With no
            // neighbour at all the requested command is kept.
            if (this.rightCommand == app.goBackAction) {
                if (backIndex != -1) {
                    this.rightCommand = app.goBackAction;
                    return;
                }
                if (forwardIndex != -1) {
                    this.rightCommand = app.goForwardAction;
                    return;
                }
            } else {
                if (forwardIndex != -1) {
                    this.rightCommand = app.goForwardAction;
                    return;
                }
                if (backIndex != -1) {
                    this.rightCommand = app.goBackAction;
                }
            }
        }
    }

    /* 设置加载器 */
    public final void setLoader(Callback newListener) {
        // Replacing the loader stops the old one. Setting the same loader again leaves it
        // running.
        if (this.loader != null && newListener != this.loader) {
            this.loader.clearBusy(false);
        }
        // Setting the same loader again skips clearBusy, so a running load is not interrupted.
        this.loader = null;
        this.loader = newListener;
    }

    /**
     * 向历史里面添加页面
     */
    public final void pushPage(PageState page) {
        // Capacity is the number of pages the history may hold after the new page is added. Views
        // of kind above 0 are held to 3.
        int capacity = ArrayUtil.historyLimit + 1;
        if (isSuspended()) {
            capacity = 3;
        }
        // Number of oldest pages to drop so that the size after adding stays within capacity. For
        // example, size 3 and capacity 3 gives 1.
        int dropCount = history.size() - (capacity - 1);
        // This counts the pages after the current one. The forward pages dropped first count
        // towards the oldest pages to drop.
        int forwardCount = history.size() - historyIndex - 1;
        //如果当前不是最后一个，先移除当前之后的页面
        if (historyIndex != history.size() - 1) {
            dropCount -= removePages((byte) 1, forwardCount, 0);
        }
        // A zero or negative remainder returns at once. Otherwise the oldest pages are cleared and
        // removed and historyIndex shifts down. With capacity 3, size 3 and index 2, page 0 goes,
        // index becomes 1, and after the add it is 2 again.
        removePages((byte) 1, dropCount, 0);
        this.history.addElement(page);
        //添加后，移动到末尾
        historyIndex = history.size() - 1;
    }

    /**
     * 全部移除
     */
    public final void popAllPages() {
        // removePages never takes the current page, because one page is excluded from the
        // removable count. The current page is kept and ends at index 0.
        removePages((byte) 1, history.size(), 0);
    }

    /**
     * 清理历史中的页面
     * @param op 操作，0清除加载器 1清除并移除页面
     * @param count 待处理数量
     * @param keep 待保留的数量
     * @return 处理的页面数量
     */
    public final int removePages(byte op, int count, int keep) {
        int processed = 0;
        try {
            if (historyIndex == 0 && historyIndex == -1) {
                return 0;
            }
            int size;
            // The current page and keep further pages are excluded from the count. For example,
            // size 5 with keep 0 allows at most 4 removals.
            int removable = (size = history.size()) - keep - 1;
            int limited;
            // Removal with nothing removable is a no-op returning 0. An empty history gives
            // removable -1 and also ends here for op 1.
            if ((limited = count > removable ? removable : count) <= 0 && op == 1) {
                return 0;
            }
            // For op 0 on a single-page history, that page's images are still cleared even though
            // no page is removable.
            if (limited <= 0 && size == 1 && op == 0) {
                return applyToPages(op, 0, size, 0);
            }
            //先处理当前之后的页面，再从头部处理剩余数量
            processed = applyToPages(op, historyIndex + 1, size, 0);
            int headCount = limited - processed;
            processed = applyToPages(op, 0, headCount, processed);
            // Only removals from the head shift the current page's position. Forward removals
            // leave historyIndex unchanged, and op 0 removes nothing.
            if (op == 1 && headCount > 0) {
                historyIndex -= headCount;
            }
            ArrayUtil.freeMemory();
            return processed;
        } catch (Throwable throwable) {
            return processed;
        }
    }

    /**
     * 对区间内的页面执行操作
     * @param op 操作，0清除加载器 1清除并移除页面
     * @param from 起始索引
     * @param to 结束索引（不含）
     * @param processed 已处理计数
     *
     * @return 处理的页面数量
     */
    private int applyToPages(byte op, int from, int to, int processed) {
        // Clearing runs over the whole range before anything is removed, so pageAt still sees the
        // original indices. processed counts only non-null pages.
        for (int index = from; index < to; index++) {
            PageState page;
            if ((page = pageAt(index)) != null) {
                if (op == 0) {
                    page.clearImages(false);
                }
                if (op == 1) {
                    page.clearAll();
                }
                processed++;
            }
        }
        // Removing at from repeatedly takes to - from consecutive elements, because each removal
        // shifts the rest left. For example, from 3 and to 5 removes the elements at 3 and 4.
        for (int index = from; index < to; index++) {
            if (op == 1) {
                this.history.removeElementAt(from);
            }
        }
        return processed;
    }

    /**
     * 获取历史中目标页面
     * @param index 索引
     * @return 失败返回null
     */
    private PageState pageAt(int index) {
        // Covers an empty history, index -1 and indexes past the end: elementAt throws and the
        // catch returns null.
        try {
            if (this.history == null || this.history.isEmpty()) {
                return null;
            }
            return (PageState) this.history.elementAt(index);
        } catch (Exception ex) {
            return null;
        }
    }

    public final void setPageAt(int index, PageState page) {
        // Replaces the entry without clearing the old page, and the index must already exist.
        this.history.setElementAt(page, index);
    }

    /**
     * 移动到下一页面或者上一页面
     * @param direction 方向，1 后一个，-1 前一个
     * @return true：移动正常
     */
    public final boolean navigateAdjacent(byte direction) {
        // Only kind 0 views move through history.
        if (isBusy()) {
            return false;
        }
        byte newIndex;
        if ((newIndex = this.findAdjacentIndex(direction)) == -1) {
            return false;
        }
        // After the move, refreshCommands re-derives back or forward for the new position, and the
        // full repaint shows the new page.
        this.historyIndex = newIndex;
        this.refreshCommands();
        this.markDirty(-1);
        return true;
    }

    /**
     * 查找相邻的未失效页面索引
     * @param direction 方向，1 后一个，-1 前一个
     * @return 页面索引，失败-1
     */
    private byte findAdjacentIndex(byte direction) {
        // A dirty neighbour blocks the move instead of being skipped. For example, at index 2 of 3
        // going -1, index 1 is returned only if that page is not dirty. The result is cast to
        // byte, so indexes above 127 do not survive the cast.
        int historySize = this.history.size();
        if (this.historyIndex == -1) {
            return -1;
        }
        // 已在第一个且向前
        if (this.historyIndex == 0 && direction == -1) {
            return -1;
        }
        // 已在最后一个且向后
        if (this.historyIndex == historySize - 1 && direction == 1) {
            return -1;
        }
        int index = this.historyIndex + direction;
        if (index > historySize - 1) {
            index = 0;
        }
        if (index < 0) {
            index = historySize - 1;
        }
        PageState page;
        if ((page = this.pageAt(index)) != null && !page.dirty) {
            return (byte) index;
        }
        return -1;
    }

    /**
     * Matches by reference, not by content, and returns -1 when the page is absent.
     */
    public final int indexOfPage(PageState page) {
        int size = this.history.size();
        for (int index = 0; index < size; index++) {
            if (pageAt(index) == page) {
                return index;
            }
        }
        return -1;
    }

    /**
     * 清除关联缓存，最后设置变量为null
     */
    public final void destroy() {
        // Clears every page before dropping references. The view cannot be used afterwards because
        // history and app become null.
        int historySize = this.history.size();
        for (int index = 0; index < historySize; index++) {
            PageState page;
            if ((page = this.pageAt(index)) != null) {
                page.clearAll();
            }
        }
        ArrayUtil.freeMemory();
        this.app = null;
        this.menu = null;
        this.overlay = null;
        this.leftCommand = null;
        this.rightCommand = null;
        if (this.loader != null) {
            this.loader.clearBusy(false);
        }
        this.loader = null;
        if (this.savedPages != null) {
            this.savedPages.clear();
        }
        this.savedPages = null;
        this.history.removeAllElements();
        this.history = null;
        this.statusText = null;
        ArrayUtil.freeMemory();
    }

    /* 获取当前 解析后 页面 */
    public final PageState getActivePage() {
        return this.resolveCurrentPage();
    }

    /**
     * 获取历史中的当前页面
     * @return 当前页面
     */
    private PageState getHistoryPage() {
        // Returns the history entry itself, so a tabbed container is returned rather than its
        // selected sub-page. Index -1 yields null through pageAt.
        try {
            return pageAt(this.historyIndex);
        } catch (Exception ex) {
            return null;
        } catch (Throwable throwable) {
            return null;
        }
    }

    /** 解析当前页面，分页模式下返回当前选中的子页面 */
    public final PageState resolveCurrentPage() {
        PageState page;
        if ((page = getHistoryPage()) == null) {
            return null;
        }
        // For a tabbed page (flagBits == 1), each events entry is an Object[] whose slot [1] holds
        // the tab image and slot [2] the sub-page. The sub-page chosen by selectedTab is returned. An
        // out-of-range selectedTab falls back to the container page itself.
        if (page.flagBits == 1 && page.events != null) {
            if (page.selectedTab >= 0 && page.selectedTab < page.events.size()) {
                return (PageState) ((Object[]) page.events.elementAt(page.selectedTab))[2];
            }
            return page;
        }
        return page;
    }

    /**
     * 屏幕按下
     */
    public final void onPress(int x, int y) {
        // Each press resets the gesture state that onDrag and onRelease rely on.
        lastPressTime = System.currentTimeMillis();
        this.moved = false;
        this.pressX = x;
        this.pressY = y;
        this.lastPointerY = y;
        this.dragging = false;
        this.scrollOnDrag = false;
        this.viewHandled = false;
        this.listHandled = false;
        // In popup mode a press only arms drag scrolling, and only when it is inside the popup
        // body. Buttons are handled on release.
        if (this.displayMode == 1) {
            if (ArrayUtil.inRect(x, y, BrowserApp.popupX, BrowserApp.popupContentTop, BrowserApp.popupWidth, BrowserApp.popupHeight)) {
                this.scrollOnDrag = true;
            }
            return;
        }
        // An open overlay takes the press before any menu. Its handler may set this.overlay to
        // null, and then no repaint is requested here.
        if (this.overlay != null && this.overlay.active == 1) {
            this.listHandled = true;
            this.overlay.handlePointer(x, y);
            if (this.overlay == null) {
                return;
            }
            this.markDirty(-1);
            return;
        }
        CascadeMenu currentMenu;
        // The view's or owner's menu gets the press next, and viewHandled stops onRelease from
        // treating the gesture as a tap.
        if ((currentMenu = this.activeMenu()) != null && currentMenu.active == 1) {
            this.viewHandled = true;
            currentMenu.handlePointer(x, y);
            if (currentMenu == null) {
                return;
            }
            this.markDirty(-1);
            return;
        }
        if (y > BrowserApp.contentTop && y < BrowserApp.contentTop + BrowserApp.contentHeight) {
            // A press right of contentWidth is in the scrollbar column. Pressing above the thumb
            // pages backward and below it pages forward. Pressing the thumb starts a drag.
            if (x > BrowserApp.contentWidth) {
                //滚动条区域按下
                PageState page;
                if ((page = this.resolveCurrentPage()).totalHeight > BrowserApp.contentHeight && this.app.scrollbarWidth > 0) {
                    int trackTop = BrowserApp.contentTop;
                    int trackHeight = BrowserApp.contentHeight;
                    int thumbSize;
                    //滚动条手柄高度
                    if ((thumbSize = BrowserApp.contentHeight * trackHeight / page.totalHeight) < 10) {
                        thumbSize = 10;
                    }
                    int thumbOffset = page.scrollTop * (trackHeight - thumbSize) / (page.totalHeight - BrowserApp.contentHeight);
                    //手柄上方
                    if (y <= trackTop + thumbOffset) {
                        this.scrollPage(Canvas.LEFT, page);
                        return;
                    }
                    //手柄下方
                    if (y >= trackTop + thumbOffset + thumbSize) {
                        this.scrollPage(Canvas.RIGHT, page);
                        return;
                    }
                    if (y >= trackTop + thumbOffset && y < trackTop + thumbOffset + thumbSize) {
                        this.dragging = true;
                    }
                }
                return;
            }
            PageState activePage = this.resolveCurrentPage();
            // With bit 4 set in the page's flagBits, presses left of tabWidth are not hit-tested
            // as page items.
            if (activePage != null && (!ArrayUtil.hasBit(activePage.flagBits, 4) || x >= BrowserApp.tabWidth)) {
                int itemX = x;
                if (activePage.viewSize != null) {
                    // viewSize[0] is the horizontal shift applied when painting the page, so it is
                    // subtracted to map the screen x back into page coordinates.
                    itemX -= activePage.viewSize[0];
                }
                int hitIndex;
                // Screen y becomes page y by removing the content top and adding the scroll
                // offset. For example, press y 100, contentTop 20 and scrollTop 300 test page y
                // 380.
                if ((hitIndex = this.findItemAt(activePage, itemX, y - BrowserApp.contentTop + activePage.scrollTop)) != -1) {
                    // A press only moves the focus. Activating the item waits for a release on an
                    // already focused item. Pressing a non-focusable item clears the focus.
                    if (ArrayUtil.isFocusable(activePage.kinds[hitIndex], activePage.flags[hitIndex])) {
                        if (activePage.anchorIndex != hitIndex) {
                            activePage.anchorIndex = (short) hitIndex;
                        }
                    } else {
                        activePage.anchorIndex = -1;
                    }
                    this.repaintContent();
                }
            }
            // Any press in the content area arms drag scrolling, even when it hit an item.
            this.scrollOnDrag = true;
            return;
        }
        // Key code -1011 has an empty case in handleKey.
        if (y < BrowserApp.bottomY) {
            this.handleKey(-1011, 0);
        }
    }

    /**
     * 屏幕释放
     */
    public final void onRelease(int x, int y) {
        // Drag scrolling ends with the release whichever branch runs below.
        this.scrollOnDrag = false;
        if (this.displayMode == 1) {
            // In popup mode only taps in the soft-key zone do anything, and every release repaints
            // the whole view.
            if (y > BrowserApp.hotZoneY) {
                this.handleSoftKeyTap(x, y);
            }
            this.moved = false;
            this.markDirty(-1);
            return;
        }
        // The press went to a menu or the overlay, so no tap or swipe is handled here.
        if (this.viewHandled || this.listHandled) {
            return;
        }
        int dx = x - this.pressX;
        int absDy = Math.abs(y - this.pressY);
        // A rightward swipe becomes key 7 and a leftward one key 9. Both reach app commands only
        // when canNavigate allows.
        int pageKey = dx > 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9;
        //横向滑动视为翻页按键
        if (Math.abs(dx) > BrowserApp.screenWidth >> 4 && absDy <= 40) {
            this.dispatchKey(pageKey, 0);
            return;
        }
        // Releases that drifted from the press point are treated as drags and do nothing more.
        if (!ArrayUtil.isNear(x, y, pressX, pressY)) {
            return;
        }
        if (y < BrowserApp.contentTop) {
            // Releases between bottomY and contentTop go to app.sideTap, but only when app.view is
            // null.
            if (y > BrowserApp.bottomY && this.app.view == null) {
                this.app.sideTap(x);
            }
        } else if (y > BrowserApp.contentTop && y < BrowserApp.contentTop + BrowserApp.contentHeight) {
            // The scrollbar column is excluded, so its presses are never treated as taps on items.
            if (x <= BrowserApp.contentWidth && y >= BrowserApp.contentTop && y <= BrowserApp.contentTop + BrowserApp.contentHeight
                    && x <= BrowserApp.screenWidth - this.app.scrollbarWidth) {
                PageState activePage = this.resolveCurrentPage();
                PageState containerPage = this.getHistoryPage();
                if (activePage != null) {
                    // The tab test uses the container page's flagBits, while the active page is
                    // the selected sub-page.
                    if (ArrayUtil.hasBit(containerPage.flagBits, 1) && x < BrowserApp.tabWidth) {
                        //点按侧边标签
                        byte tabWidth = BrowserApp.tabWidth;
                        int contentHeight = BrowserApp.contentHeight;
                        int contentTop = BrowserApp.contentTop;
                        int tabY = contentTop + 2;
                        if (containerPage.events != null) {
                            int tabCount = containerPage.events.size();
                            // Tabs are stacked from contentTop + 2 with a 4 px gap after each one.
                            // The walk stops once it passes the bottom of the content area,
                            // matching the layout in paintSideTabs.
                            for (int j = 0; j < tabCount && tabY <= contentTop + contentHeight; j++) {
                                Object[] entry;
                                Image image;
                                // Entries without an image are skipped and take no vertical space,
                                // as in paintSideTabs.
                                if ((entry = (Object[]) containerPage.events.elementAt(j))[1] != null && (image = (Image) entry[1]) != null) {
                                    int height = image.getHeight();
                                    if (ArrayUtil.inRect(x, y, 0, tabY, tabWidth, height)) {
                                        this.selectTab(containerPage, j);
                                        this.markDirty(-1);
                                        break;
                                    }
                                    tabY += height + 4;
                                }
                            }
                        }
                    } else {
                        int itemX = x;
                        if (activePage.viewSize != null) {
                            itemX -= activePage.viewSize[0];
                        }
                        int hitIndex = this.findItemAt(activePage, itemX, y - BrowserApp.contentTop + activePage.scrollTop);
                        // A long press is more than 800 ms since the last press with no movement
                        // beyond 20 px.
                        boolean longPress = System.currentTimeMillis() - PageView.lastPressTime > 800L && !this.moved;
                        // A first tap focuses an item and a second tap on the same item sends
                        // FIRE, unless it was a long press. Tapping empty space or a non-focusable
                        // item clears the focus.
                        if (hitIndex != -1) {
                            if (ArrayUtil.isFocusable(activePage.kinds[hitIndex], activePage.flags[hitIndex])) {
                                if (activePage.anchorIndex != hitIndex) {
                                    activePage.anchorIndex = (short) hitIndex;
                                } else if (!longPress) {
                                    //再次点按已聚焦元素视为确认
                                    this.dispatchKey(Canvas.FIRE, 0);
                                }
                            } else {
                                activePage.anchorIndex = -1;
                            }
                        } else {
                            activePage.anchorIndex = -1;
                        }
                        // A long press runs command 102, the same command key 1 runs, whether or
                        // not an item was hit.
                        if (longPress) {
                            this.app.command((byte) 102);
                        }
                        this.repaintContent();
                    }
                }
            }
        } else if (y > BrowserApp.hotZoneY) {
            this.handleSoftKeyTap(x, y);
        }
        this.moved = false;
    }

    /**
     * 屏幕拖动
     */
    public final void onDrag(int x, int y) {
        // Dragging in popup mode scrolls popupPage by the raw pixel distance. A finger moving up
        // gives a positive step and moves the content up.
        if (this.displayMode == 1) {
            if (this.scrollOnDrag) {
                int popupDy = y - this.lastPointerY;
                boolean fingerUp = popupDy < 0;
                scrollBy(this.popupPage, Math.abs(popupDy) * (fingerUp ? 1 : -1));
            }
            this.lastPointerY = y;
            this.markDirty(-1);
            return;
        }
        // Once true, moved stays true for the rest of the gesture, because it is only reset on
        // press and release.
        this.moved = this.moved || Math.abs(x - this.pressX) > 20 || Math.abs(y - this.pressY) > 20;
        PageState activePage = this.resolveCurrentPage();
        // Thumb movement scales by the scrollable range over the free track. For example, page
        // 1000, content 200 and thumb 40 give track 160, so a 16 px thumb move scrolls 16 * 800 /
        // 160 = 80 px. Before the first scrollbar paint, thumbHeight is 0 and the track is the
        // full content height.
        if (this.dragging) {
            //拖动滚动条手柄
            int thumbDy;
            if ((thumbDy = y - this.lastPointerY) == 0) {
                return;
            }
            if (activePage.totalHeight <= BrowserApp.contentHeight) {
                return;
            }
            boolean movedDown = thumbDy > 0;
            int track = BrowserApp.contentHeight - this.thumbHeight;
            this.scrollBy(activePage, Math.abs(thumbDy) * (activePage.totalHeight - BrowserApp.contentHeight) / track * (movedDown ? 1 : -1));
        } else if (this.scrollOnDrag) {
            int dy = y - this.lastPointerY;
            boolean movedUp = dy < 0;
            this.scrollBy(activePage, Math.abs(dy) * (movedUp ? 1 : -1));
        }
        // A repaint is requested on every drag event, even when no scrolling happened.
        this.repaintContent();
        this.lastPointerY = y;
    }

    /**
     * 查找点按位置对应的元素索引
     */
    private final int findItemAt(PageState page, int x, int y) {
        // Points below the page content cannot hit anything. Only items in the currently visible
        // range are tested, and the lowest matching index wins.
        if (y > page.totalHeight) {
            return -1;
        }
        short[] range;
        short first = (range = this.computeVisibleRange(page))[2];
        short last = range[3];
        for (int i = first; i <= last; i++) {
            short left = page.lefts[i];
            int top = page.tops[i];
            short width = page.widths[i];
            int height = page.heights[i];
            if (width > 0 && height > 0) {
                if (ArrayUtil.inRect(x, y, left, top, width, height)) {
                    return i;
                }
            } else {
                //跨行元素：负值记录起点与终点
                int lineHeight = page.font.getHeight();
                int startX = -left;
                int startY = -top;
                int endX = -width;
                int endY = -height;
                if (y <= endY + lineHeight && y >= startY) {
                    if (y >= startY + lineHeight && y <= endY) {
                        return i;
                    }
                    if (y >= startY && y <= startY + lineHeight && x >= startX) {
                        return i;
                    }
                    if (y >= endY && y <= endY + lineHeight && x <= endX) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 处理底部软键区域点按
     */
    private void handleSoftKeyTap(int x, int y) {
        // Only the label area of each soft key responds. For example, on a 240 px screen with a 30
        // px right label, x must exceed 208.
        if (y < BrowserApp.hotZoneY) {
            return;
        }
        if (x > BrowserApp.screenWidth >> 1) {
            Action action;
            if ((action = this.getRightCommand()) != null) {
                int stringWidth = app.font.stringWidth(action.getLabel());
                if (x > BrowserApp.screenWidth - stringWidth - 2) {
                    // -7 and -6 are the soft-key codes handleKey uses for the right and left
                    // commands.
                    this.dispatchKey(-7, 0);
                }
            }
            return;
        }
        Action leftAction;
        if ((leftAction = this.getLeftCommand()) != null && x < app.font.stringWidth(leftAction.getLabel()) + 2) {
            this.dispatchKey(-6, 0);
        }
    }

    public final void sendKey(int keyCode) {
        // Same as a hardware key: group and owner forwarding apply, with plain focus navigation.
        this.dispatchKey(keyCode, 0);
    }

    /**
     * 分发按键：优先交给分组视图或所属视图
     */
    public final void dispatchKey(int keyCode, int navigationMode) {
        // While a confirmation is pending (dialogState 1), keys stay in this view so the popup can
        // be answered. navigationMode only reaches this view's own handleKey.
        PageState activePage = this.resolveCurrentPage();
        if (this.group != null && this.dialogState != 1) {
            this.group.handleKey(keyCode);
            return;
        }
        if (activePage != null && activePage.hasOwner() && this.dialogState != 1) {
            activePage.owner.handleKey(keyCode);
            return;
        }
        handleKey(keyCode, navigationMode);
    }

    /**
     * Goes straight to this view's handleKey, skipping group and owner forwarding.
     */
    public final void performKey(int keyCode) {
        handleKey(keyCode, 0);
    }

    /**
     * 处理按键
     * @param keyCode 按键代码
     * @param navigationMode 1 表示按方向查找最近的焦点
     */
    private void handleKey(int keyCode, int navigationMode) {
        // In popup mode, arrow keys scroll the popup page instead of the page in history.
        PageState page;
        if (this.displayMode == 1) {
            page = this.popupPage;
        } else {
            page = this.resolveCurrentPage();
        }
        CascadeMenu activeView;
        // An active menu takes the key before the overlay. onPress checks them in the reverse
        // order.
        if ((activeView = this.activeMenu()) != null && activeView.active == 1) {
            activeView.handleKey(keyCode);
            if (activeView == null) {
                return;
            }
            this.markDirty(-1);
            return;
        }
        // The overlay may close or clear itself while handling the key. A closed overlay (active
        // 0) is dropped so later keys reach the page.
        if (this.overlay != null && this.overlay.active == 1) {
            this.overlay.handleKey(keyCode);
            if (this.overlay == null) {
                return;
            }
            if (this.overlay.active == 0) {
                this.overlay = null;
            }
            this.markDirty(-1);
            return;
        }
        // While a popup is shown, only arrows and the two soft keys get through, and the arrows
        // act on popupPage.
        if (this.displayMode == 1 && keyCode != Canvas.UP && keyCode != Canvas.DOWN && keyCode != Canvas.LEFT && keyCode != Canvas.RIGHT && keyCode != -6 && keyCode != -7) {
            return;
        }
        // Negative codes from -1001 to -1019 are virtual keys that map to fixed app commands or
        // view actions.
        switch (keyCode) {
        case -1019:
            this.app.command((byte) 37);
            break;
        case -1018:
            this.app.command((byte) 53);
            return;
        case -1017:
            this.app.command((byte) 45);
            return;
        case -1016:
            this.app.command((byte) 34);
            return;
        case -1015:
            this.app.command((byte) 33);
            return;
        case -1014:
            // -1014 acts only when the left key holds the app's home action or the group's home
            // action.
            if (this.leftCommand != this.app.homeAction && (this.group == null || this.leftCommand != this.group.homeAction)) {
                break;
            }
            this.dispatchCommand(this.leftCommand);
            return;
        case -1013:
            this.app.command((byte) -100);
            return;
        case -1012:
            if (this.canNavigate()) {
                this.app.reloadPage();
                return;
            }
            break;
        case -1011:
            return;
        // Toggles between the top and the bottom of the page, then asks the app to refresh.
        case -1010:
            this.jumpTopOrBottom(page);
            this.app.refresh();
            return;
        case -1009:
            this.app.command((byte) 30);
            return;
        case -1008:
            this.app.command((byte) 44);
            return;
        case -1007:
            this.app.command((byte) 24);
            return;
        case -1006:
            this.app.command((byte) 5);
            return;
        case -1005:
            this.app.command((byte) 13);
            return;
        case -1004:
            this.app.command((byte) 22);
            return;
        case -1003:
            this.app.command((byte) 4);
            return;
        case -1002:
            this.app.command((byte) 28);
            return;
        case -1001:
            this.app.command((byte) 2);
            return;
        case -7:
            this.dispatchCommand(this.getRightCommand());
            return;
        case -6:
            this.dispatchCommand(this.getLeftCommand());
            return;
        case Canvas.UP:
        case Canvas.DOWN: {
            //上下移动焦点
            int direction = keyCode == Canvas.UP ? -1 : 1;
            int index = page.anchorIndex;
            //是否已绕回过一次
            boolean wrapped = false;
            // Counts candidates seen. With an existing focus it starts at 0, so the focused item
            // itself is skipped. When the search restarts at index 0 or at the visible edge, it
            // starts at 1 so that first item may be chosen.
            int skipped = 0;
            //没有焦点时从第一个开始查找
            if (index == -1) {
                index = 0;
                skipped = 1;
            }
            do {
                // Wrapped items store negated coordinates: tops holds the negated start y and
                // heights the negated end y. Hence abs for the top, and abs of heights for the
                // bottom when the top is not positive.
                int itemTop = Math.abs(page.tops[index]);
                int itemBottom = page.tops[index] > 0 ? page.tops[index] + page.heights[index] : Math.abs(page.heights[index]);
                //当前焦点不可见时，从可见区域的边缘重新开始查找
                if ((itemBottom < page.scrollTop || itemTop > page.scrollTop + BrowserApp.contentHeight) && !wrapped) {
                    skipped = 1;
                    if (direction == 1) {
                        // Moving down restarts at the first item whose top is at or below
                        // scrollTop. Moving up restarts at the last item whose bottom is inside
                        // the view.
                        for (int i = 0; i < page.size; i++) {
                            if (Math.abs(page.tops[i]) >= page.scrollTop) {
                                index = i;
                                break;
                            }
                        }
                    } else {
                        for (int i = page.size - 1; i >= 0; i--) {
                            int height;
                            if ((height = page.heights[i]) < 0) {
                                height = 0;
                            }
                            if (Math.abs(page.tops[i]) + height <= page.scrollTop + BrowserApp.contentHeight) {
                                index = i;
                                break;
                            }
                        }
                    }
                }
                //当前焦点的参考位置，用于距离计算
                int refY = 0;
                int refX = 0;
                // In directional mode (navigationMode == 1), the reference point is the edge of the current
                // focus facing the movement plus its x. Negative sizes mark wrapped items, whose
                // y/bottom are stored negated.
                if (navigationMode == 1 && page.anchorIndex != -1) {
                    int anchorY;
                    if ((anchorY = page.tops[page.anchorIndex]) > 0) {
                        if (direction == 1) {
                            refY = anchorY + page.heights[page.anchorIndex];
                        } else {
                            refY = anchorY;
                        }
                        refX = page.lefts[page.anchorIndex];
                    } else {
                        if (direction == 1) {
                            refY = Math.abs(page.heights[page.anchorIndex]);
                        } else {
                            refY = Math.abs(anchorY);
                        }
                        refX = Math.abs(page.lefts[page.anchorIndex]);
                    }
                }
                // Directional mode tracks the closest candidate in x on the first row past the
                // reference point. bestY is that row's edge and bestDistance its horizontal gap.
                int bestIndex = -1;
                int bestY = -1;
                int bestDistance = -1;
                while (index >= 0 && index <= page.size - 1) {
                    byte attribute = page.kinds[index];
                    byte flag = page.flags[index];
                    short itemX = page.lefts[index];
                    int itemY = page.tops[index];
                    short itemWidth = page.widths[index];
                    int itemHeight = page.heights[index];
                    // Skipped: the starting item, non-focusable items and zero-size items.
                    if (skipped++ < 1 || !ArrayUtil.isFocusable(attribute, flag) || itemWidth == 0 || itemHeight == 0) {
                        index += direction;
                        continue;
                    }
                    // Plain navigation takes the first focusable item in the key direction,
                    // whatever its x position.
                    if (navigationMode == 0) {
                        break;
                    }
                    int absX = Math.abs(itemX);
                    if (direction == 1) {
                        int top;
                        // Going down, items whose top is not below the reference edge are passed
                        // over. Once a candidate row is found, the scan ends when the row changes
                        // or the gap stops shrinking. An item within 5 px of refX is taken at
                        // once. For example, with refX 50, items at x 10 and then 52 on the next
                        // row: 52 is taken immediately.
                        if ((top = Math.abs(itemY)) <= refY) {
                            index += direction;
                            continue;
                        }
                        if (top != bestY && bestY != -1) {
                            index = bestIndex;
                        } else {
                            int distance;
                            if ((distance = Math.abs(absX - refX)) >= 5) {
                                if (distance < bestDistance || bestDistance == -1) {
                                    bestDistance = distance;
                                    bestY = top;
                                    bestIndex = index;
                                    index += direction;
                                    continue;
                                }
                                index = bestIndex;
                            }
                        }
                    } else {
                        int bottom;
                        // Going up mirrors the downward rules using item bottoms, so candidates
                        // must end above the reference edge.
                        if ((bottom = itemY > 0 ? itemY + itemHeight : Math.abs(itemHeight)) >= refY) {
                            index += direction;
                            continue;
                        }
                        if (bottom != bestY && bestY != -1) {
                            index = bestIndex;
                        } else {
                            int distance;
                            if ((distance = Math.abs(absX - refX)) >= 5) {
                                if (distance < bestDistance || bestDistance == -1) {
                                    bestDistance = distance;
                                    bestY = bottom;
                                    bestIndex = index;
                                    index += direction;
                                    continue;
                                }
                                index = bestIndex;
                            }
                        }
                    }
                    break;
                }
                // The visibility restart above is skipped on the pass after a wrap.
                // jumpTopOrBottom only moved scrollTarget, so scrollTop still describes the old
                // view.
                boolean wrappedBefore = wrapped;
                wrapped = false;
                if (index < 0 || index > page.size - 1) {
                    // Pages that do not wrap focus scroll a quarter screen in the key direction
                    // when no candidate is left, and so does a wrapping page that has none after
                    // its wrap.
                    if (!page.canWrap() || wrappedBefore) {
                        //只滚动页面，不移动焦点
                        this.scrollBy(page, (BrowserApp.contentHeight >> 2) * direction);
                        this.repaintContent();
                        return;
                    }
                    // The view jumps to the other end first, and anchorIndex is set to the wrapped
                    // index so the directional reference point comes from there.
                    this.jumpTopOrBottom(page);
                    wrapped = true;
                    // The index wraps to the opposite end. -1 becomes size - 1 and size becomes 0.
                    // The direction stays, so the next pass searches back into the page from that
                    // end.
                    index = (index + page.size) % page.size;
                    page.anchorIndex = (short) index;
                }
            } while (wrapped);
            int top = Math.abs(page.tops[index]);
            int bottom;
            if ((bottom = page.tops[index] + page.heights[index]) < 0) {
                bottom = Math.abs(page.heights[index]);
            }
            // If either edge of the new item lies in the view, focus moves to it, and a partly
            // hidden item also scrolls a quarter screen. Otherwise only the quarter-screen scroll
            // happens, so long gaps take several presses. With content height 200 the step is 50
            // px.
            if (top >= page.scrollTop && top < page.scrollTop + BrowserApp.contentHeight
                    || bottom >= page.scrollTop && bottom < page.scrollTop + BrowserApp.contentHeight) {
                //新焦点未完全可见时滚动四分之一屏
                if (top < page.scrollTop || top >= page.scrollTop + BrowserApp.contentHeight
                        || bottom < page.scrollTop || bottom >= page.scrollTop + BrowserApp.contentHeight) {
                    this.scrollBy(page, (BrowserApp.contentHeight >> 2) * direction);
                }
                //旧的焦点变为上一个焦点
                page.previousAnchorIndex = page.anchorIndex;
                page.anchorIndex = (short) index;
            } else {
                this.scrollBy(page, (BrowserApp.contentHeight >> 2) * direction);
            }
            this.repaintContent();
            return;
        }
        case Canvas.LEFT:
        case Canvas.RIGHT:
            // Pages of view type -9 scroll sideways by an eighth of the content width per press.
            // Other pages treat LEFT and RIGHT as page up and page down.
            if (page.viewType == -9) {
                int scrollStep = BrowserApp.contentWidth >> 3;
                page.scrollLeft += scrollStep * (keyCode == Canvas.LEFT ? -1 : 1);
                this.repaintContent();
                return;
            }
            this.scrollPage(keyCode, page);
            return;
        case Canvas.FIRE: {
            //确认当前焦点元素
            short anchorIndex = page.anchorIndex;
            // FIRE does nothing when there is no focus or the focused item is off screen.
            if (isFocusVisible(page)) {
                byte attribute = page.kinds[anchorIndex];
                byte flag = page.flags[anchorIndex];
                switch (attribute) {
                case 4: {
                    // The link record yields the address and an open style byte. A plain link
                    // (flag 0) has its colour slot rewritten before the app opens the address.
                    Object[] linkInfo = this.readCurrentText(page);
                    String url = (String) linkInfo[0];
                    byte style = ((Byte) linkInfo[1]).byteValue();
                    if (flag == 0) {
                        PageView.writeColor(page, page.anchorIndex, 15612731);//标记为已访问颜色
                    }
                    this.app.openUrl(url, null, style);
                    break;
                }
                // Form controls (kind 12) are told apart by their flag: -120 special field, 0, 1
                // and 18 text entry, 2 checkbox, 3 radio, buttons, and 14 select.
                case 12:
                    switch (flag) {
                    case -120:
                        this.handleLink(page);
                        break;
                    case 0:
                    case 1:
                    case 18:
                        this.openTextInput(page);
                        break;
                    case 2: {
                        //复选框
                        short itemIndex = page.itemIndices[page.anchorIndex];
                        ListItem listItem = (ListItem) page.items.elementAt(itemIndex);
                        listItem.checked = !listItem.checked;
                        short current = page.anchorIndex;
                        // Controls marked submitOnChange submit the form right after toggling.
                        if (listItem.submitOnChange) {
                            this.app.submitForm(null, page, page.loadMode);
                        }
                        // Only the control's rectangle is repainted, with the page y converted to
                        // screen y by subtracting scrollTop and adding contentTop.
                        this.repaintRegion(page.lefts[current], page.tops[current] - page.scrollTop + BrowserApp.contentTop,
                                page.widths[current], page.heights[current]);
                        break;
                    }
                    case 3: {
                        //单选框
                        short itemIndex = page.itemIndices[page.anchorIndex];
                        ListItem radioItem;
                        // Clicking a radio that is already checked changes nothing. Otherwise it
                        // is checked and other radios (type 12, subtype 3) with the same arg and
                        // the same name bytes are unchecked.
                        if (!(radioItem = (ListItem) page.items.elementAt(itemIndex)).checked) {
                            radioItem.checked = true;
                            int size = page.items.size();
                            for (int j = 0; j < size; j++) {
                                ListItem otherItem;
                                //取消同组同名的其他单选框
                                if ((otherItem = (ListItem) page.items.elementAt(j)).type == 12 && otherItem.subtype == 3
                                        && j != itemIndex && otherItem.arg == radioItem.arg
                                        && ArrayUtil.bytesEqual(radioItem.name, otherItem.name)) {
                                    otherItem.checked = false;
                                }
                            }
                            if (radioItem.submitOnChange) {
                                this.app.submitForm(null, page, page.loadMode);
                            }
                            this.repaintContent();
                        }
                        break;
                    }
                    case 4:
                    case 5:
                    case 8:
                    case 9: {
                        byte buttonFlag;
                        // Flags 4, 8 and 9 submit the form. Flag 5 resets the option group and
                        // repaints. Other flags do nothing.
                        if ((buttonFlag = page.flags[page.anchorIndex]) != 4 && buttonFlag != 28 && buttonFlag != 9 && buttonFlag != 8) {
                            //重置按钮
                            if (buttonFlag == 5) {
                                resetOptionGroup(page);
                                this.markDirty(-1);
                            }
                            break;
                        }
                        short itemIndex = page.itemIndices[page.anchorIndex];
                        page.items.elementAt(itemIndex);
                        this.app.submitForm(null, page, page.loadMode);
                        break;
                    }
                    case 14: {
                        //下拉选择框
                        short itemIndex = page.itemIndices[page.anchorIndex];
                        ListItem selectItem = (ListItem) page.items.elementAt(itemIndex);
                        // flags[0] == 1 marks a multiple-choice select. In that case selection
                        // holds one 0/1 entry per choice. Otherwise selection[0] is the chosen
                        // index.
                        boolean multiple = selectItem.flags[0] == 1;
                        List list;
                        if (multiple) {
                            // The choice goes to the app as command listener once OK or back is
                            // pressed. The list replaces the canvas on the display.
                            list = new SelectionList(this.app, null, null, Choice.MULTIPLE);
                        } else {
                            list = new SelectionList(this.app, null, null, Choice.IMPLICIT);
                        }
                        list.addCommand(this.app.okAction);
                        list.addCommand(this.app.backAction);
                        list.setCommandListener(this.app);
                        Vector options;
                        int optionCount = (options = selectItem.options).size();
                        for (int k = 0; k < optionCount; k++) {
                            list.append((String) ((Object[]) options.elementAt(k))[0], null);
                        }
                        if (!multiple) {
                            // An out-of-range stored index leaves the list's own default
                            // selection.
                            if (selectItem.selection[0] >= 0 && selectItem.selection[0] < optionCount) {
                                list.setSelectedIndex(selectItem.selection[0], true);
                            }
                        } else {
                            for (int l = 0; l < selectItem.selection.length; l++) {
                                if (selectItem.selection[l] == 1) {
                                    list.setSelectedIndex(l, true);
                                }
                            }
                        }
                        this.app.display.setCurrent(list);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                // Kind 44 items are collapsible sections and toggle between their two states.
                case 44:
                    this.toggleOption(page);
                    break;
                default:
                    break;
                }
            }
            return;
        }
        case Canvas.KEY_STAR:
            // Keys *, 0, 7 and 9 act only when canNavigate allows. Otherwise they fall out of the
            // switch with no effect.
            if (this.canNavigate()) {
                this.app.command((byte) 14);
                return;
            }
            break;
        case Canvas.KEY_NUM0:
            if (this.canNavigate()) {
                if (!page.showsSiteBar()) {
                    // Key 48 normally runs command 1. Pages that show the site bar cycle to their
                    // next tab instead.
                    this.app.command((byte) 1);
                    this.repaintContent();
                    this.app.serviceRepaints();
                    return;
                }
                // Tabbed pages advance to the next tab instead of running the key's usual command.
                selectNextTab();
                return;
            }
            break;
        case Canvas.KEY_NUM1:
            this.app.command((byte) 102);
            return;
        case Canvas.KEY_NUM3:
            // Key 3 works in loading mode too, but not in views of kind above 0.
            if (!this.isBusy()) {
                this.app.command((byte) 21);
                return;
            }
            break;
        case Canvas.KEY_NUM7:
            if (this.canNavigate()) {
                this.app.command((byte) 12);
                return;
            }
            break;
        case Canvas.KEY_NUM9:
            if (this.canNavigate()) {
                this.app.command((byte) 11);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * 分发软键命令
     */
    private void dispatchCommand(Action action) {
        // A null action, such as an empty soft key, is ignored.
        if (action == null) {
            return;
        }
        PageState activePage = this.resolveCurrentPage();
        // Forwarding stops during a pending confirmation and in popup mode, so popup buttons are
        // handled by this view's onCommand.
        if (this.group != null && this.dialogState != 1 && this.displayMode != 1) {
            this.group.handleItem(action);
            return;
        }
        if (activePage != null && activePage.hasOwner() && this.dialogState != 1 && this.displayMode != 1) {
            activePage.owner.handleItem(action);
            return;
        }
        this.onCommand(action);
    }

    public final void onCommand(Action action) {
        // Actions other than the three dialog buttons run their command and then repaint. Popup
        // state is left untouched.
        CascadeMenu activeView = this.activeMenu();
        if (action != this.app.confirmAction && action != this.app.declineAction && action != this.app.retryAction) {
            // Home opens the active menu and switches the right key to options. Without a menu,
            // home falls to the later branches.
            if (activeView != null && action == this.app.homeAction) {
                activeView.show(this);
                this.setCommands(this.app.homeAction, this.app.optionsAction);
            } else if (action == this.app.menuAction) {
                this.app.command((byte) 12);
                this.setCommands(this.app.homeAction, null);
            } else if (action == this.app.closeAction) {
                this.app.navigationFlag = true;
                this.app.refresh();
            } else if (action == this.app.cancelAction) {
                this.reset();
            } else if (action == this.app.openAction) {
                this.app.navigationFlag = true;
                this.app.command((byte) 100, (byte) (-128), this.resolveCurrentPage());
                this.app.showHistory(WebClient.menuLabels[25]);
                this.app.refresh();
            } else if (action == this.app.switchTabAction) {
                this.selectNextTab();
            } else if (action.commandId != -1 && action.commandId != -128) {
                this.app.command((byte) action.commandId);
            }
            this.markDirty(-1);
            return;
        }
        //对话框按钮
        if (action == this.app.confirmAction) {
            // State 2 comes first, so when the pending action calls beginAction again it passes
            // instead of showing a second dialog.
            this.dialogState = 2;
            this.app.runAction(this.pendingKind, this.pendingArg, this.pendingData);
        } else if (action == this.app.declineAction) {
            this.dialogState = 0;
        } else if (action == this.app.retryAction) {
            this.dialogState = 0;
            this.app.runAction(this.alternateKind, this.alternateArg, this.alternateData);
        }
        // Every dialog answer leaves popup mode and clears the pending action. popupPage stays
        // until the next showDialog replaces it.
        this.displayMode = 0;
        this.pendingKind = -1;
        this.pendingArg = -1;
        this.pendingData = null;
        this.markDirty(-1);
    }

    /**
     * 切换到下一个分页标签
     */
    public final void selectNextTab() {
        PageState page;
        if ((page = this.getHistoryPage()) != null && page.isTabbed() && page.events != null) {
            int size = page.events.size();
            // (selectedTab + size + 1) % size is selectedTab + 1 wrapped to the tab count. For example, tab 2
            // of 3 gives 6 % 3 = 0. The byte cast limits the result to 127.
            this.selectTab(page, (byte) (page.selectedTab + (size + 1)) % size);
            this.markDirty(-1);
        }
    }

    /**
     * 设置当前分页标签
     * @param page
     * @param tabIndex 标签索引
     */
    private void selectTab(PageState page, int tabIndex) {
        // Null pages are ignored. The sub-page is resolved after selectedTab changes, so the timed
        // jumps read belong to the newly chosen tab.
        if (page == null) {
            return;
        }
        page.selectedTab = (byte) tabIndex;
        PageState tabPage = this.resolveCurrentPage();
        if (tabPage.timedJumps != null && tabPage.timedJumps.size() != 0) {
            String message = (String) tabPage.timedJumps.elementAt(0);
            // Selecting a tab whose sub-page has timed jumps sends the first one to the app as a
            // "t:slp:" address.
            this.app.dispatchUrl(this, new StringBuffer().append("t:slp:").append(message).toString(), null, (byte) 0, tabPage);
        }
        // The new sub-page may have a different owner, so the soft keys are recomputed.
        this.refreshCommands();
    }

    /**
     * 需要确认的操作：首次调用弹出确认框，确认后再次调用时放行
     */
    public final boolean beginAction(byte kind, byte arg, Object data) {
        // Returns true when it has just shown the confirmation dialog, so the caller should stop.
        // Returns false once confirmed (state 2 goes back to 0) or while a dialog is already up
        // (state 1).
        boolean started = false;
        // Action details are recorded only when no dialog is in progress, so a call made during
        // state 1 or 2 does not overwrite the pending action.
        if (this.dialogState == 0) {
            this.pendingKind = kind;
            this.pendingArg = arg;
            this.pendingData = null;
            this.alternateKind = -1;
            this.alternateArg = -1;
            this.alternateData = null;
        }
        if (this.dialogState == 0) {
            started = true;
            this.dialogState = 1;
            String[] messages = null;
            // The message depends on the action kind, and kind -120 also depends on arg. Unlisted
            // kinds get a generic question.
            switch (kind) {
            case -127: {
                messages = new String[] { WebClient.uiStrings[30] };
                break;
            }
            case -120: {
                switch (arg) {
                case 4: {
                    messages = new String[] { WebClient.bookmarkLabels[28] };
                    break;
                }
                case 12: {
                    messages = new String[] { WebClient.bookmarkLabels[25] };
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 49: {
                messages = new String[] { WebClient.uiStrings[73] };
                break;
            }
            default: {
                messages = new String[] { WebClient.uiStrings[49] };
                break;
            }
            }
            // Layout 0 gives the popup confirm on the left and decline on the right.
            this.showDialog(messages, 0);
        } else if (this.dialogState == 2) {
            this.dialogState = 0;
        }
        return started;
    }

    /**
     * 显示警告
     */
    public final void showAlert(int errorBit, String detail) {
        // Only single bits 2, 4, 8 and 16 pick a specific message. Any other value, including
        // combinations, falls back to the first message.
        String[] messages = WebClient.errorMessages;
        String text;
        switch ((short) errorBit) {
        case 2:
            text = messages[1];
            break;
        case 4:
            text = messages[2];
            break;
        case 8:
            text = messages[3];
            break;
        case 16:
            text = messages[4];
            break;
        default:
            text = messages[0];
            break;
        }
        // A non-null detail becomes a second line. Layout 1 shows only the decline button, which
        // closes the popup without running anything.
        this.showDialog(detail == null ? new String[] { text } : new String[] { text, detail }, 1);
    }

    /**
     * 显示对话框
     * @param messages 消息
     * @param buttonLayout 按钮布局
     */
    public final void showDialog(String[] messages, int buttonLayout) {
        // A dialog requested while a popup is already shown is dropped.
        if (this.displayMode == 1) {
            return;
        }
        PageState page;
        // The message page is built before the old popup page is cleared.
        BrowserApp.buildPage(page = new PageState(), messages, buttonLayout);
        if (this.popupPage != null) {
            this.popupPage.clearAll();
            this.popupPage = null;
        }
        this.showPopup(page, buttonLayout);
    }

    /**
     * 显示弹出
     * @param popupPage 弹出页面
     * @param buttonLayout 按钮布局
     */
    public final void showPopup(PageState popupPage, int buttonLayout) {
        // View type 1023 tells scrollBy to use the popup body height instead of the content
        // height.
        popupPage.viewType = 1023;
        this.popupPage = popupPage;
        this.displayMode = 1;
        // Short content gets a body height clamped between a quarter of the screen and
        // popupHeight. For example, with screen height 320, popupHeight 200 and content 50, the
        // body becomes 80. Taller content keeps any viewSize it already had.
        if (popupPage.totalHeight < BrowserApp.popupHeight) {
            int height = popupPage.totalHeight;
            if (popupPage.totalHeight < BrowserApp.screenHeight >> 2) {
                height = BrowserApp.screenHeight >> 2;
            }
            if (height > BrowserApp.popupHeight) {
                height = BrowserApp.popupHeight;
            }
            popupPage.viewSize = new short[] { (short) BrowserApp.popupWidth, (short) height };
        }
        // Layout 0 is confirm and decline, 1 is decline only, 2 is confirm and retry. Other values
        // keep the previous popup buttons.
        switch ((byte) buttonLayout) {
        case 0:
            this.popupLeft = app.confirmAction;
            this.popupRight = app.declineAction;
            return;
        case 1:
            this.popupLeft = null;
            this.popupRight = app.declineAction;
            return;
        case 2:
            this.popupLeft = app.confirmAction;
            this.popupRight = app.retryAction;
            break;
        default:
            break;
        }
    }

    /**
     * 是否允许页面导航类按键
     */
    private final boolean canNavigate() {
        // Navigation is refused for kinds above 0, while loading, on a dirty page and while a
        // popup is shown.
        boolean allowed = true;
        if (this.kind > 0 || this.mode == 1) {
            allowed = false;
        } else if (this.resolveCurrentPage().dirty || this.displayMode == 1) {
            allowed = false;
        }
        return allowed;
    }

    private final boolean isBusy() {
        // True for any view kind above 0.
        if (this.kind > 0) {
            return true;
        }
        return false;
    }

    /**
     * 打开上下文菜单
     */
    public final void openOverlay() {
        PageState page = this.resolveCurrentPage();
        // Only a kind 0 view opens a context menu, and only for a clean page without an owner that
        // is not the "ext:help" page.
        if (this.kind == 0 && page != null && !page.dirty && !page.hasOwner() && !"ext:help".equals(page.pageUrl)) {
            if (this.kind > 0) {
                return;
            }
            if (this.overlay != null) {
                this.overlay = null;
            }
            if (this.overlay != null) {
                this.overlay = null;
            } else {
                //当前焦点是否在可见范围内
                boolean visible = isFocusVisible(page);
                // Default position: horizontally centred, with (contentWidth - minWidth) >> 1, at
                // five eighths of the screen height. A 240 x 320 screen with a 100 px minimum
                // width gives x 70 and y 200.
                int menuX = BrowserApp.contentWidth - CascadeMenu.minWidth >> 1;
                int menuY = (BrowserApp.screenHeight >> 1) + (BrowserApp.screenHeight >> 3);
                if (visible) {
                    //菜单显示在焦点元素处
                    short focusIndex = page.anchorIndex;
                    int itemX = page.lefts[focusIndex];
                    int itemY = page.tops[focusIndex];
                    // Absolute values are used, so a wrapped item anchors the menu at the start of
                    // its first line, converted to screen y.
                    menuX = Math.abs(itemX);
                    menuY = Math.abs(itemY) - page.scrollTop + BrowserApp.contentTop;
                }
                if (this.overlay != null) {
                    this.overlay = null;
                }
                if (visible) {
                    short anchorIndex = page.anchorIndex;
                    byte attribute = page.kinds[anchorIndex];
                    byte flag = page.flags[anchorIndex];
                    this.readCurrentText(page);
                    switch (attribute) {
                    // Plain links get the link menu, image links (flag 6) the image-link menu, and
                    // everything else the text menu. The text menu is also used when the focus is
                    // not visible.
                    case 4: {
                        if (flag == 0) {
                            this.overlay = this.app.linkMenu;
                            break;
                        }
                        if (flag == 6) {
                            this.overlay = this.app.imageLinkMenu;
                            break;
                        }
                        this.overlay = this.app.textMenu;
                        break;
                    }
                    default: {
                        this.overlay = this.app.textMenu;
                        break;
                    }
                    }
                } else {
                    this.overlay = this.app.textMenu;
                }
                this.overlay.originX = menuX;
                this.overlay.originY = menuY;
                this.overlay.show(this);
            }
            this.markDirty(-1);
        }
    }

    /**
     * 当前焦点元素是否在可见区域内
     */
    private static boolean isFocusVisible(PageState page) {
        // An item counts as visible when it spans the whole view, or when its top or its bottom
        // lies inside the view. For example, with view 300 to 500, an item from 250 to 320 is
        // visible through its bottom.
        short anchorIndex;
        if ((anchorIndex = page.anchorIndex) >= 0 && anchorIndex <= page.size) {
            int itemTop = Math.abs(page.tops[anchorIndex]);
            //负数为底部绝对值，正数为 y+h
            int itemBottom = page.heights[anchorIndex] < 0 ? Math.abs(page.heights[anchorIndex]) : itemTop + page.heights[anchorIndex];
            int viewTop = page.scrollTop;
            int viewBottom = page.scrollTop + BrowserApp.contentHeight;
            return itemTop <= viewTop && itemBottom >= viewBottom || itemTop >= viewTop && itemTop <= viewBottom || itemBottom >= viewTop && itemBottom <= viewBottom;
        }
        return false;
    }

    /**
     * 切换折叠项状态并重新排版
     * @param page
     */
    private void toggleOption(PageState page) {
        // State flips between 0 and 1, then the page is laid out again from the toggled item.
        short itemIndex = page.itemIndices[page.anchorIndex];
        MenuItem menuItem;
        if ((menuItem = (MenuItem) page.collapsibleTags.elementAt(itemIndex)).state == 0) {
            menuItem.state = 1;
        } else {
            menuItem.state = 0;
        }
        // relayoutStart points at the toggled item only during the re-layout, then gets its
        // previous value back.
        short savedActiveIndex = page.relayoutStart;
        page.relayoutStart = page.anchorIndex;
        try {
            // A layout failure is printed and ignored, and the page is repainted with whatever
            // layout it has.
            Metrics.createWithFlag(page, false).flushPending();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        page.relayoutStart = savedActiveIndex;
        this.repaintContent();
    }

    /**
     * 处理特殊链接输入项
     * @param page
     */
    private void handleLink(PageState page) {
        // The field's name bytes select the command. Other names, and names that fail to decode,
        // do nothing.
        short index = page.itemIndices[page.anchorIndex];
        ListItem item = (ListItem) page.items.elementAt(index);
        try {
            String fieldName;
            if ((fieldName = ArrayUtil.bytesToString(item.name)).equals("ext:uip")) {
                this.app.command((byte) 2);
                return;
            }
            if (fieldName.equals("keyword")) {
                this.app.command((byte) 5);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * 将同组表单项恢复为默认值
     */
    private static void resetOptionGroup(PageState page) {
        // Every form item sharing the focused button's arg gets its initial selection, default
        // check state and value text back. The scan starts at the item whose index equals that
        // arg, and failures on single items are ignored.
        short index = page.itemIndices[page.anchorIndex];
        int groupId = ((ListItem) page.items.elementAt(index)).arg;
        int size = page.items.size();
        for (int i = groupId; i < size; i++) {
            ListItem other;
            if ((other = (ListItem) page.items.elementAt(i)).arg == groupId) {
                try {
                    if (other.initial != null) {
                        ArrayUtil.copyBytes(other.initial, 0, other.selection);
                    }
                    other.checked = other.defaultChecked;
                    other.label = ArrayUtil.bytesToString(other.value);
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * 查找文本
     */
    public final void findText(String query) {
        // The search starts just after the focused item when it lies in the visible range,
        // otherwise at the first visible item. It runs to the end of the page without wrapping and
        // is case-sensitive.
        PageState page = this.resolveCurrentPage();
        int start;
        short[] range = this.computeVisibleRange(page);
        if (page.anchorIndex != -1 && page.anchorIndex <= range[3] && page.anchorIndex >= range[2]) {
            start = page.anchorIndex + 1;
        } else {
            start = range[2];
        }
        if (start < page.size && start >= 0) {
            for (int k = start; k < page.size; k++) {
                String text;
                if ((text = PageView.readText(page, k, 0)) != null && text.indexOf(query) != -1) {
                    page.anchorIndex = (short) k;
                    // The match becomes the focus and is scrolled so its first line sits at the
                    // top of the view.
                    this.scrollTo(page, Math.abs(page.tops[k]));
                    return;
                }
            }
        }
    }

    /**
     * 收集可见区域的文本
     */
    public final String collectText(PageState page) {
        // Texts are joined with no separators. Only visible items that ArrayUtil.isCopyable
        // accepts contribute.
        short[] range;
        short first = (range = this.computeVisibleRange(page))[2];
        short last = range[3];
        StringBuffer sb = new StringBuffer();
        for (int index = first; index <= last; index++) {
            String text;
            if ((text = PageView.readText(page, index, 2)) != null) {
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /**
     * 当前焦点元素的文本
     *
     * @param page 页面
     * @return 当前选中文本
     */
    public final String getSelectedText(PageState page) {
        // Returns null when nothing is focused or the focused item is not a text item.
        return PageView.readText(page, page.anchorIndex, 0);
    }

    /**
     * 读取元素的文本
     * 
     * @param page 页面
     * @param index 元素索引
     * @param mode 0读显示文本 1读标签 2读可复制文本
     * @return 文本，不符合条件返回null
     */
    private static String readText(PageState page, int index, int mode) {
        // Index -1 means no item. Each mode filters by item type before the record is touched.
        if (index == -1) {
            return null;
        }
        char[] buffer = PageView.charBuffer;
        byte attribute = page.kinds[index];
        byte flag = page.flags[index];
        if (mode == 0 && !ArrayUtil.isTextItem(attribute, flag)) {
            return null;
        }
        if (mode == 1 && !ArrayUtil.isLabelType(attribute)) {
            return null;
        }
        if (mode == 2 && !ArrayUtil.isCopyable(attribute, flag)) {
            return null;
        }
        // The text follows a 12-byte header, with 4 more bytes in front for items isTextItem
        // accepts. Then come a 2-byte byte count and the encoded characters.
        int pos = page.dataOffsets[index];
        try {
            if (ArrayUtil.isTextItem(attribute, flag)) {
                pos += 4;
            }
            pos += 12;
            int length = ArrayUtil.readShort(page.body, pos);
            pos += 2;
            int count;
            try {
                count = ArrayUtil.readChars(page.body, pos, length, buffer, 0);
            } catch (Exception ex) {
                buffer = new char[length];
                count = ArrayUtil.readChars(page.body, pos, length, buffer, 0);
            }
            // Any decoding failure yields null instead of an exception.
            return new String(buffer, 0, count);
        } catch (Exception ex2) {
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 读取元素的关联链接地址
     */
    public static String readLinkUrl(PageState page, int itemIndex) {
        if (itemIndex == -1) {
            return null;
        }
        // Only image links (4/6), images (6) and image buttons (12/8) store an index into the
        // image URL list.
        if (page.kinds[itemIndex] == 4 && page.flags[itemIndex] == 6 || page.kinds[itemIndex] == 6 || page.kinds[itemIndex] == 12 && page.flags[itemIndex] == 8) {
            int pos = page.dataOffsets[itemIndex];
            try {
                // Pending streams are flushed first so that body holds the item's record.
                page.flushStreams();
                if (page.kinds[itemIndex] == 4) {
                    // Link records carry 4 extra bytes before the image URL index, as in
                    // paintImage.
                    pos += 4;
                }
                int index = ArrayUtil.readInt(page.body, pos);
                return (String) page.imageUrls.elementAt(index);
            } catch (Exception ex) {
                return null;
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * 读取链接元素的地址与打开方式
     */
    public static Object[] readTextAndStyle(PageState page, int itemIndex) {
        if (itemIndex == -1) {
            return null;
        }
        if (page.kinds[itemIndex] != 4) {
            return null;
        }
        char[] buffer = PageView.charBuffer;
        Object[] array = new Object[2];
        int dataOffset = page.dataOffsets[itemIndex];
        try {
            page.flushStreams();
            // The body record holds an int offset into linkData. The style byte sits 7 bytes past
            // that offset, followed by a 2-byte length and the characters.
            int pos = ArrayUtil.readInt(page.body, dataOffset);
            pos += 7;
            byte style = page.linkData[pos];
            pos++;
            int length = ArrayUtil.readShort(page.linkData, pos);
            pos += 2;
            int count;
            try {
                count = ArrayUtil.readChars(page.linkData, pos, length, buffer, 0);
            } catch (Exception ex) {
                buffer = new char[length];
                count = ArrayUtil.readChars(page.linkData, pos, length, buffer, 0);
            }
            array[0] = new String(buffer, 0, count);
            array[1] = new Byte(style);
        } catch (Exception ex) {
        } catch (Throwable t) {
            throw t;
        }
        // On an Exception the array is still returned, with whichever slots were filled.
        return array;
    }

    /**
     * 改写链接元素的颜色
     */
    public static void writeColor(PageState page, int itemIndex, int color) {
        try {
            if (itemIndex != -1) {
                byte attribute = page.kinds[itemIndex];
                byte flag = page.flags[itemIndex];
                // The colour int sits 4 bytes into the record, the slot paintText reads as the
                // colour for flag 0 items.
                if (attribute == 4 || flag == 0) {
                    int pos = page.dataOffsets[itemIndex];
                    pos += 4;
                    if (page.body != null) {
                        ArrayUtil.writeInt(page.body, pos, color);
                    }
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final Object[] readCurrentText(PageState page) {
        return PageView.readTextAndStyle(page, page.anchorIndex);
    }

    /**
     * 打开文本输入框
     */
    private final void openTextInput(PageState page) {
        // The TextBox result goes to the app as command listener. This method only opens the
        // editor with the current value.
        short index = page.itemIndices[page.anchorIndex];
        ListItem listItem = (ListItem) page.items.elementAt(index);
        String fieldName = null;
        try {
            //读取输入类型，用于判断是否为数字输入
            fieldName = ArrayUtil.bytesToString(listItem.name);
        } catch (Exception ex) {}
        
        //文本控件现有的内容
        String text = listItem.label;
        //文本缓冲区最小容量
        int size = 512;
        // Capacity is 512 chars, 2048 for multi-line fields (flag 18). Existing text at or over
        // that size gets its length plus 256: for example, 600 chars gives 856.
        if (page.flags[page.anchorIndex] == 18) {
            size = 2048;
        }
        if (text.length() >= size) {
            size = text.length() + 256;
        }
        int constraints = TextField.ANY;
        if (page.flags[page.anchorIndex] == 1) {
            //密码
            constraints = TextField.PASSWORD;
        }
        // A field named "ext:num" adds the NUMERIC constraint to whatever was chosen above.
        if ("ext:num".equals(fieldName)) {
            //数字
            constraints |= TextField.NUMERIC;
        }
        TextBox textBox;
        (textBox = new TextBox("", text, size, constraints)).addCommand(this.app.okAction);
        textBox.addCommand(this.app.backAction);
        textBox.addCommand(this.app.clearAction);
        textBox.addCommand(this.app.pasteAction);
        textBox.setCommandListener(this.app);
        this.app.display.setCurrent(textBox);
    }

    /**
     * 翻页滚动
     */
    private void scrollPage(int keyCode, PageState page) {
        int oldOffset = page.scrollTarget;
        // The step is one view height minus a line height, the layout spacing and 1 px, so one
        // line overlaps. For example, 200 - (16 + 2 + 1) = 181. LEFT pages backward.
        this.scrollBy(page, (BrowserApp.contentHeight - (app.font.getHeight() + Metrics.spacing + 1)) * (keyCode == Canvas.LEFT ? -1 : 1));
        // A repaint is requested only when the target moved, so paging at either end does not
        // redraw.
        if (oldOffset != page.scrollTarget) {
            this.repaintContent();
        }
    }

    /**
     * 在页首与页尾之间跳转
     */
    private void jumpTopOrBottom(PageState page) {
        if (page.totalHeight <= BrowserApp.contentHeight) {
            return;
        }
        // Due to operator precedence this compares scrollTop with half the maximum scroll. With
        // page 1000 and view 200, scrollTop 400 or more jumps to the top and less jumps to 800.
        boolean pastMiddle = page.scrollTop >= page.totalHeight - BrowserApp.contentHeight >> 1;
        if (pastMiddle) {
            this.scrollTo(page, 0);
            return;
        }
        this.scrollTo(page, page.totalHeight - BrowserApp.contentHeight);
    }

    /**
     * 移动到目标位置
     * @param page 页面
     * @param targetY 目标y
     */
    public final void scrollTo(PageState page, int targetY) {
        // The distance is measured from scrollTop but added to scrollTarget, so the result equals
        // targetY when the two agree, as they do right after a paint.
        this.scrollBy(page, targetY - page.scrollTop);
    }

    /** 按步长滚动，并限制在有效范围内 */
    private void scrollBy(PageState page, int step) {
        // scrollTarget is the target position. The painters copy it into scrollTop on the next paint.
        page.scrollTarget += step;
        // Popups scroll within their body, which is the popup height minus its title bar.
        int viewHeight = page.viewType != 1023 ? BrowserApp.contentHeight
                : BrowserApp.popupHeight - (BrowserApp.popupContentTop - BrowserApp.popupTop);
        int max;
        // The maximum is the page height minus the view height, for example 1000 - 200 = 800.
        if (page.scrollTarget > (max = page.totalHeight - viewHeight)) {
            page.scrollTarget = max;
        }
        // The lower clamp runs last, so content shorter than the view stays at scrollTarget 0 even
        // though max is negative.
        if (page.scrollTarget < 0) {
            page.scrollTarget = 0;
        }
    }

    /**
     * 计算内容区的可见区间
     */
    private final short[] computeVisibleRange(PageState page) {
        return this.computeRange(page, BrowserApp.contentHeight);
    }

    /**
     * 计算可见区间
     * @return [首行, 末行, 首元素, 末元素]
     */
    private final short[] computeRange(PageState page, int viewHeight) {
        // Returns first line, last line, first item and last item for the given view height. Lines
        // are scanned using the hint the last paint stored on the page.
        short[] array = new short[4];
        short count = page.size;
        short lineCount = page.lineCount;
        int fromLine = 0;
        int toLine = lineCount;
        int top = page.scrollTop;
        int bottom = page.scrollTop + viewHeight;
        int firstLine = -1;
        int lastLine = -1;
        int scrollDelta = page.scrollTop - page.lastScrollTop;
        // The scan window follows the scroll direction. With a 200 px view and a 16 px font there
        // are 200 / 18 = 11 lines per view. Scrolling down scans from the old first line + 5 to
        // the old last line + 11.
        if (page.firstVisibleLine != -1 && page.lastVisibleLine != -1) {
            //根据上次的可见行和滚动方向缩小查找范围
            int linesPerView = viewHeight / (app.font.getHeight() + 2);
            if (scrollDelta > 0) {
                fromLine = page.firstVisibleLine + (linesPerView >> 1);
                toLine = page.lastVisibleLine + linesPerView;
            } else if (scrollDelta < 0) {
                fromLine = page.firstVisibleLine - linesPerView;
                toLine = page.lastVisibleLine - (linesPerView >> 1);
            } else if (scrollDelta == 0) {
                fromLine = page.firstVisibleLine;
                toLine = page.lastVisibleLine;
            }
            if (fromLine < 0) {
                fromLine = 0;
            }
            if (toLine > lineCount - 1) {
                toLine = lineCount - 1;
            }
        }
        // The loop stops as soon as both lines are found. Lines not found default to 0 and
        // lineCount - 1.
        for (int j = fromLine; j < toLine; j++) {
            // lineTops[j] is the top y of line j, so line j contains y when lineTops[j] <= y <= lineTops[j
            // + 1].
            if (firstLine == -1 && page.lineTops[j] <= top && page.lineTops[j + 1] >= top) {
                firstLine = j;
            }
            // Only the final line has no following top to test, so it becomes the last line once
            // reached.
            if (j != lineCount - 1) {
                if (lastLine == -1 && page.lineTops[j] <= bottom && page.lineTops[j + 1] >= bottom) {
                    lastLine = j + 1;
                }
            } else if (lastLine == -1) {
                lastLine = j;
            }
            if (firstLine != -1 && lastLine != -1) {
                break;
            }
        }
        array[0] = (short) (firstLine < 0 ? 0 : firstLine);
        array[1] = (short) (lastLine < 0 ? lineCount - 1 : lastLine);
        // lineFirstRecords maps a line to its first item index. A negative entry means the line has no
        // items.
        array[2] = page.lineFirstRecords[array[0]] < 0 ? 0 : page.lineFirstRecords[array[0]];
        // When the view reaches the last line, every item to the end counts. Otherwise the range
        // ends at the first item of the line that holds the bottom edge.
        array[3] = (short) (array[1] >= lineCount - 1 ? count - 1 : page.lineFirstRecords[lastLine]);
        array[3] = array[3] < 0 ? (short) (count - 1) : array[3];
        return array;
    }

    /**
     * 绘制滚动条
     *
     * @param pc 画布
     */
    public final void paintScrollbar(PaintContext pc) {
        PageState activePage;
        if ((activePage = this.resolveCurrentPage()) != null) {
            int x = BrowserApp.screenWidth - this.app.scrollbarWidth;
            int y = BrowserApp.contentTop;
            byte barWidth = this.app.scrollbarWidth;
            int trackHeight = BrowserApp.contentHeight;
            // Without a scrollbar or on a short page, the column is filled with the page
            // background so older thumbs disappear.
            if (this.app.scrollbarWidth <= 0 || activePage.totalHeight <= BrowserApp.contentHeight) {
                //没有滚动条
                pc.setColor(BrowserApp.pageBackground);
                pc.graphics.fillRect(x, y, barWidth, trackHeight);
                return;
            }
            int thumbSize;
            // The thumb is at least 10 px. Its size is stored for onDrag, which converts thumb
            // movement back into scroll distance.
            if ((thumbSize = BrowserApp.contentHeight * trackHeight / activePage.totalHeight) < 10) {
                thumbSize = 10;    //手柄最小高度
            }
            int thumbOffset = activePage.scrollTop * (trackHeight - thumbSize) / (activePage.totalHeight - BrowserApp.contentHeight);
            this.thumbHeight = thumbSize;
            pc.save();
            pc.setColor(app.colors[13]);//背景色
            pc.graphics.fillRect(x, y, barWidth, trackHeight);
            int thumbColor = app.colors[15];
            int thumbY = y + thumbOffset;
            pc.setColor(thumbColor);//手柄色
            pc.graphics.fillRect(x, thumbY, barWidth, thumbSize);
            pc.setColor(4144959);
            pc.graphics.drawRect(x, thumbY, barWidth, thumbSize);
            pc.restore();
        }
    }

    /**
     * 标题栏文本
     * @param pc 画布
     */
    public final void paintTitleBar(PaintContext pc) {
        PageState activePage;
        // Nothing is drawn when contentTop is 0, since there is no title strip.
        if ((activePage = this.resolveCurrentPage()) != null && BrowserApp.contentTop != 0) {
            String titleText = null;
            // The title is inset on both sides by 4 px plus the width of one character, and it is
            // clipped to the strip above bottomY.
            int margin = 4 + app.font.stringWidth("顾");
            int width = BrowserApp.screenWidth - margin - margin;
            int right = BrowserApp.screenWidth - margin;
            pc.graphics.setClip(margin, -2, right, BrowserApp.bottomY);
            try {
                if (activePage.titleBytes != null) {
                    titleText = ArrayUtil.bytesToString(activePage.titleBytes);
                }
            } catch (Exception ex) {}
            // The app's empty label is used when the page has no title bytes or they fail to
            // decode.
            if (titleText == null) {
                titleText = this.app.emptyLabel;
            }
            pc.save();
            pc.setColor(app.colors[6]);
            pc.setFont(app.font);
            pc.drawText(ArrayUtil.truncate(titleText, width, app.font, "...."), margin, 0, width, BrowserApp.bottomY, 1, 2, false);
            pc.restore();
        }
    }

    /**
     * 绘制当前视图的菜单
     */
    public final void paintMenu(PaintContext pc) {
        // Only an active menu is painted, clipped to the screen above the bottom of the content
        // area.
        CascadeMenu currentMenu;
        if ((currentMenu = this.activeMenu()) == null) {
            return;
        }
        if (currentMenu.active != 1) {
            return;
        }
        pc.graphics.setClip(0, 0, BrowserApp.screenWidth, BrowserApp.contentHeight + BrowserApp.contentTop);
        pc.save();
        pc.setFont(app.font);
        currentMenu.paint(pc);
        pc.restore();
    }

    /**
     * 绘制上下文菜单
     */
    public final void paintOverlay(PaintContext pc) {
        // Drawn after the page, clipped like paintMenu, and only while the overlay reports active
        // 1.
        if (this.overlay != null && this.overlay.active != 0) {
            CascadeMenu overlay;
            if ((overlay = this.overlay).active != 1) {
                return;
            }
            pc.graphics.setClip(0, 0, BrowserApp.screenWidth, BrowserApp.contentHeight + BrowserApp.contentTop);
            pc.save();
            pc.setFont(app.font);
            overlay.paint(pc);
            pc.restore();
        }
    }

    /**
     * 绘制焦点框
     */
    public final void paintFocus(PaintContext pc) {
        PageState activePage;
        short anchorIndex;
        if ((anchorIndex = (activePage = this.resolveCurrentPage()).anchorIndex) != -1) {
            byte attribute = activePage.kinds[anchorIndex];
            byte flag = activePage.flags[anchorIndex];
            // No ring for plain links (kind 4, flag 0), which paintText highlights instead, or for
            // kinds -120, -121 and -122.
            if ((attribute != 4 || flag != 0) && attribute != -120 && attribute != -121 && attribute != -122) {
                pc.save();
                short x = activePage.lefts[anchorIndex];
                int y = activePage.tops[anchorIndex];
                short width = activePage.widths[anchorIndex];
                int height = activePage.heights[anchorIndex];
                boolean drawRing = true;
                // Collapsible items get the ring only in the visible == 1 style. The other style
                // rings its check image in paintOptionItem.
                if (attribute == 44) {
                    short tabIndex = activePage.itemIndices[anchorIndex];
                    MenuItem menuItem = (MenuItem) activePage.collapsibleTags.elementAt(tabIndex);
                    drawRing = menuItem.visible == 1;
                }
                if (drawRing) {
                    this.paintFocusRing(pc, x, y, width, height);
                }
                pc.restore();
            }
        }
    }

    /**
     * 绘制三层焦点边框
     */
    private void paintFocusRing(PaintContext pc, int x, int y, int width, int height) {
        // Three rectangles, each 1 px further out. For x 10 they start at 9, 8 and 7, in colours
        // 8, 9 and 10.
        int i = 0;
        int[] ringColors = {app.colors[8], app.colors[9], app.colors[10]};
        for (int j = 0; j < ringColors.length; j++) {
            i++;
            pc.setColor(ringColors[j]);
            pc.drawRect(x - i, y - i, width + (i << 1), height + (i << 1));
        }
    }

    /**
     * 绘制底部软键栏与载入进度
     */
    public final void paintBottomBar(PaintContext pc) {
        int barY = BrowserApp.hotZoneY - 1;
        int barWidth = BrowserApp.screenWidth;
        int barHeight = BrowserApp.screenHeight - BrowserApp.hotZoneY;
        // In view mode 2 the bar is drawn only while loading in normal display, as one text row at
        // the bottom of the content area.
        if (app.viewMode == 2) {
            if (this.mode != 1 || this.displayMode != 0) {
                return;
            }
            int rowHeight = app.secondaryFont.getHeight() + 2;
            barY = BrowserApp.contentTop + BrowserApp.contentHeight - rowHeight;
            barHeight = rowHeight;
            pc.setColor(app.colors[38]);
            pc.graphics.fillRect(0, barY, barWidth, barHeight);
        }
        pc.graphics.setClip(0, barY, barWidth, barHeight);
        pc.save();
        pc.setColor(app.colors[7]);
        pc.setFont(app.viewMode == 0 ? app.font : app.secondaryFont);
        String leftLabel = null;
        String rightLabel = null;
        int progressWidth = barWidth;
        long currentTimeMillis = System.currentTimeMillis();
        if (this.mode == 0) {
            //时间每60秒刷新一次
            if (currentTimeMillis - ArrayUtil.clockUpdatedAt > 60000L) {
                ArrayUtil.clockUpdatedAt = currentTimeMillis;
                ArrayUtil.clockText = ArrayUtil.formatTime(0, 0);
            }
            pc.drawText(ArrayUtil.clockText, 2, barY, barWidth - 2, barHeight, 2, 2, false);
        }
        Action leftAction = this.getLeftCommand();
        Action rightAction = this.getRightCommand();
        if (leftAction != null) {
            leftLabel = leftAction.getLabel();
        }
        if (rightAction != null) {
            rightLabel = rightAction.getLabel();
        }
        // While loading, the left label shows the status text, or a default loading message when
        // no text is set.
        if (this.displayMode != 1 && this.mode == 1) {
            if (this.statusText != null && this.statusText.length() > 0) {
                leftLabel = this.statusText;
            }
            if (ArrayUtil.isEmpty(leftLabel)) {
                leftLabel = WebClient.loadingMessages[12];
            }
        }
        // Leaves room for the right label plus 5 px, so the progress bar does not run under the
        // cancel command.
        if (rightLabel != null && this.mode == 1) {
            progressWidth -= app.font.stringWidth(rightLabel) + 5;
        }
        if (this.mode == 1 && this.bytesDone > 0 && this.displayMode == 0) {
            //载入进度条
            int frameColor = 14343140;
            pc.saveClip();
            Image progressImage;
            // The two-band progress image is cached in app.images[4] and rebuilt only when the bar
            // height changes.
            if (app.images[4] != null && app.images[4].getHeight() == barHeight) {
                progressImage = app.images[4];
            } else {
                app.images[4] = null;
                progressImage = app.images[4] = Image.createImage(progressWidth, barHeight);
                PaintContext imageContext = new PaintContext(progressImage.getGraphics());
                int half = barHeight >> 1;
                int rest = barHeight - half;
                imageContext.fillSplitRect(app.colors[16], app.colors[17], 0, 0, progressWidth, half, 0, false);
                imageContext.fillSplitRect(app.colors[19], app.colors[20], 0, half, progressWidth, rest, 0, false);
                imageContext.setColor(frameColor);
                imageContext.drawRect(1, 1, progressWidth - 2, barHeight - 2);
            }
            pc.setColor(16774638);
            pc.graphics.fillRect(0, barY, progressWidth, barHeight);
            pc.setColor(frameColor);
            int filled;
            // The fill width is proportional to bytes done. For example, 200 px * 300 / 1200 = 50
            // px.
            pc.graphics.setClip(0, barY, filled = progressWidth * this.bytesDone / this.bytesTotal, barHeight);
            pc.graphics.drawImage(progressImage, 0, barY, Graphics.TOP | Graphics.LEFT);
            // The label is drawn twice: white inside the filled part, then in a darker colour
            // clipped to the unfilled part, so it stays readable over both.
            if (leftLabel != null) {
                pc.setColor(16777215);
                pc.drawText(leftLabel, 2, barY, progressWidth - 2, barHeight, 1, 2, false);
                pc.setColor(app.colors[16]);
                pc.graphics.setClip(filled, barY, progressWidth - filled, barHeight);
                pc.drawText(leftLabel, 2, barY, progressWidth - 2, barHeight, 1, 2, false, 1);
            }
            pc.restoreClip();
            pc.setColor(app.colors[7]);
        } else if (leftLabel != null) {
            int leftWidth = barWidth - 2;
            if (rightLabel != null) {
                leftWidth -= app.font.stringWidth(rightLabel);
            }
            pc.drawText(leftLabel, 2, barY, leftWidth, barHeight, 1, 2, false);
        }
        //右侧
        if (rightLabel != null) {
            // The right label is aligned to the right edge, 4 px in.
            pc.drawText(rightLabel, 2, barY, barWidth - 4, barHeight, 3, 2, false);
        }
        pc.graphics.setClip(0, barY - 1, barWidth, barHeight);
        pc.restore();
    }

    /**
     * 载入中时请求重绘底部栏
     */
    public final void pulse() {
        // Used while loading so the progress bar keeps being redrawn. Dirty bit 8 goes to the app.
        if (this.mode == 1) {
            this.markDirty(8);
        }
    }

    /**
     * 重绘指定区域
     */
    private void repaintRegion(int x, int y, int width, int height) {
        // Regions of inactive views are ignored.
        if (this.app.getActiveView() == this) {
            this.app.repaint(x, y, width, height);
        }
    }

    /** 请求重绘 */
    public final void requestRepaint() {
        this.markDirty(-1);
    }

    /**
     * 标记需要重绘的部分并刷新
     * @param dirtyBits 重绘标志
     */
    private void markDirty(int dirtyBits) {
        // -1 sets every dirty bit. Nothing happens unless this is the app's active view.
        if (this.app.getActiveView() == this) {
            this.app.dirtyFlags |= dirtyBits;
            this.app.refresh();
        }
    }

    /** 请求重绘内容区 */
    public final void repaintContent() {
        // Returns early once destroy has cleared app.
        if (this.app == null) {
            return;
        }
        if (this.app.getActiveView() == this) {
            this.app.dirtyFlags |= 2;
            // The region runs from bottomY to the bottom of the content area.
            this.repaintRegion(0, BrowserApp.bottomY,
                    BrowserApp.screenWidth, BrowserApp.contentHeight + (BrowserApp.contentTop - BrowserApp.bottomY));
        }
    }

    /**
     * 绘制弹出对话框
     */
    public final void paintDialog(PaintContext pc) {
        if (this.displayMode == 1 && this.popupPage != null) {
            PageState popup = this.popupPage;
            int titleHeight = BrowserApp.popupContentTop - BrowserApp.popupTop;
            int boxHeight = BrowserApp.popupHeight;
            // A short popup shrinks to its viewSize body height plus the title bar.
            if (popup.totalHeight < BrowserApp.popupHeight && popup.viewSize != null) {
                boxHeight = popup.viewSize[1] + titleHeight;
            }
            int bodyHeight = boxHeight - titleHeight;
            pc.graphics.setClip(BrowserApp.popupX, BrowserApp.popupTop - 1, BrowserApp.popupWidth + 2, boxHeight + 2 + 2);
            // The scroll target is applied before translating, so the popup paints at the clamped
            // scrollTarget.
            popup.scrollTop = popup.scrollTarget;
            // The origin is the popup's left edge and the body top minus the scroll offset, so
            // body items paint in page coordinates.
            pc.setOrigin(BrowserApp.popupX, -popup.scrollTop + BrowserApp.popupContentTop);
            this.paintPageBody(pc, popup, true, BrowserApp.popupX, BrowserApp.popupContentTop, BrowserApp.popupWidth, bodyHeight);
            String titleText = null;
            try {
                if (popup.titleBytes != null) {
                    titleText = ArrayUtil.bytesToString(popup.titleBytes);
                } else {
                    titleText = WebClient.uiStrings[32];
                }
            } catch (Exception ex) {}
            //标题栏
            pc.fillSplitRect(app.colors[0], app.colors[1], BrowserApp.popupX, BrowserApp.popupTop, BrowserApp.popupWidth, titleHeight, 1, false);
            int textX = BrowserApp.popupX + 4;
            pc.setColor(16777215);
            pc.setFont(app.secondaryFont);
            pc.drawText(titleText, textX, BrowserApp.popupTop + 1, BrowserApp.popupWidth - 8, titleHeight, 1, 3, false);
            //阴影
            pc.setColor(11908533);
            pc.graphics.fillRect(BrowserApp.popupX + BrowserApp.popupWidth, BrowserApp.popupTop + 2, 2, boxHeight);
            pc.graphics.fillRect(BrowserApp.popupX + 2, BrowserApp.popupTop + boxHeight, BrowserApp.popupWidth, 2);
            //边框
            pc.setColor(6908265);
            pc.graphics.drawRect(BrowserApp.popupX, BrowserApp.popupTop, BrowserApp.popupWidth, boxHeight);
            pc.setColor(13882323);
            pc.graphics.drawRect(BrowserApp.popupX + 1, BrowserApp.popupTop + 1, BrowserApp.popupWidth - 2, boxHeight - 2);
            pc.graphics.drawLine(BrowserApp.popupX + 1, BrowserApp.popupContentTop,
                    BrowserApp.popupX + BrowserApp.popupWidth - 1, BrowserApp.popupContentTop);
            // The marker runs down the right border in proportion to the scroll. For example, a
            // 160 px body with content 480 puts it 160 px down at scrollTop 320.
            if (popup.totalHeight > BrowserApp.popupHeight) {
                //滚动位置指示三角
                int visible = BrowserApp.popupHeight - titleHeight;
                int markerOffset = popup.scrollTop * visible / (popup.totalHeight - visible);
                pc.setColor(6908265);
                int markerX = BrowserApp.popupX + BrowserApp.popupWidth - 2;
                int markerY = BrowserApp.popupContentTop + markerOffset;
                pc.graphics.fillTriangle(markerX - 2, markerY, markerX + 1, markerY + 3, markerX + 1, markerY - 3);
            }
        }
    }

    /**
     * 绘制侧边分页标签
     */
    private void paintSideTabs(PaintContext pc, PageState page) {
        // Unselected tabs are drawn first. The selected tab is painted last on the page
        // background, with borders that join it to the content.
        pc.save();
        pc.saveClip();
        try {
            int background = app.colors[21];
            byte content_right = BrowserApp.tabWidth;
            int content_height = BrowserApp.contentHeight;
            int top = BrowserApp.contentTop;
            
            //填充背景
            pc.setColor(background);
            pc.graphics.fillRect(0, top, content_right, content_height);
            
            int item_top = top + 2;
            int selected_top = -1;//选中标签的顶部位置
            int selected_tile_height = -1;//选中标签的高度
            Image selected_image = null;

            int shadow_color = app.colors[25];
            int topLight = background | 0x10101;
            int bottomDark = app.colors[26];
            
            if (page.events != null) {
                int tabCount = page.events.size();
                // Tabs are stacked image height + 4 apart from contentTop + 2. Tabs without an
                // image are skipped, and stacking stops past the bottom of the content area, as in
                // onRelease.
                for (int i1 = 0; i1 < tabCount && item_top <= top + content_height; i1++) {
                    Object[] tile;
                    Image title_image;
                    if ((tile = (Object[]) page.events.elementAt(i1))[1] != null 
                        && (title_image = (Image) tile[1]) != null) {
                        int scaled_tile_height = title_image.getHeight() + 4;
                        
                        if (page.selectedTab == i1) {
                            //选中标签最后绘制
                            selected_top = item_top;
                            selected_tile_height = scaled_tile_height;
                            selected_image = title_image;
                        } else {
                            int x = content_right - title_image.getWidth() >> 1;
                            pc.graphics.drawImage(title_image, x, item_top + 2 + 1, Graphics.TOP | Graphics.LEFT);
                            
                            //分隔线
                            int bottom = item_top + scaled_tile_height;
                            pc.setColor(shadow_color);
                            pc.graphics.drawLine(1, bottom, content_right + 1, bottom);
                            
                            pc.setColor(bottomDark);
                            pc.graphics.drawLine(1, bottom + 1, content_right + 1, bottom + 1);
                        }
                        item_top += scaled_tile_height;
                    }
                }
                
                int pageColor = BrowserApp.pageBackground;
                if (item_top != -1) {
                    //绘制选中标签的背景和图像
                    pc.setColor(pageColor);
                    pc.graphics.fillRect(0, selected_top, content_right, selected_tile_height);
                    if (selected_image != null) {
                        int x = content_right - selected_image.getWidth() >> 1;
                        pc.graphics.drawImage(selected_image, x, selected_top + 2 + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            
                //选中标签的边框
                pc.setColor(topLight);
                pc.graphics.drawLine(1, selected_top - 1, content_right - 1, selected_top - 1);
                pc.graphics.drawLine(1, selected_top + selected_tile_height + 1, content_right, selected_top + selected_tile_height + 1);
                pc.graphics.drawLine(content_right - 1, selected_top, content_right - 1, BrowserApp.contentTop);
                pc.graphics.drawLine(content_right - 1, selected_top + selected_tile_height, content_right - 1, BrowserApp.contentTop + BrowserApp.contentHeight);
                
                pc.setColor(shadow_color);
                pc.graphics.drawLine(1, selected_top, content_right, selected_top);
                pc.graphics.drawLine(1, selected_top + selected_tile_height, content_right, selected_top + selected_tile_height);
                pc.graphics.drawLine(content_right, selected_top, content_right, BrowserApp.contentTop);
                pc.graphics.drawLine(content_right, selected_top + selected_tile_height, content_right, BrowserApp.contentTop + BrowserApp.contentHeight);
                
                pc.setColor(pageColor);
                pc.graphics.drawLine(content_right, selected_top, content_right, selected_top + selected_tile_height);
                pc.graphics.drawLine(content_right + 1, BrowserApp.contentTop, content_right + 1, BrowserApp.contentTop + BrowserApp.contentHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // Clip and state are restored even when drawing fails.
            pc.restoreClip();
            pc.restore();
        }
    }

    /**
     * 绘制当前页面内容
     */
    public final void paintPage(PaintContext pc) {
        PageState historyPage;
        if ((historyPage = this.getHistoryPage()) == null) {
            return;
        }
        PageState page;
        if ((page = this.resolveCurrentPage()) == null) {
            return;
        }
        // The target is applied here, so the page paints at the clamped target position.
        page.scrollTop = page.scrollTarget;
        int originX = 0;
        int originY = -page.scrollTop + BrowserApp.contentTop;
        // The origin adds the horizontal scroll for view type -9 and the viewSize[0] shift that
        // onPress and onRelease subtract when hit-testing.
        if (page.viewType == -9) {
            //横向滚动
            originX = -page.scrollLeft;
        }
        if (page.viewSize != null) {
            originX += page.viewSize[0];
        }
        pc.setOrigin(originX, originY);
        try {
            this.paintPageBody(pc, page, true, 0, BrowserApp.contentTop, BrowserApp.contentWidth, BrowserApp.contentHeight);
        } catch (Exception ex) {
            return;
        } finally {
            // Side tabs are drawn even when painting the body throws.
            if (historyPage != null && historyPage.isTabbed()) {
                this.paintSideTabs(pc, historyPage);
            }
            // With smooth scrolling on, repaints keep being requested until scrollTop catches up
            // with scrollTarget.
            if (page != null && page.scrollTop != page.scrollTarget && Prefs.smoothScroll) {
                this.repaintContent();
            }
        }
    }

    /**
     * 绘制页面元素
     */
    private final void paintPageBody(PaintContext pc, PageState page,
                                     boolean fullPaint, int content_left, int top,
                                     int content_width, int content_height) {
        // Streams are flushed so body holds current records. A page without a body paints nothing.
        page.flushStreams();
        if (page.body != null) {
            if (PageView.charBuffer == null) {
                PageView.charBuffer = new char[PageView.bufferSize];
            }
            int background = BrowserApp.pageBackground;
            if (fullPaint) {
                pc.setColor(background);
                pc.graphics.fillRect(content_left, top, content_width, content_height);
            }
            pc.setColor(0);
            pc.setFont(page.font != null ? page.font : this.app.font);
            pc.setStrokeStyle(Graphics.SOLID);
            // The range for this height is computed, then the scroll position and visible lines
            // are stored as the hint for the next computeRange call.
            short[] range = this.computeRange(page, content_height);
            page.lastScrollTop = page.scrollTop;
            short firstLine = page.firstVisibleLine = range[0];
            short lastLine = page.lastVisibleLine = range[1];
            short firstItem = range[2];
            short lastItem = range[3];
            //绘制有背景色的行
            pc.save();
            // Only lines whose colour differs from the page background are filled. The last line
            // extends to the page height.
            for (int line = firstLine; line <= lastLine; line++) {
                int color;
                if ((color = page.lineColors[line]) != background) {
                    int lineBottom = line == page.lineCount - 1 ? page.totalHeight : page.lineTops[line + 1];
                    pc.setColor(color);
                    pc.fillRect(0, page.lineTops[line], content_width, lineBottom - page.lineTops[line]);
                }
            }
            pc.restore();
            int height = pc.graphics.getFont().getHeight();
            int state;
            // The item loop ends at the first item whose visibility state is 1. States -1 and 2
            // skip the item.
            for (int j = firstItem; j <= lastItem && (state = ArrayUtil.visibility(page, j, height, content_height)) != 1; j++) {
                // When fullPaint is false, only the focused and previously focused items are repainted.
                if (state != -1 && state != 2 && (fullPaint || page.anchorIndex == j || page.previousAnchorIndex == j)) {
                    try {
                        byte attribute = page.kinds[j];
                        byte flag = page.flags[j];
                        switch (attribute) {
                        case -122:
                        case -121:
                            break;
                        case -120:
                            ElementPainter.paint(pc, page, j, this.app.colors[10]);
                            break;
                        case 0:
                            paintText(j, page, pc, this.app);
                            break;
                        case 4:
                            if (flag == 0) {
                                paintText(j, page, pc, this.app);
                                break;
                            }
                            if (flag == 6) {
                                paintImage(j, page, pc);
                            }
                            break;
                        case 6:
                            paintImage(j, page, pc);
                            break;
                        case 12: {
                            //表单控件
                            if (flag == 7) {
                                break;
                            }
                            short itemIndex = page.itemIndices[j];
                            ListItem item = (ListItem) page.items.elementAt(itemIndex);
                            switch (flag) {
                            case -120:
                                this.paintLinkItem(j, item, page, pc);
                                break;
                            case 0:
                            case 1: {
                                //单行输入框
                                String text = item.label;
                                pc.save();
                                short left = page.lefts[j];
                                int itemTop = page.tops[j];
                                pc.setColor(16777215);
                                pc.fillRect(left, itemTop, page.widths[j], page.heights[j]);
                                if (text != null && text.length() > 0) {
                                    pc.setColor(0);
                                    int fit = ArrayUtil.fitChars(text, page.widths[j] - 10, pc.graphics.getFont());
                                    String shown;
                                    // Password fields show a fixed run of asterisks whatever the
                                    // text length. Other text is cut to fit with ".." appended.
                                    if (flag != 1) {
                                        if (fit != text.length()) {
                                            shown = ArrayUtil.concat(text.substring(0, fit), "..");
                                        } else {
                                            shown = text;
                                        }
                                    } else {
                                        //密码
                                        shown = "*********";
                                    }
                                    pc.drawText(shown, left + 5, itemTop, page.widths[j] - 10, page.heights[j], 1, 2);
                                }
                                pc.drawGradientFrame(left, itemTop, page.widths[j], page.heights[j], new int[]{borderColors[0], borderColors[1]},
                                        new int[]{borderColors[2], borderColors[1]}, true);
                                pc.restore();
                                break;
                            }
                            case 2:
                                //复选框
                                pc.drawImage(item.checked ? ListItem.checkedBox : ListItem.uncheckedBox, page.lefts[j], page.tops[j], 0);
                                break;
                            case 3:
                                //单选框
                                pc.drawImage(item.checked ? ListItem.radioOn : ListItem.radioOff, page.lefts[j], page.tops[j], 0);
                                break;
                            case 6:
                                break;
                            case 8:
                                paintImage(j, page, pc);
                                break;
                            case 14: {
                                //下拉选择框
                                pc.save();
                                boolean focused = j == page.anchorIndex;
                                String selected = null;
                                // Only a single-choice select (flags[0] == 0) with an in-range
                                // index shows its current option.
                                if (item.flags[0] == 0 && item.selection[0] >= 0 && item.selection[0] < item.options.size()) {
                                    selected = (String) ((Object[]) item.options.elementAt(item.selection[0]))[0];
                                }
                                if (focused) {
                                    pc.setColor(this.app.colors[9]);
                                } else {
                                    pc.setColor(16777215);
                                }
                                pc.fillRect(page.lefts[j], page.tops[j], page.widths[j], page.heights[j]);
                                short left = page.lefts[j];
                                int itemTop = page.tops[j];
                                int right = page.lefts[j] + page.widths[j];
                                int bottom = page.tops[j] + page.heights[j];
                                int buttonX = right - 20;
                                pc.setColor(buttonColors[4]);
                                pc.drawLine(left + 1, itemTop + 1, buttonX - 1, itemTop + 1);
                                pc.drawLine(left + 1, itemTop + 1, left + 1, bottom - 1);
                                pc.setColor(buttonColors[0]);
                                pc.fillRect(buttonX, itemTop, 20, page.heights[j]);
                                pc.setColor(buttonColors[1]);
                                pc.drawRect(page.lefts[j], page.tops[j], page.widths[j], page.heights[j]);
                                pc.drawLine(buttonX, itemTop, buttonX, bottom);
                                //下拉箭头
                                int centerX = buttonX + (right - buttonX >> 1);
                                int centerY = itemTop + (bottom - itemTop >> 1);
                                // pc.graphics draws without the PaintContext origin, so originX
                                // and originY are added by hand.
                                pc.graphics.fillTriangle(centerX + pc.originX, centerY + 2 + pc.originY,
                                        centerX - 4 + pc.originX, centerY - 2 + pc.originY,
                                        centerX + 4 + pc.originX, centerY - 2 + pc.originY);
                                if (selected != null && selected.length() > 0) {
                                    int fit = ArrayUtil.fitChars(selected, buttonX - left - 10, pc.graphics.getFont());
                                    String shown;
                                    if (fit != selected.length()) {
                                        shown = ArrayUtil.concat(selected.substring(0, fit), "..");
                                    } else {
                                        shown = selected;
                                    }
                                    if (focused) {
                                        pc.setColor(-1);
                                    } else {
                                        pc.setColor(0);
                                    }
                                    pc.drawText(shown, page.lefts[j] + 5, page.tops[j], buttonX - left - 10, page.heights[j], 1, 2);
                                }
                                pc.restore();
                                break;
                            }
                            case 18: {
                                //多行输入框
                                String text = item.label;
                                byte rows = item.flags[0];
                                pc.save();
                                short left = page.lefts[j];
                                int itemTop = page.tops[j];
                                int bottom = page.tops[j] + page.heights[j];
                                pc.setColor(16777215);
                                pc.fillRect(left, itemTop, page.widths[j], page.heights[j]);
                                if (text != null && text.length() > 0) {
                                    pc.setColor(0);
                                    int lineY = itemTop;
                                    // Each row gets heights / rows pixels. The text is split
                                    // greedily to fit the width, and whatever does not fit in the
                                    // rows is not shown.
                                    int lineHeight = page.heights[j] / rows;
                                    String rest = text;
                                    for (int row = 0; row < rows && lineY <= bottom; row++) {
                                        int fit = ArrayUtil.fitChars(rest, page.widths[j] - 5, pc.graphics.getFont());
                                        pc.drawText(rest.substring(0, fit), left + 5, lineY, page.widths[j] - 5, lineHeight, 1, 2);
                                        if (fit == rest.length()) {
                                            break;
                                        }
                                        lineY += lineHeight;
                                        rest = rest.substring(fit, rest.length());
                                    }
                                }
                                pc.drawGradientFrame(left, itemTop, page.widths[j], page.heights[j], new int[]{borderColors[0], borderColors[1]},
                                        new int[]{borderColors[2], borderColors[1]}, true);
                                pc.restore();
                                break;
                            }
                            // Other button flags get a two-band image built on each paint, an
                            // outline and the label.
                            default: {
                                //按钮
                                String label = item.label;
                                pc.save();
                                int[] colors = {gradientColors[0], gradientColors[5], gradientColors[6], gradientColors[7]};
                                short buttonWidth = page.widths[j];
                                int buttonHeight = page.heights[j];
                                Image image = Image.createImage(buttonWidth, buttonHeight);
                                PaintContext imageContext = new PaintContext(image.getGraphics());
                                int half = buttonHeight >> 1;
                                int rest = buttonHeight - half;
                                imageContext.fillSplitRect(colors[0], colors[1], 0, 0, buttonWidth, half, 0, false);
                                imageContext.fillSplitRect(colors[2], colors[3], 0, half, buttonWidth, rest, 0, false);
                                pc.drawImage(image, page.lefts[j], page.tops[j], Graphics.TOP | Graphics.LEFT);
                                pc.setColor(0);
                                pc.drawRect(page.lefts[j], page.tops[j], page.widths[j], page.heights[j]);
                                pc.restore();
                                if (label != null) {
                                    pc.setColor(3552822);
                                    pc.drawText(label, page.lefts[j], page.tops[j], page.widths[j], page.heights[j], 2, 2);
                                }
                                break;
                            }
                            }
                            break;
                        }
                        case 27:
                            //分隔线
                            pc.save();
                            pc.setColor(0);
                            pc.setStrokeStyle(Graphics.DOTTED);
                            // Separators span the full content width at the item's top.
                            pc.drawLine(0, page.tops[j], content_width, page.tops[j]);
                            pc.restore();
                            break;
                        case 44:
                            this.paintOptionItem(j, page, pc);
                            break;
                        default:
                            // Unknown kinds are drawn as an outline of their box.
                            pc.drawRect(page.lefts[j], page.tops[j], page.widths[j], page.heights[j]);
                            break;
                        }
                    } catch (Exception ex) {}
                }
            }
        }
    }

    /**
     * 绘制文本元素，可能跨多行
     */
    private static final void paintText(int index, PageState page, PaintContext pc, BrowserApp browserApp) {
        // Reads the record: colour (after 4 extra bytes for flag 0), an unread int, a font index,
        // then the 2-byte length and the characters. The line-break slot index follows the
        // characters.
        char[] buffer = PageView.charBuffer;
        try {
            int pos = page.dataOffsets[index];
            if (page.flags[index] == 0) {
                pos += 4;
            }
            int color = ArrayUtil.readInt(page.body, pos);
            pos += 4;
            pos += 4;
            int fontIndex = ArrayUtil.readInt(page.body, pos);
            pos += 4;
            boolean focused = index == page.anchorIndex;
            int byteLength = ArrayUtil.readShort(page.body, pos);
            pos += 2;
            int charCount;
            try {
                charCount = ArrayUtil.readChars(page.body, pos, byteLength, buffer, 0);
            } catch (Exception ex2) {
                buffer = new char[byteLength];
                charCount = ArrayUtil.readChars(page.body, pos, byteLength, buffer, 0);
            }
            int[] breaks;
            if ((breaks = page.getSlot(ArrayUtil.readShort(page.body, pos + byteLength))) == null) {
                return;
            }
            Font font;
            int lineHeight = (font = pc.graphics.getFont()).getHeight();
            Font itemFont = null;
            // An out-of-range or negative font index keeps the current font.
            if (fontIndex >= 0 && page.fonts != null && fontIndex < page.fonts.size()) {
                itemFont = (Font) page.fonts.elementAt(fontIndex);
            }
            if (itemFont != null) {
                pc.setFont(itemFont);
                lineHeight = itemFont.getHeight();
            }
            Font measureFont = itemFont != null ? itemFont : font;
            // A single-line item paints in one piece, with a highlight box and the focus colour
            // when focused.
            if (breaks.length <= 1) {
                if (focused) {
                    pc.setColor(browserApp.colors[12]);
                    pc.fillRect(page.lefts[index] - 1, page.tops[index], measureFont.charsWidth(buffer, 0, charCount) + 2, lineHeight);
                    color = browserApp.colors[11];
                }
                pc.setColor(color);
                pc.drawText(new String(buffer, 0, charCount), page.lefts[index], page.tops[index], Graphics.TOP | Graphics.LEFT);
            } else {
                pc.setColor(color);
                // For wrapped items, breaks[0] is one more than the number of segments, and each
                // later entry is the end offset of one segment. For example, {3, 10, 25} draws
                // chars 0 to 10 from the negated start point, then 10 to 25 at Metrics.margin on
                // the next line.
                int x = -page.lefts[index];
                int y = -page.tops[index];
                int line = page.lineIndex[index];
                int segStart = 0;
                for (int seg = 1; seg < breaks[0]; seg++) {
                    line++;
                    if (focused) {
                        pc.setColor(browserApp.colors[12]);
                        pc.fillRect(x - 1, y, measureFont.charsWidth(buffer, segStart, breaks[seg] - segStart) + 2, lineHeight);
                        pc.setColor(browserApp.colors[11]);
                    }
                    pc.drawText(new String(buffer, segStart, breaks[seg] - segStart), x, y, Graphics.TOP | Graphics.LEFT);
                    segStart = breaks[seg];
                    x = Metrics.margin;
                    y = page.lineTops[line];
                }
            }
            // The shared font is restored so later items are not drawn in this item's font.
            if (itemFont != null) {
                pc.setFont(font);
            }
            return;
        } catch (Exception ex) {
            return;
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * 绘制图片元素，无图片时绘制占位框
     */
    private static void paintImage(int index, PageState page, PaintContext pc) {
        pc.save();
        try {
            // The record holds an index into imageSlots, which gives the position in page.images.
            // Link records have 4 extra bytes first.
            int pos = page.dataOffsets[index];
            if (page.kinds[index] == 4) {
                pos += 4;
            }
            int urlIndex = ArrayUtil.readInt(page.body, pos);
            short imageIndex = page.imageSlots[urlIndex];
            short width = page.widths[index];
            int height = page.heights[index];
            Image image = null;
            if (imageIndex >= 0 && imageIndex < page.images.size()) {
                image = (Image) page.images.elementAt(imageIndex);
            }
            if (image != null && width > 0 && height > 0) {
                pc.drawImage(image, page.lefts[index], page.tops[index], Graphics.TOP | Graphics.LEFT);
            } else if (width > 0 && height > 0) {
                int boxColor = 6591981;
                int textColor = 16777215;
                String noImageStr = WebClient.uiStrings[22];
                Font font;
                int captionWidth = (font = pc.graphics.getFont()).stringWidth(noImageStr);
                int textHeight = font.getHeight();
                pc.setColor(boxColor);
                pc.setClipRect(page.lefts[index], page.tops[index], width + 1, height + 1);
                pc.drawRect(page.lefts[index], page.tops[index], width, height);
                pc.fillRect(page.lefts[index], page.tops[index], captionWidth + 2, textHeight);
                pc.setColor(textColor);
                pc.drawText(noImageStr, page.lefts[index], page.tops[index], Graphics.TOP | Graphics.LEFT);
                pc.restoreClip();
            }
        } catch (Exception ex) {
            return;
        } finally {
            pc.restore();
        }
    }

    /**
     * 绘制特殊链接输入项
     */
    private final void paintLinkItem(int index, ListItem listItem, PageState page, PaintContext pc) {
        pc.save();
        short left = page.lefts[index];
        int top = page.tops[index];
        pc.setColor(16777215);
        pc.fillRect(left, top, page.widths[index], page.heights[index]);
        int textX = left;
        String fieldText = "";
        String caption = null;
        // Field names "ext:uip" and "keyword" get an icon and a fixed caption. The keyword icon
        // comes from the app when it has one and keywordIndex is not -1.
        try {
            fieldText = ArrayUtil.bytesToString(listItem.flags);
            String fieldName = ArrayUtil.bytesToString(listItem.name);
            Image icon = null;
            if (fieldName.equals("ext:uip")) {
                icon = ArrayUtil.uipIcon;
                caption = BrowserApp.uipLabel;
            } else if (fieldName.equals("keyword")) {
                Image keywordIcon;
                icon = (keywordIcon = this.app.getKeywordIcon()) != null && this.app.keywordIndex != -1 ? keywordIcon : ArrayUtil.keywordIcon;
                caption = BrowserApp.keywordLabel;
            }
            if (icon != null) {
                pc.saveClip();
                pc.setClipRect(left, top, page.widths[index], page.heights[index]);
                pc.drawImage(icon, left + 5, top + (page.heights[index] - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                textX += icon.getWidth() + 5;
                icon.getWidth();
                pc.restoreClip();
            }
        } catch (Exception ex) {}
        String label = caption;
        // Without a caption, the text decoded from the item's flags bytes is shown.
        if (caption == null || caption.length() <= 0) {
            label = fieldText;
        }
        pc.setColor(0);
        int fit = ArrayUtil.fitChars(label, page.widths[index] - 10, pc.graphics.getFont());
        String shown;
        if (fit != label.length()) {
            shown = ArrayUtil.concat(label.substring(0, fit), "..");
        } else {
            shown = label;
        }
        // The text starts 5 px after the icon when there is one.
        pc.drawText(shown, textX + 5, top, page.widths[index] - (textX + 5 - left), page.heights[index], 1, 2);
        pc.drawGradientFrame(left, top, page.widths[index], page.heights[index], new int[]{borderColors[0], borderColors[1]},
                new int[]{borderColors[2], borderColors[1]}, true);
        pc.restore();
    }

    /**
     * 绘制折叠项
     */
    private void paintOptionItem(int index, PageState page, PaintContext pc) {
        pc.save();
        try {
            short x = page.lefts[index];
            int y = page.tops[index];
            short width = page.widths[index];
            int height = page.heights[index];
            boolean focused = page.anchorIndex == index;
            short tabIndex = page.itemIndices[index];
            MenuItem tab = (MenuItem) page.collapsibleTags.elementAt(tabIndex);
            int borderColor = app.colors[22];
            int topColor = app.colors[23];
            int bottomColor = app.colors[24];
            int topHalf = height >> 1;
            int bottomHalf = height - topHalf;
            // visible == 1 draws a two-tone header bar with the state icon on the right. Other
            // items draw a check image before the label.
            if (tab.visible == 1) {
                pc.setColor(topColor);
                pc.fillRect(x, y, width, topHalf);
                pc.setColor(bottomColor);
                pc.fillRect(x, y + topHalf, width, bottomHalf);
                pc.setColor(borderColor);
                pc.drawRect(x, y, width, height);
            }
            pc.setColor(tab.visible == 1 ? 16775930 : 0);
            Image stateIcon;
            int iconWidth = (stateIcon = tab.state == 0 ? ArrayUtil.collapsedIcon : ArrayUtil.expandedIcon) == null ? 0 : stateIcon.getWidth();
            int iconHeight = stateIcon == null ? 0 : stateIcon.getHeight();
            Font font = pc.graphics.getFont();
            // The label is cut so it leaves room for "  .." and the state icon.
            int maxTextWidth = width - font.stringWidth("  ..") - iconWidth;
            int checkWidth = 0;
            int checkHeight = 0;
            int checkX = 0;
            int checkY = 0;
            if (tab != null) {
                int labelX = x;
                int labelWidth = width;
                String label;
                if (tab.visible == 1) {
                    label = tab.label;
                } else {
                    label = tab.label;
                    Image image;
                    if ((image = tab.state == 0 ? ArrayUtil.uncheckedIcon : ArrayUtil.checkedIcon) != null) {
                        checkWidth = image.getWidth();
                        checkHeight = image.getHeight();
                        checkX = labelX + 1;
                        checkY = y + (height - checkHeight >> 1);
                        labelX += checkWidth + 2;
                        labelWidth -= checkWidth + 2;
                        pc.drawImage(image, checkX, checkY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (label != null) {
                    pc.drawText(ArrayUtil.truncate(label, maxTextWidth, font, null), labelX + 4, y, labelWidth - 8, height, 1, 2);
                }
            }
            if (tab.visible == 1 && stateIcon != null) {
                pc.drawImage(stateIcon, x + width - iconWidth - 4, y + (height - iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }
            // In the check-image style, the focus ring wraps the check image, 1 px inside its
            // bounds.
            if (focused && tab.visible != 1) {
                this.paintFocusRing(pc, checkX + 1, checkY + 1, checkWidth - 2, checkHeight - 2);
            }
        } catch (Exception ex2) {
            return;
        } finally {
            pc.restore();
        }
    }

    private boolean isSuspended() {
        // True for any view kind above 0. pushPage then limits history to three pages.
        if (this.kind > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same result as isSuspended.
     */
    public final boolean hasDialog() {
        return this.isSuspended();
    }

}
