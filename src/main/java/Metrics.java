/*
 * Lays out page content as a sequence of records in PageState. Each add or write call begins a
 * record (kind, body offset), writes its payload to the body stream through pageOut and gives it a
 * box through placeItem or wrapText, which advance a cursor and break lines. Link targets go to a
 * separate link stream, and text records carry their offsets. Font and color stacks decide how
 * each text record is drawn, and fonts are stored only as indexes into content.fonts. init must
 * run before any record is written. Records of unknown size set relayoutStart, and flushPending
 * later re-lays out from there by re-reading the body stream and overwriting each record's box in
 * place.
 */
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Lays out page records into PageState's parallel arrays and the body/link streams. It tracks a
 * cursor and the current line height; fonts are referred to by index into content.fonts.
 */
public final class Metrics {
    /**
     * The page being built. Every instance method reads or writes its parallel arrays at
     * content.topIndex, the record begun most recently.
     */
    private PageState content = null;

    /**
     * Holds Integer indexes into content.fonts. The constructor pushes the bottom entry, and
     * popFont never removes it.
     */
    private Stack fontStack = null;
    /**
     * Stays null until the first pushFont, and that null is what makes pushFont start from
     * baseFont. writeData stores its value in every text record.
     */
    private Integer currentFontIndex = null;
    private Font currentFont = null;
    public Font baseFont = null;
    private int textColor = 0;
    /**
     * The background color in effect. contrastColor compares text colors against it, and breakLine
     * and recordColor store it for each line.
     */
    private int currentColor = BrowserApp.defaultBackground;
    /**
     * Entries of 0 are placeholders that leave currentColor unchanged. popColor skips them when it
     * looks for the color to restore.
     */
    private Stack colorStack = null;
    private int defaultColor = BrowserApp.defaultBackground;
    /**
     * Only bit 0 is toggled here. writeData copies the whole value into each text record.
     */
    private int styleFlags = 0;
    private int linkColor = 1602765;

    /**
     * The width that text wraps at and that items are centered in. The constructor and replayFrom
     * replace it when content.viewSize is set.
     */
    public int contentWidth = BrowserApp.contentWidth;

    /**
     * X of the next item on the current line. breakLine resets it to margin, and recordGlyphBox
     * advances it by the item width plus padding.
     */
    private int cursorX = 0;
    /**
     * Top of the current line. breakLine moves it down by lineHeight plus spacing, and addAnchor
     * stores it.
     */
    public int cursorY = 2;
    public int viewHeight = 0; // visible height of a page with a site bar, set by PageLoader
    /**
     * Height of the tallest item on the current line. It only grows through updateLineHeight, and
     * breakLine resets it to 0.
     */
    private int lineHeight = 0;
    public static int margin = 3;
    public static int spacing = 3;
    public static int padding = 2;

    /**
     * Set by breakLine so that the next record begun becomes the first record of the new line,
     * through markPosition.
     */
    private boolean pendingMark = false;

    /**
     * Wraps content.bodyStream, and is created in init, so no record can be written before init.
     */
    private DataOutputStream pageOut = null;

    private DataOutputStream linkOut = null;

    /**
     * The entry opened by addEntry or by replay. While its state is 0, items placed get no width
     * or height.
     */
    private MenuItem currentTag = null;

    /**
     * Uses flag true and mode 0: system font and full content width.
     */
    public static Metrics create(PageState content) {
        return createWithMode(content, true, 0);
    }


    public static Metrics createWithFlag(PageState content, boolean flag) {
        return createWithMode(content, flag, 0);
    }


