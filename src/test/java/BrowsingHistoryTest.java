/*
 * Exercises browsing history, typed-address and keyword suggestions, and Clear History through
 * keys and menu commands on one phone, checking BrowsingHistory, UrlHistory, the count of "h"
 * records and the start page's lists. The tests depend on each other in name order: later ones
 * expect the visits, bookmarks and typed addresses that earlier ones left; e counts the entries
 * that d and da produced, and f starts from the history that e emptied. Helpers visit numbered
 * server pages, type an address, tick rows in the Clear History list and read history entries as
 * string arrays, whose index 2 holds the address and index 3 a start-point flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Browsing history, typed addresses and search keywords as the user meets them: pages visited, the
 * start page's History tab and its More screen, Clear History and the suggestions of the address
 * and search fields. The methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowsingHistoryTest {
    private static PageServer server;

    @BeforeClass
    public static void startPhone() throws Exception {
        server = new PageServer();
        JobSteps.startToStartPage(Files.createTempDirectory("history").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void a_visitedPagesAreListedNewestFirstAndKeptWhenTheStoreIsReopened() throws Exception {
        visit(1);
        visit(2);
        visit(3);
        // historyTitles joins the titles oldest first with |, while the start page lists them
        // newest first.
        assertEquals("History 1|History 2|History 3", JobSteps.historyTitles());
        // a WML card is recorded under its card's address, an HTML page under its own
        assertEquals(server.url("/history/h2.wml#c"), entry(1)[2]);
        assertEquals(server.url("/history/h3.html"), entry(2)[2]);
        assertEquals(3, JobSteps.recordCount("h"));
        // the start page keeps the two newest
        assertEquals(2, BrowsingHistory.historyList.getItemCount());
        assertEquals("History 3", ((AnimatedImageItem) BrowsingHistory.historyList.getItem(0)).getText());
        assertEquals("History 2", ((AnimatedImageItem) BrowsingHistory.historyList.getItem(1)).getText());

        // closed as the program closes it on exit, read again as the start page does
        BrowsingHistory history = BrowsingHistory.getInstance();
        // The store is closed and the in-memory list emptied before loadHistory, so the same three
        // titles can only come back from the stored records.
        Phone.ui(() -> {
            BrowsingHistory.closeStore(history.getStore());
            history.getEntries().removeAllElements();
            history.loadHistory();
        });
        assertEquals("History 1|History 2|History 3", JobSteps.historyTitles());
    }

    @Test
    public void ab_theHistoryTabOpensANewestVisit() throws Exception {
        JobSteps.showStartTab(1);
        ImageTabBar newest = BrowsingHistory.historyList;
        // No row has focus at first; up to six DOWN presses reach the first row, which is the
        // newest visit.
        for (int i = 0; i < 6 && newest.focusedItem == null; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals("History 3", ((AnimatedImageItem) newest.focusedItem).getText());
        Phone.key(Phone.DOWN);
        assertEquals("History 2", ((AnimatedImageItem) newest.focusedItem).getText());
        Phone.key(Phone.FIRE);
        PageDriver.waitForPage("History 2");
        // Opening History 2 again moves it to the newest end of the list, after History 3.
        assertEquals("a visit again moves it up", "History 1|History 3|History 2", JobSteps.historyTitles());
    }

    @Test
    public void b_theHistoryScreenBookmarksDeletesOpensAndClearsEntries() throws Exception {
        JobSteps.showStartTab(1);
        // The start screen's history container is read by reflection, then focus is moved down
        // until it reaches More.
        Container tab = historyTab();
        for (int i = 0; i < 12 && tab.focusedItem != AppUtil.startScreen.popupMenu; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BookmarkScreen));
        BookmarkScreen screen = (BookmarkScreen) Phone.screen();
        assertEquals(BookmarkScreen.HISTORY, screen.mode);
        // Row 0 of the history screen is the Recently panel; its popup lists the three visits
        // newest first, with History 2 on top after the revisit.
        ExpandablePanel recently = (ExpandablePanel) screen.historyList.getItem(0);
        assertEquals("Recently", ((TextItem) recently.content).getText());
        assertEquals(3, recently.popup.getItemCount());
        assertEquals("History 2", ((AnimatedImageItem) recently.popup.getItem(0)).getText());

        Phone.key(Phone.DOWN);
        assertEquals("History 2", ((AnimatedImageItem) recently.popup.focusedItem).getText());

        // Bookmarking the visit prefills its title and the card address ending in #c; saving
        // returns to the same history screen and appends the bookmark to the root.
        JobSteps.choose("bookmarkCommand2");
        BookmarkOperateForm form = (BookmarkOperateForm) Phone.screen();
        assertEquals("History 2", form.titleField.getText());
        assertEquals(server.url("/history/h2.wml#c"), form.urlField.getText());
        JobSteps.choose("saveBookmarkCommand");
        assertSame(screen, Phone.screen());
        TreeNode root = BookmarkStore.rootBookmark;
        assertEquals("History 2", root.getChild(root.childCount() - 1).name);

        // Deleting History 2 after confirmation leaves two visits, two stored records and two
        // popup rows; focus moves to History 3, which is then opened.
        JobSteps.choose("deleteCommand");
        assertEquals("Whether to delete the history?", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() == screen));
        assertEquals("History 1|History 3", JobSteps.historyTitles());
        assertEquals(2, JobSteps.recordCount("h"));
        assertEquals(2, recently.popup.getItemCount());

        assertEquals("History 3", ((AnimatedImageItem) recently.popup.focusedItem).getText());
        JobSteps.choose("openCommand2");
        PageDriver.waitForPage("History 3");

        Object page = Phone.screen();
        // From the page, the history command opens the manager again in history mode for Clear
        // All.
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.historyCommand, (VisibilityAware) page));
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BookmarkScreen));
        JobSteps.choose("clearAllCommand");
        assertEquals("Clear all recognized the historical record?", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BookmarkScreen));
        // Clear All empties every view: the entries, the screen's list, the start page's list and
        // the stored records.
        assertEquals("", JobSteps.historyTitles());
        assertEquals(0, ((BookmarkScreen) Phone.screen()).historyList.getItemCount());
        assertEquals(0, BrowsingHistory.historyList.getItemCount());
        assertEquals(0, JobSteps.recordCount("h"));
    }

    @Test
    public void d_typedAddressesAndKeywordsComeBackAsSuggestions() throws Exception {
        String typed = typeAddress("/history/h3.html", "History 3");
        assertTrue(UrlHistory.getPrefixes().contains("http://" + typed));
        // a page opened from the address field is a start point: the frequent sites count its visits
        assertTrue(Phone.waitFor(1000, () -> JobSteps.historyTitles().endsWith("History 3")));
        assertEquals("true", entry(BrowsingHistory.getInstance().getEntries().size() - 1)[3]);

        // A one-element array carries the screen built inside the UI lambda out to the test
        // thread.
        UrlSearchScreen[] made = new UrlSearchScreen[1];
        Phone.ui(() -> {
            made[0] = new UrlSearchScreen(false, AppUtil.styles[195]);
            ScreenNavigator.setCurrent(made[0]);
            made[0].inputField.setText("127.0.0");
            made[0].inputField.refreshSuggestions();
        });
        Container list = made[0].inputField.getList();
        // The prefix 127.0.0 matches only the one typed address, and wap.x matches nothing, which
        // empties the list.
        assertEquals(1, list.getItemCount());
        assertEquals(typed, ((TextItem) list.getItem(0)).getText());
        Phone.ui(() -> {
            made[0].inputField.setText("wap.x");
            made[0].inputField.refreshSuggestions();
        });
        assertEquals(0, list.getItemCount());
        JobSteps.choose("cancelCommand");

        // A screen built with true offers keyword suggestions: once weather is added, the prefix
        // wea yields it, found under the row's title property.
        UrlHistory.addEntry("weather");
        Phone.ui(() -> {
            made[0] = new UrlSearchScreen(true, AppUtil.styles[195]);
            ScreenNavigator.setCurrent(made[0]);
            made[0].inputField.setText("wea");
            made[0].inputField.refreshSuggestions();
        });
        list = made[0].inputField.getList();
        assertEquals(1, list.getItemCount());
        assertEquals("weather", list.getItem(0).getProperty("title"));
        JobSteps.choose("cancelCommand");
    }

    @Test
    public void da_nineOrMoreAddressesScrollWithinTheSuggestionFrame() {
        // Nine more typed prefixes make a suggestion list long enough to need scrolling within its
        // frame.
        for (int i = 0; i < 9; i++) {
            UrlHistory.addPrefix("http://127.0.0.1/s" + i + ".html");
        }
        Phone.ui(() -> ScreenNavigator.setCurrent(new UrlSearchScreen(false, AppUtil.styles[195])));
        Container list = ((UrlSearchScreen) Phone.screen()).inputField.getList();
        // One DOWN per row leaves the focus on the last row.
        for (int i = 0; i < list.getItemCount(); i++) {
            Phone.key(Phone.DOWN);
        }
        Item last = list.getItem(list.getItemCount() - 1);
        assertTrue(last.focused);
        // the rows are shown within the list's frame, and the focused last row is scrolled into it
        assertTrue(list.getViewportHeight() <= list.height);
        // The last row's bottom, shifted by the content offset and the scroll offset, must end
        // within the viewport height; this is polled for up to 2000 ms.
        assertTrue(Phone.waitFor(2000, () -> list.contentOffsetY + last.y + last.height + list.scrollOffset
                <= list.getViewportHeight()));
        JobSteps.choose("cancelCommand");
    }

    @Test
    public void e_clearHistoryEmptiesWhatWasChosen() throws Exception {
        showStartPage();
        // The tests before this one left more than two typed prefixes, one keyword entry and one
        // visit.
        int typedBefore = UrlHistory.getPrefixes().size();
        assertTrue(typedBefore > 2);
        assertEquals(1, UrlHistory.getEntries().size());
        assertEquals(1, BrowsingHistory.getInstance().getEntries().size());

        // With no row ticked, Clear only shows a toast and nothing changes.
        clearHistory(new int[0]);
        assertEquals("Clear content not selected", JobSteps.toast());
        assertEquals(typedBefore, UrlHistory.getPrefixes().size());

        // Row 0 clears the typed addresses back to the two prefixes checked below, and leaves the
        // keyword and the visit.
        clearHistory(new int[] {0});
        assertEquals("Clear success!", JobSteps.toast());
        assertEquals("[www., wap.]", UrlHistory.getPrefixes().toString());
        assertEquals(1, UrlHistory.getEntries().size());
        assertEquals(1, BrowsingHistory.getInstance().getEntries().size());

        // Row 2 clears both the keyword entries and the visits, together with their stored records
        // and the start page's list, then returns to BrowserPage2.
        clearHistory(new int[] {2});
        assertEquals(0, UrlHistory.getEntries().size());
        assertEquals(0, BrowsingHistory.getInstance().getEntries().size());
        assertEquals(0, BrowsingHistory.historyList.getItemCount());
        assertEquals(0, JobSteps.recordCount("h"));
        assertTrue(Phone.screen() instanceof BrowserPage2);
    }

    @Test
    public void f_theClearKeyOnTheHistoryTabDeletesAVisitAfterConfirmation() throws Exception {
        // The history was emptied in test e, so these two visits are the only entries.
        visit(1);
        visit(2);
        JobSteps.showStartTab(1);
        ImageTabBar newest = BrowsingHistory.historyList;
        for (int i = 0; i < 6 && newest.focusedItem == null; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals("History 2", ((AnimatedImageItem) newest.focusedItem).getText());
        // Key code -8 on the newest visit asks for confirmation; once it is accepted, only History
        // 1 remains on the tab and in the store.
        Phone.key(-8);
        assertEquals("Whether to delete the history?", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(2000, () -> "History 1".equals(JobSteps.historyTitles())));
        assertEquals(1, newest.getItemCount());
        assertEquals(1, JobSteps.recordCount("h"));
    }

    @Test
    public void g_aCardReachedByAnInDeckLinkIsNoStartPoint() throws Exception {
        // The deck is typed in, so its first card counts as a start point; following the in-deck
        // link records Card Two with the flag "false".
        typeAddress("/deck.wml", "Card One");
        Context deck = PageDriver.page();
        PageDriver.choose(deck, PageDriver.piece(deck, "To card two"));
        PageDriver.waitForPage("Card Two");
        // the deck is a start point, its card shown by its link <a href="#two"> is not
        assertTrue(Phone.waitFor(1000, () -> JobSteps.historyTitles().endsWith("Card Two")));
        assertEquals("false", entry(BrowsingHistory.getInstance().getEntries().size() - 1)[3]);
    }

    /** Opens the address of a path typed in the address field; gives what was typed. */
    private static String typeAddress(String path, String title) {
        String typed = server.url(path).substring("http://".length());
        Phone.ui(() -> {
            UrlSearchScreen address = new UrlSearchScreen(false, AppUtil.styles[195]);
            ScreenNavigator.setCurrent(address);
            address.inputField.setText(typed);
        });
        JobSteps.choose("goCommand");
        PageDriver.waitForPage(title);
        return typed;
    }

    /** Menu Clear History on the start page, the given rows ticked, then Clear. */
    private static void clearHistory(int[] rows) {
        showStartPage();
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.clearHistoryCommand, AppUtil.startScreen));
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof ListScreen2));
        int at = 0;
        // rows must be ascending: at tracks the focused row, so each index is reached by DOWN
        // presses from the last one ticked, FIRE ticks it, and SOFT_LEFT confirms. For {2}, that
        // is two DOWNs, FIRE, then SOFT_LEFT.
        for (int i = 0; i < rows.length; i++) {
            for (; at < rows[i]; at++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
        }
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BrowserPage2));
    }

    private static void visit(int n) {
        final String title = "History " + n;
        // Visit 3 is the HTML page h3.html; every other number opens a .wml file.
        PageDriver.open(server.url("/history/h" + n + (n == 3 ? ".html" : ".wml")), title);
        // the page shows its title just before the visit is recorded
        Phone.waitFor(1000, () -> JobSteps.historyTitles().endsWith(title));
    }

    private static void showStartPage() {
        JobSteps.showStartTab(0);
    }

    private static Container historyTab() throws Exception {
        // The field historyList is read by reflection from the start screen instance; the test
        // uses it as the History tab's container, the one holding More.
        Field f = BrowserPage2.class.getDeclaredField("historyList");
        f.setAccessible(true);
        return (Container) f.get(AppUtil.startScreen);
    }

    private static String[] entry(int i) {
        // Each history entry is a String array; index 2 holds the recorded address and index 3 the
        // start-point flag as text.
        return (String[]) BrowsingHistory.getInstance().getEntries().elementAt(i);
    }
}
