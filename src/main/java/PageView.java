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
    private BrowserApp app = null;

    CascadeMenu menu = null;
    private Action leftCommand = null;
    private Action rightCommand = null;
    private CascadeMenu overlay = null;    //上下文菜单
    private Vector history;	// 页面栈
    private Hashtable savedPages = new Hashtable(); // 恢复点列表
    //当前页面索引，没有页面时为-1
    private int historyIndex = -1;
    Callback listener = null;
    byte mode = 0;                      //0=空闲 1=载入中
    private byte kind = 0; // 页面视图的类型
    String statusText = null;

    private int bytesDone = 0;		// 已下载字节
    private int bytesTotal = 1;		// 预期下载字节

    NestedView group = null;

    private static char[] charBuffer = null;        //文本解码缓冲区
    private static int bufferSize = 1024;
    private boolean viewHandled = false;
    private boolean listHandled = false;
    private boolean dragging = false;
    private boolean scrollOnDrag = false;

    private int pressX = 0;
    private int pressY = 0;
    private static long lastPressTime = 0l;
    private int lastPointerY = 0;
    private int thumbHeight = 0;
    private boolean moved = false;

    private byte pendingKind = -1;
    private byte pendingArg = -1;
    private Object pendingData = null;
    private byte alternateKind = -1;
    private byte alternateArg = -1;
    private Object alternateData = null;

    private byte dialogState = 0;	// 当前处理 对话框状态
    public byte displayMode = 0;	// [ 0=正常(全屏) | 1=弹出 ]
    private PageState popupPage = null;
    private String title = null;
    private Action popupLeft = null;
    private Action popupRight = null;

    private static int[] borderColors = {0x4F4F4F, 0xE7E7E7, 0xB3B3B3};
    private static int[] gradientColors = {0xEBEFF7, 0x6E96C7, 0x6E96C7, 0xF9F9F9,
                                           0xF9F9F9, 0xDDE6F1, 0xC1D2E7, 0xD3E0EE};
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
        history = new Vector();
        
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
     * Saved pages are only kept when Prefs.encoding is non-zero. Otherwise saving is ignored and
     * takeSavedPage returns null.
     */
    public final void savePage(PageState page, String name) {
        if (Prefs.encoding == 0) {
            return;
        }
        this.savedPages.put(name, page);
    }

    /**
     * A saved page can be taken only once. Taking it removes the entry.
     */
    public final PageState takeSavedPage(String name) {
        if (Prefs.encoding == 0) {
            return null;
        }
        Object o;
        if ((o = this.savedPages.get(name)) != null) {
            this.savedPages.remove(name);
            return (PageState) o;
        }
        return null;
    }

    public final void setGroup(NestedView group) {
        this.group = group;
        this.menu = this.group.menu;
    }

    private final CascadeMenu activeMenu() {
        PageState page;
        // A page owned by another view shows that view's menu.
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
        if ((page = resolveCurrentPage()) != null && page.hasOwner() && this.mode == 0) {
            return page.owner.leftItem;
        }
        return this.leftCommand;
    }

    /**
     * 查找右软键命令，页面有所属视图时使用所属视图的命令
     */
    public final Action findRightCommand() {
        PageState page;
        if ((page = resolveCurrentPage()) != null && page.hasOwner() && this.mode == 0) {
            return page.owner.rightItem;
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
            // The shift binds looser than the addition, so this is (loaded + 1) / 1024 rounded
            // down. For example, 2047 bytes shows as "2 K" and 1022 bytes as "0 K".
            this.statusText = ArrayUtil.concat3(phaseText, String.valueOf(loaded + 1 >> 10), " K");
        }
    }

    /**
     * 设置模式
     * @param mode
     */
    public final void setMode(byte mode) {
        if (this.mode == mode) {
            return;
        }
        if (mode == 1) {
            this.mode = mode;
            setCommands(null, this.app.cancelAction);
            bytesDone = 0;
            bytesTotal = 1;
            return;
        }
        // Leaving loading mode resets only from the listener's own thread or once the listener is
        // idle. Otherwise mode stays 1.
        if (this.listener == Thread.currentThread() || !this.listener.isBusy()) {
            reset();
        }
    }

    /**
     * 重置为初始状态
     */
    private final void reset() {
        setCommands(this.app.homeAction, null);
        mode = 0;
        statusText = null;
        if (listener != null) {
            listener.clearBusy(false);
        }
    }

    /**
     * 刷新软键命令
     */
    public final void refreshCommands() {
        this.setCommands(this.findLeftCommand(), this.findRightCommand());
    }

    /**
     * 设置软键命令
     * @param left
     * @param right
     */
    public final void setCommands(Action left, Action right) {
        PageState page;
        // For an owned page, outside loading, the soft keys belong to the owner view.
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
            PageState page1;
            if ((page1 = this.getHistoryPage()) != null && page1.isTabbed()) {
                this.rightCommand = app.switchTabAction;
                return;
            }
            byte b2 = this.findAdjacentIndex((byte) 1);
            byte b3 = this.findAdjacentIndex((byte) -1);
            if (this.rightCommand == app.goBackAction) {
                if (b3 != -1) {
                    this.rightCommand = app.goBackAction;
                    return;
                }
                if (b2 != -1) {
                    this.rightCommand = app.goForwardAction;
                    return;
                }
            } else {
                if (b2 != -1) {
                    this.rightCommand = app.goForwardAction;
                    return;
                }
                if (b3 != -1) {
                    this.rightCommand = app.goBackAction;
                }
            }
        }
    }

    /* 设置监听器 */
    public final void setListener(Callback newListener) {
        // Replacing the listener stops the old one. Setting the same listener again leaves it
        // running.
        if (this.listener != null && newListener != this.listener) {
            this.listener.clearBusy(false);
        }
        this.listener = null;
        this.listener = newListener;
    }

    /**
     * 向历史里面添加页面
     */
    public final void pushPage(PageState page) {
        int b3 = ArrayUtil.historyLimit + 1;
        if (isSuspended()) {
            b3 = 3;
        }
        // This is the number of oldest pages to drop so that no more than historyLimit pages
        // remain before the new one is appended. While suspended, the limit is 2. For example,
        // with historyLimit 10 and 13 pages, 3 are dropped.
        int historySize = history.size() - (b3 - 1);
        // This counts the pages after the current one. The forward pages dropped first count
        // towards the oldest pages to drop.
        int historySize2 = history.size() - historyIndex - 1;
        //如果当前不是最后一个，先移除当前之后的页面
        if (historyIndex != history.size() - 1) {
            // Pages after the current one are dropped first, so the new page becomes the newest
            // entry and forward history is lost.
            historySize -= removePages((byte) 1, historySize2, 0);
        }
        removePages((byte) 1, historySize, 0);
        this.history.addElement(page);
        //添加后，移动到末尾
        historyIndex = history.size() - 1;
    }

    /**
     * 全部移除
     */
    public final void popAllPages() {
        removePages((byte) 1, history.size(), 0);
    }

    /**
     * 清理历史中的页面
     * @param op 操作，0清除监听器 1清除并移除页面
     * @param count 待处理数量
     * @param keep 待保留的数量
     * @return 处理的页面数量
     */
    public final int removePages(byte op, int count, int keep) {
        int value = 0;
        try {
            if (historyIndex == 0 && historyIndex == -1) {
                return 0;
            }
            int size;
            // keep + 1 pages are never counted as removable, so at least one page survives. For
            // example, size 5 and keep 0 means at most 4 are processed.
            int realHCount = (size = history.size()) - keep - 1;
            int limited;
            if ((limited = count > realHCount ? realHCount : count) <= 0 && op == 1) {
                return 0;
            }
            if (limited <= 0 && size == 1 && op == 0) {
                return value = applyToPages(op, 0, size, 0);
            }
            //先处理当前之后的页面，再从头部处理剩余数量
            value = applyToPages(op, historyIndex + 1, size, 0);
            int value5 = limited - value;
            value = applyToPages(op, 0, value5, value);
            // Head removals shift every later page left, so historyIndex moves back by the number
            // removed from the head. Forward removals do not affect it.
            if (op == 1 && value5 > 0) {
                historyIndex -= value5;
            }
            // Memory is freed only on the normal path. An exception returns the count reached so
            // far and skips this call.
            ArrayUtil.freeMemory();
            return value;
        } catch (Throwable throwable) {
            return value;
        }
    }

    /**
     * 对区间内的页面执行操作
     * @param op 操作，0清除监听器 1清除并移除页面
     * @param from 起始索引
     * @param to 结束索引（不含）
     * @param value 已处理计数
     *
     * @return 处理的页面数量
     */
    private int applyToPages(byte op, int from, int to, int value) {
        for (int index = from; index < to; index++) {
            PageState page;
            // Null slots are skipped and not counted, but the second loop still removes them.
            if ((page = pageAt(index)) != null) {
                if (op == 0) {
                    page.clearImages(false);
                }
                if (op == 1) {
                    page.clearAll();
                }
                value++;
            }
        }
        // Each removal shifts the next element into position `from`. Removing at `from` (to -
        // from) times therefore deletes the whole range [from, to).
        for (int index = from; index < to; index++) {
            if (op == 1) {
                this.history.removeElementAt(from);
            }
        }
        return value;
    }

    /**
     * 获取历史中目标页面
     * @param index 索引
     * @return 失败返回null
     */
    private PageState pageAt(int index) {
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
        this.history.setElementAt(page, index);
    }

    /**
     * 移动到下一页面或者上一页面
     * @param direction 方向，1 后一个，-1 前一个
     * @return true：移动正常
     */
    public final boolean navigateAdjacent(byte direction) {
        if (isBusy()) {
            return false;
        }
        byte newIndex;
        if ((newIndex = this.findAdjacentIndex(direction)) == -1) {
            return false;
        }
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
        // Pages marked dirty are treated as unreachable, so navigation stops in front of them
        // instead of skipping over them.
        if ((page = this.pageAt(index)) != null && !page.dirty) {
            return (byte) index;
        }
        return -1;
    }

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
        if (this.listener != null) {
            this.listener.clearBusy(false);
        }
        this.listener = null;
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
                Object[] entry = (Object[]) page.events.elementAt(page.selectedTab);
                return (PageState) entry[2];
            }
            return page;
        }
        return page;
    }

    /**
     * 屏幕按下
     */
    public final void onPress(int x, int y) {
        lastPressTime = System.currentTimeMillis();
        this.moved = false;
        this.pressX = x;
        this.pressY = y;
        this.lastPointerY = y;
        this.dragging = false;
        this.scrollOnDrag = false;
        this.viewHandled = false;
        this.listHandled = false;
        if (this.displayMode == 1) {
            if (ArrayUtil.inRect(x, y, BrowserApp.popupX, BrowserApp.popupContentTop, BrowserApp.popupWidth, BrowserApp.popupHeight)) {
                this.scrollOnDrag = true;
            }
            return;
        }
        if (this.overlay != null && this.overlay.active == 1) {
            this.listHandled = true;
            this.overlay.handlePointer(x, y);
            if (this.overlay == null) {
                return;
            }
            this.markDirty(-1);
            return;
        }
        CascadeMenu menu;
        if ((menu = this.activeMenu()) != null && menu.active == 1) {
            this.viewHandled = true;
            menu.handlePointer(x, y);
            if (menu == null) {
                return;
            }
            this.markDirty(-1);
            return;
        }
        if (y > BrowserApp.contentTop && y < BrowserApp.contentTop + BrowserApp.contentHeight) {
            if (x > BrowserApp.contentWidth) {
                //滚动条区域按下
                PageState activePage2;
                if ((activePage2 = this.resolveCurrentPage()).totalHeight > BrowserApp.contentHeight && this.app.scrollbarWidth > 0) {
                    int y6 = BrowserApp.contentTop;
                    int height_9 = BrowserApp.contentHeight;
                    int b7;
                    //滚动条手柄高度
                    if ((b7 = BrowserApp.contentHeight * height_9 / activePage2.totalHeight) < 10) {
                        b7 = 10;
                    }
                    // Thumb offset = scrollTop * (track - thumb) / (totalHeight - contentHeight).
                    // With the numbers above and scrollTop 300, this is 300 * 150 / 600 = 75. The
                    // divisor is positive because this branch requires totalHeight >
                    // contentHeight.
                    int y7 = activePage2.scrollTop * (height_9 - b7) / (activePage2.totalHeight - BrowserApp.contentHeight);
                    //手柄上方
                    if (y <= y6 + y7) {
                        this.scrollPage(Canvas.LEFT, activePage2);
                        return;
                    }
                    //手柄下方
                    if (y >= y6 + y7 + b7) {
                        this.scrollPage(Canvas.RIGHT, activePage2);
                        return;
                    }
                    if (y >= y6 + y7 && y < y6 + y7 + b7) {
                        this.dragging = true;
                    }
                }
                return;
            }
            PageState activePage = this.resolveCurrentPage();
            // When side tabs are shown (flag 4), taps inside the tab strip are not hit-tested
            // against page items.
            if (activePage != null && (!ArrayUtil.hasBit(activePage.flagBits, 4) || x >= BrowserApp.tabWidth)) {
                int itemX = x;
                if (activePage.pair != null) {
                    // pair[0] is the horizontal shift applied when painting the page, so it is
                    // subtracted to map the screen x back into page coordinates.
                    itemX -= activePage.pair[0];
                }
                int findItemAt;
                if ((findItemAt = this.findItemAt(activePage, itemX, y - BrowserApp.contentTop + activePage.scrollTop)) != -1) {
                    if (ArrayUtil.isFocusable(activePage.kinds[findItemAt], activePage.flags[findItemAt])) {
                        if (activePage.anchorIndex != findItemAt) {
                            activePage.anchorIndex = (short) findItemAt;
                        }
                    } else {
                        activePage.anchorIndex = -1;
                    }
                    this.requestFullRepaint();
                }
            }
            this.scrollOnDrag = true;
            return;
        }
        // A press above the bottom bar and outside the content area sends code -1011, which
        // handleKey ignores.
        if (y < BrowserApp.bottomY) {
            this.handleKey(-1011, 0);
        }
    }

    /**
     * 屏幕释放
     */
    public final void onRelease(int x, int y) {
        this.scrollOnDrag = false;
        if (this.displayMode == 1) {
            if (y > BrowserApp.hotZoneY) {
                this.handleSoftKeyTap(x, y);
            }
            this.moved = false;
            this.markDirty(-1);
            return;
        }
        if (this.viewHandled || this.listHandled) {
            return;
        }
        int dx = x - this.pressX;
        int n2 = Math.abs(y - this.pressY);
        int b3 = dx > 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9;
        //横向滑动视为翻页按键
        if (Math.abs(dx) > BrowserApp.screenWidth >> 4 && n2 <= 40) {
            this.dispatchKey(b3, 0);
            return;
        }
        // Anything that is not a tap near the press point is ignored on release. Drags already
        // scrolled in onDrag.
        if (!ArrayUtil.isNear(x, y, pressX, pressY)) {
            return;
        }
        if (y < BrowserApp.contentTop) {
            if (y > BrowserApp.bottomY && this.app.view == null) {
                this.app.sideTap(x);
            }
        } else if (y > BrowserApp.contentTop && y < BrowserApp.contentTop + BrowserApp.contentHeight) {
            if (x <= BrowserApp.contentWidth && y >= BrowserApp.contentTop && y <= BrowserApp.contentTop + BrowserApp.contentHeight
                    && x <= BrowserApp.screenWidth - this.app.scrollbarWidth) {
                PageState activePage1 = this.resolveCurrentPage();
                PageState activePage2 = this.getHistoryPage();
                if (activePage1 != null) {
                    // The side-tab test uses the container page from history, not the resolved
                    // sub-page, because only the container holds the tabs.
                    if (ArrayUtil.hasBit(activePage2.flagBits, 1) && x < BrowserApp.tabWidth) {
                        //点按侧边标签
                        byte tabWidth = BrowserApp.tabWidth;
                        int contentHeight = BrowserApp.contentHeight;
                        int contentTop = BrowserApp.contentTop;
                        int n9 = contentTop + 2;
                        if (activePage2.events != null) {
                            int length8 = activePage2.events.size();
                            // Tabs are stacked from contentTop + 2 with a 4 px gap after each one.
                            // The walk stops once it passes the bottom of the content area,
                            // matching the layout in paintSideTabs.
                            for (int j = 0; j < length8 && n9 <= contentTop + contentHeight; j++) {
                                Object[] obj;
                                Image image;
                                if ((obj = (Object[]) activePage2.events.elementAt(j))[1] != null && (image = (Image) obj[1]) != null) {
                                    int height = image.getHeight();
                                    if (ArrayUtil.inRect(x, y, 0, n9, tabWidth, height)) {
                                        this.selectTab(activePage2, j);
                                        this.markDirty(-1);
                                        break;
                                    }
                                    n9 += height + 4;
                                }
                            }
                        }
                    } else {
                        int itemX = x;
                        if (activePage1.pair != null) {
                            itemX -= activePage1.pair[0];
                        }
                        int findItemAt = this.findItemAt(activePage1, itemX, y - BrowserApp.contentTop + activePage1.scrollTop);
                        // A release more than 800 ms after the press, without moving, counts as a
                        // long press. It opens command 102 instead of activating the item.
                        boolean longPress = System.currentTimeMillis() - PageView.lastPressTime > 800L && !this.moved;
                        if (findItemAt != -1) {
                            if (ArrayUtil.isFocusable(activePage1.kinds[findItemAt], activePage1.flags[findItemAt])) {
                                if (activePage1.anchorIndex != findItemAt) {
                                    activePage1.anchorIndex = (short) findItemAt;
                                } else if (!longPress) {
                                    //再次点按已聚焦元素视为确认
                                    this.dispatchKey(Canvas.FIRE, 0);
                                }
                            } else {
                                activePage1.anchorIndex = -1;
                            }
                        } else {
                            activePage1.anchorIndex = -1;
                        }
                        if (longPress) {
                            this.app.command((byte) 102);
                        }
                        this.requestFullRepaint();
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
        if (this.displayMode == 1) {
            if (this.scrollOnDrag) {
                int i_1 = y - this.lastPointerY;
                boolean b2 = i_1 < 0;
                // Same content-follows-finger rule as in full-screen mode, applied to the popup
                // body.
                scrollBy(this.popupPage, Math.abs(i_1) * (b2 ? 1 : -1));
            }
            this.lastPointerY = y;
            this.markDirty(-1);
            return;
        }
        // Once movement passes 20 px on either axis, the gesture stays marked as moved until the
        // next press.
        this.moved = this.moved || Math.abs(x - this.pressX) > 20 || Math.abs(y - this.pressY) > 20;
        PageState activePage = this.resolveCurrentPage();
        if (this.dragging) {
            //拖动滚动条手柄
            int i_2;
            if ((i_2 = y - this.lastPointerY) == 0) {
                return;
            }
            if (activePage.totalHeight <= BrowserApp.contentHeight) {
                return;
            }
            boolean b3 = i_2 > 0;
            // thumbHeight is the value stored by the most recent paintScrollbar. Dragging before
            // the first paint divides by the full content height.
            int track = BrowserApp.contentHeight - this.thumbHeight;
            // A finger movement on the track is scaled to page distance as delta * (totalHeight -
            // contentHeight) / track. For example, 10 px * 600 / 150 = 40 px. The multiplication
            // comes first, so integer division does not discard small moves.
            this.scrollBy(activePage, Math.abs(i_2) * (activePage.totalHeight - BrowserApp.contentHeight) / track * (b3 ? 1 : -1));
        } else if (this.scrollOnDrag) {
            int i_3 = y - this.lastPointerY;
            boolean b4 = i_3 < 0;
            // Content follows the finger, so the scroll step has the opposite sign of the y
            // movement.
            this.scrollBy(activePage, Math.abs(i_3) * (b4 ? 1 : -1));
        }
        this.requestFullRepaint();
        this.lastPointerY = y;
    }

    /**
     * 查找点按位置对应的元素索引
     */
    private final int findItemAt(PageState page, int x, int y) {
        if (y > page.totalHeight) {
            return -1;
        }
        short[] computeVisibleRange;
        short first = (computeVisibleRange = this.computeVisibleRange(page))[2];
        short last = computeVisibleRange[3];
        // Only items in the visible range are tested, so an item scrolled out of view can never be
        // hit.
        for (int i = first; i <= last; i++) {
            short left = page.offsets[i];
            int top = page.tops[i];
            short width = page.lengths[i];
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
    private void handleSoftKeyTap(int n, int n2) {
        if (n2 < BrowserApp.hotZoneY) {
            return;
        }
        if (n > BrowserApp.screenWidth >> 1) {
            Action action;
            if ((action = this.getRightCommand()) != null) {
                int stringWidth = app.font.stringWidth(action.getLabel());
                // Only the right-aligned label area, plus 2 px, reacts. The rest of the right half
                // of the bar is inert.
                if (n > BrowserApp.screenWidth - stringWidth - 2) {
                    this.dispatchKey(-7, 0);
                }
            }
            return;
        }
        Action action2;
        if ((action2 = this.getLeftCommand()) != null && n < app.font.stringWidth(action2.getLabel()) + 2) {
            this.dispatchKey(-6, 0);
        }
    }

    public final void sendKey(int n) {
        this.dispatchKey(n, 0);
    }

    /**
     * 分发按键：优先交给分组视图或所属视图
     */
    public final void dispatchKey(int n, int n2) {
        PageState activePage = this.resolveCurrentPage();
        // While a confirm dialog is waiting (dialogState 1), keys bypass the group and owner views
        // and go to this view's own handler, so the dialog receives them.
        if (this.group != null && this.dialogState != 1) {
            this.group.handleKey(n);
            return;
        }
        if (activePage != null && activePage.hasOwner() && this.dialogState != 1) {
            activePage.owner.handleKey(n);
            return;
        }
        handleKey(n, n2);
    }

    public final void performKey(int n) {
        handleKey(n, 0);
    }

    /**
     * 处理按键
     * @param n 按键代码
     * @param n2 1 表示按方向查找最近的焦点
     */
    private void handleKey(int n, int n2) {
        PageState page;
        if (this.displayMode == 1) {
            page = this.popupPage;
        } else {
            page = this.resolveCurrentPage();
        }
        CascadeMenu activeView;
        // An open cascade menu consumes every key before the context overlay or the page sees it.
        if ((activeView = this.activeMenu()) != null && activeView.active == 1) {
            activeView.handleKey(n);
            if (activeView == null) {
                return;
            }
            this.markDirty(-1);
            return;
        }
        if (this.overlay != null && this.overlay.active == 1) {
            this.overlay.handleKey(n);
            if (this.overlay == null) {
                return;
            }
            // The overlay reference is dropped as soon as the menu reports it has closed, so later
            // keys reach the page again.
            if (this.overlay.active == 0) {
                this.overlay = null;
            }
            this.markDirty(-1);
            return;
        }
        // While a popup is shown, only up, down, left, right and the two soft keys get through.
        if (this.displayMode == 1 && n != Canvas.UP && n != Canvas.DOWN && n != Canvas.LEFT && n != Canvas.RIGHT && n != -6 && n != -7) {
            return;
        }
        switch (n) {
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
            if (this.leftCommand != this.app.homeAction && (this.group == null || this.leftCommand != this.group.homeAction)) {
                break;
            }
            // The left soft key is triggered only when it is the home action of this view or of
            // its group.
            this.dispatchCommand(this.leftCommand);
            return;
        case -1013:
            this.app.command((byte) -100);
            return;
        case -1012:
            if (this.canGoBack()) {
                this.app.reloadPage();
                return;
            }
            break;
        case -1011:
            return;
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
            int direction = n == Canvas.UP ? -1 : 1;
            int index = page.anchorIndex;
            //是否已绕回过一次
            boolean wrapped = false;
            int skipped = 0;
            //没有焦点时从第一个开始查找
            if (index == -1) {
                index = 0;
                skipped = 1;
            }
            do {
                int itemTop = Math.abs(page.tops[index]);
                int itemBottom = page.tops[index] > 0 ? page.tops[index] + page.heights[index] : Math.abs(page.heights[index]);
                //当前焦点不可见时，从可见区域的边缘重新开始查找
                if ((itemBottom < page.scrollTop || itemTop > page.scrollTop + BrowserApp.contentHeight) && !wrapped) {
                    skipped = 1;
                    if (direction == 1) {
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
                // In directional mode (n2 == 1), the reference point is the edge of the current
                // focus facing the movement plus its x. Negative sizes mark wrapped items, whose
                // y/bottom are stored negated.
                if (n2 == 1 && page.anchorIndex != -1) {
                    int anchorY;
                    if ((anchorY = page.tops[page.anchorIndex]) > 0) {
                        if (direction == 1) {
                            refY = anchorY + page.heights[page.anchorIndex];
                        } else {
                            refY = anchorY;
                        }
                        refX = page.offsets[page.anchorIndex];
                    } else {
                        if (direction == 1) {
                            refY = Math.abs(page.heights[page.anchorIndex]);
                        } else {
                            refY = Math.abs(anchorY);
                        }
                        refX = Math.abs(page.offsets[page.anchorIndex]);
                    }
                }
                int bestIndex = -1;
                int bestY = -1;
                int bestDistance = -1;
                while (index >= 0 && index <= page.size - 1) {
                    byte attribute = page.kinds[index];
                    byte flag = page.flags[index];
                    short itemX = page.offsets[index];
                    int itemY = page.tops[index];
                    short itemWidth = page.lengths[index];
                    int itemHeight = page.heights[index];
                    // Each pass skips the starting item, anything not focusable, and items with
                    // zero width or height.
                    if (skipped++ < 1 || !ArrayUtil.isFocusable(attribute, flag) || itemWidth == 0 || itemHeight == 0) {
                        index += direction;
                        continue;
                    }
                    if (n2 == 0) {
                        break;
                    }
                    int absX = Math.abs(itemX);
                    if (direction == 1) {
                        int top;
                        if ((top = Math.abs(itemY)) <= refY) {
                            index += direction;
                            continue;
                        }
                        // Candidates are collected only on the first row past the reference. When
                        // a further row begins, the best x match from the row before wins.
                        if (top != bestY && bestY != -1) {
                            index = bestIndex;
                        } else {
                            int distance;
                            // Items within 5 px of the reference x end the search on that item
                            // immediately. Others compete on smallest x distance.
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
                boolean wrappedBefore = wrapped;
                wrapped = false;
                if (index < 0 || index > page.size - 1) {
                    // Pages that do not wrap focus scroll a quarter screen in the key direction
                    // when no candidate is left, and so does a wrapping page that has none after
                    // its wrap.
                    if (!page.canWrap() || wrappedBefore) {
                        //只滚动页面，不移动焦点
                        this.scrollBy(page, (BrowserApp.contentHeight >> 2) * direction);
                        this.requestFullRepaint();
                        return;
                    }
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
            // The new focus is taken only if at least its top or bottom lies in the view.
            // Otherwise the page just scrolls a quarter screen and focus stays where it was.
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
            this.requestFullRepaint();
            return;
        }
        case Canvas.LEFT:
        case Canvas.RIGHT:
            // View type -9 scrolls sideways in steps of one eighth of the content width instead of
            // paging vertically.
            if (page.viewType == -9) {
                int n7 = BrowserApp.contentWidth >> 3;
                page.scrollLeft += n7 * (n == Canvas.LEFT ? -1 : 1);
                this.requestFullRepaint();
                return;
            }
            this.scrollPage(n, page);
            return;
        case Canvas.FIRE: {
            //确认当前焦点元素
            short anchorIndex = page.anchorIndex;
            if (isFocusVisible(page)) {
                byte attribute = page.kinds[anchorIndex];
                byte flag = page.flags[anchorIndex];
                switch (attribute) {
                case 4: {
                    Object[] readCurrentText = this.readCurrentText(page);
                    String url = (String) readCurrentText[0];
                    byte byteValue = ((Byte) readCurrentText[1]).byteValue();
                    if (flag == 0) {
                        // Only plain links (flag 0) are recolored before opening.
                        PageView.writeColor(page, page.anchorIndex, 15612731);//标记为已访问颜色
                    }
                    this.app.openUrl(url, null, byteValue);
                    break;
                }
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
                        ListItem listItem = (ListItem) page.queue.elementAt(itemIndex);
                        listItem.checked = !listItem.checked;
                        short current = page.anchorIndex;
                        if (listItem.submitOnChange) {
                            this.app.submitForm(null, page, page.loadMode);
                        }
                        this.repaintRegion(page.offsets[current], page.tops[current] - page.scrollTop + BrowserApp.contentTop,
                                page.lengths[current], page.heights[current]);
                        break;
                    }
                    case 3: {
                        //单选框
                        short itemIndex = page.itemIndices[page.anchorIndex];
                        ListItem listItem2;
                        if (!(listItem2 = (ListItem) page.queue.elementAt(itemIndex)).checked) {
                            listItem2.checked = true;
                            int size = page.queue.size();
                            for (int j = 0; j < size; j++) {
                                ListItem listItem3;
                                //取消同组同名的其他单选框
                                if ((listItem3 = (ListItem) page.queue.elementAt(j)).type == 12 && listItem3.subtype == 3
                                        && j != itemIndex && listItem3.arg == listItem2.arg
                                        && ArrayUtil.bytesEqual(listItem2.name, listItem3.name)) {
                                    listItem3.checked = false;
                                }
                            }
                            if (listItem2.submitOnChange) {
                                this.app.submitForm(null, page, page.loadMode);
                            }
                            this.requestFullRepaint();
                        }
                        break;
                    }
                    case 4:
                    case 5:
                    case 8:
                    case 9: {
                        byte buttonFlag;
                        // Flags 4, 8, 9 and 28 submit the form. Flag 5 resets its group. Any other
                        // flag does nothing.
                        if ((buttonFlag = page.flags[page.anchorIndex]) != 4 && buttonFlag != 28 && buttonFlag != 9 && buttonFlag != 8) {
                            //重置按钮
                            if (buttonFlag == 5) {
                                resetOptionGroup(page);
                                this.markDirty(-1);
                            }
                            break;
                        }
                        short itemIndex = page.itemIndices[page.anchorIndex];
                        page.queue.elementAt(itemIndex);
                        this.app.submitForm(null, page, page.loadMode);
                        break;
                    }
                    case 14: {
                        //下拉选择框
                        short itemIndex = page.itemIndices[page.anchorIndex];
                        ListItem listItem5 = (ListItem) page.queue.elementAt(itemIndex);
                        // flags[0] == 1 marks a multiple-choice select. In that case selection
                        // holds one 0/1 entry per choice. Otherwise selection[0] is the chosen
                        // index.
                        boolean multiple = listItem5.flags[0] == 1;
                        List list;
                        if (multiple) {
                            list = new SelectionList(this.app, null, null, Choice.MULTIPLE);
                        } else {
                            list = new SelectionList(this.app, null, null, Choice.IMPLICIT);
                        }
                        list.addCommand(this.app.okAction);
                        list.addCommand(this.app.backAction);
                        list.setCommandListener(this.app);
                        Vector vector3;
                        int size2 = (vector3 = listItem5.options).size();
                        for (int k = 0; k < size2; k++) {
                            Object[] obj2 = (Object[]) vector3.elementAt(k);
                            list.append((String) obj2[0], null);
                        }
                        if (!multiple) {
                            if (listItem5.selection[0] >= 0 && listItem5.selection[0] < size2) {
                                list.setSelectedIndex(listItem5.selection[0], true);
                            }
                        } else {
                            for (int l = 0; l < listItem5.selection.length; l++) {
                                if (listItem5.selection[l] == 1) {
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
            if (this.canGoBack()) {
                this.app.command((byte) 14);
                return;
            }
            break;
        case Canvas.KEY_NUM0:
            if (this.canGoBack()) {
                if (!page.showsSiteBar()) {
                    // Key 48 normally runs command 1. Pages that show the site bar cycle to their
                    // next tab instead.
                    this.app.command((byte) 1);
                    this.requestFullRepaint();
                    this.app.serviceRepaints();
                    return;
                }
                selectNextTab();
                return;
            }
            break;
        case Canvas.KEY_NUM1:
            this.app.command((byte) 102);
            return;
        case Canvas.KEY_NUM3:
            if (!this.isBusy()) {
                this.app.command((byte) 21);
                return;
            }
            break;
        case Canvas.KEY_NUM7:
            if (this.canGoBack()) {
                this.app.command((byte) 12);
                return;
            }
            break;
        case Canvas.KEY_NUM9:
            if (this.canGoBack()) {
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
        if (action == null) {
            return;
        }
        PageState activePage = this.resolveCurrentPage();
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
        CascadeMenu activeView = this.activeMenu();
        // Confirm, decline and retry belong to the popup dialog. Every other action is a normal
        // command.
        if (action != this.app.confirmAction && action != this.app.declineAction && action != this.app.retryAction) {
            if (activeView != null && action == this.app.homeAction) {
                // The home action toggles the active menu and shows home/options on the soft keys.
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
            // dialogState 2 makes the nested beginAction call, reached through runAction, return
            // false and clear the state, so the confirmed action proceeds instead of prompting
            // again.
            this.dialogState = 2;
            this.app.runAction(this.pendingKind, this.pendingArg, this.pendingData);
        } else if (action == this.app.declineAction) {
            this.dialogState = 0;
        } else if (action == this.app.retryAction) {
            this.dialogState = 0;
            this.app.runAction(this.alternateKind, this.alternateArg, this.alternateData);
        }
        // Every dialog answer closes the popup and forgets the pending action. The alternate
        // action used by retry is left as it was.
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
            byte next = (byte) (page.selectedTab + (size + 1));
            this.selectTab(page, next % size);
            this.markDirty(-1);
        }
    }

    /**
     * 设置当前分页标签
     * @param page
     * @param n 标签索引
     */
    private void selectTab(PageState page, int n) {
        if (page == null) {
            return;
        }
        page.selectedTab = (byte) n;
        PageState s2 = this.resolveCurrentPage();
        if (s2.messages != null && s2.messages.size() != 0) {
            String s3 = (String) s2.messages.elementAt(0);
            // Selecting a tab whose sub-page has messages sends the first one to the app as a
            // "t:slp:" address.
            this.app.dispatchUrl(this, new StringBuffer().append("t:slp:").append(s3).toString(), null, (byte) 0, s2);
        }
        this.refreshCommands();
    }

    /**
     * 需要确认的操作：首次调用弹出确认框，确认后再次调用时放行
     */
    public final boolean beginAction(byte kind, byte arg, Object data) {
        boolean started = false;
        if (this.dialogState == 0) {
            this.pendingKind = kind;
            this.pendingArg = arg;
            // pendingData is cleared here even though data is passed in. A confirmed run always
            // receives null data.
            this.pendingData = null;
            this.alternateKind = -1;
            this.alternateArg = -1;
            this.alternateData = null;
        }
        if (this.dialogState == 0) {
            started = true;
            this.dialogState = 1;
            String[] array = null;
            switch (kind) {
            case -127: {
                array = new String[] { WebClient.uiStrings[30] };
                break;
            }
            case -120: {
                switch (arg) {
                case 4: {
                    array = new String[] { WebClient.bookmarkLabels[28] };
                    break;
                }
                case 12: {
                    array = new String[] { WebClient.bookmarkLabels[25] };
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 49: {
                array = new String[] { WebClient.uiStrings[73] };
                break;
            }
            default: {
                array = new String[] { WebClient.uiStrings[49] };
                break;
            }
            }
            this.showDialog(array, 0);
        } else if (this.dialogState == 2) {
            this.dialogState = 0;
        }
        return started;
    }

    /**
     * 显示警告
     */
    public final void showAlert(int n, String s) {
        String[] e = WebClient.errorMessages;
        String text;
        switch ((short) n) {
        case 2:
            text = e[1];
            break;
        case 4:
            text = e[2];
            break;
        case 8:
            text = e[3];
            break;
        case 16:
            text = e[4];
            break;
        default:
            text = e[0];
            break;
        }
        this.showDialog(s == null ? new String[] { text } : new String[] { text, s }, 1);
    }

    /**
     * 显示对话框
     * @param messages 消息
     * @param size 按钮布局
     */
    public final void showDialog(String[] messages, int size) {
        // Only one popup is shown at a time. A request made while one is visible is dropped.
        if (this.displayMode == 1) {
            return;
        }
        PageState page;
        BrowserApp.buildPage(page = new PageState(), messages, size);
        if (this.popupPage != null) {
            this.popupPage.clearAll();
            this.popupPage = null;
        }
        this.showPopup(page, size);
    }

    /**
     * 显示弹出
     * @param popupPage 弹出页面
     * @param n 按钮布局
     */
    public final void showPopup(PageState popupPage, int n) {
        popupPage.viewType = 1023;
        this.popupPage = popupPage;
        this.displayMode = 1;
        if (popupPage.totalHeight < BrowserApp.popupHeight) {
            int c = popupPage.totalHeight;
            // A short popup is sized to its content but kept between a quarter of the screen
            // height and popupHeight. For example, a 320 px screen gives a minimum of 80.
            if (popupPage.totalHeight < BrowserApp.screenHeight >> 2) {
                c = BrowserApp.screenHeight >> 2;
            }
            if (c > BrowserApp.popupHeight) {
                c = BrowserApp.popupHeight;
            }
            popupPage.pair = new short[] { (short) BrowserApp.popupWidth, (short) c };
        }
        // Button layouts: 0 = confirm/decline, 1 = decline only, 2 = confirm/retry.
        switch ((byte) n) {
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
    private final boolean canGoBack() {
        boolean value2 = true;
        if (this.kind > 0 || this.mode == 1) {
            value2 = false;
        } else if (this.resolveCurrentPage().dirty || this.displayMode == 1) {
            value2 = false;
        }
        return value2;
    }

    /**
     * Any non-zero kind counts as busy, which blocks history navigation in secondary views.
     */
    private final boolean isBusy() {
        if (this.kind > 0) {
            return true;
        }
        return false;
    }

    /**
     * 打开上下文菜单
     */
    public final void openOverlay() {
        PageState v2 = this.resolveCurrentPage();
        // The context menu opens only on an ordinary top-level page. It is not offered while
        // loading, for dirty pages, for pages owned by another view, or for the help page.
        if (this.kind == 0 && v2 != null && !v2.dirty && !v2.hasOwner() && !"ext:help".equals(v2.pageUrl)) {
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
                boolean visible = isFocusVisible(v2);
                // By default the menu is centered horizontally at 5/8 of the screen height. When
                // the focus is visible, it is anchored at the focused item's position instead.
                int i_4 = BrowserApp.contentWidth - CascadeMenu.minWidth >> 1;
                int i_5 = (BrowserApp.screenHeight >> 1) + (BrowserApp.screenHeight >> 3);
                if (visible) {
                    //菜单显示在焦点元素处
                    short b2 = v2.anchorIndex;
                    int i_6 = v2.offsets[b2];
                    int b3 = v2.tops[b2];
                    i_4 = Math.abs(i_6);
                    i_5 = Math.abs(b3) - v2.scrollTop + BrowserApp.contentTop;
                }
                if (this.overlay != null) {
                    this.overlay = null;
                }
                if (visible) {
                    short anchorIndex = v2.anchorIndex;
                    byte attribute = v2.kinds[anchorIndex];
                    byte flag = v2.flags[anchorIndex];
                    this.readCurrentText(v2);
                    switch (attribute) {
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
                this.overlay.originX = i_4;
                this.overlay.originY = i_5;
                this.overlay.show(this);
            }
            this.markDirty(-1);
        }
    }

    /**
     * 当前焦点元素是否在可见区域内
     */
    private static boolean isFocusVisible(PageState full) {
        short anchorIndex;
        // The bound here is <= size, so an index equal to size reaches the arrays.
        if ((anchorIndex = full.anchorIndex) >= 0 && anchorIndex <= full.size) {
            int m6 = Math.abs(full.tops[anchorIndex]);
            //负数为底部绝对值，正数为 y+h
            int m7 = full.heights[anchorIndex] < 0 ? Math.abs(full.heights[anchorIndex]) : m6 + full.heights[anchorIndex];
            int height_0 = full.scrollTop;
            int codes_2 = full.scrollTop + BrowserApp.contentHeight;
            // The focus is visible if the item spans the whole view, or if its top or its bottom
            // falls inside it.
            return m6 <= height_0 && m7 >= codes_2 || m6 >= height_0 && m6 <= codes_2 || m7 >= height_0 && m7 <= codes_2;
        }
        return false;
    }

    /**
     * 切换折叠项状态并重新排版
     * @param list
     */
    private void toggleOption(PageState list) {
        short widths_0 = list.itemIndices[list.anchorIndex];
        MenuItem menuItem;
        if ((menuItem = (MenuItem) list.tabs.elementAt(widths_0)).state == 0) {
            menuItem.state = 1;
        } else {
            menuItem.state = 0;
        }
        // activeIndex points at the toggled item only during the re-layout, then gets its
        // previous value back.
        short int__1 = list.activeIndex;
        list.activeIndex = list.anchorIndex;
        try {
            Metrics.createWithFlag(list, false).flushPending();
        } catch (Exception ex3) {
            ex3.printStackTrace();
        }
        list.activeIndex = int__1;
        this.requestFullRepaint();
    }

    /**
     * 处理特殊链接输入项
     * @param f
     */
    private void handleLink(PageState f) {
        short index = f.itemIndices[f.anchorIndex];
        ListItem item = (ListItem) f.queue.elementAt(index);
        try {
            String value_4;
            if ((value_4 = ArrayUtil.bytesToString(item.name)).equals("ext:uip")) {
                this.app.command((byte) 2);
                return;
            }
            if (value_4.equals("keyword")) {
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
        short index = page.itemIndices[page.anchorIndex];
        ListItem listItem;
        int group_0 = (listItem = (ListItem) page.queue.elementAt(index)).arg;
        int size = page.queue.size();
        // The scan starts at the group number used as an index. Items before that position are
        // never reset.
        for (int i = group_0; i < size; i++) {
            ListItem other;
            if ((other = (ListItem) page.queue.elementAt(i)).arg == group_0) {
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
    public final void findText(String s) {
        PageState page = this.resolveCurrentPage();
        int j;
        short[] computeVisibleRange_0 = this.computeVisibleRange(page);
        // The search continues after the current focus when the focus is visible. Otherwise it
        // starts at the first visible item. Only text items at or below that point are searched,
        // and there is no wrap-around.
        if (page.anchorIndex != -1 && page.anchorIndex <= computeVisibleRange_0[3] && page.anchorIndex >= computeVisibleRange_0[2]) {
            j = page.anchorIndex + 1;
        } else {
            j = computeVisibleRange_0[2];
        }
        if (j < page.size && j >= 0) {
            for (int k = j; k < page.size; k++) {
                String text;
                if ((text = PageView.readText(page, k, 0)) != null && text.indexOf(s) != -1) {
                    page.anchorIndex = (short) k;
                    this.scrollTo(page, Math.abs(page.tops[k]));
                    return;
                }
            }
        }
    }

    /**
     * 收集可见区域的文本
     */
    public final String collectText(PageState s) {
        short[] computeVisibleRange;
        short i = (computeVisibleRange = this.computeVisibleRange(s))[2];
        short n = computeVisibleRange[3];
        StringBuffer sb = new StringBuffer();
        for (int n3 = i; n3 <= n; n3++) {
            String readText;
            if ((readText = PageView.readText(s, n3, 2)) != null) {
                sb.append(readText);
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
        if (index == -1) {
            return null;
        }
        // The shared static buffer is used when it is large enough. A too-long string gets a
        // one-off array of the exact length, and the shared one is left unchanged.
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
        int n3 = page.dataOffsets[index];
        try {
            // In the item record, text items carry 4 extra leading bytes. Past the 12-byte header
            // comes a 2-byte character count and then the characters.
            if (ArrayUtil.isTextItem(attribute, flag)) {
                n3 += 4;
            }
            n3 += 12;
            int a = ArrayUtil.readShort(page.body, n3);
            n3 += 2;
            int a2;
            try {
                a2 = ArrayUtil.readChars(page.body, n3, a, buffer, 0);
            } catch (Exception ex) {
                buffer = new char[a];
                a2 = ArrayUtil.readChars(page.body, n3, a, buffer, 0);
            }
            return new String(buffer, 0, a2);
        } catch (Exception ex2) {
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 读取元素的关联链接地址
     */
    public static String readLinkUrl(PageState s, int n) {
        if (n == -1) {
            return null;
        }
        // Only image links (4/6), images (6) and image buttons (12/8) store an index into the
        // image URL list.
        if (s.kinds[n] == 4 && s.flags[n] == 6 || s.kinds[n] == 6 || s.kinds[n] == 12 && s.flags[n] == 8) {
            int n3 = s.dataOffsets[n];
            try {
                s.flushStreams();
                if (s.kinds[n] == 4) {
                    n3 += 4;
                }
                int index = ArrayUtil.readInt(s.body, n3);
                return (String) s.imageUrls.elementAt(index);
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
    public static Object[] readTextAndStyle(PageState s, int n) {
        if (n == -1) {
            return null;
        }
        if (s.kinds[n] != 4) {
            return null;
        }
        char[] buffer = PageView.charBuffer;
        Object[] array = new Object[2];
        int n2 = s.dataOffsets[n];
        try {
            s.flushStreams();
            int pos = ArrayUtil.readInt(s.body, n2);
            // The style byte sits 7 bytes into the link record the index points to, followed by a
            // 2-byte length and the URL characters.
            pos += 7;
            byte style = s.head[pos];
            pos++;
            int length = ArrayUtil.readShort(s.head, pos);
            pos += 2;
            int count;
            try {
                count = ArrayUtil.readChars(s.head, pos, length, buffer, 0);
            } catch (Exception ex) {
                buffer = new char[length];
                count = ArrayUtil.readChars(s.head, pos, length, buffer, 0);
            }
            array[0] = new String(buffer, 0, count);
            array[1] = new Byte(style);
        } catch (Exception ex) {
        } catch (Throwable t) {
            throw t;
        }
        return array;
    }

    /**
     * 改写链接元素的颜色
     */
    public static void writeColor(PageState s, int n, int n2) {
        try {
            if (n != -1) {
                byte attribute = s.kinds[n];
                byte flag = s.flags[n];
                if (attribute == 4 || flag == 0) {
                    int n3 = s.dataOffsets[n];
                    n3 += 4;
                    if (s.body != null) {
                        // The color is the int 4 bytes into the item record, the same field
                        // paintText reads first.
                        ArrayUtil.writeInt(s.body, n3, n2);
                    }
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final Object[] readCurrentText(PageState s) {
        return PageView.readTextAndStyle(s, s.anchorIndex);
    }

    /**
     * 打开文本输入框
     */
    private final void openTextInput(PageState s) {
        short index = s.itemIndices[s.anchorIndex];
        ListItem listItem = (ListItem) s.queue.elementAt(index);
        String j_0 = null;
        try {
            //读取输入类型，用于判断是否为数字输入
            j_0 = ArrayUtil.bytesToString(listItem.name);
        } catch (Exception ex) {}
        
        //文本控件现有的内容
        String text = listItem.label;
        //文本缓冲区最小容量
        int size = 512;
        // Buffer capacity is at least 512 characters, or 2048 for multi-line fields (flag 18). It
        // grows to the current length plus 256 when the text is longer.
        if (s.flags[s.anchorIndex] == 18) {
            size = 2048;
        }
        if (text.length() >= size) {
            size = text.length() + 256;
        }
        int n3 = TextField.ANY;
        if (s.flags[s.anchorIndex] == 1) {
            //密码
            n3 = TextField.PASSWORD;
        }
        if ("ext:num".equals(j_0)) {
            //数字
            n3 |= TextField.NUMERIC;
        }
        TextBox textBox;
        (textBox = new TextBox("", text, size, n3)).addCommand(this.app.okAction);
        textBox.addCommand(this.app.backAction);
        textBox.addCommand(this.app.clearAction);
        textBox.addCommand(this.app.pasteAction);
        textBox.setCommandListener(this.app);
        this.app.display.setCurrent(textBox);
    }

    /**
     * 翻页滚动
     */
    private void scrollPage(int i_0, PageState ps_1) {
        int old_5 = ps_1.offset;
        // A page step is the view height minus one line and its gap, so one line of context stays
        // on screen.
        this.scrollBy(ps_1, (BrowserApp.contentHeight - (app.font.getHeight() + Metrics.spacing + 1)) * (i_0 == Canvas.LEFT ? -1 : 1));
        if (old_5 != ps_1.offset) {
            this.requestFullRepaint();
        }
    }

    /**
     * 在页首与页尾之间跳转
     */
    private void jumpTopOrBottom(PageState s) {
        if (s.totalHeight <= BrowserApp.contentHeight) {
            return;
        }
        // The shift binds first, so the test is scrollTop >= (totalHeight - contentHeight) / 2.
        // Past the halfway point, the page jumps to the top. Otherwise it jumps to the bottom.
        boolean b = s.scrollTop >= s.totalHeight - BrowserApp.contentHeight >> 1;
        if (b) {
            this.scrollTo(s, 0);
            return;
        }
        this.scrollTo(s, s.totalHeight - BrowserApp.contentHeight);
    }

    /**
     * 移动到目标位置
     * @param page 页面
     * @param n 目标y
     */
    public final void scrollTo(PageState page, int n) {
        this.scrollBy(page, n - page.scrollTop);
    }

    /** 按步长滚动，并限制在有效范围内 */
    private void scrollBy(PageState page, int step) {
        // offset is the target position. The painters copy it into scrollTop on the next paint.
        page.offset += step;
        int i = page.viewType != 1023 ? BrowserApp.contentHeight
                : BrowserApp.popupHeight - (BrowserApp.popupContentTop - BrowserApp.popupTop);
        int max;
        if (page.offset > (max = page.totalHeight - i)) {
            page.offset = max;
        }
        // The lower clamp runs last, so content shorter than the view stays at offset 0 even
        // though max is negative.
        if (page.offset < 0) {
            page.offset = 0;
        }
    }

    /**
     * 计算内容区的可见区间
     */
    private final short[] computeVisibleRange(PageState s) {
        return this.computeRange(s, BrowserApp.contentHeight);
    }

    /**
     * 计算可见区间
     * @return [首行, 末行, 首元素, 末元素]
     */
    private final short[] computeRange(PageState s, int n) {
        short[] array = new short[4];
        short count = s.size;
        short lineCount = s.lineCount;
        int n3 = 0;
        int i = lineCount;
        int top = s.scrollTop;
        int bottom = s.scrollTop + n;
        int firstLine = -1;
        int lastLine = -1;
        // The sign of the scroll since the last paint narrows the line search. Moving down, the
        // window starts half a screen of lines past the last first-line. Moving up, it starts a
        // screen above it. Line height is estimated as font height + 2.
        int n7 = s.scrollTop - s.lastScrollTop;
        if (s.firstVisibleLine != -1 && s.lastVisibleLine != -1) {
            //根据上次的可见行和滚动方向缩小查找范围
            int n2 = n / (app.font.getHeight() + 2);
            if (n7 > 0) {
                n3 = s.firstVisibleLine + (n2 >> 1);
                i = s.lastVisibleLine + n2;
            } else if (n7 < 0) {
                n3 = s.firstVisibleLine - n2;
                i = s.lastVisibleLine - (n2 >> 1);
            } else if (n7 == 0) {
                n3 = s.firstVisibleLine;
                i = s.lastVisibleLine;
            }
            if (n3 < 0) {
                n3 = 0;
            }
            if (i > lineCount - 1) {
                i = lineCount - 1;
            }
        }
        for (int j = n3; j < i; j++) {
            // stack[j] is the top y of line j, so line j contains y when stack[j] <= y <= stack[j
            // + 1].
            if (firstLine == -1 && s.stack[j] <= top && s.stack[j + 1] >= top) {
                firstLine = j;
            }
            if (j != lineCount - 1) {
                if (lastLine == -1 && s.stack[j] <= bottom && s.stack[j + 1] >= bottom) {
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
        // When the bottom is not found, the range runs to the last line. The item range then runs
        // to the last item.
        array[1] = (short) (lastLine < 0 ? lineCount - 1 : lastLine);
        // stackShorts maps a line to its first item index. A negative entry means the line has no
        // items.
        array[2] = s.stackShorts[array[0]] < 0 ? (short) 0 : s.stackShorts[array[0]];
        array[3] = (short) (array[1] >= lineCount - 1 ? count - 1 : s.stackShorts[lastLine]);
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
            byte b_4 = this.app.scrollbarWidth;
            int y_0 = BrowserApp.contentHeight;
            if (this.app.scrollbarWidth <= 0 || activePage.totalHeight <= BrowserApp.contentHeight) {
                //没有滚动条
                pc.setColor(BrowserApp.pageBackground);
                pc.graphics.fillRect(x, y, b_4, y_0);
                return;
            }
            int i_1;
            if ((i_1 = BrowserApp.contentHeight * y_0 / activePage.totalHeight) < 10) {
                i_1 = 10;    //手柄最小高度
            }
            int i_2 = activePage.scrollTop * (y_0 - i_1) / (activePage.totalHeight - BrowserApp.contentHeight);
            // The thumb height is kept for onDrag's track length.
            this.thumbHeight = i_1;
            pc.save();
            pc.setColor(app.colors[13]);//背景色
            pc.graphics.fillRect(x, y, b_4, y_0);
            int thumbColor = app.colors[15];
            int thumbY = y + i_2;
            pc.setColor(thumbColor);//手柄色
            pc.graphics.fillRect(x, thumbY, b_4, i_1);
            pc.setColor(4144959);
            pc.graphics.drawRect(x, thumbY, b_4, i_1);
            pc.restore();
        }
    }

    /**
     * 标题栏文本
     * @param pc 画布
     */
    public final void paintTitleBar(PaintContext pc) {
        PageState activePage;
        if ((activePage = this.resolveCurrentPage()) != null && BrowserApp.contentTop != 0) {
            String jd_1 = null;
            int width_1 = 4 + app.font.stringWidth("顾");
            int width = BrowserApp.screenWidth - width_1 - width_1;
            int right = BrowserApp.screenWidth - width_1;
            // The clip leaves a margin of one wide character plus 4 px on each side of the title.
            pc.graphics.setClip(width_1, -2, right, BrowserApp.bottomY);
            try {
                if (activePage.titleBytes != null) {
                    jd_1 = ArrayUtil.bytesToString(activePage.titleBytes);
                }
            } catch (Exception ex) {}
            if (jd_1 == null) {
                jd_1 = this.app.emptyLabel;
            }
            pc.save();
            pc.setColor(app.colors[6]);
            pc.setFont(app.font);
            pc.drawText(ArrayUtil.truncate(jd_1, width, app.font, "...."), width_1, 0, width, BrowserApp.bottomY, 1, 2, false);
            pc.restore();
        }
    }

    /**
     * 绘制当前视图的菜单
     */
    public final void paintMenu(PaintContext pc) {
        CascadeMenu activeView;
        if ((activeView = this.activeMenu()) == null) {
            return;
        }
        if (activeView.active != 1) {
            return;
        }
        pc.graphics.setClip(0, 0, BrowserApp.screenWidth, BrowserApp.contentHeight + BrowserApp.contentTop);
        pc.save();
        pc.setFont(app.font);
        activeView.paint(pc);
        pc.restore();
    }

    /**
     * 绘制上下文菜单
     */
    public final void paintOverlay(PaintContext pc) {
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
            if ((attribute != 4 || flag != 0) && attribute != -120 && attribute != -121 && attribute != -122) {
                pc.save();
                short offset = activePage.offsets[anchorIndex];
                int y = activePage.tops[anchorIndex];
                short b2 = activePage.lengths[anchorIndex];
                int counts = activePage.heights[anchorIndex];
                boolean b3 = true;
                if (attribute == 44) {
                    short widths = activePage.itemIndices[anchorIndex];
                    MenuItem menuItem = (MenuItem) activePage.tabs.elementAt(widths);
                    b3 = menuItem.visible == 1;
                }
                if (b3) {
                    this.paintFocusRing(pc, offset, y, b2, counts);
                }
                pc.restore();
            }
        }
    }

    /**
     * 绘制三层焦点边框
     */
    private void paintFocusRing(PaintContext pc, int n, int n2, int n3, int n4) {
        // Three rings are drawn 1, 2 and 3 px outside the item, in focus colors 8, 9 and 10.
        int i = 0;
        int[] array = {app.colors[8], app.colors[9], app.colors[10]};
        for (int j = 0; j < array.length; j++) {
            i++;
            pc.setColor(array[j]);
            pc.drawRect(n - i, n2 - i, n3 + (i << 1), n4 + (i << 1));
        }
    }

    /**
     * 绘制底部软键栏与载入进度
     */
    public final void paintBottomBar(PaintContext pc) {
        int n = BrowserApp.hotZoneY - 1;
        int b_6 = BrowserApp.screenWidth;
        int b_7 = BrowserApp.screenHeight - BrowserApp.hotZoneY;
        if (app.viewMode == 2) {
            if (this.mode != 1 || this.displayMode != 0) {
                return;
            }
            int n2 = app.secondaryFont.getHeight() + 2;
            n = BrowserApp.contentTop + BrowserApp.contentHeight - n2;
            b_7 = n2;
            pc.setColor(app.colors[38]);
            pc.graphics.fillRect(0, n, b_6, b_7);
        }
        pc.graphics.setClip(0, n, b_6, b_7);
        pc.save();
        pc.setColor(app.colors[7]);
        pc.setFont(app.viewMode == 0 ? app.font : app.secondaryFont);
        String label_0 = null;
        String label = null;
        int i_0 = b_6;
        long currentTimeMillis = System.currentTimeMillis();
        if (this.mode == 0) {
            //时间每60秒刷新一次
            if (currentTimeMillis - ArrayUtil.lastTime > 60000L) {
                ArrayUtil.lastTime = currentTimeMillis;
                ArrayUtil.cached = ArrayUtil.formatTime(0, 0);
            }
            pc.drawText(ArrayUtil.cached, 2, n, b_6 - 2, b_7, 2, 2, false);
        }
        Action leftCommand = this.getLeftCommand();
        Action rightCommand = this.getRightCommand();
        if (leftCommand != null) {
            label_0 = leftCommand.getLabel();
        }
        if (rightCommand != null) {
            label = rightCommand.getLabel();
        }
        if (this.displayMode != 1 && this.mode == 1) {
            if (this.statusText != null && this.statusText.length() > 0) {
                label_0 = this.statusText;
            }
            if (ArrayUtil.isEmpty(label_0)) {
                label_0 = WebClient.loadingMessages[12];
            }
        }
        if (label != null && this.mode == 1) {
            // While loading, the progress bar stops before the right label plus 5 px.
            i_0 -= app.font.stringWidth(label) + 5;
        }
        if (this.mode == 1 && this.bytesDone > 0 && this.displayMode == 0) {
            //载入进度条
            int m_2 = 14343140;
            pc.saveClip();
            Image j_1;
            if (app.images[4] != null && app.images[4].getHeight() == b_7) {
                j_1 = app.images[4];
            } else {
                app.images[4] = null;
                j_1 = app.images[4] = Image.createImage(i_0, b_7);
                PaintContext pc2 = new PaintContext(j_1.getGraphics());
                int half = b_7 >> 1;
                int rest = b_7 - half;
                pc2.fillSplitRect(app.colors[16], app.colors[17], 0, 0, i_0, half, 0, false);
                pc2.fillSplitRect(app.colors[19], app.colors[20], 0, half, i_0, rest, 0, false);
                pc2.setColor(m_2);
                pc2.drawRect(1, 1, i_0 - 2, b_7 - 2);
            }
            pc.setColor(16774638);
            pc.graphics.fillRect(0, n, i_0, b_7);
            pc.setColor(m_2);
            int filled;
            // The fill width is barWidth * bytesDone / bytesTotal. For example, 200 * 300 / 1200 =
            // 50. bytesTotal starts at 1 and is reset to 1 on entering loading mode, so the
            // divisor is never zero.
            pc.graphics.setClip(0, n, filled = i_0 * this.bytesDone / this.bytesTotal, b_7);
            pc.graphics.drawImage(j_1, 0, n, Graphics.TOP | Graphics.LEFT);
            if (label_0 != null) {
                pc.setColor(16777215);
                pc.drawText(label_0, 2, n, i_0 - 2, b_7, 1, 2, false);
                pc.setColor(app.colors[16]);
                // The label is drawn twice. It is white inside the filled clip, then drawn again
                // in the gradient color over the unfilled remainder, so the text stays readable on
                // both sides of the progress edge.
                pc.graphics.setClip(filled, n, i_0 - filled, b_7);
                pc.drawText(label_0, 2, n, i_0 - 2, b_7, 1, 2, false, 1);
            }
            pc.restoreClip();
            pc.setColor(app.colors[7]);
        } else if (label_0 != null) {
            int n4 = b_6 - 2;
            if (label != null) {
                n4 -= app.font.stringWidth(label);
            }
            pc.drawText(label_0, 2, n, n4, b_7, 1, 2, false);
        }
        //右侧
        if (label != null) {
            pc.drawText(label, 2, n, b_6 - 4, b_7, 3, 2, false);
        }
        pc.graphics.setClip(0, n - 1, b_6, b_7);
        pc.restore();
    }

    /**
     * 载入中时请求重绘底部栏
     */
    public final void pulse() {
        if (this.mode == 1) {
            // Only bit 8 is marked, so a loading tick repaints just the bottom bar region.
            this.markDirty(8);
        }
    }

    /**
     * 重绘指定区域
     */
    private void repaintRegion(int i, int j, int k, int l) {
        if (this.app.getActiveView() == this) {
            this.app.repaint(i, j, k, l);
        }
    }

    /** 请求重绘 */
    public final void requestRepaint() {
        this.markDirty(-1);
    }

    /**
     * 标记需要重绘的部分并刷新
     * @param idx 重绘标志
     */
    private void markDirty(int idx) {
        if (this.app.getActiveView() == this) {
            // markDirty(-1) sets every bit, forcing a full repaint. Views that are not active
            // never touch the app's flags.
            this.app.dirtyFlags |= idx;
            this.app.refresh();
        }
    }

    /** 请求重绘内容区 */
    public final void requestFullRepaint() {
        if (this.app == null) {
            return;
        }
        if (this.app.getActiveView() == this) {
            this.app.dirtyFlags |= 2;
            this.repaintRegion(0, BrowserApp.bottomY,
                    BrowserApp.screenWidth, BrowserApp.contentHeight + (BrowserApp.contentTop - BrowserApp.bottomY));
        }
    }

    /**
     * 绘制弹出对话框
     */
    public final void paintDialog(PaintContext pc) {
        if (this.displayMode == 1 && this.popupPage != null) {
            PageState s2 = this.popupPage;
            int i_1 = BrowserApp.popupContentTop - BrowserApp.popupTop;
            int i_3 = BrowserApp.popupHeight;
            if (s2.totalHeight < BrowserApp.popupHeight && s2.pair != null) {
                i_3 = s2.pair[1] + i_1;
            }
            int bodyHeight = i_3 - i_1;
            pc.graphics.setClip(BrowserApp.popupX, BrowserApp.popupTop - 1, BrowserApp.popupWidth + 2, i_3 + 2 + 2);
            // The scroll target is applied before translating, so the popup paints at the clamped
            // offset.
            s2.scrollTop = s2.offset;
            pc.setOrigin(BrowserApp.popupX, -s2.scrollTop + BrowserApp.popupContentTop);
            this.paintPageBody(pc, s2, true, BrowserApp.popupX, BrowserApp.popupContentTop, BrowserApp.popupWidth, bodyHeight);
            String string = null;
            try {
                if (s2.titleBytes != null) {
                    string = ArrayUtil.bytesToString(s2.titleBytes);
                } else {
                    string = WebClient.uiStrings[32];
                }
            } catch (Exception ex) {}
            //标题栏
            pc.fillSplitRect(app.colors[0], app.colors[1], BrowserApp.popupX, BrowserApp.popupTop, BrowserApp.popupWidth, i_1, 1, false);
            int textX = BrowserApp.popupX + 4;
            pc.setColor(16777215);
            pc.setFont(app.secondaryFont);
            pc.drawText(string, textX, BrowserApp.popupTop + 1, BrowserApp.popupWidth - 8, i_1, 1, 3, false);
            //阴影
            pc.setColor(11908533);
            pc.graphics.fillRect(BrowserApp.popupX + BrowserApp.popupWidth, BrowserApp.popupTop + 2, 2, i_3);
            pc.graphics.fillRect(BrowserApp.popupX + 2, BrowserApp.popupTop + i_3, BrowserApp.popupWidth, 2);
            //边框
            pc.setColor(6908265);
            pc.graphics.drawRect(BrowserApp.popupX, BrowserApp.popupTop, BrowserApp.popupWidth, i_3);
            pc.setColor(13882323);
            pc.graphics.drawRect(BrowserApp.popupX + 1, BrowserApp.popupTop + 1, BrowserApp.popupWidth - 2, i_3 - 2);
            pc.graphics.drawLine(BrowserApp.popupX + 1, BrowserApp.popupContentTop,
                    BrowserApp.popupX + BrowserApp.popupWidth - 1, BrowserApp.popupContentTop);
            if (s2.totalHeight > BrowserApp.popupHeight) {
                //滚动位置指示三角
                int visible = BrowserApp.popupHeight - i_1;
                // The marker moves from the top of the body to its bottom as scrollTop goes from 0
                // to totalHeight - visible.
                int n_6 = s2.scrollTop * visible / (s2.totalHeight - visible);
                pc.setColor(6908265);
                int n_7 = BrowserApp.popupX + BrowserApp.popupWidth - 2;
                int n_8 = BrowserApp.popupContentTop + n_6;
                pc.graphics.fillTriangle(n_7 - 2, n_8, n_7 + 1, n_8 + 3, n_7 + 1, n_8 - 3);
            }
        }
    }

    /**
     * 绘制侧边分页标签
     */
    private void paintSideTabs(PaintContext g, PageState array) {
        g.save();
        g.saveClip();
        try {
            int b_5 = app.colors[21];
            byte content_right = BrowserApp.tabWidth;
            int content_height = BrowserApp.contentHeight;
            int top = BrowserApp.contentTop;
            
            //填充背景
            g.setColor(b_5);
            g.graphics.fillRect(0, top, content_right, content_height);
            
            int item_top = top + 2;
            int selected_top = -1;//选中标签的顶部位置
            int selected_tile_height = -1;//选中标签的高度
            Image selected_image = null;

            int shadow_color = app.colors[25];
            int topLight = b_5 | 0x10101;
            int bottomDark = app.colors[26];
            
            if (array.events != null) {
                int i2 = array.events.size();
                for (int i1 = 0; i1 < i2 && item_top <= top + content_height; i1++) {
                    Object[] tile;
                    Image title_image;
                    if ((tile = (Object[]) array.events.elementAt(i1))[1] != null 
                        && (title_image = (Image) tile[1]) != null) {
                        int scaled_tile_height = title_image.getHeight() + 4;
                        
                        // The selected tab is only remembered here. It is painted after the loop,
                        // so its highlight and border lie over its neighbours.
                        if (array.selectedTab == i1) {
                            //选中标签最后绘制
                            selected_top = item_top;
                            selected_tile_height = scaled_tile_height;
                            selected_image = title_image;
                        } else {
                            // Shift binds after subtraction, so the image is centered in the strip
                            // as (stripWidth - imageWidth) / 2.
                            int x = content_right - title_image.getWidth() >> 1;
                            g.graphics.drawImage(title_image, x, item_top + 2 + 1, Graphics.TOP | Graphics.LEFT);
                            
                            //分隔线
                            int bottom = item_top + scaled_tile_height;
                            g.setColor(shadow_color);
                            g.graphics.drawLine(1, bottom, content_right + 1, bottom);
                            
                            g.setColor(bottomDark);
                            g.graphics.drawLine(1, bottom + 1, content_right + 1, bottom + 1);
                        }
                        item_top += scaled_tile_height;
                    }
                }
                
                int state = BrowserApp.pageBackground;
                if (item_top != -1) {
                    //绘制选中标签的背景和图像
                    g.setColor(state);
                    g.graphics.fillRect(0, selected_top, content_right, selected_tile_height);
                    if (selected_image != null) {
                        int x = content_right - selected_image.getWidth() >> 1;
                        g.graphics.drawImage(selected_image, x, selected_top + 2 + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            
                //选中标签的边框
                g.setColor(topLight);
                g.graphics.drawLine(1, selected_top - 1, content_right - 1, selected_top - 1);
                g.graphics.drawLine(1, selected_top + selected_tile_height + 1, content_right, selected_top + selected_tile_height + 1);
                g.graphics.drawLine(content_right - 1, selected_top, content_right - 1, BrowserApp.contentTop);
                g.graphics.drawLine(content_right - 1, selected_top + selected_tile_height, content_right - 1, BrowserApp.contentTop + BrowserApp.contentHeight);
                
                g.setColor(shadow_color);
                g.graphics.drawLine(1, selected_top, content_right, selected_top);
                g.graphics.drawLine(1, selected_top + selected_tile_height, content_right, selected_top + selected_tile_height);
                g.graphics.drawLine(content_right, selected_top, content_right, BrowserApp.contentTop);
                g.graphics.drawLine(content_right, selected_top + selected_tile_height, content_right, BrowserApp.contentTop + BrowserApp.contentHeight);
                
                g.setColor(state);
                g.graphics.drawLine(content_right, selected_top, content_right, selected_top + selected_tile_height);
                g.graphics.drawLine(content_right + 1, BrowserApp.contentTop, content_right + 1, BrowserApp.contentTop + BrowserApp.contentHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            g.restoreClip();
            g.restore();
        }
    }

    /**
     * 绘制当前页面内容
     */
    public final void paintPage(PaintContext pc) {
        PageState activePage;
        if ((activePage = this.getHistoryPage()) == null) {
            return;
        }
        PageState activePage2;
        if ((activePage2 = this.resolveCurrentPage()) == null) {
            return;
        }
        activePage2.scrollTop = activePage2.offset;
        int index = 0;
        int y_1 = -activePage2.scrollTop + BrowserApp.contentTop;
        if (activePage2.viewType == -9) {
            //横向滚动
            index = -activePage2.scrollLeft;
        }
        if (activePage2.pair != null) {
            index += activePage2.pair[0];
        }
        pc.setOrigin(index, y_1);
        try {
            this.paintPageBody(pc, activePage2, true, 0, BrowserApp.contentTop, BrowserApp.contentWidth, BrowserApp.contentHeight);
        } catch (Exception ex) {
            return;
        } finally {
            // Side tabs are drawn in finally, so they still appear when the body throws.
            if (activePage != null && activePage.isTabbed()) {
                this.paintSideTabs(pc, activePage);
            }
            // With smooth scrolling on, repaints keep being requested until scrollTop catches up
            // with offset.
            if (activePage2 != null && activePage2.scrollTop != activePage2.offset && Prefs.smoothScroll) {
                this.requestFullRepaint();
            }
        }
    }

    /**
     * 绘制页面元素
     */
    private final void paintPageBody(PaintContext canvas, PageState page,
                                     boolean bool, int content_left, int top,
                                     int content_width, int content_height) {
        page.flushStreams();
        if (page.body != null) {
            // The shared text buffer starts at bufferSize characters and is created on the first
            // paint.
            if (PageView.charBuffer == null) {
                PageView.charBuffer = new char[PageView.bufferSize];
            }
            int n15 = BrowserApp.pageBackground;
            if (bool) {
                canvas.setColor(n15);
                canvas.graphics.fillRect(content_left, top, content_width, content_height);
            }
            canvas.setColor(0);
            canvas.setFont(page.font != null ? page.font : this.app.font);
            canvas.setStrokeStyle(Graphics.SOLID);
            short[] computeRange = this.computeRange(page, content_height);
            // The current scroll position and visible lines are stored as the hints that
            // computeRange uses on the next paint.
            page.lastScrollTop = page.scrollTop;
            short firstLine = page.firstVisibleLine = computeRange[0];
            short lastLine = page.lastVisibleLine = computeRange[1];
            short firstItem = computeRange[2];
            short lastItem = computeRange[3];
            //绘制有背景色的行
            canvas.save();
            for (int n29 = firstLine; n29 <= lastLine; n29++) {
                int color;
                if ((color = page.lineColors[n29]) != n15) {
                    int lineBottom = n29 == page.lineCount - 1 ? page.totalHeight : page.stack[n29 + 1];
                    canvas.setColor(color);
                    canvas.fillRect(0, page.stack[n29], content_width, lineBottom - page.stack[n29]);
                }
            }
            canvas.restore();
            int height = canvas.graphics.getFont().getHeight();
            int state;
            // Painting stops at the first item whose visibility is 1. Items with state -1 or 2 are
            // skipped without stopping.
            for (int j = firstItem; j <= lastItem && (state = ArrayUtil.visibility(page, j, height, content_height)) != 1; j++) {
                // When bool is false, only the focused and previously focused items are repainted.
                if (state != -1 && state != 2 && (bool || page.anchorIndex == j || page.previousAnchorIndex == j)) {
                    try {
                        byte attribute = page.kinds[j];
                        byte flag = page.flags[j];
                        switch (attribute) {
                        case -122:
                        case -121:
                            break;
                        case -120:
                            ElementPainter.paint(canvas, page, j, this.app.colors[10]);
                            break;
                        case 0:
                            paintText(j, page, canvas, this.app);
                            break;
                        case 4:
                            if (flag == 0) {
                                paintText(j, page, canvas, this.app);
                                break;
                            }
                            if (flag == 6) {
                                paintImage(j, page, canvas);
                            }
                            break;
                        case 6:
                            paintImage(j, page, canvas);
                            break;
                        case 12: {
                            //表单控件
                            if (flag == 7) {
                                break;
                            }
                            short itemIndex = page.itemIndices[j];
                            ListItem item = (ListItem) page.queue.elementAt(itemIndex);
                            switch (flag) {
                            case -120:
                                this.paintLinkItem(j, item, page, canvas);
                                break;
                            case 0:
                            case 1: {
                                //单行输入框
                                String text = item.label;
                                canvas.save();
                                short left = page.offsets[j];
                                int itemTop = page.tops[j];
                                canvas.setColor(16777215);
                                canvas.fillRect(left, itemTop, page.lengths[j], page.heights[j]);
                                if (text != null && text.length() > 0) {
                                    canvas.setColor(0);
                                    int maxWidth = page.lengths[j] - 10;
                                    int fit = ArrayUtil.fitChars(text, maxWidth, canvas.graphics.getFont());
                                    String shown;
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
                                    canvas.drawText(shown, left + 5, itemTop, page.lengths[j] - 10, page.heights[j], 1, 2);
                                }
                                canvas.drawGradientFrame(left, itemTop, page.lengths[j], page.heights[j], new int[]{borderColors[0], borderColors[1]},
                                        new int[]{borderColors[2], borderColors[1]}, true);
                                canvas.restore();
                                break;
                            }
                            case 2:
                                //复选框
                                canvas.drawImage(item.checked ? ListItem.checkedBox : ListItem.uncheckedBox, page.offsets[j], page.tops[j], 0);
                                break;
                            case 3:
                                //单选框
                                canvas.drawImage(item.checked ? ListItem.radioOn : ListItem.radioOff, page.offsets[j], page.tops[j], 0);
                                break;
                            case 6:
                                break;
                            case 8:
                                paintImage(j, page, canvas);
                                break;
                            case 14: {
                                //下拉选择框
                                canvas.save();
                                boolean focused = j == page.anchorIndex;
                                String selected = null;
                                if (item.flags[0] == 0 && item.selection[0] >= 0 && item.selection[0] < item.options.size()) {
                                    Object[] choice = (Object[]) item.options.elementAt(item.selection[0]);
                                    selected = (String) choice[0];
                                }
                                if (focused) {
                                    canvas.setColor(this.app.colors[9]);
                                } else {
                                    canvas.setColor(16777215);
                                }
                                canvas.fillRect(page.offsets[j], page.tops[j], page.lengths[j], page.heights[j]);
                                short left = page.offsets[j];
                                int itemTop = page.tops[j];
                                int right = page.offsets[j] + page.lengths[j];
                                int bottom = page.tops[j] + page.heights[j];
                                int buttonX = right - 20;
                                canvas.setColor(buttonColors[4]);
                                canvas.drawLine(left + 1, itemTop + 1, buttonX - 1, itemTop + 1);
                                canvas.drawLine(left + 1, itemTop + 1, left + 1, bottom - 1);
                                canvas.setColor(buttonColors[0]);
                                canvas.fillRect(buttonX, itemTop, 20, page.heights[j]);
                                canvas.setColor(buttonColors[1]);
                                canvas.drawRect(page.offsets[j], page.tops[j], page.lengths[j], page.heights[j]);
                                canvas.drawLine(buttonX, itemTop, buttonX, bottom);
                                //下拉箭头
                                int centerX = buttonX + (right - buttonX >> 1);
                                int centerY = itemTop + (bottom - itemTop >> 1);
                                // fillTriangle goes to the raw Graphics, so the context's
                                // translation is added by hand.
                                canvas.graphics.fillTriangle(centerX + canvas.originX, centerY + 2 + canvas.originY,
                                        centerX - 4 + canvas.originX, centerY - 2 + canvas.originY,
                                        centerX + 4 + canvas.originX, centerY - 2 + canvas.originY);
                                if (selected != null && selected.length() > 0) {
                                    int fit = ArrayUtil.fitChars(selected, buttonX - left - 10, canvas.graphics.getFont());
                                    String shown;
                                    if (fit != selected.length()) {
                                        shown = ArrayUtil.concat(selected.substring(0, fit), "..");
                                    } else {
                                        shown = selected;
                                    }
                                    if (focused) {
                                        canvas.setColor(-1);
                                    } else {
                                        canvas.setColor(0);
                                    }
                                    canvas.drawText(shown, page.offsets[j] + 5, page.tops[j], buttonX - left - 10, page.heights[j], 1, 2);
                                }
                                canvas.restore();
                                break;
                            }
                            case 18: {
                                //多行输入框
                                String text = item.label;
                                byte rows = item.flags[0];
                                canvas.save();
                                short left = page.offsets[j];
                                int itemTop = page.tops[j];
                                int bottom = page.tops[j] + page.heights[j];
                                canvas.setColor(16777215);
                                canvas.fillRect(left, itemTop, page.lengths[j], page.heights[j]);
                                if (text != null && text.length() > 0) {
                                    canvas.setColor(0);
                                    int lineY = itemTop;
                                    // Each row gets heights / rows pixels. The text is split
                                    // greedily to fit the width, and whatever does not fit in the
                                    // rows is not shown.
                                    int lineHeight = page.heights[j] / rows;
                                    String rest = text;
                                    for (int row = 0; row < rows && lineY <= bottom; row++) {
                                        int fit = ArrayUtil.fitChars(rest, page.lengths[j] - 5, canvas.graphics.getFont());
                                        canvas.drawText(rest.substring(0, fit), left + 5, lineY, page.lengths[j] - 5, lineHeight, 1, 2);
                                        if (fit == rest.length()) {
                                            break;
                                        }
                                        lineY += lineHeight;
                                        rest = rest.substring(fit, rest.length());
                                    }
                                }
                                canvas.drawGradientFrame(left, itemTop, page.lengths[j], page.heights[j], new int[]{borderColors[0], borderColors[1]},
                                        new int[]{borderColors[2], borderColors[1]}, true);
                                canvas.restore();
                                break;
                            }
                            default: {
                                //按钮
                                String label = item.label;
                                canvas.save();
                                int[] colors = {gradientColors[0], gradientColors[5], gradientColors[6], gradientColors[7]};
                                short buttonWidth = page.lengths[j];
                                int buttonHeight = page.heights[j];
                                // A new gradient image is built for every button on every paint.
                                Image image = Image.createImage(buttonWidth, buttonHeight);
                                PaintContext imageContext = new PaintContext(image.getGraphics());
                                int half = buttonHeight >> 1;
                                int rest = buttonHeight - half;
                                imageContext.fillSplitRect(colors[0], colors[1], 0, 0, buttonWidth, half, 0, false);
                                imageContext.fillSplitRect(colors[2], colors[3], 0, half, buttonWidth, rest, 0, false);
                                canvas.drawImage(image, page.offsets[j], page.tops[j], Graphics.TOP | Graphics.LEFT);
                                canvas.setColor(0);
                                canvas.drawRect(page.offsets[j], page.tops[j], page.lengths[j], page.heights[j]);
                                canvas.restore();
                                if (label != null) {
                                    canvas.setColor(3552822);
                                    canvas.drawText(label, page.offsets[j], page.tops[j], page.lengths[j], page.heights[j], 2, 2);
                                }
                                break;
                            }
                            }
                            break;
                        }
                        case 27:
                            //分隔线
                            canvas.save();
                            canvas.setColor(0);
                            canvas.setStrokeStyle(Graphics.DOTTED);
                            canvas.drawLine(0, page.tops[j], content_width, page.tops[j]);
                            canvas.restore();
                            break;
                        case 44:
                            this.paintOptionItem(j, page, canvas);
                            break;
                        default:
                            canvas.drawRect(page.offsets[j], page.tops[j], page.lengths[j], page.heights[j]);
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
    private static final void paintText(int n, PageState log, PaintContext dev, BrowserApp m6) {
        char[] buffer = PageView.charBuffer;
        try {
            int n3 = log.dataOffsets[n];
            if (log.flags[n] == 0) {
                n3 += 4;
            }
            int b = ArrayUtil.readInt(log.body, n3);
            n3 += 4;
            n3 += 4;
            int b2 = ArrayUtil.readInt(log.body, n3);
            n3 += 4;
            boolean j_1 = n == log.anchorIndex;
            int a2 = ArrayUtil.readShort(log.body, n3);
            n3 += 2;
            int n10;
            try {
                n10 = ArrayUtil.readChars(log.body, n3, a2, buffer, 0);
            } catch (Exception ex2) {
                buffer = new char[a2];
                n10 = ArrayUtil.readChars(log.body, n3, a2, buffer, 0);
            }
            int[] a3;
            // The break table's first entry is the segment count. Each following entry is the
            // character offset where a line ends. A single segment draws as one string.
            if ((a3 = log.getSlot(ArrayUtil.readShort(log.body, n3 + a2))) == null) {
                return;
            }
            Font font;
            int h_9 = (font = dev.graphics.getFont()).getHeight();
            Font font2 = null;
            if (b2 >= 0 && log.fonts != null && b2 < log.fonts.size()) {
                font2 = (Font) log.fonts.elementAt(b2);
            }
            if (font2 != null) {
                dev.setFont(font2);
                h_9 = font2.getHeight();
            }
            Font measureFont = font2 != null ? font2 : font;
            if (a3.length <= 1) {
                if (j_1) {
                    dev.setColor(m6.colors[12]);
                    dev.fillRect(log.offsets[n] - 1, log.tops[n], measureFont.charsWidth(buffer, 0, n10) + 2, h_9);
                    b = m6.colors[11];
                }
                dev.setColor(b);
                dev.drawText(new String(buffer, 0, n10), log.offsets[n], log.tops[n], Graphics.TOP | Graphics.LEFT);
            } else {
                dev.setColor(b);
                int n11 = -log.offsets[n];
                int h_10 = -log.tops[n];
                int line = log.lineIndex[n];
                int b3 = 0;
                for (int n12 = 1; n12 < a3[0]; n12++) {
                    line++;
                    if (j_1) {
                        dev.setColor(m6.colors[12]);
                        dev.fillRect(n11 - 1, h_10, measureFont.charsWidth(buffer, b3, a3[n12] - b3) + 2, h_9);
                        dev.setColor(m6.colors[11]);
                    }
                    dev.drawText(new String(buffer, b3, a3[n12] - b3), n11, h_10, Graphics.TOP | Graphics.LEFT);
                    b3 = a3[n12];
                    // Continuation lines start at the left margin, on the y of the next layout
                    // line.
                    n11 = Metrics.margin;
                    h_10 = log.stack[line];
                }
            }
            if (font2 != null) {
                dev.setFont(font);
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
            int n2 = page.dataOffsets[index];
            if (page.kinds[index] == 4) {
                n2 += 4;
            }
            int j_3 = ArrayUtil.readInt(page.body, n2);
            // The item stores an image slot, which maps to an index in images. A missing or
            // out-of-range index draws a placeholder box with the "no image" caption.
            short qIdx = page.imageSlots[j_3];
            short width = page.lengths[index];
            int height = page.heights[index];
            Image image = null;
            if (qIdx >= 0 && qIdx < page.images.size()) {
                image = (Image) page.images.elementAt(qIdx);
            }
            if (image != null && width > 0 && height > 0) {
                pc.drawImage(image, page.offsets[index], page.tops[index], Graphics.TOP | Graphics.LEFT);
            } else if (width > 0 && height > 0) {
                int n9 = 6591981;
                int textColor = 16777215;
                String noImageStr = WebClient.uiStrings[22];
                Font font;
                int n10 = (font = pc.graphics.getFont()).stringWidth(noImageStr);
                int textHeight = font.getHeight();
                pc.setColor(n9);
                pc.setClipRect(page.offsets[index], page.tops[index], width + 1, height + 1);
                pc.drawRect(page.offsets[index], page.tops[index], width, height);
                pc.fillRect(page.offsets[index], page.tops[index], n10 + 2, textHeight);
                pc.setColor(textColor);
                pc.drawText(noImageStr, page.offsets[index], page.tops[index], Graphics.TOP | Graphics.LEFT);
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
    private final void paintLinkItem(int int_0, ListItem listItem, PageState s, PaintContext canvas_1) {
        canvas_1.save();
        short int_2 = s.offsets[int_0];
        int int_3 = s.tops[int_0];
        canvas_1.setColor(16777215);
        canvas_1.fillRect(int_2, int_3, s.lengths[int_0], s.heights[int_0]);
        int j = int_2;
        String string = "";
        String s2 = null;
        try {
            string = ArrayUtil.bytesToString(listItem.flags);
            String string2 = ArrayUtil.bytesToString(listItem.name);
            Image image2 = null;
            if (string2.equals("ext:uip")) {
                image2 = ArrayUtil.uipIcon;
                s2 = BrowserApp.uipLabel;
            } else if (string2.equals("keyword")) {
                Image image3;
                image2 = (image3 = this.app.getKeywordIcon()) != null && this.app.keywordIndex != -1 ? image3 : ArrayUtil.keywordIcon;
                s2 = BrowserApp.keywordLabel;
            }
            if (image2 != null) {
                canvas_1.saveClip();
                canvas_1.setClipRect(int_2, int_3, s.lengths[int_0], s.heights[int_0]);
                canvas_1.drawImage(image2, int_2 + 5, int_3 + (s.heights[int_0] - image2.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                j += image2.getWidth() + 5;
                image2.getWidth();
                canvas_1.restoreClip();
            }
        } catch (Exception ex) {}
        String label = s2;
        if (s2 == null || s2.length() <= 0) {
            label = string;
        }
        canvas_1.setColor(0);
        int n = s.lengths[int_0] - 10;
        int fit = ArrayUtil.fitChars(label, n, canvas_1.graphics.getFont());
        String shown;
        if (fit != label.length()) {
            shown = ArrayUtil.concat(label.substring(0, fit), "..");
        } else {
            shown = label;
        }
        canvas_1.drawText(shown, j + 5, int_3, s.lengths[int_0] - (j + 5 - int_2), s.heights[int_0], 1, 2);
        canvas_1.drawGradientFrame(int_2, int_3, s.lengths[int_0], s.heights[int_0], new int[]{borderColors[0], borderColors[1]},
                new int[]{borderColors[2], borderColors[1]}, true);
        canvas_1.restore();
    }

    /**
     * 绘制折叠项
     */
    private void paintOptionItem(int n, PageState s_3, PaintContext dev) {
        dev.save();
        try {
            short a = s_3.offsets[n];
            int y = s_3.tops[n];
            short lengths = s_3.lengths[n];
            int counts = s_3.heights[n];
            boolean b = s_3.anchorIndex == n;
            short widths = s_3.itemIndices[n];
            MenuItem tab = (MenuItem) s_3.tabs.elementAt(widths);
            int n34 = app.colors[22];
            int n35 = app.colors[23];
            int n36 = app.colors[24];
            int n37 = counts >> 1;
            int n38 = counts - n37;
            if (tab.visible == 1) {
                dev.setColor(n35);
                dev.fillRect(a, y, lengths, n37);
                dev.setColor(n36);
                dev.fillRect(a, y + n37, lengths, n38);
                dev.setColor(n34);
                dev.drawRect(a, y, lengths, counts);
            }
            dev.setColor(tab.visible == 1 ? 16775930 : 0);
            Image i_6;
            int n39 = (i_6 = tab.state == 0 ? ArrayUtil.collapsedIcon : ArrayUtil.expandedIcon) == null ? 0 : i_6.getWidth();
            int n40 = i_6 == null ? 0 : i_6.getHeight();
            Font font = dev.graphics.getFont();
            int n43 = lengths - font.stringWidth("  ..") - n39;
            int n44 = 0;
            int n47 = 0;
            int n45 = 0;
            int n46 = 0;
            if (tab != null) {
                int n48 = a;
                int n49 = lengths;
                String s_4;
                if (tab.visible == 1) {
                    s_4 = tab.label;
                } else {
                    s_4 = tab.label;
                    Image image;
                    if ((image = tab.state == 0 ? ArrayUtil.uncheckedIcon : ArrayUtil.checkedIcon) != null) {
                        n44 = image.getWidth();
                        n47 = image.getHeight();
                        n45 = n48 + 1;
                        n46 = y + (counts - n47 >> 1);
                        n48 += n44 + 2;
                        n49 -= n44 + 2;
                        dev.drawImage(image, n45, n46, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (s_4 != null) {
                    dev.drawText(ArrayUtil.truncate(s_4, n43, font, null), n48 + 4, y, n49 - 8, counts, 1, 2);
                }
            }
            if (tab.visible == 1 && i_6 != null) {
                dev.drawImage(i_6, a + lengths - n39 - 4, y + (counts - n40 >> 1), Graphics.TOP | Graphics.LEFT);
            }
            // Option items that show a check icon draw the focus ring around that icon rather than
            // the whole row.
            if (b && tab.visible != 1) {
                this.paintFocusRing(dev, n45 + 1, n46 + 1, n44 - 2, n47 - 2);
            }
        } catch (Exception ex2) {
            return;
        } finally {
            dev.restore();
        }
    }

    private boolean isSuspended() {
        if (this.kind > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasDialog() {
        return this.isSuspended();
    }

}
