/**
 * The original request of a page, kept so a reload or retry repeats it.
 * refererTitle holds the referring page's title.
 */
public final class Header {
    String url;
    byte method;
    String[] formNames;
    String[] formValues;
    String[] extraNames;
    String[] extraValues;
    String[] meta;
    byte loadMode;
    String refererTitle;
}
