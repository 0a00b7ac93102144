/**
 * Shared constants of the page model.
 */
public final class HTMLConstants {
    /** No colour or marker value; 0 leaves the current colour unchanged. */
    public static final int NO_VALUE = 0;
}
