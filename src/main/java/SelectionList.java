/*
 * Extends the platform List so that the first Command given to addCommand is stored in
 * defaultCommand; later commands are added but never replace it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class SelectionList extends List {

    public SelectionList(BrowserApp application, String title, String s1, int listType) {
        super(title, listType);
        defaultCommand = null;

    }

    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
        if (defaultCommand == null) {
            defaultCommand = cmd;
        }
    }

    public Command defaultCommand;
}
