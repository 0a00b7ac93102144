import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/*
 Class for keeping the current state of a page when we go forward or back.
*/
public final class PageState
{
	String pageUrl;         // URL being accessed.
	String pageTitle;       // Title of the page.

	boolean loaded;         // Flag indicating if this page has been loaded yet.

    boolean dirty; // Flag indicating if the history page is dirty.

	Header header; // Header for the page.

	byte mode;
	short viewType; // -9 scrolls sideways (scrollLeft is x), 1023 is a popup; else the reply code.
	byte silentMode; // 1 keeps a state-2 reload out of the view.
	Font font;      // font used for constructin the text data on the page.

	int scrollTop;  // Scroll y of the top of the view.
	int height;     // Height of the page.

	short scrollLeft;      // Horizontal scroll x of a view type -9 page.
	int totalHeight;        // Page bottom; pushLineTop also sets it.
	short anchorIndex = -1;
	short previousAnchorIndex = -1;

	byte loadState ;  // State of the stream.

	int baseColor = HTMLConstants.NO_VALUE;
	int pageLength;

	ExposedByteArrayOutputStream bodyStream;    // Page data stream.
	byte[] body;                          // Stream byte stream.
	ExposedByteArrayOutputStream linkStream;    // Head data stream.
	byte[] linkData;                          // Stream byte stream.

	short size; // Size of data on this page.
	short topIndex = -1; // Index of the last stored byte.

	// Word representation data.
	byte[] kinds;      // Record kind.
	byte[]  flags;      // Flags with various data.
	short[]  lefts;
	int[]  tops;        // Top y.
	short[]  widths;
	int[]  heights;
	short[]  realWidths;
	int[]  realHeights;
	int[]   dataOffsets;
	short[]  lineIndex;
	short[]  itemIndices;
	short[]  layoutFlags;

	public Hashtable anchors = new Hashtable();

	public Hashtable cache;

	public static final  int  FLAG_CENTER   = ArrayUtil.bitMask(1);
	public static final  int  FLAG_BREAK_AFTER  = ArrayUtil.bitMask(2);
	public static final  int  FLAG_PUSH_COLOR   = ArrayUtil.bitMask(3);
	public static final  int  FLAG_POP_COLOR  = ArrayUtil.bitMask(4);
	public static final  int  FLAG_FIFTH   = ArrayUtil.bitMask(5);

	private short lastSlot = -1;
	short[] slots = new short[10];
    private  Object[] slotValues = new Object[10];

	short lineCount; // Number of lines (the depth of the stack)

	short currentLine = -1; // the current (last) line

	int[] lineTops;
	int[] lineColors;
	short[] lineFirstRecords;
    short  imageCount = 0;
    short imageTotal  = 0;
	Vector images;
	Vector imageUrls;

	short[] imageSlots;
	short[] imageRecords;
	Vector items;
	Vector fonts = new Vector();

    byte[] titleBytes;
    byte loadMode;

    int scrollTarget;
    byte flagBits;

    Vector markers; // int[] {key, value} pairs
    Vector events;
    byte selectedTab;
    short[] viewSize;
    short[] pairSecond;
    NestedView owner;
    public Vector children;

    public int lastId = -1;
    public short firstVisibleLine = -1;
    public short lastVisibleLine = -1;
    public int lastScrollTop = 0;
    public short relayoutStart = -1;
    public Vector collapsibleTags = new Vector();
    public Vector timedJumps;

    public PageState() {
    }

    public PageState(int width, int height) {
        viewSize = new short[] {(short) width, (short) height};
    }

    public final void setPair(int x, int y) {
        int yPrim = y;
        pairSecond = new short[] {(short) x, (short) yPrim};
    }

    public final boolean isTabbed() {
        return ArrayUtil.hasBit(flagBits, 1);
    }

    public final boolean hasOwner() {
        // Both bit 2 of flagBits and a non-null owner are needed; setOwner sets the bit before
        // storing the owner.
        if (ArrayUtil.hasBit(flagBits, 2) && owner != null) {
            return true;
        }
        return false;
    }

    public final boolean showsSiteBar() {
        return ArrayUtil.hasBit(flagBits, 4);
    }

    public final boolean canWrap() {
        return ArrayUtil.hasBit(flagBits, 8);
    }

