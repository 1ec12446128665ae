import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The start page's address row: Fire on "Enter URL" grows the entry (its "gomax" tween) into the
 * editable address field, focused, with the soft keys Go (the centre key, which Fire presses) and
 * Back; the address typed in the phone's text editor is loaded with Go, an empty one is refused
 * with its message and Back gives the row back. The row's search mode (the start page's Search
 * entry, which the start page keeps hidden) searches the keyword with the chosen engine, whose
 * list comes from the gateway stand-in's search segment. The tests run in name order on one
 * phone: once the row has been in search mode, it gives the focus back to the Search entry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartPageAddressTest {
    private static PageServer pages;
    /** The queries the engines' result pages were asked for. */
    private static final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startPhone() throws Exception {
        pages = SearchShareSteps.startWithTwoEngines("address", queries);
    }

    /** Shows the start page (key 0 on a page) and moves the focus up to its address row. */
    private static BrowserPage2 addressRow() {
        if (!(Phone.screen() instanceof BrowserPage2)) {
            Phone.key('0');
        }
        SearchShareSteps.waitForScreen(BrowserPage2.class);
        BrowserPage2 start = AppUtil.startScreen;
        for (int i = 0; i < 8 && !start.isUpperFocused(); i++) {
            Phone.key(Phone.UP);
        }
        assertTrue("address row focused", start.isUpperFocused());
        return start;
    }

    /** Waits until the field has taken the entry's place in the address row, with the focus. */
    private static void waitForField(final BrowserPage2 start, final UrlSuggestPanel field) {
        assertTrue("field shown", Phone.waitFor(5000, new Phone.Condition() {
            public boolean holds() {
                return start.mainList.getItemCount() == 1 && start.mainList.getItem(0) == field && field.focused;
            }
        }));
    }

    private static String centreKey(BrowserPage2 start) {
        return start.getMainItem().centerCommand == null ? null : start.getMainItem().centerCommand.getLabel();
    }

    private static String rightKey(BrowserPage2 start) {
        return start.getMainItem().getRightCommand() == null ? null : start.getMainItem().getRightCommand().getLabel();
    }

    /** Writes the text into the phone's text editor shown now and confirms it with OK. */
    private static void typeInEditor(String text) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        assertTrue("text editor", Phone.waitFor(5000, new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof TextBox;
            }
        }));
        final Displayable editor = display.getCurrent();
        ((TextBox) editor).setString(text);
        Phone.ui(new Runnable() {
            public void run() {
                display.commandAction(AppUtil.okCommand, editor);
            }
        });
        Phone.pause(300);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Runs what Fire on the start page's Search entry runs (its default command); the start page keeps the entry hidden. */
    private static void enterSearchMode(final BrowserPage2 start) throws Exception {
        final MenuCommand go = (MenuCommand) field(start, "goCommand");
        final Item searchItem = (Item) field(start, "searchItem");
        Phone.ui(new Runnable() {
            public void run() {
                start.onCommand(go, searchItem);
            }
        });
        waitForField(start, start.searchField);
    }

    /** Opens the address field's editor, as a tap on the field does. */
    private static void openAddressEditor(final BrowserPage2 start) {
        Phone.ui(new Runnable() {
            public void run() {
                start.urlField.openEditor();
            }
        });
    }

    @Test
    public void a_enterUrlBecomesTheAddressFieldAndGoLoadsTheTypedAddress() {
        final BrowserPage2 start = addressRow();
        assertEquals("Enter URL", ((AnimatedImageItem) start.mainList.focusedItem).getText());

        Phone.key(Phone.FIRE);

        waitForField(start, start.urlField);
        assertEquals("Go", centreKey(start));
        // Here the address is written in the field's editor (TypingTest types it by keys).
        openAddressEditor(start);
        String url = pages.url("/page2.html");
        typeInEditor(url);
        assertEquals(url, start.urlField.getText());

        Phone.key(Phone.FIRE);

        assertTrue("typed page", Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                Object screen = Phone.screen();
                return screen instanceof BrowserPage && ((BrowserPage) screen).getCurrentPage() != null
                        && "Second page".equals(((BrowserPage) screen).getCurrentPage().title);
            }
        }));
        // the start page has its entries back
        assertFalse(AppUtil.menuMode);
        assertEquals("Enter URL", ((AnimatedImageItem) start.mainList.getItem(0)).getText());
    }

    @Test
    public void b_emptyAddressOrKeywordIsRefusedAndBackGivesTheRowBack() throws Exception {
        final BrowserPage2 start = addressRow();
        Phone.key(Phone.FIRE);
        waitForField(start, start.urlField);
        // (the field shows the last typed address)
        openAddressEditor(start);
        typeInEditor("");

        Phone.key(Phone.FIRE);

        SearchShareSteps.waitForToast("URL is empty, please re-enter!");
        assertSame(start, Phone.screen());
        assertSame(start.urlField, start.mainList.getItem(0));
        assertEquals("Back", rightKey(start));

        Phone.key(Phone.SOFT_RIGHT);

        assertFalse(AppUtil.menuMode);
        assertEquals("Enter URL", ((AnimatedImageItem) start.mainList.getItem(0)).getText());

        int asked = queries.size();
        enterSearchMode(start);
        Phone.key('1');
        typeInEditor("");

        Phone.key(Phone.FIRE);

        SearchShareSteps.waitForToast("Please enter a keyword to search");
        assertSame(start, Phone.screen());
        assertEquals(asked, queries.size());
    }

    @Test
    public void c_searchModeSearchesTheKeywordWithTheChosenEngine() throws Exception {
        BrowserPage2 start = addressRow();
        enterSearchMode(start);
        assertEquals("Search", centreKey(start));
        // the search field takes the System input: a key opens the phone's editor
        Phone.key('1');
        typeInEditor("ferry times");

        Phone.key(Phone.FIRE);

        final String query = "e=" + AppUtil.getSearchEngine() + "&q=ferry%20times";
        assertTrue("results of " + query + ", asked: " + queries, Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                Object screen = Phone.screen();
                return queries.contains(query) && screen instanceof MenuScreen
                        && "Results".equals(((MenuScreen) screen).getCurrentPage().title);
            }
        }));
    }
}