    /**
     * A null content throws an Exception, which sneakyThrow rethrows without a throws clause, so
     * callers receive the checked exception as it is.
     */
    public static Metrics createWithMode(PageState content, boolean flag, int mode) {
        try {
            if (content == null) {
                throw new Exception(" TypesetEngine Construct Null ");
            }
            return new Metrics(content, flag, mode);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * With flag false only content is stored. fontStack, colorStack and baseFont stay null and
     * contentWidth keeps its field default.
     */
    private Metrics(PageState content, boolean flag, int mode) {
        this.content = content;
        if (flag) {
            // Mode 0 uses the system font and full width, other modes the main font and the
            // popup text width. viewSize[0], when present, overrides the width.
            this.content.font = mode == 0 ? ArrayUtil.getSystemFont() : ArrayUtil.mainFont;
            this.fontStack = new Stack();
            this.colorStack = new Stack();
            if (mode == 0) {
                this.baseFont = this.content.font;
            } else {
                this.baseFont = ArrayUtil.mainFont;
            }
            // The page's base color starts both the current color and the fallback stored in
            // defaultColor.
            this.currentColor = this.defaultColor = this.content.baseColor;
            if (mode == 0) {
                this.contentWidth = BrowserApp.contentWidth;
            } else {
                this.contentWidth = BrowserApp.popupTextWidth;
            }
            if (this.content.viewSize != null) {
                this.contentWidth = this.content.viewSize[0];
            }
            int size = this.baseFont.getSize();
            // Pushes the bottom font entry: the base font's face and style at its own size. This
            // is the entry that popFont keeps.
            this.pushFont(0, 0, size);
            // The first color entry, so popColor has a color to fall back to before
            // defaultBackground.
            this.colorStack.push(new Integer(this.currentColor));
        }
    }

    /**
     * The link stream starts at one eighth of capacity (4096 gives 512). Capacities above 2048
     * double the initial array and stack sizes.
     */
    public final void init(int capacity, int slotCount) {
        // Initial capacities for the record arrays and the line arrays. Pages of more than 2048
        // start at twice these sizes, for example 128 and 64.
        int listSize = 64;
        int halfSize = 32;
        if (content != null) {
            content.pageLength = capacity;
            if (content.pageLength > 2048) {
                listSize = 128;
                halfSize = 64;
            }
            content.growArrays(listSize);
            content.growLineArrays(halfSize);
            content.imageTotal = (short) slotCount;
            content.images = new Vector(slotCount);
            content.imageUrls = new Vector(slotCount);
            // One entry more than slotCount, sized from slotCount as the image vectors are.
            content.imageRecords = PageState.resizeShortArray(null, slotCount + 1);
            content.imageSlots = PageState.resizeShortArray(null, slotCount + 1);
            content.markers = new Vector();

            content.items = new Vector(listSize >> 1);
            // The body buffer starts at the full capacity, and the link buffer at capacity >> 3.
            content.bodyStream = new ExposedByteArrayOutputStream(capacity);
            content.linkStream = new ExposedByteArrayOutputStream(capacity >> 3);

            // Clears every text slot so that slot numbers left from an earlier layout are not
            // reused.
            ArrayUtil.fill(content.slots, (short) 0);
        }
        // The streams created above are wrapped here. writeData, addLinkTargetWithId, addImage and
        // addSubmit all write through pageOut or linkOut.
        pageOut = new DataOutputStream(content.bodyStream);
        linkOut = new DataOutputStream(content.linkStream);
    }

    /**
     * Returns the fonts index of an equal font, or of one with the same face, style and size.
     * Otherwise the font is appended and its new index, the old size, is returned. Returns -1 when
     * the font or fonts is null.
     */
    private int findFontIndex(Font font) {
        // indexOf finds an equal font first. The attribute loop below catches distinct Font
        // objects with the same face, style and size, so one font is never stored twice.
        if (font == null || content.fonts == null) return -1;

        int index;
        if ((index = content.fonts.indexOf(font)) != -1) return index;

        int size = content.fonts.size();
        for (int i = 0; i < size; i++) {
            Font candidate = (Font) content.fonts.elementAt(i);
            if (font.getFace() == candidate.getFace()
                            && font.getStyle() == candidate.getStyle()
                            && font.getSize() == candidate.getSize()) {
                return i;
            }
        }

        // With three fonts stored, a new font is appended at index 3 and 3 is returned.
        content.fonts.addElement(font);
        return size;
    }


    /**
     * Style bits accumulate: pushing bold while italic is current gives bold italic at medium
     * size. popFont undoes this.
     */
    public final void pushStyle(int styleBits) {
        pushFont(0, styleBits, Font.SIZE_MEDIUM);
    }

    /**
     * Style bits are ORed onto the current style, so nested styles accumulate. The face is kept
     * and the size is replaced; pushStyle passes Font.SIZE_MEDIUM. The first parameter
     * is ignored.
     */
    private final void pushFont(int unused, int styleBits, int fontSize) {
        // Before the first push there is no current font, so the derived font starts from
        // baseFont.
        if (currentFontIndex == null) {
            currentFont = baseFont;
        }

        currentFont = Font.getFont(
                currentFont.getFace(),
                currentFont.getStyle() | styleBits,
                fontSize
        );

        // The stack holds indexes into content.fonts so body records can name the font by
        // number.
        currentFontIndex = new Integer(findFontIndex(currentFont));
        fontStack.push(currentFontIndex);
    }

    /**
     * Pops only while more than one entry remains, then restores currentFont from content.fonts by
     * the index now on top. Any exception is ignored and the font stays as it was.
     */
    public final void popFont() {
        try {
            if (fontStack.size() > 1) {
                fontStack.pop();
                currentFontIndex = (Integer) fontStack.peek();
                currentFont = (Font) content.fonts.elementAt(currentFontIndex.intValue());
            }
        } catch (Exception e) {
        }
    }


    /**
     * Sets bit 0 of the style written into later text records.
     */
    public final void enableStyleBit() {
        styleFlags = styleFlags | 0x1;
    }

    /**
     * -2 has every bit set except bit 0, so only bit 0 is cleared.
     */
    public final void disableStyleBit() {
        styleFlags &= -2;
    }

    /**
     * Breaks the line even if it is empty, then flags the current record FLAG_BREAK_AFTER so that
     * replay breaks at the same place.
     */
    public final void newLine() {
        breakLine(true, false);
        markRecord(PageState.FLAG_BREAK_AFTER);
    }

    /**
     * content.scrollTop is lowered when the line bottom sits above the view's lower edge, then clamped
     * at 0. The height is viewHeight when set, else BrowserApp.contentHeight, unless viewSize[1] is
     * positive. With bottom 300, height 200 and scrollTop 250, it becomes 100.
     */
    public final void adjustScroll() {
        // Page height is recomputed from the cursor first, so the clamp below uses the height laid
        // out so far.
        content.totalHeight = cursorY + lineHeight;
        int contentHeightValue = viewHeight > 0 ? viewHeight : BrowserApp.contentHeight;
        if (content.viewSize != null && content.viewSize[1] > 0) {
            contentHeightValue = content.viewSize[1];
        }

        // The scroll position is only lowered here, never raised.
        if (content.totalHeight < content.scrollTop + contentHeightValue) {
            content.scrollTop = content.totalHeight - contentHeightValue;
        }

        if (content.scrollTop < 0) {
            content.scrollTop = 0;
        }
    }


    /**
     * Heights only grow the line. totalHeight follows, so the page always covers the current line.
     */
    private void updateLineHeight(int height) {
        if (height > lineHeight) {
            lineHeight = height;
            content.totalHeight = cursorY + lineHeight;
        }
    }

    /**
     * The flags entry of the new record holds the subtype, such as the input type or 0 for linked
     * text. replayFrom reads it back.
     */
    private void beginFlaggedRecord(int type, int value) {
        beginRecord(type);
        content.flags[content.topIndex] = ((byte) value);
    }

    /**
     * After pushKind the new record is content.topIndex. Its body offset is taken before any
     * payload is written, so replay finds the payload at that offset.
     */
    private void beginRecord(int type) {
        content.pushKind(type);
        content.dataOffsets[content.topIndex] = content.bodyStream.size();

        // A line broken before this record began gets this record as its first record.
        if (pendingMark) {
            markPosition();
            pendingMark = false;
        }
    }

    /**
     * Breaks only when something has been placed past the margin, so repeated calls don't add
     * empty lines.
     */
    public final void flushLine() {
        breakLine(false, false);
    }


    /**
     * force breaks even an empty line. With cursorY 20, lineHeight 12 and spacing 3, the new line
     * starts at 35 and x goes back to margin.
     */
    private void breakLine(boolean force, boolean mark) {
        if (!force && cursorX <= margin) {
            return;
        }

        cursorX = 0;
        cursorY = cursorY + (lineHeight + spacing);
        lineHeight = 0;

        // Puts x at the left margin of the new line, since it was just set to 0.
        if (cursorX < margin) {
            cursorX = margin;
        }

        // Records the new line's top and gives the line the current background color.
        content.pushLineTop(cursorY);

        content.lineColors[content.currentLine] = currentColor;

        // mark makes the current record the new line's first record right away. This is used when
        // the record being placed continues on the new line. Otherwise the next record begun is
        // marked.
        pendingMark = true;
        if (mark) {
            markPosition();
            pendingMark = false;
        }
    }

    public final void setTextColor(int color) {
        this.textColor = color;
    }

    public final void resetTextColor() {
        textColor = 0;
    }


    /**
     * Maps the current line to its first record.
     */
    private void markPosition() {
        if (content.currentLine == 450) {
            System.currentTimeMillis();
        }
        content.lineFirstRecords[content.currentLine] = content.topIndex;
    }

    /**
     * Stores the line on which the current record is placed. Callers invoke it after any break
     * caused by that record.
     */
    private void recordRow() {
        content.lineIndex[content.topIndex] = content.currentLine;
    }

    private void recordColor() {
        content.lineColors[content.currentLine] = currentColor;
    }

    /**
     * The anchor maps to the y of the current line's top, not to a record.
     */
    public final void addAnchor(String name) {
        content.anchors.put(name, new Integer(cursorY));
    }


    /**
     * True only while an entry is open and its state is 0.
     */
    private final boolean isSuppressed() {
        if (currentTag != null && currentTag.state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Hidden items record their real size in realWidths/realHeights for replay and occupy no space.
     */
    private void placeItem(int width, int height, boolean center) {
        // itemWidth decides wrapping and centering. w and h are what the record is given, and both
        // drop to 0 when the item is hidden.
        int w = width;
        int h = height;
        int itemWidth = width;
        if (isSuppressed()) {
            // hidden items keep their real size aside and take no room
            if (w != 0 && h != 0) {
                content.realWidths[content.topIndex] = ((short) w);
                content.realHeights[content.topIndex] = ((short) h);
            }
            h = (w = 0);
            itemWidth = 0;
        }

        // A centered item starts a new line and is offset by half the remaining room. With
        // contentWidth 240, x 3 and width 100, x becomes 3 + (240 - 3 - 100) / 2 = 71.
        if (center) {

            breakLine(false, true);
            cursorX += (contentWidth - cursorX - itemWidth) / 2;
        } else if (itemWidth >= contentWidth - cursorX && cursorX > margin) {
            breakLine(false, true);
        }

        // Row and height are recorded after any break, so they belong to the line where the item
        // actually lands.
        recordRow();
        updateLineHeight(h);

        recordGlyphBox(cursorX, cursorY, w, h);
        // The line after a centered item is broken so the following content doesn't share its
        // line.
        if (center) {
            breakLine(false, false);
        }
    }

    /**
     * Replay passes useSlot to rewrite an existing slot with the new break list. Otherwise a new
     * slot is registered for the current record, and its number is returned so writeData can store
     * it.
     */
    private int placeText(byte[] text, boolean useSlot, int slot) {
        int[] lines = wrapText(text);
        int result = -1;
        if (useSlot) {
            content.setSlot(slot, lines);
        } else result = content.registerSlot(content.topIndex, lines);
        return result;
    }

    // Returns {0} when the text fits on the current line, else the break count followed by break offsets.
    private int[] wrapText(byte[] text) {
        // Wrapped text stores negative numbers in the record's box: lefts/tops hold minus the
        // start x and y, and widths/heights minus the end x and y. recordGlyphBox writes plain
        // values for text that fits.
        if (text == null) return null;

        int[] breaks = null;
        try {
            Font measureFont;
            String str = ArrayUtil.bytesToString(text);
            int stringWidth = (measureFont = currentFont).stringWidth(str);
            int height = measureFont.getHeight();
            // Hidden text is measured as 0 wide and 0 high, so it always fits and takes no room.
            if (isSuppressed()) {
                stringWidth = 0;
                height = 0;
            }
            boolean fits;
            if (stringWidth <= contentWidth - cursorX) {
                fits = true;
            } else {
                // Text starts on a fresh line only when more than a quarter of the current line is
                // used. Otherwise it starts wrapping right after the current content.
                if (cursorX > contentWidth >> 2) {
                    breakLine(false, true);
                }
                fits = stringWidth <= contentWidth - cursorX;
            }
            recordRow();
            updateLineHeight(height);
            if (fits) {
                recordGlyphBox(cursorX, cursorY, stringWidth, height);
                return new int[]{0};
            }
            // Estimates the number of lines from one reference character's width. With width 12,
            // 50 characters and contentWidth 240 (margin 3), 600 / 237 = 2, plus 4 gives 6, so the
            // array holds 8. It grows by half whenever it fills.
            int charWidth = measureFont.charWidth('\u4f60');
            int length = str.length();
            int sizeHint = charWidth * length / (contentWidth - margin) + 4;
            breaks = new int[sizeHint + 2];
            int breakCount = 0;
            boolean firstChar = true;
            int lineWidth = 0;
            int lineLimit = 0;
            content.lefts[content.topIndex] = (short) -cursorX;
            content.tops[content.topIndex] = -cursorY;
            // Looks one character ahead: a line breaks when adding the next character would pass
            // the limit, so no line exceeds the room it was given.
            int nextWidth = measureFont.charWidth(str.charAt(0));

            for (int k = 0; k < length; ++k) {
                lineWidth += nextWidth;

                if (firstChar) {
                    // The first line gets the room left after x. After each break x is at margin,
                    // so later lines get contentWidth - margin.
                    lineLimit = contentWidth - cursorX;

                    firstChar = false;
                }

                nextWidth = (k == length - 1) ? 0 : measureFont.charWidth(str.charAt(k + 1));


                if (lineWidth + nextWidth > lineLimit) {
                    if (breaks.length - 1 == breakCount) breaks = PageState.copyIntArray(
                                    breaks, breaks.length + (breaks.length >> 1), 0);

                    // Pre-increment keeps index 0 free for the count. Each entry is the offset
                    // just past a line's last character.
                    breaks[(breakCount = breakCount + 1)] = k + 1;

                    cursorX += lineWidth;

                    // No break follows the last character, so the cursor stays after it for the
                    // next item.
                    if (k != length - 1) breakLine(false, true);

                    updateLineHeight(height);


                    lineWidth = 0;
                    firstChar = true;
                }
                if (k == length - 1) {
                    if (breaks.length - 1 == breakCount) breaks = PageState.copyIntArray(
                                    breaks, breaks.length + (breaks.length >> 1), 0);

                    breaks[(breakCount = breakCount + 1)] = k + 1;

                    cursorX += lineWidth;

                    updateLineHeight(height);
                    break;
                }
            }

            // A 45-character text that breaks after character 20 gives breakCount 2 and breaks {3,
            // 20, 45}. Any exception leaves breaks as built so far.
            breaks[0] = breakCount + 1;
            content.widths[content.topIndex] = (short) -cursorX;
            content.heights[content.topIndex] = -cursorY;
        } catch (Exception e) {
        }
        return breaks;
    }

    /**
     * x and width are stored as shorts. Padding is added only for visible items, so hidden ones
     * move the cursor by nothing.
     */
    private void recordGlyphBox(int x, int y, int width, int height) {

        content.lefts[content.topIndex] = ((short) x);
        content.tops[content.topIndex] = y;
        content.widths[content.topIndex] = ((short) width);
        content.heights[content.topIndex] = height;

        cursorX += width;
        if (!this.isSuppressed()) {
            cursorX += padding;
        }
    }


    /**
     * Re-lays out from relayoutStart, which is set by the first size-unknown image/submit or the
     * first tag. After an OutOfMemoryError, replay restarts at record 1. relayoutStart is cleared
     * either way.
     */
    public final void flushPending() {
        // -1 means no record of unknown size is waiting.
        if (content.relayoutStart == -1) {
            return;
        }

        try {
            replayFrom(content.relayoutStart);
        } catch (OutOfMemoryError e) {
            // After memory recovery, the whole page is replayed from record 1 rather than from the
            // pending start.
            WebClient.browser.recoverMemory();

            content.relayoutStart = 1;
            replayFrom(content.relayoutStart);
        }
        content.relayoutStart = -1;
    }

    /**
     * Re-lays out records from start, rewriting them in place. The cursor is restored from the
     * record's stored position, rows after its row are dropped (lineCount = row + 1), and topIndex is
     * reset to start.
     */
    private void replayFrom(int start) {
        // Replay uses the view width when one is set, just as the constructor does.
        if (content.viewSize != null) {
            contentWidth = content.viewSize[0];
        }
        cursorX = content.lefts[start];
        cursorY = content.tops[start];

        short row = content.lineIndex[start];
        int lineH;
        // Line height comes from the gap to the next row's start minus spacing. Rows at 20 and 35
        // with spacing 3 give 12. The last row keeps the current lineHeight. The first line is no
        // row (-1) and starts at its records' y.
        if (row == content.lineCount - 1) {
            lineH = lineHeight + spacing;
        } else {
            lineH = content.lineTops[row + 1] - (row < 0 ? cursorY : content.lineTops[row]);
        }

        lineHeight = lineH - spacing;
        // topIndex restarts at start and advances once per record, so each replayed record
        // overwrites its own entries in the box arrays and slots.
        content.topIndex = ((short) start);


        content.currentLine = row;


        // Line arrays are cut back to the start record's row, and breakLine rebuilds the later
        // lines during replay.
        content.lineCount = ((short) (row + 1));
        pendingMark = false;
        if (colorStack == null) {
            colorStack = new Stack();
            colorStack.push(new Integer(currentColor));
        }

        short tagEnd;
        try {
            try {
                // content.body is read below, and flushStreams runs first.
                this.content.flushStreams();
                tagEnd = -1;

                for (int idx = start; idx < this.content.size; idx++) {
                    try {

                        if (pendingMark) {
                            markPosition();
                            pendingMark = false;
                        }

                        // Colors are re-pushed with recordMarker false, so replay does not add the
                        // markers a second time.
                        if (ArrayUtil.hasBit(this.content.layoutFlags[idx], PageState.FLAG_PUSH_COLOR)) {
                            pushColor(PageState.findMarkerValue(this.content, idx), false);
                        }
                        recordRow();
                        if (pendingMark) {
                            markPosition();
                            pendingMark = false;
                        }

                        byte kind = this.content.kinds[idx];
                        byte flag = this.content.flags[idx];
                        // Kind 0 is plain text and kind 4 with flag 0 is linked text, both written
                        // by writeData. Kind 4 with flag 6 is a linked image from addImage, which
                        // goes to placeItem.
                        if (kind == 0 || kind == 4 && flag == 0) {
                            // text record: re-read font index and characters from the body stream
                            int pos = this.content.dataOffsets[idx];
                            // As read here, a text record holds an optional int link offset, int
                            // color, int style, int font index, short length, the characters and a
                            // short slot. A plain record at offset 100 has its font index at 108
                            // and its characters at 114.
                            if (this.content.flags[idx] == 0) pos = pos + 4;
                            pos = pos + 8;
                            int fontIndex = ArrayUtil.readInt(this.content.body, pos);
                            pos = pos + 4;
                            int length = ArrayUtil.readShort(this.content.body, pos);
                            pos = pos + 2;
                            byte[] chars = new byte[length];
                            ArrayUtil.copyBytes(this.content.body, pos, chars);
                            // The stored slot is reused, so placeText rewrites that slot's breaks
                            // instead of registering a new one.
                            int slot = ArrayUtil.readShort(this.content.body, pos + length);
                            this.currentFont = (Font) this.content.fonts.elementAt(fontIndex);
                            placeText(chars, true, slot);
                        } else {
                            // Inside a reopened entry, sizes saved by placeItem when the item was
                            // hidden are put back before it is placed again.
                            if (tagEnd >= 0 && this.content.realWidths[idx] > 0 && this.content.realHeights[idx] > 0) {
                                this.content.widths[idx] = this.content.realWidths[idx];
                                this.content.heights[idx] = this.content.realHeights[idx];
                            }
                            placeItem(this.content.widths[idx], this.content.heights[idx], ArrayUtil.hasBit(this.content.layoutFlags[idx], PageState.FLAG_CENTER));
                        }
                        // Kind 44 records are entries made by openTag. Replay reopens the stored
                        // entry without creating a record and remembers the record at which it
                        // ends.
                        if (kind == 44) {

                            int tabIndex = this.content.itemIndices[idx];
                            MenuItem tag;
                            if ((tag = (MenuItem) this.content.collapsibleTags.elementAt(tabIndex)) != null) {
                                openTag(false, tag, null, 0);
                                tagEnd = (short) tag.endIndex;
                            }
                        }

                        // Passing false keeps the entry's stored endIndex unchanged.
                        if (tagEnd != -1 && tagEnd == idx) {
                            closeEntry(false);
                            tagEnd = -1;
                        }
                        if (pendingMark) {
                            markPosition();
                            pendingMark = false;
                        }

                        if (ArrayUtil.hasBit(this.content.layoutFlags[idx], PageState.FLAG_POP_COLOR)) {
                            popColor(false);
                        }

                        if (pendingMark) {
                            markPosition();
                            pendingMark = false;
                        }


                        // Reproduces the breaks that newLine, flushAndMark, markFlushed and
                        // popColor flagged on this record.
                        if (ArrayUtil.hasBit(this.content.layoutFlags[idx], PageState.FLAG_BREAK_AFTER)) {
                            breakLine(false, false);
                        }

                        this.content.topIndex++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.content.topIndex++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }


    /**
     * Only a positive color replaces the base. addElement appends to the stack just as push does,
     * so the new color is the one on top.
     */
    public final void setBaseColor(int color, int newLinkColor) {
        if (color > 0) {
            defaultColor = color;
            currentColor = defaultColor;
            colorStack.addElement(new Integer(currentColor));
            content.baseColor = color;
        }
        // A link color of 0 or less keeps the current one.
        if (newLinkColor > 0) linkColor = newLinkColor;

    }

    public final void setTitle(byte[] payload) {
        if (payload == null) {
            return;
        }
        content.titleBytes = payload;
    }


    public final int addLinkTarget(int kind, boolean flagA, boolean flagB, byte code, byte[] data) {
        return addLinkTargetWithId(kind, -1, flagA, flagB, code, data);
    }

    /**
     * Appends to the link stream and returns that record's offset, or -1 for empty data. A write
     * failure still returns the offset.
     */
    public final int addLinkTargetWithId(int kind, int id, boolean flagA, boolean flagB, byte code, byte[] data) {
        // Link record layout: byte 4, int kind, two booleans, byte code, the data, int id. The
        // offset returned is the one writeData stores in kind-4 text records.
        int result = -1;
        if (data == null || data.length == 0) {
            return -1;
        }


        try {
            result = content.linkStream.size();
            linkOut.writeByte(4);
            linkOut.writeInt(kind);
            linkOut.writeBoolean(flagA);
            linkOut.writeBoolean(flagB);
            linkOut.writeByte(code);
            ArrayUtil.writeBytes(linkOut, data);
            linkOut.writeInt(id);
        } catch (Exception e) {
        }
        return result;
    }

    public final void appendLinkText(byte[] data, int index) {
        writeData(data, index);
    }

    public final void appendData(byte[] data) {
        writeData(data, -1);
    }

    private void appendText(String text) {
        byte[] bytes;
        if (null == (bytes = ArrayUtil.stringToBytes(text))) {
            return;
        }
        writeData(bytes, -1);
    }

    /**
     * Index -1 writes a plain text record (kind 0). Otherwise it writes a kind-4 record carrying
     * the link-stream offset from addLinkTargetWithId. Empty or null data is ignored.
     */
    public final void writeData(byte[] data, int index) {
        if (data == null || data.length == 0) {
            return;
        }
        try {
            // Linked records begin as kind 4 with flag 0 and carry the link offset ahead of the
            // color. replayFrom skips those 4 bytes for flag 0.
            if (index == -1) {
                beginRecord(0);
            } else {
                beginFlaggedRecord(4, 0);
                pageOut.writeInt(index);
            }


            // While an open entry of kind 0 has a title shorter than 10 characters, each text
            // record is appended to it whole. The title "Menu" plus "Settings page" becomes 17
            // characters, and later text is no longer added.
            if (currentTag != null && currentTag.kind == 0 && (currentTag.title == null || currentTag.title.length() < 10)) {
                if (currentTag.title == null) {
                    currentTag.title = "";
                }
                StringBuffer buffer = new StringBuffer();
                currentTag.title = buffer.append(currentTag.title).append(ArrayUtil.bytesToString(data))
                        .toString();
            }

            // textColor is written as the color value unless this is a linked record with
            // textColor 0, which uses linkColor.
            if (index != -1 && textColor == 0) {
                pageOut.writeInt(contrastColor(linkColor));
            } else {
                pageOut.writeInt(contrastColor(textColor));
            }

            // These writes follow the layout that replayFrom reads back, so their order must not
            // change.
            pageOut.writeInt(styleFlags);
            pageOut.writeInt(currentFontIndex.intValue());

            ArrayUtil.writeBytes(pageOut, data);
            // The slot is written after the characters, and replay reads it at the offset just
            // past them.
            int slot = placeText(data, false, -1);
            pageOut.writeShort(slot);
        } catch (Exception e) {
        }
    }


    // Shifts a color that is too close to the current color so it stays readable.
    private final int contrastColor(int color) {
        // A color is kept if any channel differs from the background by 50 or more. 0x202020 on
        // 0x303030 differs by 16 in each channel, so every channel becomes (32 + 64) % 255 = 96,
        // giving 0x606060. A channel of 200 becomes 264 % 255 = 9.
        int background = currentColor;

        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;


        if (Math.abs(red - ((background >> 16) & 255)) >= 50
                || Math.abs(green - ((background >> 8) & 255)) >= 50
                || Math.abs(blue - (background & 255)) >= 50) {
            return color;
        } else {
            return ((red + 64) % 255) << 16 | ((green + 64) % 255) << 8
                    | (blue + 64) % 255;
        }
    }


    /**
     * Opens a new entry whose content stays hidden until endTag, because a new entry starts with
     * state 0.
     */
    public final void addEntry(String title, int kind) {
        openTag(true, null, title, kind);
    }


    /**
     * With create set, a kind-44 record is added at full width minus margins and base font height,
     * and its tag is stored in collapsibleTags. Without create, replay passes an existing tag. The
     * line is broken before and after either way.
     */
    private void openTag(boolean create, MenuItem item, String title, int kind) {
        flushAndMark();

        MenuItem tagItem = (create ? null : item);
        if (create) {
            MenuItem tag;
            beginRecord(44);
            // Shift binds looser than plus, so this is (margin + padding) * 2, which is 10 with
            // the defaults: a 240-wide view gives 230.
            int width = contentWidth - (margin + padding << 1);
            int height = baseFont.getHeight();
            (tag = new MenuItem()).state = 0;
            tag.kind = ((byte) kind);

            if (title != null) tag.title = title;

            content.itemIndices[content.topIndex] = ((short) content.collapsibleTags.size());
            content.collapsibleTags.addElement(tag);
            placeItem(width, height, false);
            // The first entry marks where flushPending must start, since the sizes of its content
            // change once the entry is shown.
            if (content.relayoutStart == -1) content.relayoutStart = content.topIndex;
            tagItem = tag;
        }
        currentTag = tagItem;
        flushAndMark();
    }

    /**
     * Adds a kind -120 list record for a MenuItem. The low bit of item.kind becomes the flag, and
     * item.endIndex is carried in arg.
     */
    public final void addTagRecord(MenuItem item) {
        byte flag = (byte) (item.kind & 0x1);
        ListItem listItem;
        (listItem = new ListItem((byte) -120, flag)).label = item.title;
        listItem.secondary = ArrayUtil.stringToBytes(item.url);
        listItem.arg = item.endIndex;
        listItem.flags[0] = item.kind;

        int width = contentWidth - (margin + padding << 1);
        // The height adds the list item gap to one line of base font.
        int height = baseFont.getHeight() + ListItem.itemGap;
        beginFlaggedRecord(-120, flag);
        content.itemIndices[content.topIndex] = ((short) content.items.size());
        content.items.addElement(listItem);
        placeItem(width, height, false);


    }


    /**
     * A color of 0 is pushed but leaves currentColor unchanged. recordMarker flags the next record
     * with FLAG_PUSH_COLOR and stores a marker so replay re-pushes the color there.
     */
    public final void pushColor(int color, boolean recordMarker) {
        try {
            colorStack.push(new Integer(color));
            if (color != 0) currentColor = color;

            if (recordMarker) {
                int nextIndex = this.content.topIndex + 1;
                this.content.layoutFlags[nextIndex] = ((short) ArrayUtil.setBit(
                        this.content.layoutFlags[nextIndex], PageState.FLAG_PUSH_COLOR));
                int[] pair = {this.content.topIndex + 1, color};
                this.content.addMarker(pair);
            }
            // Breaks only if the line holds something, then stores the color for the line now
            // current.
            breakLine(false, false);
            recordColor();
        } catch (Exception e) {
        }
    }

    /**
     * After popping, the nearest nonzero color lower in the stack wins. If there is none, or on
     * error, BrowserApp.defaultBackground is used.
     */
    public final void popColor(boolean recordMarker) {
        try {
            if (!colorStack.empty()) colorStack.pop();

            // With stack [white, 0, red], popping red leaves index 1 holding 0, which is skipped,
            // so white becomes current.
            int index = colorStack.size() - 1;

            int color;
            // the nearest non-zero color below the top wins
            for (; ; ) {
                if (index >= 0) {
                    int intValue;
                    if ((intValue = ((Integer) colorStack.elementAt(index)).intValue()) != 0) {
                        color = intValue;
                        break;
                    }

                    --index;


                } else {
                    color = BrowserApp.defaultBackground;
                    break;
                }
            }
            currentColor = color;
        } catch (Exception e) {
            currentColor = BrowserApp.defaultBackground;
        }

        // Flags the current record with FLAG_POP_COLOR so replay pops at the same place.
        if (recordMarker) {
            content.removeLastMarker();
            markRecord(PageState.FLAG_POP_COLOR);
        }

        // As with pushColor, a non-empty line ends before the restored color applies.
        breakLine(false, false);
        recordColor();
    }

    /**
     * With record set, the entry ends at the current record, and replay closes it after that
     * record. Both paths clear currentTag and break the line.
     */
    private void closeEntry(boolean record) {
        if (record && currentTag != null) currentTag.endIndex = content.topIndex;
        currentTag = null;
        flushAndMark();
    }

    public final void endTag() {
        closeEntry(true);
    }

    /**
     * FLAG_BREAK_AFTER makes replay break the line after this record. Skipped when there is no current
     * record.
     */
    private void markRecord(int flag) {
        // A record is flagged only when one exists, that is when topIndex is 0 or more.
        if (content != null && content.topIndex >= 0) {
            content.layoutFlags[content.topIndex] = ((short) ArrayUtil
                    .setBit(content.layoutFlags[content.topIndex], flag));
        }
    }

    /**
     * Breaks the line only if it holds something, but always flags the current record, so replay
     * breaks after it.
     */
    public final void flushAndMark() {
        breakLine(false, false);

        markRecord(PageState.FLAG_BREAK_AFTER);
    }

    public final void markFlushed() {
        markRecord(PageState.FLAG_BREAK_AFTER);
    }

    /**
     * A kind-27 record one pixel high across the full content width. Being that wide, it wraps
     * whenever the line already holds content.
     */
    public final void addRule() {
        beginRecord(27);
        placeItem(contentWidth, 1, false);
    }

    /**
     * Adds a kind-41 item with three empty values and no record or box, and returns its index in
     * items.
     */
    public final int addPlaceholder() {

        ListItem listItem;
        (listItem = new ListItem((byte) 41)).values.addElement(null);
        listItem.values.addElement(null);
        listItem.values.addElement(null);
        int size = content.items.size();
        content.items.addElement(listItem);
        return size;
    }

    /**
     * Stores action, enctype and charset as values and method and load mode as flags. The returned
     * items index is what fields such as the search box pass as arg.
     */
    public final int addForm(byte[] action, byte[] enctype, byte[] charset, byte method, byte loadMode) {
        ListItem listItem;
        (listItem = new ListItem((byte) 3)).values.addElement(action);
        listItem.values.addElement(enctype);
        listItem.values.addElement(charset);
        listItem.flags[0] = method;
        listItem.flags[1] = loadMode;
        int size = content.items.size();
        content.items.addElement(listItem);
        return size;
    }


    /**
     * Rows default to 4 for type 18 and to 1 otherwise, capped at 5. Height is rows * (font height
     * + 2): a 14-pixel font and 4 rows give 64. Width is the content width minus 10 with the
     * default margins.
     */
    public final int addInput(byte[] first, byte[] value, byte[] second, int rows, int size, int maxLength, int type, int arg, int position, boolean emptyOk, boolean required, boolean flagged) {
        if (rows <= 0 && type == 18) {
            rows = 4;
        }
        if (rows <= 0) {
            rows = 1;
        }
        if (rows > 5) rows = 5;
        ListItem listItem;
        (listItem = new ListItem((byte) 12, ((byte) type))).name = first;

        try {
            listItem.label = ArrayUtil.bytesToString(value);
        } catch (Exception _ex) {
        }

        listItem.value = value;
        listItem.secondary = second;
        listItem.arg = arg;
        listItem.required = required;
        listItem.flags[0] = ((byte) rows);
        listItem.flags[1] = ((byte) size);
        listItem.flags[2] = ((byte) maxLength);
        beginFlaggedRecord(12, type);
        content.itemIndices[content.topIndex] = ((short) content.items.size());
        content.items.addElement(listItem);
        int w = 0;
        int h = 0;
        this.baseFont.charWidth(' ');
        h = this.baseFont.getHeight();
        w = this.contentWidth;
        placeItem(w - (margin + padding << 1), rows
                * (h + 2), false);
        return -1;
    }

    /**
     * The text bytes replace the item's flags array. The field is one row high, font height plus
     * 2.
     */
    public final int addTextField(byte[] first, String label, byte[] second, String text, int rows, int arg) {

        int h = 0;
        ListItem listItem;
        (listItem = new ListItem((byte) 12, (byte) -120)).name = first;
        listItem.label = label;

        try {
            listItem.flags = ArrayUtil.stringToBytes(text);
        } catch (Exception _ex) {
        }
        listItem.secondary = second;
        listItem.arg = arg;
        beginFlaggedRecord(12, -120);
        content.itemIndices[content.topIndex] = ((short) content.items.size());
        content.items.addElement(listItem);
        int w = 0;
        h = 0;
        this.baseFont.charWidth(' ');
        h = this.baseFont.getHeight();
        w = this.contentWidth;
        placeItem(w - (margin + padding << 1), 1
                * (h + 2), false);
        return -1;
    }

    /**
     * A checkable with an empty or unreadable label gets the label "on". Its box uses the fixed
     * box size from ListItem.
     */
    public final int addCheckable(byte[] first, byte[] value, int arg, boolean checked, int type, byte[] second, boolean required, boolean flagged) {
        String on = "on";
        ListItem listItem;
        (listItem = new ListItem((byte) 12, (byte) type)).name = first;

        try {
            listItem.label = ArrayUtil.bytesToString(value);
        } catch (Exception _ex) {
        }

        if (ArrayUtil.isEmpty(listItem.label)) {
            listItem.label = on;
        }
        listItem.value = value;
        listItem.secondary = second;
        listItem.arg = arg;
        listItem.checked = checked;
        // defaultChecked starts equal to checked.
        listItem.defaultChecked = checked;
        listItem.required = required;
        listItem.submitOnChange = flagged;
        beginFlaggedRecord(12, type);
        content.itemIndices[content.topIndex] = ((short) content.items.size());
        content.items.addElement(listItem);
        placeItem(ListItem.boxWidth, ListItem.boxHeight, false);
        return -1;
    }

    /**
     * Returns the record index, unlike the other inputs, which return -1. An empty label falls
     * back to a UI string for types 4, 28 and 5.
     */
    public final int addButtonItem(byte[] first, byte[] labelBytes, int arg, int type, byte[] second) {

        ListItem listItem;
        (listItem = new ListItem((byte) 12, (byte) type)).name = first;

        try {
            listItem.label = ArrayUtil.bytesToString(labelBytes);
        } catch (Exception _ex) {
        }
        if (listItem.label == null || listItem.label.length() == 0) {
            if (type == 4 || type == 28) {
                listItem.label = WebClient.uiStrings[0];
            } else if (type == 5) {
                listItem.label = WebClient.uiStrings[1];
            }
        }
        listItem.secondary = second;
        listItem.arg = arg;
        listItem.value = ArrayUtil.stringToBytes(listItem.label);
        // Width is the label width plus 30 and height the font height plus 4, with the width
        // capped to the content width minus margins.
        int w = this.baseFont.stringWidth(listItem.label);
        int h = this.baseFont.getHeight();
        h += 4;
        w += 30;
        int maxWidth = this.contentWidth - (margin + padding << 1);
        if (w > maxWidth) {
            w = maxWidth;
        }
        beginFlaggedRecord(12, type);
        int index = content.topIndex;
        content.itemIndices[content.topIndex] = ((short) content.items.size());
        content.items.addElement(listItem);
        placeItem(w, h, false);
        return index;
    }


    /**
     * A hidden field gets an item but no record or box, and the items index is returned.
     */
    public final int addHidden(byte[] first, byte[] value, int arg, byte[] second) {

        ListItem listItem;
        (listItem = new ListItem((byte) 12, (byte) 7)).name = first;
        listItem.secondary = second;
        listItem.value = value;
        listItem.arg = arg;
        try {
            listItem.label = ArrayUtil.bytesToString(value);
        } catch (Exception _ex) {
        }
        int size = content.items.size();
        content.items.addElement(listItem);
        return size;
    }

    /**
     * Works like addImage for an image button: kind 12 flag 8, a size of 0 by 0 marks replay, and
     * the body holds the url index and data. Returns the record index, or -1 for an empty source
     * or a negative size.
     */
    public final int addSubmit(int arg, byte[] first, byte[] second, byte[] source, byte[] data, int width, int height, boolean center) {
        short index = -1;
        if (source == null || source.length == 0 || width < 0 || height < 0) {
            return -1;
        }
        try {
            beginFlaggedRecord(12, 8);
            if (width == 0 && height == 0 && content.relayoutStart == -1) {
                content.relayoutStart = content.topIndex;
            }
            if (center) {
                content.layoutFlags[content.topIndex] = (short) ArrayUtil
                        .setBit(content.layoutFlags[content.topIndex],
                                PageState.FLAG_CENTER);
            }

            index = content.topIndex;
            placeItem(width, height, center);
            int size = content.imageUrls.size();
            pageOut.writeInt(size);

            content.pushIndex(content.topIndex);
            content.imageUrls.addElement(ArrayUtil.bytesToString(source));
            ArrayUtil.writeBytes(pageOut, data);
            ListItem listItem;
            (listItem = new ListItem((byte) 12, (byte) 8)).name = first;
            listItem.secondary = second;
            listItem.arg = arg;
            content.itemIndices[content.topIndex] = ((short) content.items.size());
            content.items.addElement(listItem);
        } catch (Exception e) {
        }
        return index;
    }


    /**
     * A single select with no default picks option 0 when options exist. A multiple select takes
     * each option's Boolean at index 2. initial keeps a copy of the starting selection.
     */
    public final int addSelectList(byte[] first, byte[] second, boolean multiple, boolean required, int arg, int size, byte defaultValue, Vector options, int width) {

        ListItem listItem;
        (listItem = new ListItem((byte) 12, (byte) 14)).name = first;
        listItem.secondary = second;
        listItem.flags[0] = (byte) (multiple ? 1 : 0);
        listItem.required = required;
        listItem.arg = arg;
        options.trimToSize();
        listItem.options = options;
        if (!multiple) {
            if (defaultValue == -1 && options.size() > 0) {
                defaultValue = 0;
            }
            listItem.selection = new byte[] { defaultValue };
        } else {
            listItem.selection = new byte[options.size()];
            int optionIndex = 0;

            for (optionIndex = 0; optionIndex < listItem.selection.length; ++optionIndex) {
                Object[] option = (Object[]) listItem.options.elementAt(optionIndex);
                if (((Boolean) option[2]).booleanValue()) {
                    listItem.selection[optionIndex] = 1;
                }
            }
        }
        listItem.initial = new byte[listItem.selection.length];
        System.arraycopy(listItem.selection, 0, listItem.initial, 0, listItem.initial.length);
        // Width is the given width plus 30, capped to the content width minus margins, then raised
        // to at least 60. The minimum is applied last, so it wins when the view is very narrow. A
        // width of 100 gives 130.
        int limit = this.contentWidth - (margin + padding << 1);
        int itemHeight = this.baseFont.getHeight() + ListItem.itemGap;
        int w = width;
        w += 20;
        w += 10;
        if (w > limit) {
            w = limit;
        }
        if (w < 60) {
            w = 60;
        }
        beginFlaggedRecord(12, 14);
        content.itemIndices[content.topIndex] = ((short) content.items.size());
        content.items.addElement(listItem);
        placeItem(w, itemHeight, false);
        return -1;
    }

    /**
     * Like addSelectList but always selects option 0 when single, and sets no secondary name or
     * required flag.
     */
    public final int addSelectOne(byte[] first, boolean multiple, int arg, int size, byte defaultValue, Vector options, int width) {

        ListItem listItem;
        (listItem = new ListItem((byte) 12, (byte) 14)).name = first;
        listItem.flags[0] = (byte) (multiple ? 1 : 0);
        listItem.arg = arg;
        options.trimToSize();
        listItem.options = options;
        if (!multiple) {
            listItem.selection = new byte[] { 0 };
        } else {
            listItem.selection = new byte[options.size()];
            int optionIndex = 0;

            for (optionIndex = 0; optionIndex < listItem.selection.length; ++optionIndex) {
                Object[] option = (Object[]) listItem.options.elementAt(optionIndex);
                if (((Boolean) option[2]).booleanValue()) {
                    listItem.selection[optionIndex] = 1;
                }
            }
        }
        listItem.initial = new byte[listItem.selection.length];
        System.arraycopy(listItem.selection, 0, listItem.initial, 0, listItem.initial.length);
        int limit = this.contentWidth - (margin + padding << 1);
        int itemHeight = this.baseFont.getHeight() + ListItem.itemGap;
        int w = width;
        w += 20;
        w += 10;
        if (w > limit) {
            w = limit;
        }
        if (w < 60) {
            w = 60;
        }
        beginFlaggedRecord(12, 14);
        content.itemIndices[content.topIndex] = ((short) content.items.size());
        content.items.addElement(listItem);
        placeItem(w, itemHeight, false);
        return -1;
    }

    /**
     * Every stored url equal to the name with its fragment cut at the last '#' gets the index this
     * image will take in images. The image is appended once after the loop, even when null, and
     * logError runs in every case.
     */
    public final void attachImage(String name, Image image) {
        try {
            String source = name;
            int hashIndex;
            if ((hashIndex = name.lastIndexOf('#')) != -1) {
                source = name.substring(0, hashIndex);
            }
            int size = content.imageUrls.size();

            for (int i = 0; i < size; ++i) {
                if (!source.equals(content.imageUrls.elementAt(i))) {
                    continue;
                }
                if (image != null) {
                    // Each match records the images index the image takes once appended after
                    // the loop.
                    content.imageSlots[i] = ((short) content.images.size());
                    short slot = content.imageRecords[i];
                    // Records with unknown size take the image's size, also kept in realWidths/realHeights for
                    // replay.
                    if (content.widths[slot] <= 0 || content.heights[slot] <= 0) {
                        content.realWidths[slot] = content.widths[slot] = ((short) image.getWidth());
                        content.realHeights[slot] = content.heights[slot] = ((short) image.getHeight());
                    }
                }
                // The loop stops early once imageTotal equals imageCount.
                if (content.imageTotal == content.imageCount) {
                    break;
                }
            }

            content.images.addElement(image);
        } catch (Exception ex) {
        } finally {
            ArrayUtil.logError();
        }

    }

    /**
     * Expands a special keyword, matched without regard to case, into page content. Unknown
     * keywords and traffic_stat add nothing.
     */
    public final void addSpecialBox(String name, BrowserApp app) {
        if (name == null) {
            return;
        }

        String key = name.toLowerCase();
        if ("logo_pic".equals(key)) {
            flushAndMark();
            int width = ArrayUtil.logoImage.getWidth();
            int height = ArrayUtil.logoImage.getHeight();
            String src = "ext:ucweblogo";
            // The logo is added at its real size and centered, and its image is attached at once
            // so no download is needed.
            addImage(ArrayUtil.stringToBytes(src), width, height, true, -1, null);
            attachImage(src, ArrayUtil.logoImage);
            flushAndMark();
        } else if ("search_box".equals(key)) {
            flushAndMark();
            // The form's index in items becomes the text field's arg.
            int form = addForm(ArrayUtil.stringToBytes(BrowserApp.startPageSearchUrl), null, null, (byte) 1, (byte) 0);
            byte[] keyword = ArrayUtil.stringToBytes("keyword");
            addTextField(keyword, BrowserApp.searchFieldName, keyword, WebClient.uiStrings[3], 1, form);
            flushAndMark();
        } else if ("url_box".equals(key)) {
            byte[] field = ArrayUtil.stringToBytes("ext:uip");
            addTextField(field, BrowserApp.urlFieldName, field, WebClient.uiStrings[2], 1, -1);
        } else if ("history_rec".equals(key)) {
            // Each recent page gets its kind as the link code, and its url is stored in the link
            // stream.
            MenuItem item;
            flushAndMark();
            // Recent pages are written newest first. Each is a bullet plus a title linked to a
            // link record holding its url.
            int i = BrowserApp.recentPages.size() - 1;
            while (i >= 0) {
                byte[] title = ArrayUtil.stringToBytes((item = (MenuItem) BrowserApp.recentPages.elementAt(i)).title);
                byte[] url = ArrayUtil.stringToBytes(item.url);
                byte[] bullet = ArrayUtil.stringToBytes("\u00bb");
                writeData(bullet, -1);
                int recordId = addLinkTargetWithId(-1, -1, false, false, item.kind, url);
                writeData(title, recordId);
                flushAndMark();
                --i;
            }
            flushAndMark();
        } else if ("favor_admin".equals(key)) {
            CellPainter painter;
            (painter = new CellPainter(app, null, null, 4)).prepare();
            painter.attach(content, this);
            content.setOwner(painter);
            content.flagBits |= 0x2;
        } else if ("traffic_stat".equals(key)) {
        } else if ("ver_info".equals(key)) {
            // Each fixed text line is placed on its own line.
            flushAndMark();
            appendText("Bulid time :08073011");
            flushAndMark();
            appendText("Version :6.0.0.22");
            flushAndMark();
        }
    }

    /**
     * Compares against the logo source name used by addSpecialBox. Any exception counts as false.
     */
    private static boolean isLogoSource(byte[] source) {
        boolean result = false;
        try {
            if ("ext:ucweblogo".equals(ArrayUtil.bytesToString(source))) {
                result = true;
            }
        } catch (Exception _ex) {
        }
        return result;
    }

    /**
     * Adds an image record: kind 6, or kind 4 flag 6 carrying a link offset when kindId is not -1.
     * Returns the record index, or -1 when the image is dropped, the source is empty or the size
     * is negative.
     */
    public final int addImage(byte[] source, int width, int height, boolean center, int kindId, byte[] data) {
        // Image quality 0 drops every image except the logo.
        if (Prefs.imageQuality == 0
                && !isLogoSource(source)) {
            return -1;
        }

        short index = -1;
        if (source == null || source.length == 0 || width < 0 || height < 0) {
            return -1;
        }


        try {
            if (kindId == -1) {
                beginRecord(6);
            } else {
                beginFlaggedRecord(4, 6);
                pageOut.writeInt(kindId);
            }

            // A size of 0 by 0 is unknown, and the first such record is where flushPending starts
            // replay once attachImage has supplied the real size.
            if (width == 0 && height == 0 && content.relayoutStart == -1) {
                content.relayoutStart = content.topIndex;
            }

            // flag both centers the image and sets FLAG_CENTER so replay centers it again.
            if (center) {
                content.layoutFlags[content.topIndex] = ((short) ArrayUtil
                        .setBit(content.layoutFlags[content.topIndex], PageState.FLAG_CENTER));
            }

            index = content.topIndex;
            placeItem(width, height, center);
            // The body payload is the image's index in imageUrls followed by data. attachImage
            // finds this record through imageRecords at that same url index.
            int size = content.imageUrls.size();
            pageOut.writeInt(size);

            content.pushIndex(content.topIndex);

            content.imageUrls.addElement(ArrayUtil.bytesToString(source));

            ArrayUtil.writeBytes(pageOut, data);
        } catch (Exception e) {
        }
        return index;
    }

    /**
     * Builds a select option {label, value bytes, Boolean selected}. Index 2 is what addSelectList
     * reads. Returns null if building fails.
     */
    public static final Object[] makeTuple(String label, String value, boolean selected) {
        Object[] tuple = null;
        try {
            tuple = new Object[] { label, ArrayUtil.stringToBytes(value), new Boolean(selected) };
        } catch (Exception e) {
        }
        return tuple;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
