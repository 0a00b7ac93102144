/**
 * A node used in several places: a menu entry (label, command, tree links, cached hit box), a
 * queued image (label = its address), a server element (type, text, data), a collapsible tag
 * (state, kind, title, url, endIndex, visible) and a recent page (title, url, kind).
 */
public final class MenuItem {
    String label;
    byte command;
    MenuItem parent;
    MenuItem firstChild;
    MenuItem next;
    byte scrollable;
    short x;
    short y;
    short width;
    short height;

    /**
     * A single class covers several roles; fields that a role does not use stay at their defaults.
     */
    int flags;

    short type;
    String text;
    byte[] data;
    String name;
    String href;
    String target;
    String value;

    byte state;
    byte kind;
    /**
     * A favourite row sets title and url to the same address, and kind 1 marks "Delete All".
     */
    String title;
    int endIndex;
    String url;
    byte visible;
}
