/*
 * Builds and runs a cascading pop-up menu for a J2ME canvas: items form a tree under a hidden root
 * and are also kept in a flat list, whose positions are what selectedIndex holds. Painting walks
 * from the selected item up to the top level and draws one column per level, outermost first, so
 * each submenu opens beside its parent's selected row. Key and pointer input move the selection
 * within that tree; a leaf choice closes the menu and hands its command byte to the owning
 * BrowserApp. show must run before dismiss, because show saves the page's soft-key commands and
 * dismiss restores them.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class CascadeMenu {

    /**
     * Flat list of every item in insertion order; the hidden root is not in it, so index 0 is the
     * first item added.
     */
    private Vector items = null;
    private BrowserApp owner = null;
    private PageView navigator = null;
    /**
     * Soft-key commands that were on the page when show ran, put back by dismiss.
     */
    private Action savedLeftCommand = null;
    private Action savedRightCommand = null;
    /**
     * Mode 1 uses the externally set origin and lets KEY_NUM1 close the menu; a negative mode is
     * passed along to runCommand with the chosen command.
     */
    private byte mode = 0;
    int selectedIndex = 0;
    /**
     * Set to 1 by show and back to 0 by dismiss.
     */
    byte active = 0;
    private MenuItem root = null;
    /**
     * Package-visible so a caller can place the menu; paint overwrites both values unless mode is
     * 1.
     */
    int originX = -1;
    int originY = -1;
    /**
     * Drawing cursor shared by paint and drawColumn: each column starts where the previous one
     * left it.
     */
    private int drawX = -1;
    private int drawY = -1;
    /**
     * Static, and overwritten on every column drawn with the width of a fixed sample string in the
     * current font.
     */
    public static int minWidth = 60;

    public CascadeMenu(int capacity, BrowserApp controller) {
        // Delegates with an initial list capacity of 40 and mode 0.
        this(40, (byte)0, controller);
    }

    public CascadeMenu(int capacity, byte mode, BrowserApp controller) {
        this.owner = controller;
        // The root is a sentinel parent for top-level items; it is never drawn or selectable.
        this.root = new MenuItem();
        this.root.label = "root";
        this.items = new Vector(capacity);
        this.mode = mode;
    }

    /**
     * Appends the item as the last child of parent, or of the root when parent is null. It also
     * adds the item to the flat list, whose positions are the indices used by selectedIndex.
     */
    public final MenuItem addItem(String text, byte action, MenuItem parent) {
        MenuItem item = new MenuItem();
        item.label = text;
        item.command = action;
        if (parent == null) {
            parent = this.root;
        }
        item.parent = parent;
        MenuItem lastChild;
        if (parent.firstChild != null) {
            lastChild = parent.firstChild;
            while (true) {
                if (lastChild.next != null) {
                    lastChild = lastChild.next;
                } else {
                    lastChild.next = item;
                    break;
                }
            }
        } else {
            parent.firstChild = item;
        }

        // The flat-list index is the item's creation order, regardless of where it sits in the
        // tree.
        this.items.addElement(item);
        return item;
    }

    /**
     * Unless mode is 1, the menu is anchored at the bottom-left corner of the page area, above the
     * soft-key bar. In mode 1 it uses the externally set originX and originY.
     */
    public final void paint(PaintContext context) {
        if (this.mode != 1) {
            this.originX = 0;
            this.originY = BrowserApp.contentTop + BrowserApp.contentHeight;
        }

        int index;
        MenuItem entry;
        if (items != null && items.size() != 0) {
            index = items.size();

            for (int i = 0; i < index; ++i) {
                MenuItem item = (MenuItem) items.elementAt(i);
                // Clearing geometry marks every item as undrawn; findItemAt relies on width <= 0
                // to skip rows that this paint did not lay out.
                item.height = -1;
                item.width = -1;
                item.y = -1;
                item.x = -1;
            }
        }

        this.drawX = this.originX;
        this.drawY = this.originY;
        index = this.selectedIndex;
        Stack stack = new Stack();
        entry = null;
        // An out-of-range selection falls back to the first item, so an empty list would fail
        // here.
        if (index >= 0 && index < this.items.size()) {
            entry = (MenuItem) this.items.elementAt(index);
        } else {
            entry = (MenuItem) this.items.elementAt(0);
        }

        // Pushing from the selected item up to its top-level ancestor, then popping, draws the
        // top-level column first and the selected item's own column last, on top.
        do {
            stack.push(entry);
        } while ((entry = entry.parent) != null && entry != this.root);

        while (stack.size() != 0) {
            this.drawColumn((MenuItem) stack.pop(), context);
        }
    }

    //按列绘制
    private final void drawColumn(MenuItem start, PaintContext context) {
        // start is the item to highlight; its whole sibling list, taken from its parent, becomes
        // the column.
        MenuItem parent = start.parent;
        MenuItem child = parent.firstChild;
        Vector children = new Vector(8);
        int maxWidth = 0;
        // Sentinel meaning no row selected; it is replaced because start is always among its
        // parent's children.
        int selectedRow = 99999;

        Font font;
        int fontHeight;
        for (fontHeight = (font = context.graphics.getFont()).getHeight(); child != null; child =
                child.next) {
            int width = font.stringWidth(child.label);
            if (maxWidth < width) {
                maxWidth = width;
            }
            if (child == start) {
                selectedRow = children.size();
            }
            children.addElement(child);
        }

        minWidth = font.stringWidth("\u7f2c\u7f2c\u7f2c ");
        if (maxWidth < minWidth) {
            maxWidth = minWidth;
        }
        // Adds 10 pixels of horizontal padding and 4 of vertical padding per row.
        maxWidth += 10;
        fontHeight += 4;
        boolean scrollable = false;
        int size = children.size();
        int totalHeight;
        // A column taller than the screen scrolls: it shows maxVisible - 1 rows plus half a row
        // above and below for the arrows. Example: screenHeight 320, row height 20, 20 children:
        // total 400 > 320, maxVisible 16, drawCount 15, columnHeight 320.
        if ((totalHeight = fontHeight * size) > BrowserApp.screenHeight) {
            scrollable = true;
        }

        int maxVisible = BrowserApp.screenHeight / fontHeight;
        int drawCount = size;
        int columnHeight = totalHeight;
        if (scrollable) {
            drawCount = maxVisible - 1;
        }

        if (scrollable) {
            columnHeight = (drawCount + 1) * fontHeight;
        }

        if (scrollable) {
            // The flag is stored on the parent so findItemAt can later test for the arrow zones;
            // nothing here resets it to 0.
            start.parent.scrollable = 1;
        }

        // The top-level column grows upward from the origin; a submenu starts at the parent's
        // selected row and is pulled left by a quarter of its width, or by half on non-touch
        // devices, so it overlaps its parent.
        if (start.parent == this.root) {
            this.drawY -= columnHeight;
        } else {
            this.drawX -= maxWidth >> 2;
            if (!BrowserApp.isTouchDevice()) {
                this.drawX -= maxWidth >> 2;
            }

            if (this.drawY + columnHeight > BrowserApp.screenHeight) {
                this.drawY = BrowserApp.screenHeight - columnHeight;
            }
        }

        // Clamping right, then left, then top keeps the column on screen; if it is wider than the
        // screen, the left clamp wins.
        if (this.drawX + maxWidth > BrowserApp.screenWidth) {
            this.drawX = BrowserApp.screenWidth - maxWidth;
        }

        if (this.drawX < 0) {
            this.drawX = 0;
        }

        if (this.drawY < 0) {
            this.drawY = 0;
        }

        context.setColor(this.owner.palette[2]);
        context.graphics.fillRect(this.drawX, this.drawY, maxWidth, columnHeight);
        context.setColor(this.owner.palette[5]);
        context.graphics.drawRect(this.drawX, this.drawY, maxWidth, columnHeight);
        // The first color is drawn on the top and left inner edges and on the inner bottom and
        // right edges; the second color is drawn on the outer bottom and right edges, giving a
        // bevelled frame.
        int highlightColor = 15263976;
        int shadowColor = 13619151;
        int rightEdge = this.drawX + maxWidth;
        int bottomEdge = this.drawY + columnHeight;
        context.setColor(highlightColor);
        context.graphics.drawLine(this.drawX + 1, this.drawY + 1, rightEdge - 1, this.drawY + 1);
        context.graphics.drawLine(this.drawX + 1, this.drawY + 1, this.drawX + 1, bottomEdge - 1);
        context.graphics.drawLine(this.drawX + 2, this.drawY + 2, rightEdge - 2, this.drawY + 2);
        context.graphics.drawLine(this.drawX + 2, this.drawY + 2, this.drawX + 2, bottomEdge - 2);
        context.setColor(shadowColor);
        context.graphics.drawLine(this.drawX + 1, bottomEdge - 1, rightEdge - 1, bottomEdge - 1);
        context.graphics.drawLine(rightEdge - 1, this.drawY + 1, rightEdge - 1, bottomEdge - 1);
        context.setColor(highlightColor);
        context.graphics.drawLine(this.drawX + 2, bottomEdge - 2, rightEdge - 2, bottomEdge - 2);
        context.graphics.drawLine(rightEdge - 2, this.drawY + 2, rightEdge - 2, bottomEdge - 2);
        // Keeps the y of the selected row so the next column can start level with it.
        int savedY = this.drawY;
        context.setColor(0);
        int firstRow = 0;

        int arrowX;
        int arrowY;
        int row;
        if (scrollable) {
            // up arrow at the top of a scrolling column
            arrowX = this.drawX + (maxWidth >> 1);
            arrowY = this.drawY + (fontHeight >> 2);
            context.setColor(0);
            context.graphics.fillTriangle(arrowX, arrowY - 2, arrowX - 4, arrowY + 3, arrowX + 4, arrowY + 3);
            this.drawY += fontHeight >> 1;
            // Scrolls just far enough to keep the selected row as the last visible one. Example:
            // drawCount 15 and selectedRow 18 give firstRow 4, drawing rows 4 through 18.
            if (selectedRow - (drawCount - 1) > 0) {
                firstRow = selectedRow - (drawCount - 1);
            } else {
                firstRow = 0;
            }
        }

        for (row = firstRow; row < drawCount + firstRow; ++row) {
            //逐个绘制条目，如果是滚动的话，只绘制可以显示的条目
            MenuItem entry;
            (entry = (MenuItem) children.elementAt(row)).x = (short) this.drawX;
            entry.y = (short) this.drawY;
            entry.width = (short) maxWidth;
            entry.height = (short) fontHeight;
            if (row == selectedRow) {
                savedY = this.drawY;
                context.saveClip();
                context.fillSplitRect(this.owner.palette[4], this.owner.palette[3], this.drawX + 2, this.drawY + 2, maxWidth - 4, fontHeight - 3, 0, false);
                context.restoreClip();
            }

            if (row == selectedRow) {
                // Selected text is drawn in the background color so it stands out against the
                // highlight bar.
                context.setColor(this.owner.palette[2]);
            } else {
                context.setColor(0);
            }

            context.drawText(entry.label, this.drawX + 2, this.drawY, maxWidth - 2, fontHeight, 1, 2, false);
            if (entry.firstChild != null) {
                // submenu marker at the right edge
                int markerX = this.drawX - 4 + maxWidth;
                int markerY = this.drawY + (fontHeight >> 1);
                context.saveClip();
                if (row == selectedRow) {
                    context.setColor(this.owner.palette[2]);
                } else {
                    context.setColor(0);
                }

                // A right-pointing triangle marks items that have children.
                context.graphics.fillTriangle(markerX + 3, markerY, markerX - 2, markerY + 5, markerX - 2, markerY - 5);
                context.restoreClip();
            }

            this.drawY += fontHeight;
        }

        if (scrollable) {
            // down arrow at the bottom of a scrolling column
            context.setColor(0);
            arrowX = this.drawX + (maxWidth >> 1);
            arrowY = this.drawY + (fontHeight >> 2);
            context.setColor(0);
            context.graphics.fillTriangle(arrowX, arrowY + 2, arrowX - 4, arrowY - 2, arrowX + 4, arrowY - 2);
        }

        // Leaving the cursor at the selected row's y and just past this column's right edge places
        // the next, deeper column beside the selected row.
        this.drawY = savedY;
        this.drawX += maxWidth;
    }

    public final void handlePointer(int x, int y) {
        int hit = this.selectedIndex;
        Vector path = new Vector();
        MenuItem entry = null;
        if (hit >= 0 && hit < this.items.size()) {
            entry = (MenuItem) this.items.elementAt(hit);
        } else {
            entry = (MenuItem) this.items.elementAt(0);
        }

        // Builds the list of selected columns, deepest first.
        do {
            path.addElement(entry);
        } while ((entry = entry.parent) != null && entry != this.root);

        // Tries the deepest column first because it is painted last, on top; each miss drops to
        // the parent column, and hit stays -1 if no column matches.
        for (hit = -1; path.size() != 0
                && (hit = this.findItemAt((MenuItem) path.elementAt(0), x, y)) <= -1; path.removeElementAt(0)) {
        }

        if (hit == -1) {
            this.dismiss();
        } else if (hit == 998) {
            this.handleKey(Canvas.UP);
        } else if (hit == 999) {
            this.handleKey(Canvas.DOWN);
        } else {
            // A touch on a row selects it and then acts like FIRE: it opens the row's submenu or
            // runs its command.
            this.selectedIndex = hit;
            this.handleKey(Canvas.FIRE);
        }

    }

    // returns the item index under the point, 998 for the up arrow, 999 for the down arrow, or -1
    private final int findItemAt(MenuItem item, int x, int y) {
        MenuItem entry;
        // Only the first child's horizontal span is checked, because all rows of a column share x
        // and width; a column that was not drawn (x of -1) skips this check.
        if ((entry = item.parent.firstChild).x >= 0 && (x < entry.x || x > entry.x + entry.width)) {
            return -1;
        }

        boolean scrollable = item.parent.scrollable == 1;
        boolean topChecked = false;
        boolean bottomChecked = false;
        // The arrow zones are half of the owner font's height, measured without the 4-pixel row
        // padding that drawColumn adds.
        int arrowZone = this.owner.font.getHeight() >> 1;

        for (; entry != null && !bottomChecked; entry = entry.next) {
            // The up-arrow zone lies just above the first row that was drawn, which may not be the
            // first child when the column is scrolled.
            if (scrollable && !topChecked && entry.width > 0) {
                topChecked = true;
                if (y >= entry.y - arrowZone && y < entry.y) {
                    return 998;
                }
            }

            if (entry.width <= 0) {
                continue;
            }

            if (ArrayUtil.inRect(x, y, entry.x, entry.y, entry.width, entry.height)) {
                return this.items.indexOf(entry);
            }

            // The last drawn row is the one whose next sibling is missing or was not laid out; the
            // down-arrow zone lies just below it.
            if (scrollable && !bottomChecked && (entry.next == null || entry.next.width < 0)) {
                bottomChecked = true;
                int bottom = entry.y + entry.height;
                if (y >= bottom && y < bottom + arrowZone) {
                    return 999;
                }
            }
        }

        return -1;
    }

    public final void handleKey(int keycode) {
        switch (keycode) {
            case -7:
                this.dismiss();
                break;
            case -6:
            case Canvas.FIRE:
                if (!(this.selectedIndex <= this.items.size() - 1 && this.selectedIndex >= 0)) {
                    return;
                }

                MenuItem menuItem;
                byte command = (menuItem = (MenuItem) this.items.elementAt(this.selectedIndex)).command;
                // An item with children opens its submenu instead of running a command.
                if (menuItem.firstChild != null) {
                    this.moveLevel(1);
                    break;
                }

                // Dismissing before running the command puts the page's soft keys back first.
                this.dismiss();
                // A command of -128 closes the menu without running anything.
                if (command != -128) {
                    if (this.mode >= 0) {
                        this.owner.runCommand(command);
                    } else {
                        this.owner.runCommand(this.mode, command, null);
                    }
                }
                break;
            case Canvas.UP:
                this.moveSibling(-1);
                break;
            case Canvas.LEFT:
                this.moveLevel(-1);
                break;
            case Canvas.RIGHT:
                this.moveLevel(1);
                break;
            case Canvas.DOWN:
                this.moveSibling(1);
                break;
            case Canvas.KEY_NUM1:
                if (this.mode != 1) {
                    return;
                }

                this.dismiss();
        }

    }

    /**
     * A direction of 1 moves to the first child; -1 moves to the parent unless the item is already
     * top level; any other value does nothing.
     */
    private void moveLevel(int direction) {
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }

        MenuItem current = (MenuItem) this.items.elementAt(this.selectedIndex);
        if (direction == 1) {
            if (current.firstChild == null) {
                return;
            }

            this.selectedIndex = this.items.indexOf(current.firstChild);
        } else {
            if (direction != -1) {
                return;
            }

            if (current.parent == null || current.parent == this.root) {
                return;
            }

            this.selectedIndex = this.items.indexOf(current.parent);
        }

    }

    /**
     * Moves within the current sibling list and wraps at both ends: DOWN on the last item goes to
     * the first, and UP on the first goes to the last.
     */
    private void moveSibling(int direction) {
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }

        int target = -1;
        MenuItem current = (MenuItem) this.items.elementAt(this.selectedIndex);
        MenuItem sibling;
        if (direction == 1) {
            if (current.next != null) {
                target = this.items.indexOf(current.next);
            } else {
                target = this.items.indexOf(current.parent.firstChild);
            }
        } else if (direction == -1) {
            if (current == current.parent.firstChild) {
                for (sibling = current; sibling.next != null; sibling = sibling.next) {
                }

                this.selectedIndex = this.items.indexOf(sibling);
                return;
            }

            sibling = current.parent.firstChild;
            // Walks from the first sibling to find the item just before the current one.
            while (sibling.next != current) {
                sibling = sibling.next;
            }

            target = this.items.indexOf(sibling);
        }

        this.selectedIndex = target;
    }

    /**
     * Needs show to have run since the last dismiss, because navigator is cleared here and
     * dereferenced on the next call.
     */
    public final void dismiss() {
        this.selectedIndex = 0;
        this.active = 0;
        this.navigator.setCommands(this.savedLeftCommand, this.savedRightCommand);
        this.navigator = null;
    }

    public final void show(PageView navigator) {
        this.active = 1;
        this.navigator = navigator;
        this.savedLeftCommand = navigator.findLeftCommand();
        this.savedRightCommand = navigator.findRightCommand();
        // Keeps the page's left command but swaps the right one for the owner's default commands
        // while the menu is open.
        navigator.setCommands(this.savedLeftCommand, this.owner.defaultCommands);
    }
}
