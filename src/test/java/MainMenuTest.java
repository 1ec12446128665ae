import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main Options menu and the keypad shortcuts reach the window manager's dispatcher
 * (WindowManager.commandAction), which opens the screen of each job; windows open, show in the
 * Window List, switch and close. Commands are run as the menu runs them (the shown screen's
 * dispatchCommand with BrowserMenu's command objects), keys through the phone. The tests run in
 * name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    private static PageServer server;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Serves page1.html and page2.html to the tests that open pages.
        server = new PageServer();
        File home = Files.createTempDirectory("mainmenu").toFile();
        JobSteps.startToStartPage(home);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs a command of the shown screen's Options menu, as the menu does. */
    static void choose(MenuCommand command) {
        BaseScreen shown = (BaseScreen) Phone.screen();
        Phone.ui(() -> shown.dispatchCommand(command));
        Phone.pause(200);
    }

    static boolean shows(final Class type) {
        return Phone.waitFor(15000, () -> type.isInstance(Phone.screen()));
    }

    static boolean onStartPage() {
        return Phone.waitFor(15000, () -> Phone.screen() == AppUtil.startScreen);
    }

    /**
     * Presses keypad shortcut keys. The handler ignores keys for 1.5 s after it used a '#'
     * (ShortcutKeyHandler.lastKeyTime); the test skips that pause.
     */
    static void shortcut(String keys) {
        // Without the reset, a key within 1.5 s of an earlier '#' would be ignored.
        ShortcutKeyHandler.lastKeyTime = 0;
        Phone.keys(keys);
    }

    static WindowManager windows() {
        return AppUtil.windowManager;
    }

    @Test
    public void a_eachOptionsEntryOpensItsScreenAndBackReturnsToTheStartPage() {
        // Each command with the screen it must show; after each one the right soft key has to
        // bring back the start page.
        Object[][] table = {
            {BrowserMenu.searchCommand, UrlSearchScreen.class},
            {BrowserMenu.historyCommand, BookmarkScreen.class},
            {BrowserMenu.bookmarkManagerCommand, BookmarkScreen.class},
            {BrowserMenu.bookmarkEntryCommand, BookmarkOperateForm.class},
            {BrowserMenu.newWindowCommand, UrlSearchScreen.class},
            {BrowserMenu.windowListCommand, ListScreen.class},
            {BrowserMenu.clipboardCommand, ClipboardScreen.class},
            {BrowserMenu.downloadManagerCommand, DownloadManager.class},
            {BrowserMenu.trafficStatsCommand, FlowMenu.class},
            {BrowserMenu.clearHistoryCommand, ListScreen2.class},
            {BrowserMenu.browserCommand, SharePageScreen.class},
            {BrowserMenu.systemSettingsCommand, SettingsScreen.class},
            {BrowserMenu.themeCommand, SettingsScreen2.class},
        };
        for (Object[] row : table) {
            MenuCommand command = (MenuCommand) row[0];
            choose(command);
            assertTrue(command.label, shows((Class) row[1]));
            Phone.key(Phone.SOFT_RIGHT);
            assertTrue(command.label + ": back", onStartPage());
            // Back must leave the window manager current with a single window, so none of these
            // screens may leave a window open.
            assertSame(windows(), GameCanvas.getCurrentScreen());
            assertEquals(command.label, 1, windows().getItemCount());
        }

        BrowserPage2 start = AppUtil.startScreen;
        choose(BrowserMenu.websiteCommand);
        // The Website command changes the start page to tab 2 without leaving it.
        assertEquals("Website tab", 2, start.getCurrentIndex());
        choose(BrowserMenu.historyCommand);
        BookmarkScreen history = (BookmarkScreen) Phone.screen();
        // History opens the BookmarkScreen in mode 2.
        assertEquals("the History list", 2, history.mode);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(onStartPage());
    }

    @Test
    public void d_windowsOpenShowInTheListSwitchAndClose() {
        PageDriver.open(server.url("/page1.html"), "First page");
        // The opened page becomes window 1, after the start page at 0.
        assertEquals(2, windows().getItemCount());
        assertEquals(1, windows().getCurrentIndex());

        choose(BrowserMenu.windowListCommand);
        assertTrue(shows(ListScreen.class));
        ListScreen list = (ListScreen) Phone.screen();
        assertEquals(2, list.getSize());
        assertEquals("Start Page", list.getString(0));
        assertEquals("First page", list.getString(1));
        assertEquals("the current window is selected", 1, list.getSelectedIndex());
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue("switched to the start page", onStartPage());

        choose(BrowserMenu.windowSwitchCommand);
        PageDriver.waitForPage("First page");
        choose(BrowserMenu.homeCommand);
        assertTrue(onStartPage());
        assertEquals(2, windows().getItemCount());

        PageDriver.open(server.url("/page2.html"), "Second page");
        assertEquals(3, windows().getItemCount());
        choose(BrowserMenu.closeCurrentCommand);
        PageDriver.waitForPage("First page");
        assertEquals(2, windows().getItemCount());

        PageDriver.open(server.url("/page2.html"), "Second page");
        choose(BrowserMenu.windowListCommand);
        assertTrue(shows(ListScreen.class));
        ListScreen windowList = (ListScreen) Phone.screen();
        Phone.ui(() -> windowList.setSelectedIndex(1, true));
        // Key -8 is the clear key; it closes the selected window 1 (First page), so Second page
        // moves up to index 1.
        Phone.key(-8);
        assertEquals("the clear key closes the selected window", 2, windowList.getSize());
        assertEquals("Second page", windowList.getString(1));
        // Leaving the list returns to the current window, Second page.
        Phone.key(Phone.SOFT_RIGHT);
        PageDriver.waitForPage("Second page");

        // Fire on the window strip at the top of the start page opens the window popup, one
        // entry per window; the Options have their sub-menus again afterwards.
        choose(BrowserMenu.homeCommand);
        BrowserPage2 start = AppUtil.startScreen;
        // focusIndex -4 is the window strip; at most 6 presses up to reach it.
        for (int i = 0; i < 6 && start.focusIndex != -4; i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        assertTrue(start.getMainItem().open);
        // The popup holds one command per window: the start page and Second page.
        assertEquals(2, BrowserMenu.tabCommands.size());
        NestedMenuItem second = start.findCommandItem((MenuCommand) BrowserMenu.tabCommands.elementAt(1));
        for (int i = 0; i < 20 && !second.focused; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        PageDriver.waitForPage("Second page");
        choose(BrowserMenu.homeCommand);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(start.getMainItem().open);
        assertNotNull(start.findCommandItem(BrowserMenu.themeCommand));
        // Reopening the Options after the popup empties tabCommands and brings the sub-menus back.
        assertEquals(0, BrowserMenu.tabCommands.size());
        Phone.key(Phone.SOFT_RIGHT);

        choose(BrowserMenu.closeAllCommand);
        assertTrue(onStartPage());
        assertEquals(1, windows().getItemCount());
    }

    @Test
    public void e_keypadShortcutsReachTheSameJobs() {
        // (1 refresh, 7 back and 0 home: DirectBrowsingTest.) 3 switches the window.
        PageDriver.open(server.url("/page1.html"), "First page");
        // On a page, key 3 switches to the start page.
        shortcut("3");
        assertTrue(onStartPage());

        // '#' with a digit: '#' '2' the Website tab, '#' '4' History.
        Phone.ui(() -> AppUtil.startScreen.switchToTab(0));
        shortcut("#2");
        assertEquals(2, AppUtil.startScreen.getCurrentIndex());
        shortcut("#4");
        assertTrue(shows(BookmarkScreen.class));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(onStartPage());

        // '#' '#' switches the browse mode.
        boolean widthMode = AppUtil.useWidthMode;
        shortcut("##");
        // Only a change is checked, so the test passes from either mode.
        assertNotEquals(widthMode, AppUtil.useWidthMode);

        // A lone '#' shows the shortcut help; a digit there runs '#' with that digit.
        shortcut("#");
        assertTrue("help", Phone.waitFor(15000, () -> Phone.screen() instanceof ScreenKeyHandler));
        // In the help screen a digit alone acts as '#' followed by that digit.
        shortcut("6");
        assertTrue("'#' '6': new window", shows(UrlSearchScreen.class));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(onStartPage());

        // '9' on a page shows the help too.
        PageDriver.open(server.url("/page1.html"), "First page");
        shortcut("9");
        assertTrue("help", Phone.waitFor(15000, () -> Phone.screen() instanceof ScreenKeyHandler));
        shortcut("4");
        assertTrue("'#' '4': History", shows(BookmarkScreen.class));
        Phone.key(Phone.SOFT_RIGHT);
        PageDriver.waitForPage("First page");
        shortcut("0");
        assertTrue(onStartPage());
    }

    @Test
    public void f_detectNetworkProbesTheGateway() {
        // No gateway is configured, so the start-up probe failed and the menu offers detection.
        choose(BrowserMenu.detectNetworkCommand);
        // Without a gateway the probe can only fail, so the toast text is fixed.
        assertTrue(Phone.waitFor(15000, () -> "The network is not available".equals(JobSteps.toast())));
    }

    @Test
    public void g_aSelectInTheWindowListAfterACloseReachesAWindowFarBack() {
        // Start page plus five pages makes six windows; the newest, at index 5, is current.
        while (windows().getItemCount() < 6) {
            PageDriver.open(server.url("/page1.html"), "First page");
        }
        assertEquals(5, windows().getCurrentIndex());
        choose(BrowserMenu.windowListCommand);
        assertTrue(shows(ListScreen.class));
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.UP);
        }
        // Three presses up from index 5 select index 2, the 3rd window.
        Phone.key(-8); // closes the 3rd window; the strip has one window less
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        PageDriver.waitForPage("First page");
        // Five windows remain, and the pick lands on index 2.
        assertEquals(2, windows().getCurrentIndex());
        assertEquals(5, windows().getItemCount());
        // the strip shows tabs 1 to 4; the current window's is its focused one
        assertTrue(Phone.waitFor(1000, () -> windows().layout.view.focusedItem == windows().layout.getItem(2)));
        choose(BrowserMenu.closeAllCommand);
    }

    /** The tabs of the window strip that are marked (focused). */
    static int markedTabs() {
        int marked = 0;
        for (int i = 0; i < windows().layout.getItemCount(); i++) {
            marked += windows().layout.getItem(i).focused ? 1 : 0;
        }
        return marked;
    }

    @Test
    public void h_aTapOnAPageLeavesOnlyItsTabMarkedAndTheNextTapStaysThere() {
        PageDriver.open(server.url("/page1.html"), "First page");
        Object page = Phone.screen();
        // A tap on the page; after History and back, two more taps must neither leave the page nor
        // mark a second tab.
        Phone.tap(60, 100);
        shortcut("#4");
        assertTrue(shows(BookmarkScreen.class));
        Phone.key(Phone.SOFT_RIGHT);
        PageDriver.waitForPage("First page");
        Phone.tap(60, 100);
        Phone.tap(60, 100);
        assertSame("the tap stays on the page", page, Phone.screen());
        assertEquals("marked tabs", 1, markedTabs());
    }

    @Test
    public void i_theStripScrollsBackToTheStartPageAfterTheFourthWindowCloses() {
        // Starts from the start page alone, so the window count is known.
        choose(BrowserMenu.closeAllCommand);
        PageDriver.open(server.url("/page1.html"), "First page");
        PageDriver.open(server.url("/page1.html"), "First page");
        choose(BrowserMenu.downloadManagerCommand); // the 4th window: the strip overflows
        assertTrue(shows(DownloadManager.class));
        Phone.key(Phone.SOFT_RIGHT);
        PageDriver.waitForPage("First page");
        FlowContainer strip = windows().layout.view;
        Item start = windows().layout.getItem(0);
        // The start page's tab must lie inside the viewport: its left edge at or after 0, its
        // right edge at or before viewportSize.
        assertTrue("the start page's tab is in view", Phone.waitFor(3000, () -> start.x + strip.scrollOffset >= 0
                && start.x + strip.scrollOffset + start.width <= strip.viewportSize));
    }
}
