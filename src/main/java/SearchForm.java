/**
 * Helper class which renders a search dialog
 */
/**
 * 
 * Provides the basic UI elements for the Search Dialog
 *
 */
public final class SearchForm extends BrowserMenu implements CommandListener2 {

    /**
     * 
     * The list of commands
     */
    private static MenuCommand searchCommand2 = new MenuCommand("Search",
                    4, -1);
    private static MenuCommand cancelCommand = new MenuCommand("Cancel",
                    2, 8);

    /*
     * The search bar in the search form
     */
    public TextInput keywordField;
    /*
     * 
     * The associated Search Host Class
     */
    private Context searchHost;

    /*
     * 
     * Construct an instance of the Search UI Form
     */
    public SearchForm(Context searchHost, AttributeSet style) {
        // The form has no title of its own; the keyword label and input are its first items.
        super(null, style, (byte) 0);
        addEntry(new TextItem(null, "Keywords:", 0, AppUtil.styles[230]));

        scrollEnabled = false;

        this.searchHost = searchHost;
        keywordField = new TextInput(null, "", 50, 0, AppUtil.styles[239]);
        // The typed keyword is hidden while shown in the field.
        keywordField.hideContent();
        addEntry(keywordField);

        addCommand2(searchCommand2);
        addCommand2(cancelCommand);
        setCommandListener(this);
    }

    /**
     * 
     * render the Search Form on UI
     */
    public final void createOptionsMenu() {
        ScreenNavigator.pushScreen(this);
    }

    /*
     * 
     * Handles the search and cancel commands
     */
    public final void commandAction(MenuCommand cmd, VisibilityAware s) {
        if (cmd == searchCommand2) {

            String searchString = keywordField.getText();

            // An empty or null keyword shows a prompt and returns early, so the form stays on
            // screen for another try.
            if (searchString != null && searchString.length() != 0) {
                // The page is shown again first: hidden, its view has dropped the cursor the
                // search moves, and it lays itself out anew before the search runs.
                ScreenNavigator.popScreen();
                final Context host = searchHost;
                final String query = searchString;
                GameCanvas.invokeLater(new Runnable() {
                    public void run() {
                        host.enterSearchMode();
                        host.searchText(query);
                    }
                });
                return;
            } else {

                AppHost.loadScreen("Please enter a keyword to search");

                return;
            }
        }
        // Reached after Cancel, which leaves the form.
        ScreenNavigator.popScreen();
    }
}
