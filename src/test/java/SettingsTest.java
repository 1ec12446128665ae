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
 * System Settings (SettingsScreen, store "r") as the user works it: Set > System Settings, the
 * choices moved to with the keys, Save Settings; a saved setting is read back from the store and
 * changes the page after the "Reload page" prompt. The gateway stand-in gives the engine list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static PageServer server;
    /**
     * Reports the engine list and records each request's parameters; test a reads them.
     */
    private static gateway.GatewayServer gw;

    @BeforeClass
    public static void startPhone() throws Exception {
        server = new PageServer();
        gw = gateway.GatewayServer.start();
        gw.addSearchEngine("one", "Engine One", server.url("/echo?one="));
        gw.addSearchEngine("two", "Engine Two", server.url("/echo?two="));
        // The phone reads the gateway address from this property, so it has to be set before the
        // phone starts.
        System.setProperty("gateway.url", gw.url());
        JobSteps.startToStartPage(Files.createTempDirectory("settings").toFile());
    }

    @AfterClass
    public static void stopServers() {
        gw.stop();
        server.stop();
    }

    @Test
    public void a_aSavedFontSizeIsReadBackAndEnlargesThePageAfterTheReload() throws Exception {
        // The page height at the default font size; after the reload with Large, the page must be
        // taller.
        final int smallHeight = PageDriver.open(server.url("/toggles/long.html"), "Settings page").contentHeight;

        openSettings();
        choose("Font size", "Large");
        choose("Picture quality", "Low");
        choose("Search engine settings", "Engine Two");
        // Saving on a page brings up the reload prompt; the left soft key accepts it and reloads.
        JobSteps.choose("saveButton");
        assertEquals("Whether to override the page?", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(8000, () -> PageDriver.page() != null && "Settings page".equals(PageDriver.page().title)
                && PageDriver.page().contentHeight > smallHeight));
        // the reload told the gateway the chosen engine
        java.util.List<java.util.Map<String, String>> asked = gw.requests();
        // The last gateway request carries the chosen engine as its "search" parameter.
        assertEquals("two", asked.get(asked.size() - 1).get("search"));

        // what the store keeps comes back when it is read again
        Phone.ui(() -> {
            SettingsScreen.fontSize = 0;
            AppUtil.searchEngine = null;
            SettingsScreen.loadSettings();
        });
        // The Large font size is stored as 2.
        assertEquals(2, SettingsScreen.fontSize);
        assertEquals(2, SettingsScreen.getFontSize()); // the picture quality (x-Image-pq)
        assertEquals("two", AppUtil.searchEngine);
    }

    @Test
    public void b_backAsksWhetherToSaveAChangeAndKeepsItOnlyOnOk() throws Exception {
        openSettings();
        // Back with no change leaves at once, without asking.
        Phone.key(Phone.SOFT_RIGHT); // Back with nothing changed
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage));

        openSettings();
        choose("Font size", "In");
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("Not save your changes, whether to save?", JobSteps.alertMessage());
        // The font size is still 2, as saved by test a, so the dropped change never reached memory
        // or the store.
        Phone.key(Phone.SOFT_RIGHT); // Cancel: the change is dropped
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage));
        assertEquals(2, SettingsScreen.fontSize);

        openSettings();
        choose("Font size", "In");
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("Not save your changes, whether to save?", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT); // OK: saved, and the page offers to reload
        assertTrue(Phone.waitFor(15000, () -> "Whether to override the page?".equals(JobSteps.alertMessage())));
        // The right soft key declines the reload; the OK has already saved the font size.
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage));
        Phone.ui(() -> {
            SettingsScreen.fontSize = 0;
            SettingsScreen.loadSettings();
        });
        // The "In" font size is stored as 1.
        assertEquals(1, SettingsScreen.fontSize);
    }

    @Test
    public void c_restoreDefaultSettingsAsksFirstAndSavesTheDefaults() throws Exception {
        openSettings();
        JobSteps.choose("restoreButton");
        assertEquals("Confirmed resumption of the default browser settings?", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof SettingsScreen));
        // Cancel leaves both the screen and the saved font size unchanged.
        assertEquals(1, SettingsScreen.fontSize);

        JobSteps.choose("restoreButton");
        Phone.key(Phone.SOFT_LEFT);
        // OK restores the defaults and leaves the settings screen.
        assertTrue(Phone.waitFor(15000, () -> !(Phone.screen() instanceof SettingsScreen)));
        Phone.ui(() -> {
            SettingsScreen.fontSize = 2;
            AppUtil.searchEngine = null;
            SettingsScreen.loadSettings();
        });
        assertEquals(0, SettingsScreen.fontSize);
        // The stored default engine is "baidu", which is not on the gateway's list, while
        // getSearchEngine reports "one".
        assertEquals("baidu", AppUtil.searchEngine);
        assertEquals("one", AppUtil.getSearchEngine());
    }

    @Test
    public void d_fullScreenHidesTheSoftKeyBarUntilItIsCancelled() throws Exception {
        // Brings the window manager's page back, since test c left a different screen shown.
        Phone.ui(() -> ScreenNavigator.setCurrent(AppUtil.windowManager));
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof BrowserPage));
        final BrowserPage page = (BrowserPage) Phone.screen();
        assertTrue(page.mainItem.isVisible());
        openSettings();
        choose("Full Screen", "Open");
        JobSteps.choose("saveButton");
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() == page));
        assertTrue(AppUtil.fullScreen);
        // Full screen hides the soft-key bar.
        assertFalse(page.mainItem.isVisible());
       

        // Cancelling through the dispatcher shows the bar again; the reload that follows shows the
        // cancel was stored too.
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.cancelFullScreenCommand, page));
        assertFalse(AppUtil.fullScreen);
        assertTrue(page.mainItem.isVisible());
        Phone.ui(() -> SettingsScreen.loadSettings());
        assertFalse(AppUtil.fullScreen);
    }

    @Test
    public void f_thumbnailOpensAPageWiderThanTheScreenZoomedOutAndWidthAdaptationDoesNot() throws Exception {
        // The gateway reports a 480-pixel-wide page; the finally block puts it back to 0 so later
        // tests get ordinary pages.
        gw.setPageWidth(480);
        try {
            browseMode("Thumbnail");
            // Thumbnail opens that page at a zoom level above 1, and Width adaptation opens it at
            // level 1.
            assertTrue(Phone.waitFor(8000, () -> PageDriver.page() != null && PageDriver.page().pageWidth == 480
                    && ((DocumentView) PageDriver.page().view).getZoomLevel() > 1));
            browseMode("Width adaptation");
            assertTrue(Phone.waitFor(8000, () -> PageDriver.page() != null && PageDriver.page().pageWidth == 480
                    && ((DocumentView) PageDriver.page().view).getZoomLevel() == 1));
        } finally {
            gw.setPageWidth(0);
        }
    }

    @Test
    public void g_anOpenMagnifierShowsTheMiniMapWhileThePageIsZoomedOut() throws Exception {
        Phone.ui(() -> ScreenNavigator.setCurrent(AppUtil.windowManager));
        assertTrue(Phone.waitFor(15000, () -> PageDriver.page() != null));
        openSettings();
        choose("Magnifying glass mode", "Open");
        JobSteps.choose("saveButton");
        assertTrue(Phone.waitFor(15000, () -> PageDriver.page() != null));
        DocumentView view = (DocumentView) PageDriver.page().view;
        Object shown = Phone.screen();
        // Enlarge through the dispatcher, on whatever screen is shown.
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.enlargeCommand, (VisibilityAware) shown));
        assertTrue(view.getZoomLevel() > 1);
        // With the magnifier open and the view zoomed, the bottom inset is a quarter of the screen
        // height; a 320-pixel screen gives 80.
        assertEquals(GameCanvas.getScreenHeight() / 4, view.getBottomInset());
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.narrowCommand, (VisibilityAware) shown));
        // Back at level 1 the inset is 0.
        assertEquals(0, view.getBottomInset());
        Phone.ui(() -> {
            SettingsScreen.magnifierOpen = false;
            SettingsScreen.loadSettings();
        });
        // Setting the field to false and reloading gives true again, so the magnifier choice was
        // stored.
        assertTrue(SettingsScreen.magnifierOpen);
    }

    /** Chooses the browse mode in System Settings, saves and reloads the page as asked. */
    private static void browseMode(String mode) {
        openSettings();
        choose("Browse mode", mode);
        JobSteps.choose("saveButton");
        assertEquals("Whether to override the page?", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
    }

    private static void openSettings() {
        // Dispatches the System Settings command on the active screen, as the Options menu does.
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.systemSettingsCommand, AppUtil.windowManager.activeScreen));
        assertTrue(Phone.waitFor(15000, () -> Phone.screen() instanceof SettingsScreen));
    }

    /** Moves the focus down to the choice with that label in the group of that title and checks it. */
    private static void choose(String group, String choice) {
        SettingsScreen settings = (SettingsScreen) Phone.screen();
        // Presses DOWN at most 40 times; the assertion then names the group and choice that were
        // never reached.
        for (int i = 0; i < 40 && !focused(settings, group, choice); i++) {
            Phone.key(Phone.DOWN);
        }
        assertTrue(group + " / " + choice, focused(settings, group, choice));
        Phone.key(Phone.FIRE);
    }

    private static boolean focused(SettingsScreen settings, String group, String choice) {
        Item item = settings.getFocusedItem();
        // Only a ChoiceGroup whose label is the group title can hold the choice.
        if (!(item instanceof ChoiceGroup) || !group.equals(((ChoiceGroup) item).getLabelText())) {
            return false;
        }
        Item child = ((Container) item).focusedItem;
        return child instanceof CheckboxItem && choice.equals(((CheckboxItem) child).getText());
    }
}
