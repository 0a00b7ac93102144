import javax.microedition.lcdui.Command;

/**
 * A soft-key or menu command that carries the browser command code it runs.
 */
public class Action extends Command {
    int commandId;

    public Action(String label, int commandId) {
        // Every action is a SCREEN command of priority 1, so only commandId tells them apart.
        super(label, Command.SCREEN, 1);
        this.commandId = commandId;
    }
}