    public final void addTimedJump(String message) {
        if (timedJumps == null) {
            timedJumps = new Vector();
        }
        timedJumps.addElement(message);
    }

    public final void setOwner(NestedView owner) {
        flagBits |= 2;
        this.owner = owner;
        // The page registers itself with its owner; a null owner throws here after the flag bit is
        // already set.
        this.owner.setOwnedPage(this);
    }

    public final void flushStreams() {
        // With state 1 the streams are copied into body and linkData and then closed and dropped; with
        // state 0 they are copied but kept open for more writes. Any other state leaves everything
        // as it is.
        if(loadState == 1) {
            try {
                if(bodyStream != null) {
                    body = bodyStream.toByteArray();
                    bodyStream.close();
                    bodyStream = null;
                }
                if(linkStream != null) {
                    linkData =  linkStream.toByteArray();
                    linkStream.close();
                    linkStream = null;
                }
            } catch(Exception e) { 
                e.printStackTrace();
            }
        }else if(loadState == 0) {
            if(bodyStream != null) {
                body = bodyStream.toByteArray();
            }
            if(linkStream != null) {
                linkData =  linkStream.toByteArray();
            }
        }
    }

    public final void pushLineTop(int value) {
        if (lineCount >= lineTops.length) {
            // Grows by half again the current depth when the stack is full, so depth 10 grows to
            // 15. With depth 0 and a zero-length stack the new length is 0, growLineArrays returns at
            // once and the store below fails; a null stack fails on the length check before that.
            growLineArrays((lineCount) + (lineCount / 2));
        }
        lineCount++;
        currentLine++;
        lineTops[currentLine] = value;
        totalHeight = value;
    }


    /**
     * Lengths that do not exceed the current depth are ignored, so this only ever grows. All three
     * stack arrays are reallocated together to keep them the same length, and new slots are filled
     * with -1.
     */
    public final void growLineArrays(int length) {
        if (length <= lineCount) return;

        lineTops = copyIntArray(lineTops, length, -1);
        lineColors = copyIntArray(lineColors, length, -1);
        lineFirstRecords = copyShortArray(lineFirstRecords, length , -1);

        System.gc();
    }


    public final void pushKind(int theByte) {


        // Grows one element early, when size reaches bytes.length - 1, by half again the current
        // size, so size 20 grows the arrays to 30. With size 0 or 1 the new length is not above
        // size and growArrays returns without growing.
        if (size  >= (kinds.length -1)) {
            growArrays(size + (size / 2));
        }
        size++;
        topIndex++;

        kinds[topIndex] = (byte) theByte;

    }



