/*
 * Drives the Options menu's quick toggles end to end, with one phone started once on a fresh home
 * and one local server that serves a long page and a page whose title counts its own requests.
 * Each test runs a command through PageDriver or the window manager's commandAction, then checks
 * the screen, the static fields, and what the stores give back when read again. The tests share
 * that phone, the server and the settings, so they run in name order and each starts from the
 * screen the previous one left. The helpers open a screen, read it, and close it again or leave
 * closing to the caller.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Traffic Statistics, the quick toggles of the Options menu (Stealth View, Browse mode, Switch
 * screen, Enlarge/Narrow) and the theme, run through the window manager's menu dispatcher as the
 * menu runs them, on pages served direct from a local server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickTogglesTest {
    /**
     * One server for the whole class; it is stopped after the last test.
     */
    private static PageServer server;
    /**
     * Counts requests to "/toggles/count", so the page title shows how many times it has been
     * loaded. Only test g requests that page, so its first load is titled "Count 1".
     */
    private static int hits;

    @BeforeClass
    public static void startPhone() throws Exception {
        server = new PageServer();
        // The body is 100 paragraphs of 34 or 35 bytes plus a short head, roughly 3,650 bytes,
        // which integer division by 1024 shows as 3K.
        server.handle("/toggles/big", exchange -> {
            StringBuffer b = new StringBuffer("<html><head><title>Big page</title></head><body>");
            for (int i = 0; i < 100; i++) {
                b.append("<p>Line number ").append(i).append(" of a long page</p>");
            }
            PageServer.reply(exchange, 200, "text/html; charset=utf-8", b.append("</body></html>").toString().getBytes("UTF-8"));
        });
        server.handle("/toggles/count", exchange -> {
            // The counter is pre-incremented, so the first request reads "Count 1", the second
            // "Count 2", and so on.
            String page = "<html><head><title>Count " + (++hits) + "</title></head><body><p>Counted</p></body></html>";
            PageServer.reply(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
        });
        // A new temporary directory per run keeps the flow total and the stores from any earlier
        // run out of the counts.
        JobSteps.startToStartPage(Files.createTempDirectory("toggles").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void a_trafficStatisticsCountTheLoadedBytesAndKeepTheTotalOverARestart() throws Exception {
        // This is the first load of the run, so the current and total flow lines both show the
        // same 3K.
        PageDriver.open(server.url("/toggles/big"), "Big page");
        String[] shown = trafficLines();
        assertEquals("The use of flow:3K", shown[0]);
        assertEquals("Using a total flow:3K", shown[1]);
        Phone.key(Phone.SOFT_RIGHT); // Back
        // The right soft key leaves Traffic Statistics; the next menu command needs the page back
        // on screen.
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage));

        PageDriver.open(server.url("/page1.html"), "First page");
        PageDriver.open(server.url("/toggles/big"), "Big page");
        // After two loads of the big page plus page1, the total passes 7,200 bytes, which is what
        // the next assertion requires.
        final long total = FlowMenu.totalFlow();
        assertTrue(total > 2 * 3600);
        // The current line is the byte total divided by 1024 with the remainder dropped, for
        // example 7,400 bytes shows as 7K.
        assertEquals("The use of flow:" + total / 1024 + "K", trafficLines()[0]);
        Phone.key(Phone.SOFT_RIGHT);

        // exit saves the total (MainMidlet.destroyApp, the Exit alert); the next start reads it
        // back at its step 30 and counts that run's bytes on top
        AppUtil.saveFlow(FlowMenu.totalFlow());
        // Zeroing both in-memory counters makes the state look like a fresh start, so only the
        // saved value can bring the total back.
        FlowMenu.flowKb = 0;
        FlowMenu.setFlowBase(0);
        MainMidlet.instance.load(30);
        // Step 30 restores the saved total exactly, in bytes and not rounded to K.
        assertEquals(total, FlowMenu.totalFlow());
        String[] again = trafficLines();
        // This run has loaded nothing since the restart, so the current line reads 0K while the
        // total line carries the saved amount.
        assertEquals("The use of flow:0K", again[0]);
        assertEquals("Using a total flow:" + total / 1024 + "K", again[1]);
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void b_stealthViewKeepsVisitsOutOfTheHistoryAndIsSaved() throws Exception {
        // The first run of the command turns stealth on; SettingsScreen.tipsShown is the flag it
        // sets.
        PageDriver.menu(BrowserMenu.stealthViewCommand);
        assertTrue(SettingsScreen.tipsShown);
        // While stealth is on, the menu entry reads "Cancel stealth".
        assertEquals("Cancel stealth # 7", stealthEntry());
        int visits = BrowsingHistory.getInstance().getEntries().size();
        PageDriver.open(server.url("/page2.html"), "Second page");
        // A page visited in stealth adds no history entry.
        assertEquals(visits, BrowsingHistory.getInstance().getEntries().size());
        // storedSettings reads the store again, so this shows the toggle was written and not only
        // set in memory.
        assertTrue(storedSettings().tipsShown);

        // The second run turns stealth off, and the next visit adds exactly one entry.
        PageDriver.menu(BrowserMenu.stealthViewCommand);
        assertFalse(SettingsScreen.tipsShown);
        assertEquals("Stealth View # 7", stealthEntry());
        PageDriver.open(server.url("/echo?after=stealth"), "Echo");
        assertEquals(visits + 1, BrowsingHistory.getInstance().getEntries().size());
        assertFalse(storedSettings().tipsShown);
    }

    @Test
    public void c_browseModeSwitchIsSavedAndOffersToReloadThePage() throws Exception {
        // The current mode is captured first so the test holds whichever mode it starts in; the
        // toast names the mode switched to.
        boolean thumbnail = AppUtil.useWidthMode;
        PageDriver.menu(BrowserMenu.browseModeCommand);
        assertEquals(thumbnail ? "Browse mode is set to:Width adaptation" : "Browse mode is set to:Thumbnail", JobSteps.toast());
        assertTrue(Phone.waitFor(15000, () -> "Whether to override the page?".equals(JobSteps.alertMessage())));
        // The right soft key answers the reload prompt; the mode was already switched before the
        // prompt appeared.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(!thumbnail, AppUtil.useWidthMode);
        // Putting the old value back in memory and reloading proves the flipped mode comes from
        // the store.
        Phone.ui(() -> {
            AppUtil.useWidthMode = thumbnail;
            SettingsScreen.loadSettings();
        });
        assertEquals(!thumbnail, AppUtil.useWidthMode);
    }

    @Test
    public void d_switchScreenTurnsTheDisplayAndBackAndIsSaved() throws Exception {
        // The switch command is run on a page, so the test waits for a BrowserPage before reading
        // the screen size.
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage));
        int width = GameCanvas.getScreenWidth();
        int height = GameCanvas.getScreenHeight();
        PageDriver.menu(BrowserMenu.switchScreenCommand);
        // A rotation of 90 swaps the screen's width and height.
        assertEquals(90, GameCanvas.getRotation());
        assertEquals(height, GameCanvas.getScreenWidth());
        // storedSettings sets screenSwitch to -1 before reloading, so a 1 here can only come from
        // the store.
        assertEquals(1, storedSettings().screenSwitch);

        PageDriver.menu(BrowserMenu.switchScreenCommand);
        assertEquals(0, GameCanvas.getRotation());
        assertEquals(width, GameCanvas.getScreenWidth());
        assertEquals(0, storedSettings().screenSwitch);
    }

    @Test
    public void e_enlargeAndNarrowSwitchThePageViewAndItsSoftKey() throws Exception {
        PageDriver.open(server.url("/toggles/big"), "Big page");
        final BrowserPage page = (BrowserPage) Phone.screen();
        final DocumentView view = (DocumentView) PageDriver.page().view;
        // A freshly opened page starts at zoom level 1.
        assertEquals(1, view.getZoomLevel());
        // Calls commandAction directly, as the Options menu dispatches its commands.
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.enlargeCommand, page));
        assertTrue(view.getZoomLevel() > 1);
        // The soft key label changes after the zoom, so the test polls for it for up to two
        // seconds.
        assertTrue(Phone.waitFor(2000, () -> softKeys(page).indexOf("Narrow") >= 0));
        Phone.key(Phone.SOFT_RIGHT); // Narrow
        // Narrow returns the view to level 1 and removes the Narrow label.
        assertTrue(Phone.waitFor(2000, () -> view.getZoomLevel() == 1 && softKeys(page).indexOf("Narrow") < 0));
    }

    @Test
    public void f_nightThemeIsSavedAndReadBackAndBackDropsAPreview() throws Exception {
        PageDriver.open(server.url("/page1.html"), "First page");
        final BrowserPage page = (BrowserPage) Phone.screen();
        openTheme();
        // Moving the focus applies the theme at once as a preview, before anything is saved.
        Phone.key(Phone.DOWN); // previews Night mode
        assertEquals(1, AppUtil.theme);
        Phone.key(Phone.SOFT_RIGHT); // Back: the saved Normal mode again
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() == page));
        // Back restores the saved theme, which is still 0.
        assertEquals(0, AppUtil.theme);

        openTheme();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_LEFT); // Save
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() == page));
        // Samples column 100, rows 80 to 160; fewer than 10% light pixels means the page is
        // painted dark.
        assertTrue("the page is painted dark", Phone.waitFor(15000, () -> brightShare(100, 80, 160) < 10));
        // Theme is reset in memory, and SettingsScreen2.load must bring back the saved 1.
        Phone.ui(() -> {
            AppUtil.theme = 0;
            SettingsScreen2.load();
        });
        assertEquals(1, AppUtil.theme);

        openTheme();
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT_LEFT);
        // Back on the Normal theme, more than 90% of the sampled pixels are light.
        assertTrue(Phone.waitFor(15000, () -> brightShare(100, 80, 160) > 90));
        Phone.ui(() -> SettingsScreen2.load());
        assertEquals(0, AppUtil.theme);
    }

    @Test
    public void g_anEditedShortcutKeyIsSavedAndTheKeypadUsesIt() throws Exception {
        // The first count page gives Refresh something to reload, so each later "Count n" title
        // proves a refresh happened.
        PageDriver.open(server.url("/toggles/count"), "Count 1");
        SpeedDialScreen editor = openShortcutEditor();
        Phone.key('9'); // the first row, Refresh (key 1), now on key 9; the row that had 9 gets 1
        JobSteps.choose("saveCommand");
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage));
        // Saving writes one record to the store "k".
        assertEquals(1, JobSteps.recordCount("k"));
        // Key 9 now runs Refresh, so the count page loads a second time.
        Phone.key('9');
        PageDriver.waitForPage("Count 2");

        // read again from the store by a new editor; Restore Default puts key 1 back
        editor = openShortcutEditor();
        // A new editor reads the store: row 0 shows key 9, and row 8 shows key 1 after the swap.
        assertEquals("9", rowKey(editor, 0));
        assertEquals("1", rowKey(editor, 8));
        JobSteps.choose("restoreCommand");
        // Restore Default sets row 0's key back to 1 in the open editor.
        assertEquals("1", rowKey(editor, 0));
        JobSteps.choose("backCommand6");
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage));
        // Key 1 refreshes again ("Count 3"), so the restored mapping reached the keypad.
        Phone.key('1');
        PageDriver.waitForPage("Count 3");
    }

    /** The shortcut-key editor, from Options > Set > Shortcut keys. */
    private static SpeedDialScreen openShortcutEditor() {
        // Runs the Shortcut keys command and returns the editor once it is on screen.
        PageDriver.menu(BrowserMenu.shortcutKeysCommand);
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof SpeedDialScreen));
        return (SpeedDialScreen) Phone.screen();
    }

    private static String rowKey(SpeedDialScreen editor, int row) {
        // Each editor row is a Container whose third item shows the row's key.
        Container items = (Container) editor.menu.getItem(row);
        return ((AnimatedImageItem) items.getItem(2)).getText();
    }

    private static void openTheme() {
        // Opens the theme screen and waits until it is shown.
        PageDriver.menu(BrowserMenu.themeCommand);
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof SettingsScreen2));
    }

    /** Runs Tools > Traffic Statistics and returns its two lines. */
    private static String[] trafficLines() {
        // Leaves FlowMenu on screen; the caller presses the right soft key to leave it.
        PageDriver.menu(BrowserMenu.trafficStatsCommand);
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof FlowMenu));
        // The menu's first item holds two TextItems: the current flow first, then the total flow.
        Container list = (Container) ((FlowMenu) Phone.screen()).menu.getItem(0);
        return new String[] {((TextItem) list.getItem(0)).getText(), ((TextItem) list.getItem(1)).getText()};
    }

    /** The Tools entry of Stealth View as the Options menu shows it when it opens. */
    private static String stealthEntry() {
        BaseScreen page = (BaseScreen) Phone.screen();
        // The left soft key opens the Options menu so its entries can be read; the right soft key
        // closes it again, leaving the page as it was.
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(page.getMainItem().open);
        String shown = page.findCommandItem(BrowserMenu.stealthViewCommand).getText();
        Phone.key(Phone.SOFT_RIGHT);
        return shown;
    }

    /** The settings as the store "r" holds them (read again as at start). */
    private static Stored storedSettings() {
        Stored s = new Stored();
        Phone.ui(() -> {
            // Flipping tipsShown and setting screenSwitch to -1 first means the values read
            // afterwards can only have come from loadSettings reading the store.
            SettingsScreen.tipsShown = !SettingsScreen.tipsShown;
            SettingsScreen.screenSwitch = -1;
            SettingsScreen.loadSettings();
        });
        s.tipsShown = SettingsScreen.tipsShown;
        s.screenSwitch = SettingsScreen.screenSwitch;
        return s;
    }

    /**
     * A snapshot of the two settings as read from the store.
     */
    private static final class Stored {
        boolean tipsShown;
        int screenSwitch;
    }

    /**
     * Joins the labels of the non-null soft-key commands, each followed by '|', for example
     * "Options|Narrow|"; null slots are skipped.
     */
    private static String softKeys(BaseScreen screen) {
        StringBuffer b = new StringBuffer();
        Object[] all = screen.mainItem.getCommandsArray();
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null) {
                b.append(((MenuCommand) all[i]).label).append('|');
            }
        }
        return b.toString();
    }

    /** Percentage of the display's pixels at column x, rows top..bottom, that are light. */
    private static int brightShare(int x, int top, int bottom) {
        java.awt.image.BufferedImage image = Phone.display();
        int bright = 0;
        for (int y = top; y < bottom; y++) {
            int rgb = image.getRGB(x, y);
            int sum = ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
            // A pixel counts as light when its channel sum is above 480, that is, an average
            // channel value above 160.
            if (sum > 3 * 160) {
                bright++;
            }
        }
        // Integer percentage, rounded down; for rows 80 to 160, 72 light pixels out of 80 gives
        // 90.
        return bright * 100 / (bottom - top);
    }
}
