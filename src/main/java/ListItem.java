import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An entry of a page's items: a form control (type 12, subtype = control type), a go/form task
 * (type 3), a placeholder (41) or a tag row (-120). Metrics writes these fields and PageView and
 * PageLoader read the same ones.
 */
public final class ListItem {
    byte type;
    byte subtype;
    /** Current text (shown and edited). */
    String label;
    /** Field name. */
    byte[] name;
    byte[] secondary;
    /** Initial value. */
    byte[] value;
    /** Queue index of the owning link or go task. */
    int arg;
    /** Control data: rows/size/mode, the multiple flag, a go task's method, or a field's text. */
    byte[] flags;
    Vector values;
    /** Select options, each Object[]{String label, byte[] value, Boolean selected}. */
    Vector options;
    byte[] selection;
    byte[] initial;
    boolean required;
    boolean checked;
    /** Initial checked state. */
    boolean defaultChecked;
    /** Changing the control submits the form. */
    boolean submitOnChange;

    /**
     * Shared by all items: the item gap and the size of the check and radio boxes.
     */
    static int itemGap = 4;
    static int boxWidth = 12;
    static int boxHeight = 12;
    static Image checkedBox;
    static Image uncheckedBox;
    static Image radioOn;
    static Image radioOff;

    /**
     * A type-only item gets subtype 0.
     */
    public ListItem(byte type) {
        this(type, (byte) 0);
    }

    public ListItem(byte type, byte subtype) {
        this.type = type;
        this.subtype = subtype;
        this.values = new Vector();
        // flags always has three bytes, so callers read flags[0] (the bit-0 tests) with no length
        // check. values is never null.
        this.flags = new byte[3];
    }
}