	/**
	 * Returns a copy of exactly length elements of a primitive array of the same type, or null for
	 * any other type. Only the first length elements are kept, so trimming to size drops unused
	 * tail capacity. If source is shorter than length, the copy exception is printed and the new
	 * array is returned with zeros after the copied part.
	 */
	private static final Object copyArray(Object source, int length, int defaultVal)
	{
		Object arrayObject = null;
		int copyLen = length;

		if ( source instanceof byte[] )
		   arrayObject = new byte[ length ];
		else if ( source instanceof short[] )
		   arrayObject = new short[ length ];
		else if ( source instanceof int[] )
		     arrayObject = new int[ length ];
		else if ( source instanceof long[] )
		     arrayObject = new long[ length ];

        if(arrayObject == null)
        return null;

		try {
			 System.arraycopy( source, 0, arrayObject, 0, copyLen );
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return arrayObject;
	}



	/**
	 * Makes an array of the given length, fills it with defaultVal when that is not 0, then copies
	 * all of source over the front. length must be at least source.length, or arraycopy throws.
	 */
	public static final int[] copyIntArray(int[] source, int length, int defaultVal)
	{
		int[] arrayObject = new int[length];

		if ( defaultVal != 0 )
			ArrayUtil.fill(arrayObject, defaultVal);

		if (source != null)
			System.arraycopy(source, 0, arrayObject, 0, source.length);

		return arrayObject;
	}

	private static short[] copyShortArray(short[] source, int length, int defaultVal)
	{
		short[] arrayObject = new short[length];

		if ( defaultVal != 0 )
			ArrayUtil.fill(arrayObject, (short) defaultVal );

		if (source != null)
			System.arraycopy(source, 0, arrayObject, 0, source.length);

		return arrayObject;

	}

    public static final short[] resizeShortArray(short[] source, int newSize) {
        return copyShortArray(source, newSize, -1);
    }

    private static byte[] resizeByteArray(byte[] source, int length, byte defaultVal)
	{
		byte[] arrayObject = new byte[length];

		// New entries are always filled with -1; the defaultVal argument is not read.
		ArrayUtil.fill(arrayObject,  (byte) -1);

		if (source != null)
			System.arraycopy(source, 0, arrayObject, 0, source.length);

		return arrayObject;
	}


    /**
     * Every per-word array is resized to the same length so an index into kinds is valid in all of
     * them. New entries are -1, except layoutFlags, which keeps 0 as its fill.
     */
    public final void growArrays(int length)  {
        if (length <= size) return;

        kinds = resizeByteArray(kinds, length, (byte) - 1);
        flags = resizeByteArray(flags, length, (byte) - 1);
        lefts = copyShortArray(lefts, length, -1);
        tops =  copyIntArray(tops, length, -1);
        widths = copyShortArray(widths, length, -1);
        heights =  copyIntArray(heights, length, -1);
        realWidths = copyShortArray(realWidths, length, -1);
        realHeights = copyIntArray(realHeights, length, -1);
        dataOffsets = copyIntArray(dataOffsets, length, -1);
        lineIndex = copyShortArray(lineIndex, length, -1);
        itemIndices = copyShortArray(itemIndices, length, -1);
        layoutFlags = copyShortArray(layoutFlags, length, 0);

        System.gc();

    }


    /**
     * Stores a value under a new slot.
     *
     * @param slot -- the <code>short</code> slot type.
     * @param value -- the <code>int[]</code> value stored for the slot.
     * @return int id the index for the slot or -1.
     */
    public final int registerSlot(int slot, int[] value) {

        if (value == null) return -1;

        // When the last slot is in use, slots and slotValues are both doubled, 10 to 20, so a slot
        // id indexes both arrays.
        if (lastSlot == (slots.length - 1)) {
            int newLen = slots.length << 1;
            slots = copyShortArray(slots, newLen, -1);
            Object[] values = new Object[newLen];
            if(slotValues != null)
            System.arraycopy(slotValues, 0, values, 0, slotValues.length);
            slotValues = values;
        }

        // Slot ids start at 0 and go up by one on each call; the returned id is the key for
        // getSlot and setSlot.
        slots[++lastSlot] = (short) slot;
        slotValues[lastSlot] = value;

        return lastSlot;
    }

    public final void setSlot(int position, int[] attributes) {
        slotValues[position] = attributes;
    }

    /**
     * Out-of-range ids give null, and so do in-range ids that were never registered.
     */
    public final int[] getSlot(int i) {
        if (i < slotValues.length && i >= 0) {
            return  (int[]) slotValues[i];
        }
        return null;
    }


    public final void pushIndex(int value) {

        // Doubles imageRecords and imageSlots together when imageRecords is full; both must already be
        // non-null and non-empty, since doubling a zero length stays at zero.
        if (imageCount == imageRecords.length) {
            imageRecords = copyShortArray(imageRecords, imageRecords.length << 1, -1);
            imageSlots = copyShortArray(imageSlots, imageSlots.length << 1, -1);
        }

        imageRecords[imageCount++] = (short) value;

    }

    // Drops the last marker if it was set for the next byte position.
    public final void removeLastMarker() {
        // Position of the next byte to be pushed; the last marker is dropped only when it is keyed
        // to that position. markers must hold at least one element, or elementAt throws.
        int top = topIndex + 1;
        int[] last;
        if ((last = (int[])markers.elementAt(markers.size() - 1))[0] == top) {
            markers.removeElementAt(markers.size() - 1);
        }
    }

    public final void addMarker(int[] marker) {
        markers.addElement(marker);
    }

    public static final int findMarkerValue(PageState state, int key) {
        // try the last marker first
        int result = HTMLConstants.NO_VALUE;

        if (state.markers == null) return result;


        int last;

        // Walks from the newest marker to the oldest, so a later marker for the same key wins over
        // an earlier one. Null entries are skipped.
        for (int i = (last = state.markers.size()) - 1;;) {

            if (i < 0) break;

            int[] marker;
            Object obj;


            if((obj = state.markers.elementAt(i)) != null) {
                marker = (int[]) obj;

                if (marker[0] == key)
                    return marker[1];
            }
            --i;
        }


        return result;
    }


	public final void clearAll() {
		resetState(false);
	}

    public final void trimAll() {

        if (markers != null)
            markers.trimToSize();
        if (fonts != null)
            fonts.trimToSize();
        if (items != null)
            items.trimToSize();
        if (images != null)
            images.trimToSize();
        if (imageUrls != null)
            imageUrls.trimToSize();
        if (collapsibleTags != null)
            collapsibleTags.trimToSize();
        if (children != null)
            children.trimToSize();


        if(kinds != null) {
            // Cuts each word array down to size elements; none of them keep spare capacity after
            // this, so the next push goes through the grow path.
            kinds = (byte[]) copyArray(kinds, size, 0);
        }
        if(flags != null) {
            flags = (byte[]) copyArray(flags, size, 0);
        }

        if(lefts != null) {
            lefts = (short[]) copyArray(lefts, size, 0);
        }
        if(tops != null) {
            tops =   (int[])  copyArray(tops, size, 0);
        }
        if(widths !=null) {
            widths = (short[]) copyArray(widths, size, 0);
        }
        if(heights !=null) {
            heights =  (int[]) copyArray(heights, size, 0);
        }
        if(realWidths !=null) {
            realWidths = (short[]) copyArray(realWidths, size, 0);
        }
        if(realHeights !=null) {
            realHeights =  (int[]) copyArray(realHeights, size, 0);
        }
        if(dataOffsets !=null) {
            dataOffsets =  (int[]) copyArray(dataOffsets, size, 0);
        }
        if(lineIndex !=null) {
            lineIndex =  (short[]) copyArray(lineIndex, size, 0);
        }
        if(itemIndices !=null) {
            itemIndices =  (short[]) copyArray(itemIndices, size, 0);
        }
        if(layoutFlags !=null) {
            layoutFlags =  (short[]) copyArray(layoutFlags, size, 0);
        }

        ArrayUtil.freeMemory();

    }


	/**
	 * The rec argument is not read. Entries are set to null rather than removed, so the vector
	 * keeps its size.
	 */
	public final void clearImages(boolean rec) {
		int state = ArrayUtil.stateCode(this);

		// a page with state code 999 is left untouched
		if(state == 999)
			return;

		int size = images.size();

		for(int i = 0; i < size; i++)
			images.setElementAt(null, i);

	}

	/**
	 * Unless force is true, a page whose state code is 999 keeps all its data. Otherwise all page
	 * data is cleared, and slots, fonts, collapsibleTags and anchors are replaced with new empty
	 * containers so later calls can use them without null checks.
	 */
	public final void resetState(boolean force) {

		if(!force && ArrayUtil.stateCode(this) == 999)
	        return;

		pageUrl = null;
		pageTitle = null;
		loaded = false;

		totalHeight = 0;

		anchorIndex = -1;

		baseColor = HTMLConstants.NO_VALUE;
		pageLength = 0;

		if(bodyStream !=null) {
			try {
				bodyStream.close();
				bodyStream= null;
			} catch(Exception e) { }
		}

        body = null;

        if(linkStream !=null) {
            try {
                linkStream.close();
                linkStream= null;
            } catch(Exception e) { }
        }

        linkData = null;
		
		
		size = 0;
		topIndex = -1;

		kinds = null;
		flags = null;

		lefts = null;
		tops = null;

		widths = null;
		heights = null;

		realWidths = null;
		realHeights = null;

		dataOffsets = null;

		lineIndex = null;
		itemIndices = null;
		layoutFlags = null;

		lastSlot = -1;
        slots = null;
        slots = new short[10];        
        slotValues = null;
        slotValues = new Object[10];
		lineCount = 0;
		currentLine = -1;

		lineTops = null;
		lineColors = null;
		lineFirstRecords = null;

        imageCount = 0;
		imageTotal = 0;

		images = null;
		imageUrls = null;

		imageRecords = null;
		imageSlots = null;
		items = null;
		fonts = null;

        fonts = new Vector();
        titleBytes = null;
        markers = null;

        children = null;


        loadState = 0;
        collapsibleTags = null;
        collapsibleTags = new Vector();
        timedJumps = null;

        anchors.clear();

        anchors = new Hashtable();

        ArrayUtil.freeMemory();
}

}
