import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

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
 * name order on one phone, Exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    private static PageServer server;
    private static final AtomicInteger counted = new AtomicInteger();

    @BeforeClass
    public static void startPhone() throws Exception {
        server = new PageServer();
        server.handle("/rb1/counted.html", exchange -> {
            counted.incrementAndGet();
            PageServer.reply(exchange, 200, "text/html",
                    "<html><head><title>Counted</title></head><body><p>Counted page</p></body></html>".getBytes("UTF-8"));
        });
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

    static Context page() {
        return (Context) ((BrowserPage) Phone.screen()).getCurrentPage();
    }

    static boolean pageTitled(final String title) {
        return Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage && title.equals(page().title));
    }

    /** Opens a page in a new window the way the menu does: New window, the address, Go. */
    static void openWindow(String path, String title) {
        choose(BrowserMenu.newWindowCommand);
        assertTrue(shows(UrlSearchScreen.class));
        UrlSearchScreen address = (UrlSearchScreen) Phone.screen();
        MenuCommand go = JobSteps.command(address, "goCommand");
        Phone.ui(() -> {
            address.inputField.setText(server.url(path));
            address.dispatchCommand(go);
        });
        assertTrue(title, pageTitled(title));
    }

    /**
     * Presses keypad shortcut keys. The handler ignores keys for 1.5 s after it used a '#'
     * (ShortcutKeyHandler.lastKeyTime); the test skips that pause.
     */
    static void shortcut(String keys) {
        ShortcutKeyHandler.lastKeyTime = 0;
        Phone.keys(keys);
    }

    static WindowManager windows() {
        return AppUtil.windowManager;
    }

    @Test
    public void a_eachOptionsEntryOpensItsScreenAndBackReturnsToTheStartPage() {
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
            assertSame(windows(), GameCanvas.getCurrentScreen());
            assertEquals(command.label, 1, windows().getItemCount());
        }

        BrowserPage2 start = AppUtil.startScreen;
        choose(BrowserMenu.websiteCommand);
        assertEquals("Website tab", 2, start.getCurrentIndex());
        choose(BrowserMenu.historyCommand);
        BookmarkScreen history = (BookmarkScreen) Phone.screen();
        assertEquals("the History list", 2, history.mode);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(onStartPage());
    }

    @Test
    public void b_theClearHistoryDialogClearsWhatIsTickedOnly() throws Exception {
        UrlHistory.getInstance();
        UrlHistory.addEntry("rb1 keyword");
        UrlHistory.addPrefix("http://rb1.example/");

        choose(BrowserMenu.clearHistoryCommand);
        assertTrue(shows(ListScreen2.class));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(onStartPage());
        assertEquals("Clear content not selected", JobSteps.toast());

        choose(BrowserMenu.clearHistoryCommand);
        ListScreen2 dialog = (ListScreen2) Phone.screen();
        ChoiceGroup choices = (ChoiceGroup) dialog.getMenuBar().getItem(1);
        Phone.ui(() -> choices.setItemSelected(1, true));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(onStartPage());
        assertEquals("Clear success!", JobSteps.toast());
        assertFalse("search history cleared", UrlHistory.getEntries().contains("rb1 keyword"));
        assertTrue("address history kept", UrlHistory.getPrefixes().contains("http://rb1.example/"));
    }

    @Test
    public void c_onAPageCopyFindAndShareOpenTheirScreens() {
        openWindow("/page1.html", "First page");
        String url = page().pageUrl;

        choose(BrowserMenu.copyCommand);
        assertTrue(shows(CopyContentForm.class));
        CopyContentForm copy = (CopyContentForm) Phone.screen();
        MenuCommand ok = JobSteps.command(copy, "okCommand");
        Phone.ui(() -> {
            copy.setSelectedIndex(4, true);
            copy.dispatchCommand(ok);
        });
        assertTrue("copied", shows(ShortcutMenu.class));
        assertEquals("the page address is on the clipboard", url, ClipboardScreen.getInstance().getLastItem());
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(pageTitled("First page"));

        choose(BrowserMenu.findPageCommand);
        assertTrue(shows(SearchForm.class));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(pageTitled("First page"));

        choose(BrowserMenu.currentPageCommand);
        assertTrue(shows(SharePageScreen.class));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(pageTitled("First page"));
    }

    @Test
    public void d_windowsOpenShowInTheListSwitchAndClose() {
        // c_ left the page in a second window.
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
        assertTrue(pageTitled("First page"));
        choose(BrowserMenu.homeCommand);
        assertTrue(onStartPage());
        assertEquals(2, windows().getItemCount());

        openWindow("/page2.html", "Second page");
        assertEquals(3, windows().getItemCount());
        choose(BrowserMenu.closeCurrentCommand);
        assertTrue("the next window shows", pageTitled("First page"));
        assertEquals(2, windows().getItemCount());

        openWindow("/page2.html", "Second page");
        choose(BrowserMenu.windowListCommand);
        assertTrue(shows(ListScreen.class));
        ListScreen windowList = (ListScreen) Phone.screen();
        Phone.ui(() -> windowList.setSelectedIndex(1, true));
        Phone.key(-8);
        assertEquals("the clear key closes the selected window", 2, windowList.getSize());
        assertEquals("Second page", windowList.getString(1));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(pageTitled("Second page"));

        // Fire on the window strip at the top of the start page opens the window popup, one
        // entry per window; the Options have their sub-menus again afterwards.
        choose(BrowserMenu.homeCommand);
        BrowserPage2 start = AppUtil.startScreen;
        for (int i = 0; i < 6 && start.focusIndex != -4; i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        assertTrue(start.getMainItem().open);
        assertEquals(2, BrowserMenu.tabCommands.size());
        NestedMenuItem second = start.findCommandItem((MenuCommand) BrowserMenu.tabCommands.elementAt(1));
        for (int i = 0; i < 20 && !second.focused; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertTrue(pageTitled("Second page"));
        choose(BrowserMenu.homeCommand);
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(start.getMainItem().open);
        assertNotNull(start.findCommandItem(BrowserMenu.themeCommand));
        assertEquals(0, BrowserMenu.tabCommands.size());
        Phone.key(Phone.SOFT_RIGHT);

        choose(BrowserMenu.closeAllCommand);
        assertTrue(onStartPage());
        assertEquals(1, windows().getItemCount());
    }

    @Test
    public void e_keypadShortcutsReachTheSameJobs() {
        openWindow("/page1.html", "First page");
        // 1 refreshes the page: it is fetched again.
        Context first = page();
        Phone.ui(() -> first.navigate(server.url("/rb1/counted.html")));
        assertTrue(pageTitled("Counted"));
        int fetched = counted.get();
        shortcut("1");
        assertTrue("refreshed", Phone.waitFor(15000, () -> counted.get() == fetched + 1));
        assertTrue(pageTitled("Counted"));

        // 7 goes back, '#' '0' forward again.
        shortcut("7");
        assertTrue(pageTitled("First page"));
        shortcut("#0");
        assertTrue(pageTitled("Counted"));

        // 3 switches the window, 0 shows the start page.
        shortcut("3");
        assertTrue(onStartPage());
        shortcut("3");
        assertTrue(pageTitled("Counted"));
        shortcut("0");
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
        assertNotEquals(widthMode, AppUtil.useWidthMode);

        // A lone '#' shows the shortcut help; a digit there runs '#' with that digit.
        shortcut("#");
        assertTrue("help", Phone.waitFor(15000, () -> Phone.screen() instanceof ScreenKeyHandler));
        shortcut("6");
        assertTrue("'#' '6': new window", shows(UrlSearchScreen.class));
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(onStartPage());
    }

    @Test
    public void f_detectNetworkProbesTheGateway() {
        // No gateway is configured, so the start-up probe failed and the menu offers detection.
        choose(BrowserMenu.detectNetworkCommand);
        assertTrue(Phone.waitFor(15000, () -> "The network is not available".equals(JobSteps.toast())));
    }

    @Test
    public void z_exitFromAPageAsksThenEndsTheProgram() {
        choose(BrowserMenu.windowSwitchCommand);
        assertTrue(pageTitled("Counted"));
        choose(BrowserMenu.exitCommand);
        assertTrue("the exit question", shows(ListScreen2.class));
        assertTrue(JobSteps.alertMessage().startsWith("Confirm Exit"));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue("program ended", Phone.waitFor(15000, () -> !Phone.isCanvasShown()));
    }
}
