/**
 * Shared constants of the page model.
 */
public final class HTMLConstants {
    /** The background colour where none is given or marked: the page's own white. */
    public static final int NO_VALUE = 0xFFFFFF;
}
