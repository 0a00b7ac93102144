/**
 * The screen argument type of BrowserApp.runCommand(byte, byte, ComponentScreen); always null.
 */
public final class ComponentScreen {
}
