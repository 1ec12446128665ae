/*
 * Checks the Upload and Download commands of the bookmark manager against a local GatewayServer,
 * with pages served by a PageServer. Setup order matters: the gateway starts and its address goes
 * into the gateway.url system property before the phone starts, and one page load follows so that
 * a user id exists. Test a downloads before anything has been uploaded. Test b installs its own
 * tree, uploads it, checks the XML the gateway kept, changes the local tree and downloads the
 * upload back. Both tests reuse one phone, and a leaves the manager open for b.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bookmark Synchronization (Upload, Download) of the bookmark manager against the gateway stand-in;
 * the methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkSyncTest {
    private static gateway.GatewayServer gw;
    private static PageServer server;

    @BeforeClass
    public static void startPhone() throws Exception {
        gw = gateway.GatewayServer.start();
        // The gateway's address is put in place before the phone is started.
        System.setProperty("gateway.url", gw.url());
        server = new PageServer();
        JobSteps.startToStartPage(Files.createTempDirectory("sync").toFile());
        // the first page load through the gateway gives the user id the sync needs
        PageDriver.open(server.url("/page1.html"), "First page");
        assertNotNull(AppUtil.getUserId());
    }

    @AfterClass
    public static void stop() {
        server.stop();
        gw.stop();
    }

    @Test
    public void a_aDownloadBeforeAnyUploadLeavesTheBookmarks() throws Exception {
        openBookmarkManager();
        int before = BookmarkStore.rootBookmark.childCount();
        // A download raises two alerts: the overwrite confirmation, accepted with SOFT_LEFT, and
        // then the refusal that comes after the gateway replies, polled for up to 15000 ms.
        JobSteps.choose("downloadCommand");
        assertEquals("Download operation will overwrite the existing local bookmarks, whether to confirm?",
                JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(15000, () -> "You have not uploaded a bookmark, you can not download!"
                .equals(JobSteps.alertMessage())));
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BookmarkScreen));
        // The root child count is unchanged, so a refused download leaves the local bookmarks
        // alone.
        assertEquals(before, BookmarkStore.rootBookmark.childCount());
    }

    @Test
    public void b_uploadThenDownloadBringsTheSameBookmarksBack() throws Exception {
        // The names hold &, < and >, and the URL holds a query with two parameters, so the round
        // trip runs these characters through the XML in both directions.
        TreeNode root = TreeNode.create("Bookmarks", null, 0L);
        TreeNode folder = TreeNode.create("Work & play", root, 1L);
        root.addChild(folder);
        folder.addChild(TreeNode.createWithLabel("Inner", server.url("/history/b.wml?a=1&b=2"), folder, 2L));
        root.addChild(TreeNode.createWithLabel("Top <1>", server.url("/history/h1.wml"), root, 3L));
        // Installing the tree and saving it inside Phone.ui makes it both the shown and the stored
        // bookmarks before the manager opens.
        Phone.ui(() -> {
            BookmarkStore.rootBookmark = root;
            BookmarkStore.saveBookmarks();
        });
        openBookmarkManager();

        JobSteps.choose("uploadCommand");
        assertEquals("Upload operation will overwrite the existing bookmark server, whether to confirm?",
                JobSteps.alertMessage());
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(15000, () -> "Operation is successful".equals(JobSteps.toast())
                && Phone.screen() instanceof BookmarkScreen));
        // The gateway keeps an upload under the encoded user id; the kept text must show the
        // folder name escaped as &amp; with its bookmark nested inside, plus uid and cid elements
        // holding the user id and the default user agent.
        String kept = gw.bookmarks(AppUtil.encodeUserId(AppUtil.getUserId()));
        assertNotNull(kept);
        assertTrue(kept, kept.indexOf("<category name=\"Work &amp; play\"><bookmark name=\"Inner\">") >= 0);
        assertTrue(kept, kept.indexOf("<uid>" + AppUtil.getUserId() + "</uid><cid>" + AppUtil.defaultUserAgent() + "</cid>") >= 0);

        // the local bookmarks change, the download brings the uploaded ones back
        Phone.ui(() -> {
            // Dropping the folder and saving makes the local bookmarks differ from the upload, so
            // a successful download can be seen.
            root.removeChild(folder);
            BookmarkStore.saveBookmarks();
            BookmarkStore.treeView.clear();
            BookmarkStore.getInstance().populateTree();
        });
        JobSteps.choose("downloadCommand");
        Phone.key(Phone.SOFT_LEFT);
        // The download replaces rootBookmark with a new node, so the wait polls for a root other
        // than the local one.
        assertTrue(Phone.waitFor(15000, () -> BookmarkStore.rootBookmark != root && Phone.screen() instanceof BookmarkScreen));

        TreeNode back = BookmarkStore.rootBookmark;
        // There are two root children again: the folder first, then Top <1>, in upload order, with
        // the escaped characters decoded and the query intact.
        assertEquals(2, back.childCount());
        assertEquals("Work & play", back.getChild(0).name);
        assertEquals("Inner", back.getChild(0).getChild(0).name);
        assertEquals(server.url("/history/b.wml?a=1&b=2"), back.getChild(0).getChild(0).label);
        assertEquals("Top <1>", back.getChild(1).name);
        // The tree view has one row per root child, and the folder counts as a single row.
        assertEquals(2, BookmarkStore.treeView.getItemCount());
        // and the store holds them
        Phone.ui(() -> BookmarkStore.getInstance().loadBookmarks());
        assertEquals("Work & play", BookmarkStore.rootBookmark.getChild(0).name);
        assertEquals(1, BookmarkStore.rootBookmark.getChild(0).childCount());
    }

    /** Menu Bookmark manager. */
    private static void openBookmarkManager() {
        // Opens the manager only when it isn't already showing, since test a leaves it open; the
        // command goes through the window manager with the shown screen as its source.
        if (!(Phone.screen() instanceof BookmarkScreen)) {
            Object shown = Phone.screen();
            Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.bookmarkManagerCommand, (VisibilityAware) shown));
            assertTrue(Phone.waitFor(2000, () -> Phone.screen() instanceof BookmarkScreen));
        }
    }
}
