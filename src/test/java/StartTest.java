import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The program starts on a fresh phone: the splash runs MainMidlet's steps (with the install step),
 * the first-use screen's Start runs LoadThread, and the start page shows inside the window
 * manager, where the keys move the focus (painted at once), open the Options menu and type into
 * the address field (a multitap letter is committed after a second); Exit ends the program. The
 * tests run in name order on one phone, Exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // A new temporary folder for each run gives a fresh phone, with no install marker stored
        // yet. Test a relies on that.
        File home = Files.createTempDirectory("start").toFile();
        Phone.start(home);
    }

    static BrowserPage2 startPage() {
        return (BrowserPage2) Phone.screen();
    }

    @Test
    public void a_startReachesTheStartPageAndStoresTheInstallMarker() throws Exception {
        // The splash steps run first, so this waits up to 20 seconds for the first-use screen.
        assertTrue("first-use screen", Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof BrowserPage;
            }
        }));
        // This stays false until the first-use screen's Start has run.
        assertFalse(AppUtil.started);

        // The left soft key is the first-use screen's Start.
        Phone.key(Phone.SOFT_LEFT);

        assertTrue("start page", Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof BrowserPage2;
            }
        }));
        assertTrue(AppUtil.started);
        assertSame(AppUtil.windowManager, GameCanvas.getCurrentScreen());
        assertSame(AppUtil.startScreen, startPage());
        // A second start compares the install marker of slot "p" (step 6): it is stored now, so
        // the install steps 7-8 are skipped and the start goes on at step 20.
        assertEquals(20, MainMidlet.instance.load(6));
    }

    @Test
    public void b_arrowKeysMoveBetweenItemsTheTabBarAndTabs() {
        BrowserPage2 page = startPage();
        Container bookmarks = (Container) page.menu.getItem(0);
        assertTrue(page.isContentFocused());
        // The page shows with no bookmark selected (resetSelection); down selects the first.
        Phone.key(Phone.DOWN);
        assertEquals(0, bookmarks.selectedIndex);
        Phone.key(Phone.DOWN);
        assertEquals(1, bookmarks.selectedIndex);
        Phone.key(Phone.UP);
        assertEquals(0, bookmarks.selectedIndex);

        // Up from the first item goes to the tab bar; there left and right switch the tabs.
        assertEquals(0, page.commandState);
        // commandState is 0 while the content has the focus, -1 on the tab bar and -2 on the upper
        // area.
        Phone.key(Phone.UP);
        assertTrue(page.isBottomFocused());
        assertSame(page.tabBar, page.bottomItem);
        assertEquals("the page learns where the focus is", -1, page.commandState);
        Phone.key(Phone.RIGHT);
        assertEquals(1, page.getCurrentIndex());
        Phone.key(Phone.RIGHT);
        assertEquals(2, page.getCurrentIndex());
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals(0, page.getCurrentIndex());

        // Up again reaches the address bar (then the links); down comes back to the items.
        Phone.key(Phone.UP);
        assertTrue(page.isUpperFocused());
        assertSame(page.mainList, page.upperItem);
        assertEquals(-2, page.commandState);
        // The first Down leaves the address bar for the tab bar, and the second returns to the
        // items.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertTrue(page.isContentFocused());
        assertTrue(bookmarks.focused);
    }

    /**
     * c0_ sorts before c_ under NAME_ASCENDING ('0' comes before '_'), so this test runs between b
     * and c.
     */
    @Test
    public void c0_aFocusMoveBetweenTheAreasIsPaintedAtOnce() {
        BrowserPage2 page = startPage();
        Phone.key(Phone.UP);
        assertTrue(page.isBottomFocused());
        assertSame("the tab bar's soft key with it", page.switchCommand, page.getMainItem().getRightCommand());
        Phone.key(Phone.DOWN);
        assertTrue(page.isContentFocused());
        // the parts the move marks for painting (the list, the tab bar) are painted without another key
        assertTrue(Phone.waitFor(1000, () -> (BaseScreen.dirtyFlags & 0x10b) == 0));

        // The address field takes the highlight off the list's item, and the list shows that.
        Item first = ((Container) page.menu.getItem(0)).getItem(0);
        // This is a pixel 4 in from the first item's right edge, at half its height. Its colour is
        // compared as the focus moves.
        final int x = first.getAbsoluteX() + first.width - 4, y = first.getAbsoluteY() + first.height / 2;
        final int plain = Phone.display().getRGB(x, y);
        Phone.key(Phone.DOWN);
        // Painting may come after the key call returns, so the colour is polled for up to a
        // second.
        assertTrue(Phone.waitFor(1000, () -> Phone.display().getRGB(x, y) != plain));
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertTrue(page.isUpperFocused());
        assertTrue(Phone.waitFor(1000, () -> Phone.display().getRGB(x, y) == plain));

        // A move between the top links shows at once.
        Phone.key(Phone.UP);
        Item link = page.linksList.getItem(0);
        final int lx = link.getAbsoluteX() + link.width - 4, ly = link.getAbsoluteY() + link.height / 2;
        final int unlit = Phone.display().getRGB(lx, ly);
        Phone.key(Phone.RIGHT);
        assertTrue(Phone.waitFor(1000, () -> Phone.display().getRGB(lx, ly) != unlit));
        // Three Downs go from the links through the address bar and the tab bar back to the items.
        // The tests share one phone, so the next test starts with the content focused.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
    }

    @Test
    public void c_softKeysOpenAndCloseTheOptionsMenuAndItsSubMenu() {
        BrowserPage2 page = startPage();
        BoundsInfo bar = page.getMainItem();
        NestedMenuItem theme = page.findCommandItem(BrowserMenu.themeCommand);
        NestedMenuItem set = (NestedMenuItem) theme.getParent().getParent();
        assertNotNull(set);
        // This colour is read at the left edge of the links row's top line while the menu is
        // closed. The check at the end compares against it.
        final int y = page.linksList.getAbsoluteY(), edge = Phone.display().getRGB(0, y);

        Phone.key(Phone.SOFT_LEFT);
        assertTrue(bar.open);
        // At most 10 Downs. If the sub-menu entry is not reached by then, the next assertion
        // fails.
        for (int i = 0; i < 10 && !set.focused; i++) {
            Phone.key(Phone.DOWN);
        }
        assertTrue(set.focused);
        Phone.key(Phone.FIRE);
        assertTrue(set.expanded);
        // The right soft key closes the sub-menu first, then the menu.
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(set.expanded);
        assertTrue(bar.open);
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(bar.open);
        assertSame(page, Phone.screen());
        // the links row is painted to its edges, so the menu's dimming does not stay around it
        assertTrue(Phone.waitFor(1000, () -> Phone.display().getRGB(0, y) == edge));
    }

    @Test
    public void d_theAddressFieldCommitsAMultitapLetterAfterASecond() {
        final BrowserPage2 page = startPage();
        for (int i = 0; i < 8 && !page.isUpperFocused(); i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE); // Enter URL grows into the address field
        assertTrue(Phone.waitFor(5000, () -> page.mainList.getItem(0) == page.urlField && page.urlField.focused));

        Phone.keys("2");
        // The wait lets the first '2' be committed, so the second '2' starts a new 'a' instead of
        // cycling the pending one to 'b'.
        assertTrue("committed", Phone.waitFor(3000, () -> page.urlField.pendingChar == page.urlField.emptyChar));
        Phone.keys("2");

        assertEquals("aa", page.urlField.getText());
        // The field holds two letters. Two presses delete them and the third is Back, which gives
        // the row back for the later tests.
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.SOFT_RIGHT); // Delete, Delete, Back
        }
    }

    @Test
    public void e_closeAllGivesTheStartPageItsTitleBarBack() {
        BrowserPage2 start = startPage();
        // These are read while the start page is the only window: the title bar at (10, 10) and
        // the band one row above the links row.
        final int bar = Phone.display().getRGB(10, 10);
        final int linksY = start.linksList.getAbsoluteY(), band = Phone.display().getRGB(10, linksY - 1);
        // Opening the download manager adds a window, so Close all has one to close.
        Phone.ui(() -> start.dispatchCommand(BrowserMenu.downloadManagerCommand)); // a second window
        BaseScreen page = (BaseScreen) Phone.screen();

        Phone.key(Phone.SOFT_LEFT);
        NestedMenuItem closeAll = page.findCommandItem(BrowserMenu.closeAllPagesCommand);
        for (int i = 0; i < 20 && !closeAll.focused; i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        assertSame(start, Phone.screen());
        // Only the start page's window remains.
        assertEquals(1, AppUtil.windowManager.getItemCount());
        // the one window's strip is the dark title bar again, the page laid out under it, and the
        // band between them (the bar's padding) shows the page's colour, not the closed menu's dimming
        assertEquals(linksY, start.linksList.getAbsoluteY());
        assertTrue(Phone.waitFor(1000, () -> Phone.display().getRGB(10, 10) == bar && Phone.display().getRGB(10, linksY - 1) == band));
    }

    @Test
    public void z_exitAsksThenEndsTheProgramAndSavesTheTraffic() {
        BrowserPage2 page = startPage();
        long before = AppUtil.getFlowOwner();
        // Traffic is added before Exit. The last assertion shows that Exit adds exactly these 4096
        // to the stored total.
        FlowMenu.flowKb += 4096;
        NestedMenuItem exit = page.findCommandItem(BrowserMenu.exitCommand);

        Phone.key(Phone.SOFT_LEFT);
        for (int i = 0; i < 10 && !exit.focused; i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        assertTrue("the exit question", Phone.screen() instanceof ListScreen2);
        // The history store is still open while the question shows. It must be closed once the
        // program has ended.
        assertTrue(BrowsingHistory.isStoreOpen());

        // The left soft key confirms the exit question.
        Phone.key(Phone.SOFT_LEFT);

        assertTrue("program ended", Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return !Phone.isCanvasShown();
            }
        }));
        assertFalse(BrowsingHistory.isStoreOpen());
        assertFalse(UrlHistory.storeOpen);
        assertEquals(before + 4096, AppUtil.getFlowOwner());
    }
}
