/**
 * A WML card event (ontimer, onenterforward) found by NetworkLoader. index is the items index of
 * its go task, -1 for none; type 1 means value is the Hashtable of setvar names and values.
 */
public final class Attribute {
    String name;
    /**
     * -1 means no go task until an index is set.
     */
    int index = -1;
    int type;
    Object value;
}
