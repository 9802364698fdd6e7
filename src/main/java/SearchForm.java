import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * This is a class that handles search string capture.
 */
public final class SearchForm extends Form implements CommandListener {
    
    Folder categories;                      // Search categories.
    GalleryMidlet midlet;                   // The main midlet.
    
    TextField searchField;                  // Field to type in the search string.
    ChoiceGroup categoryChoice;             // The category to be searched for.
    Command searchCommand;                  // Command for enabling a search.
    
    SearchForm(Folder categories, GalleryMidlet midlet) {
        super("Search");
        
        this.categories = categories;
        this.midlet = midlet;
        
        searchCommand = new Command("Search", Command.SCREEN, 1);
        // The search string is limited to 20 characters.
        searchField = new TextField("Please enter the search string", null, 20, TextField.ANY);
        categoryChoice = new ChoiceGroup("Category", ChoiceGroup.EXCLUSIVE);
        // Choice index i holds key i, so the selected index can be passed straight to getValue.
        for (int i = 0; i < categories.getCount(); i++) {
            categoryChoice.append(categories.getKey(i), null);
        }
        
        append(searchField);
        append(categoryChoice);
        
        addCommand(searchCommand);
        // The midlet's backCommand is shared, so commandAction tells it apart by identity.
        addCommand(midlet.backCommand);
        setCommandListener(this);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        if (command == searchCommand) {
            // Perform search in the selected category.
            midlet.requestSearch(searchField.getString(), categories.getValue(categoryChoice.getSelectedIndex()));
        } else if (command == midlet.backCommand) {
            midlet.showListScreen();
        }
    }
}
