import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searching: the engines come from the gateway's search segment (two engines of the stand-in that
 * point at the test's page server), the search screen (Options > Open > Search) opens the chosen
 * engine's results page, whose engine list runs the keyword again with another engine; the engine
 * chosen in System Settings is the one searched.
 */
public class SearchTest {
    /**
     * Set once in startPhone and used to build every page and engine URL.
     */
    private static PageServer pages;
    /** The queries the engines' result pages were asked for. */
    private static final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startPhone() throws Exception {
        // Also opens page1 and checks that both engines arrived from the gateway.
        pages = SearchShareSteps.startWithTwoEngines("search", queries);
    }

    /** Opens the search screen from a page's Options > Open > Search. */
    private static UrlSearchScreen searchScreen() {
        PageDriver.open(pages.url("/page1.html"), "First page");
        // Picks the "Open" entry, then "Search" in its submenu, with the keys.
        SearchShareSteps.choose("Open", "Search");
        return (UrlSearchScreen) SearchShareSteps.waitForScreen(UrlSearchScreen.class);
    }

    /** Waits for the results page showing that query. */
    private static MenuScreen waitForResults(final String query) {
        assertTrue("results of " + query + ", asked: " + queries, Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                Object screen = SearchShareSteps.shown();
                // The query must have reached the server and the results page must be on screen,
                // since either can happen before the other.
                return queries.contains(query) && screen instanceof MenuScreen
                        && "Results".equals(((MenuScreen) screen).getCurrentPage().title);
            }
        }));
        return (MenuScreen) SearchShareSteps.shown();
    }

    private static String chosenEngine() {
        return AppUtil.getSearchEngine();
    }

    @Test
    public void searchOpensTheChosenEnginesResultsAndAnotherEngineRunsItAgain() {
        String chosen = chosenEngine();
        String other = "one".equals(chosen) ? "two" : "one";
        UrlSearchScreen search = searchScreen();
        // what the text editor's OK writes into the field
        Phone.ui(() -> search.inputField.setText("ferry times"));

        // Fire runs the search with the keyword now in the field.
        Phone.key(Phone.FIRE);

        // The space in "ferry times" arrives percent-encoded as %20 in the raw query.
        MenuScreen results = waitForResults("e=" + chosen + "&q=ferry%20times");
        // The typed keyword is kept in the URL history.
        assertTrue(UrlHistory.getEntries().contains("ferry times"));
        // The results page's engine list holds both engines; focusing the other engine and
        // pressing Fire searches the same keyword with it.
        ChoiceGroup engines = MenuScreen.getController();
        assertEquals(2, engines.getItemCount());
        SearchShareSteps.focus(engines, "one".equals(other) ? "Engine One" : "Engine Two");
        Phone.key(Phone.FIRE);
        waitForResults("e=" + other + "&q=ferry%20times");
    }

    @Test
    public void emptyKeywordAsksForOne() {
        // Counts the queries first, so the test can show that nothing reached the server.
        int asked = queries.size();
        searchScreen();

        // Fire with an empty field shows a toast, and the search screen stays up.
        Phone.key(Phone.FIRE);

        SearchShareSteps.waitForToast("Please enter a keyword to search");
        assertTrue(SearchShareSteps.shown() instanceof UrlSearchScreen);
        assertEquals(asked, queries.size());
        // The right soft key returns to the page.
        Phone.key(Phone.SOFT_RIGHT);
        SearchShareSteps.waitForScreen(BrowserPage.class);
    }

    @Test
    public void theEngineChosenInSystemSettingsIsSearched() {
        String other = "one".equals(chosenEngine()) ? "two" : "one";
        PageDriver.open(pages.url("/page1.html"), "First page");
        SearchShareSteps.choose("Set", "System Settings");
        SettingsScreen settings = (SettingsScreen) SearchShareSteps.waitForScreen(SettingsScreen.class);
        String name = "one".equals(other) ? "Engine One" : "Engine Two";
        // Presses DOWN at most 40 times, stopping once the other engine's choice has focus.
        for (int i = 0; i < 40 && !isEngineFocused(settings, name); i++) {
            Phone.key(Phone.DOWN);
        }
        assertTrue(isEngineFocused(settings, name));
        // Fire checks the focused choice, and Save Settings stores it.
        Phone.key(Phone.FIRE);
        SearchShareSteps.choose("Save Settings");
        SearchShareSteps.waitForToast("Settings saved");
        assertEquals(other, chosenEngine());

        UrlSearchScreen search = searchScreen();
        Phone.ui(() -> search.inputField.setText("tide"));
        Phone.key(Phone.FIRE);

        // A later search uses the engine just saved.
        waitForResults("e=" + other + "&q=tide");
    }

    private static boolean isEngineFocused(SettingsScreen settings, String name) {
        // The focus must be on the "Search engine settings" group, with its focused checkbox
        // labelled with the engine's name.
        Item focused = settings.getFocusedItem();
        return focused instanceof ChoiceGroup && "Search engine settings".equals(focused.getLabelText())
                && ((ChoiceGroup) focused).focusedItem instanceof CheckboxItem
                && name.equals(((CheckboxItem) ((ChoiceGroup) focused).focusedItem).getText());
    }

    @Test
    public void copiedTextIsSearchedFromTheShortcutMenu() throws Exception {
        String url = pages.url("/page2.html");
        PageDriver.open(url, "Second page");
        SearchShareSteps.choose("Tools", "Copy");
        CopyContentForm copy = (CopyContentForm) SearchShareSteps.waitForScreen(CopyContentForm.class);
        SearchShareSteps.focus(copy.choiceGroup, "URL of the page");
        // Choosing "URL of the page" copies the URL to the clipboard and opens the shortcut menu.
        Phone.key(Phone.FIRE); // Fire on an entry acts as OK
        ShortcutMenu shortcuts = (ShortcutMenu) SearchShareSteps.waitForScreen(ShortcutMenu.class);
        assertEquals(url, ClipboardScreen.getInstance().getLastItem());
        SearchShareSteps.focus(shortcuts.choiceGroup, "Search");
        Phone.key(Phone.FIRE);
        UrlSearchScreen search = (UrlSearchScreen) SearchShareSteps.waitForScreen(UrlSearchScreen.class);
        // The search screen opens with the copied URL already in its field.
        assertEquals(url, search.inputField.getText());

        Phone.key(Phone.FIRE);

        // The expected query is the URL form-encoded, with its ':' and '/' escaped.
        waitForResults("e=" + chosenEngine() + "&q=" + URLEncoder.encode(url, "UTF-8"));
    }
}
