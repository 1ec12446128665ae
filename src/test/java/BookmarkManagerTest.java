/*
 * Drives the bookmark manager through key presses and command choices on one running phone, then
 * checks both the screen widgets and the BookmarkStore tree behind them. The tests share state:
 * each name-ordered method builds on the bookmarks, folder and screen the earlier ones left, so b
 * relies on the ten defaults that a sees, and e prunes the root to its first two children before
 * adding its own. Helpers open the manager through More, add a bookmark through the new-bookmark
 * form, and select a node in the tree view so that later commands act on it. Pages come from one
 * local PageServer started for the whole class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bookmark manager (start page Bookmarks tab, More, BookmarkScreen and its forms) driven as the
 * user drives it; the methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkManagerTest {
    /**
     * Serves the pages the bookmarks point at; it is created before the phone starts and stopped
     * once all tests are done.
     */
    private static PageServer server;

    @BeforeClass
    public static void startPhone() throws Exception {
        server = new PageServer();
        // Each run starts the phone on a new temporary directory, and test a then expects no
        // stored record of kind "b".
        JobSteps.startToStartPage(Files.createTempDirectory("bookmarks").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void a_anEmptyStoreShowsTheDefaultBookmarksOnTheStartPage() throws Exception {
        // The ten root children checked below are present even though no "b" record exists, so
        // they come from built-in defaults.
        assertEquals("the defaults are not stored", 0, JobSteps.recordCount("b"));
        TreeNode root = BookmarkStore.rootBookmark;
        assertEquals(10, root.childCount());
        assertEquals("Tips Hub", root.getChild(0).name);
        assertEquals("http://3g.sina.com.cn/", root.getChild(9).label);
        // the tab lists the first six, then the More button
        Container tab = BookmarkStore.bookmarkList;
        // 7 = 6 bookmark rows + 1 More entry, so getItem(5) is the last bookmark row and
        // getItem(6) is the shared popupMenu container itself.
        assertEquals(7, tab.getItemCount());
        assertEquals("Happy", ((AnimatedImageItem) tab.getItem(5)).getText());
        assertSame(AppUtil.startScreen.popupMenu, tab.getItem(6));
    }

    @Test
    public void b_aBookmarkInANewFolderIsEditedMovedDeletedAndOpened() throws Exception {
        openBookmarkScreenWithMore();

        JobSteps.choose("newDirectoryCommand");
        BookmarkOperateForm newFolder = (BookmarkOperateForm) Phone.screen();
        Phone.ui(() -> newFolder.nameField.setText("Work"));
        // Saving the folder returns to BookmarkScreen; with the ten defaults at indexes 0 to 9,
        // the new folder is appended at index 10.
        JobSteps.choose("saveDirectoryCommand");
        assertTrue(Phone.screen() instanceof BookmarkScreen);
        assertEquals("Success of the new directory", JobSteps.toast());
        TreeNode work = BookmarkStore.findBookmark("Work");
        assertEquals(10, work.index);

        // Both bookmarks point at one server page; Page C differs only by the ?c query.
        String url = server.url("/history/b.wml");
        addBookmark("Page A", url, "Work");
        addBookmark("Page C", url + "?c", "Work");
        // Page A, added first, is still child 0 after Page C is added, so a new bookmark is
        // appended after the folder's existing children.
        assertEquals("Page A", work.getChild(0).name);

        // edit: the new bookmark is selected, the form shows it
        select(work.getChild(0));
        JobSteps.choose("editCommand");
        BookmarkOperateForm edit = (BookmarkOperateForm) Phone.screen();
        assertEquals("Page A", edit.titleField.getText());
        assertEquals(url, edit.urlField.getText());
        Phone.ui(() -> edit.titleField.setText("Page B"));
        JobSteps.choose("editBookmarkCommand");
        assertEquals("Page B", work.getChild(0).name);
        // Tree view row 10 is the Work folder's ExpandablePanel, and its popup holds the folder's
        // children, so the rename must show there as well as in the TreeNode.
        assertEquals("Page B", ((AnimatedImageItem) ((ExpandablePanel) BookmarkStore.treeView.getItem(10)).popup.getItem(0)).getText());

        // move inside the folder: Page C one place up
        select(work.getChild(1));
        JobSteps.choose("mobileCommand");
        assertTrue(Phone.screen() instanceof ListEditorScreen);
        // In the ListEditorScreen one UP moves Page C from position 1 to 0, and okCommand2 commits
        // that order, which swaps the two children.
        Phone.key(Phone.UP);
        JobSteps.choose("okCommand2");
        assertEquals("Page C", work.getChild(0).name);
        assertEquals("Page B", work.getChild(1).name);

        // the clear key deletes only after the confirmation
        select(work.getChild(0));
        // Key code -8 only raises a confirmation alert; SOFT_LEFT accepts it, and the deletion of
        // Page C leaves Page B as Work's only child.
        Phone.key(-8);
        assertEquals("To confirm the deletion?", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        // The return to BookmarkScreen is polled for up to 2000 ms rather than asserted at once.
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BookmarkScreen));
        assertEquals(1, work.childCount());

        // go to the directory: Page B to the root (the only other directory)
        TreeNode pageB = work.getChild(0);
        select(pageB);
        JobSteps.choose("gotoDirectoryCommand");
        BookmarkOperateForm move = (BookmarkOperateForm) Phone.screen();
        // The directory choice opens on the root, named Bookmarks, so choosing move without
        // changing it sends Page B to the root.
        assertEquals("Bookmarks", move.directoryChoice.getCurrentText());
        JobSteps.choose("moveBookmarkCommand");
        assertEquals(0, work.childCount());
        assertSame(BookmarkStore.rootBookmark, pageB.parent);
        // At the root, Page B is appended after the defaults (0 to 9) and Work (10), which gives
        // index 11.
        assertEquals(11, pageB.index);

        // what the screen shows is what the store holds
        Phone.ui(() -> BookmarkStore.getInstance().loadBookmarks());
        TreeNode root = BookmarkStore.rootBookmark;
        // 12 = 10 defaults + Work + Page B; Work is empty because its two bookmarks were deleted
        // and moved away.
        assertEquals(12, root.childCount());
        assertEquals("Work", root.getChild(10).name);
        assertEquals(0, root.getChild(10).childCount());
        assertEquals("Page B", root.getChild(11).name);
        assertEquals(url, root.getChild(11).label);

        // open: the page of the selected bookmark loads
        Phone.ui(() -> {
            // The tree view is cleared and rebuilt from the reloaded root, so its rows belong to
            // the nodes that select() looks up.
            BookmarkStore.treeView.clear();
            BookmarkStore.getInstance().populateTree();
        });
        select(root.getChild(11));
        JobSteps.choose("openPageCommand");
        // The served page's title is "Bookmarked page"; waiting for it shows that the open command
        // loaded the bookmark's label URL.
        PageDriver.waitForPage("Bookmarked page");
    }

    @Test
    public void c_theFormsRefuseAnEmptyNameOrUrlAndATakenFolderName() throws Exception {
        openBookmarkScreenWithMore();
        // This child count must be unchanged at the end, which shows that no refused save stored
        // anything.
        int before = BookmarkStore.rootBookmark.childCount();

        JobSteps.choose("newBookmarkCommand");
        BookmarkOperateForm form = (BookmarkOperateForm) Phone.screen();
        Phone.ui(() -> {
            // A title of only spaces is refused as empty; the URL is filled, so only the title can
            // raise the alert.
            form.titleField.setText("  ");
            form.urlField.setText("http://127.0.0.1/");
        });
        JobSteps.choose("saveBookmarkCommand");
        assertEquals("Bookmark or url address can not be empty", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        // After the alert is dismissed, the same form instance stays current, with what was typed
        // still in it.
        assertSame(form, Phone.screen());
        Phone.ui(() -> {
            form.titleField.setText("Named");
            form.urlField.setText("");
        });
        JobSteps.choose("saveBookmarkCommand");
        assertEquals("Bookmark or url address can not be empty", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        JobSteps.choose("cancelCommand");

        JobSteps.choose("newDirectoryCommand");
        BookmarkOperateForm folder = (BookmarkOperateForm) Phone.screen();
        // Saving with the name field left untouched raises the empty-name alert.
        JobSteps.choose("saveDirectoryCommand");
        assertEquals("Directory names can not be empty", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        // Work was created in test b, so this name is taken; the check depends on b having run
        // first.
        Phone.ui(() -> folder.nameField.setText("Work"));
        JobSteps.choose("saveDirectoryCommand");
        assertEquals("With the same name already exists, please re-enter!", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        JobSteps.choose("cancelCommand");

        assertTrue(Phone.screen() instanceof BookmarkScreen);
        assertEquals(before, BookmarkStore.rootBookmark.childCount());
    }

    @Test
    public void d_theClearKeyKeepsTheBookmarkWhenTheDeletionIsCancelled() throws Exception {
        openBookmarkScreenWithMore();
        // Whichever node the two DOWN presses select is captured, so the cancelled deletion can be
        // checked against that very node.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        TreeNode chosen = BookmarkStore.getSelectedBookmark();
        int before = BookmarkStore.rootBookmark.childCount();
        Phone.key(-8);
        assertEquals("To confirm the deletion?", JobSteps.alertMessage());
        // SOFT_RIGHT declines the alert; both the child count and the node at chosen.index must be
        // as they were before.
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BookmarkScreen));
        assertEquals(before, BookmarkStore.rootBookmark.childCount());
        assertSame(chosen, BookmarkStore.rootBookmark.getChild(chosen.index));

        // backCommand5 leaves the manager for the start page, BrowserPage2.
        JobSteps.choose("backCommand5");
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BrowserPage2));
    }

    @Test
    public void e_aBookmarkOnTheStartPageTabOpensItsPage() throws Exception {
        // a bookmark of the manager shows on the tab when it is among the first six plain ones
        Phone.ui(() -> {
            // Every root child after the first two is removed in place and the tree view is
            // rebuilt, so the next bookmark becomes the third root entry and falls within the
            // tab's first six.
            TreeNode root = BookmarkStore.rootBookmark;
            while (root.childCount() > 2) {
                root.removeChild(root.getChild(2));
            }
            BookmarkStore.treeView.clear();
            BookmarkStore.getInstance().populateTree();
            BookmarkStore.treeView.setSelectedIndex(0);
        });
        // The bookmark is added under Bookmarks, the folder the form offers first, so the
        // drop-down is never opened.
        addBookmarkFromManager("Local page", server.url("/history/b.wml"));
        JobSteps.choose("backCommand5");
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BrowserPage2));

        Container tab = BookmarkStore.bookmarkList;
        // Moves focus down at most 12 times, until the focused tab row reads Local page; the bound
        // keeps a missing row from looping forever, and the assertion after the loop reports it.
        for (int i = 0; i < 12 && (tab.focusedItem == null || !"Local page".equals(((TextItem) tab.focusedItem).getText())); i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals("Local page", ((TextItem) tab.focusedItem).getText());
        Phone.key(Phone.FIRE);
        PageDriver.waitForPage("Bookmarked page");
    }

    @Test
    public void f_theClearKeyOnTheStartPageTabDeletesAfterConfirmation() throws Exception {
        // Tab 0 is the Bookmarks tab; its selection starts at row 0, so one DOWN focuses the
        // root's second child.
        JobSteps.showStartTab(0);
        Container tab = BookmarkStore.bookmarkList;
        assertEquals(0, tab.selectedIndex);
        Phone.key(Phone.DOWN);
        // Each tab row carries its TreeNode under the property "model".
        TreeNode second = (TreeNode) tab.focusedItem.getProperty("model");
        assertEquals(1, second.index);
        int before = BookmarkStore.rootBookmark.childCount();
        Phone.key(-8);
        assertEquals("To confirm the deletion?", JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        // The deletion is detected by polling for the root to shrink by one; the node now at index
        // 1 must be a different one, and a reload from the store must give the same count.
        assertTrue(Phone.waitFor(2000, () -> BookmarkStore.rootBookmark.childCount() == before - 1));
        assertTrue(BookmarkStore.rootBookmark.getChild(1) != second);
        Phone.ui(() -> BookmarkStore.getInstance().loadBookmarks());
        assertEquals(before - 1, BookmarkStore.rootBookmark.childCount());
    }

    @Test
    public void g_thePageShownIsBookmarkedFromTheMenu() throws Exception {
        String url = server.url("/history/b.wml");
        PageDriver.open(url, "Bookmarked page");
        Object page = Phone.screen();
        // The bookmark entry command is sent through the window manager as if it were chosen on
        // the shown page; the form then opens prefilled with that page's title and address.
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.bookmarkEntryCommand, (VisibilityAware) page));
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BookmarkOperateForm));
        BookmarkOperateForm form = (BookmarkOperateForm) Phone.screen();
        assertEquals("Bookmarked page", form.titleField.getText());
        // A prefix check lets the field hold the served address with more appended to it.
        assertTrue(form.urlField.getText(), form.urlField.getText().startsWith(url));
        JobSteps.choose("saveBookmarkCommand");
        // Saving returns to the page itself, not to the manager, and the bookmark is appended as
        // the root's last child.
        assertSame(page, Phone.screen());
        TreeNode root = BookmarkStore.rootBookmark;
        assertEquals("Bookmarked page", root.getChild(root.childCount() - 1).name);
    }

    private static void addBookmarkFromManager(String name, String url) {
        // Opens the manager from the Bookmarks tab, then adds the bookmark directly under the root
        // folder, named Bookmarks.
        openBookmarkScreenWithMore();
        addBookmark(name, url, "Bookmarks");
    }

    /** On the start page's Bookmarks tab: down to More and select it. */
    private static void openBookmarkScreenWithMore() {
        JobSteps.showStartTab(0);
        Container more = AppUtil.startScreen.popupMenu;
        // At most 12 DOWN presses are used to reach More, which is enough for six bookmark rows
        // followed by More.
        for (int i = 0; i < 12 && BookmarkStore.bookmarkList.focusedItem != more; i++) {
            Phone.key(Phone.DOWN);
        }
        assertSame(more, BookmarkStore.bookmarkList.focusedItem);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BookmarkScreen));
        // BookmarkScreen also has a HISTORY mode, so opening it from the Bookmarks tab must give
        // BOOKMARKS.
        assertEquals(BookmarkScreen.BOOKMARKS, ((BookmarkScreen) Phone.screen()).mode);
    }

    private static void addBookmark(String name, String url, String directory) {
        JobSteps.choose("newBookmarkCommand");
        BookmarkOperateForm form = (BookmarkOperateForm) Phone.screen();
        // A precondition of the form: a new bookmark form starts on the root folder.
        assertEquals("the form offers the root first", "Bookmarks", form.directoryChoice.getCurrentText());
        Phone.ui(() -> {
            form.titleField.setText(name);
            form.urlField.setText(url);
        });
        // The drop-down is used only when another folder is wanted; for Bookmarks the preselected
        // entry stands.
        if (!directory.equals(form.directoryChoice.getCurrentText())) {
            // the Directory drop-down: focus it, FIRE twice opens it, down to the entry, FIRE
            UrlSuggestPanel choice = form.directoryChoice;
            // Up to four DOWN presses move the menu bar's focus onto the directory choice.
            for (int i = 0; i < 4 && form.getMenuBar().focusedItem != choice; i++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
            assertTrue(choice.active);
            // Up to six DOWN presses walk the opened list until its focused row names the target
            // folder.
            for (int i = 0; i < 6 && !directory.equals(((TextItem) choice.getList().focusedItem).getText()); i++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
            assertEquals(directory, choice.getCurrentText());
        }
        JobSteps.choose("saveBookmarkCommand");
        // No alert means the form accepted the input; the manager then shows the success toast.
        assertNull(JobSteps.alertMessage());
        assertTrue(Phone.screen() instanceof BookmarkScreen);
        assertEquals("Success of new bookmarks", JobSteps.toast());
    }

    /** Selects the node's row in the bookmark list as the program does after adding it. */
    private static void select(TreeNode node) {
        ImageTabBar tree = BookmarkStore.treeView;
        Phone.ui(() -> {
            // A root child is a tree view row addressed by its index; a child of a folder needs
            // its folder's row selected and expanded first, then the node's index inside the
            // folder. The final assertSame checks that the store reports the same node as
            // selected.
            if (node.parent == BookmarkStore.rootBookmark) {
                tree.setSelectedIndex(node.index);
            } else {
                tree.setSelectedIndex(node.parent.index);
                ExpandablePanel folder = (ExpandablePanel) tree.focusedItem;
                folder.expand();
                folder.selectIndex(node.index);
            }
        });
        assertSame(node, BookmarkStore.getSelectedBookmark());
    }
}
