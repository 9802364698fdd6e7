import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Search form of MGMidlet: one text field; the search command loads the "-3" results.
 */
public final class SearchScreen extends Form implements CommandListener {

    MGMidlet midlet;                        // The main midlet.

    TextField searchField;                  // Field to type in the search string.
    Command searchCommand;                  // Command for enabling a search.

    SearchScreen(MGMidlet midlet) {
        super("Search");

        this.midlet = midlet;

        searchCommand = new Command("Search", Command.SCREEN, 1);
        searchField = new TextField("Please enter the search string", null, 20, TextField.ANY);

        append(searchField);

        addCommand(searchCommand);
        addCommand(midlet.backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == searchCommand)
            midlet.startLoad("-3," + searchField.getString(), false);
        else
            midlet.commandAction(command, this);
    }
}
