/*
 * Runs the emulated phone against a local PageServer and checks downloads from end to end. It
 * covers the form offered for a URL, the folder browser, the background worker writing under
 * home/.microemulator/filesystem/c, and the manager's lists, menus and details pages. The handlers
 * from files() serve bytes fixed by name and size, record every Range header in the shared ranges
 * vector, and can hold, break off or ignore ranges. A test sets the volatile released flag to let
 * a held reply go on. Tests read DownloadManager2's static queues directly under queueLock, drive
 * screens with key presses and poll each step with waitFor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Downloads: the download form, the folder browser, the worker that writes into the emulator's
 * file system (file:///c/ is home/.microemulator/filesystem/c/), the download manager screen.
 */
public class DownloadTest {
    /**
     * Shared by every test: the server, the temporary home and its c folder live for the whole
     * class, and finished tasks pile up in the manager's completed queue between tests.
     */
    static PageServer server;
    static File home;
    static File c;
    /** Range headers the file handlers saw, in order ("" for none). */
    static final Vector ranges = new Vector();
    /** A /hold/ reply waits after its first 256 KB until this is set. */
    static volatile boolean released;

    @BeforeClass
    public static void up() throws Exception {
        server = new PageServer();
        // /range/<size>/<name>: Range support; /hold/..: the same, but a whole-file reply stops
        // after 256 KB until released; /stops/..: a whole-file reply breaks off half-way, a range
        // reply is whole; /dead/..: every reply breaks off half-way, no Range support.
        server.handle("/range/", files(false, false, true));
        server.handle("/hold/", files(true, false, true));
        server.handle("/stops/", files(false, true, true));
        server.handle("/dead/", files(false, true, false));
        // A new temporary directory per run, so files from earlier runs cannot clash with the
        // names the tests download.
        home = Files.createTempDirectory("downloads").toFile();
        c = new File(home, ".microemulator/filesystem/c");
        new File(c, "dl").mkdirs();
        new File(c, "music").mkdirs();
        // the phone's own folders, as a handset names them
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        System.setProperty("fileconn.dir.videos", "file:///c/videos/");
        System.setProperty("fileconn.dir.music", "file:///c/music/");
        Phone.start(home);
        Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                return !(Phone.screen() instanceof SplashScreen) && Phone.screen() != null;
            }
        });
        if (!(Phone.screen() instanceof BrowserPage2)) {
            Phone.key(Phone.SOFT_LEFT);
        }
        // up() only returns once the browser page is shown and DownloadManager2.scheduler is
        // non-null.
        assertTrue(Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof BrowserPage2 && DownloadManager2.scheduler != null;
            }
        }));
    }

    /** The bytes of file n: the same for every request. */
    static byte[] bytes(int size, String name) {
        // Seeding Random with the name's hash code makes the content depend on size and name
        // alone. The handler and the assertion therefore build identical arrays without sharing
        // them. Two sizes of the same name share a prefix.
        byte[] b = new byte[size];
        new Random(name.hashCode()).nextBytes(b);
        return b;
    }

    static HttpHandler files(final boolean hold, final boolean breaks, final boolean rangeSupport) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A path /prefix/<size>/<name> splits into "", prefix, size and name, so parts[2]
                // is the size and parts[3] the name. A path of another shape fails in parseInt or
                // with an index out of bounds.
                String[] parts = ex.getRequestURI().getPath().split("/");
                byte[] data = bytes(Integer.parseInt(parts[2]), parts[3]);
                String range = ex.getRequestHeaders().getFirst("Range");
                // An absent header is recorded as "", so a test can assert the exact request
                // sequence, for example "[, bytes=200000-]" for a whole request followed by a
                // resume.
                ranges.add(range == null ? "" : range);
                int from = 0;
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (rangeSupport) {
                    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                }
                // Only the open-ended form bytes=N- is understood: the start is the digits between
                // "bytes=" and '-', and the reply always runs to the end of the file. For example,
                // bytes=200000- on 400000 bytes gives Content-Range bytes 200000-399999/400000 and
                // a length of 200000.
                if (rangeSupport && range != null && range.startsWith("bytes=")) {
                    from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                    ex.sendResponseHeaders(206, data.length - from);
                } else {
                    ex.sendResponseHeaders(200, data.length);
                }
                OutputStream out = ex.getResponseBody();
                try {
                    // breaks only cuts replies that start at offset 0, at half the file. A resumed
                    // range request to /stops/ therefore completes. /dead/ ignores Range, so from
                    // stays 0 and every try ends half-way.
                    int end = breaks && from == 0 ? data.length / 2 : data.length;
                    for (int at = from; at < end; at += 8192) {
                        // The check fires at most once per reply: 262144 is a multiple of 8192, so
                        // at lands on it exactly, and only when the reply starts at offset 0. The
                        // flush puts the first 256 KB on the wire before waiting. The wait lasts
                        // up to 100 × 50 ms = 5 s, then the reply goes on even if released is
                        // still false.
                        if (hold && from == 0 && at == 262144) {
                            out.flush();
                            for (int i = 0; i < 100 && !released; i++) {
                                Phone.pause(50);
                            }
                        }
                        // Math.min trims the last chunk: for 300000 bytes the last write starts at
                        // 294912 and sends 5088.
                        out.write(data, at, Math.min(8192, end - at));
                    }
                    out.flush();
                } catch (IOException closedByClient) {
                    // the phone broke off (pause, cancel)
                }
                // After a break, the body is shorter than the length announced in the headers, so
                // the client sees a truncated reply.
                ex.close();
            }
        };
    }

    /** Each test starts on the start page. */
    @Before
    public void startPage() {
        // Only when another screen is up does it send the main menu's home command on the UI
        // thread and wait for the browser page.
        if (!(Phone.screen() instanceof BrowserPage2)) {
            Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.homeCommand, ScreenNavigator.getCurrent().getOwner()));
            waitShown(BrowserPage2.class);
        }
    }

    // ------------------------------------------------------------------ helpers

    static void waitFor(String what, long ms, Phone.Condition condition) {
        // what becomes the assertion message, so a timeout names the step that did not happen.
        assertTrue(what, Phone.waitFor(ms, condition));
    }

    static void waitShown(final Class type) {
        waitFor(type.getName() + " shown", 5000, new Phone.Condition() {
            public boolean holds() {
                // A screen counts as shown only once its menu bar has items, not as soon as it is
                // current.
                return type.isInstance(Phone.screen()) && ((BaseScreen) Phone.screen()).getMenuBar().getItemCount() > 0;
            }
        });
    }

    /** Starts a download as a gateway 302 reply does (Resource.fetchResource). */
    static DownloadDialog offer(String url, String mime, long size) {
        // Runs on the UI thread: the manager is given the current screen's owner, then addDownload
        // gets the URL, the file type AppUtil derives from the MIME type, and the size.
        Phone.ui(() -> {
            DownloadManager2.setDisplay(ScreenNavigator.getCurrent().getOwner());
            DownloadManager2.addDownload(url, AppUtil.getFileType(mime), size);
        });
        waitShown(DownloadDialog.class);
        return (DownloadDialog) Phone.screen();
    }

    /** In the form: opens the folder browser and chooses the root's folder 'folder/'. */
    static void chooseFolder(DownloadDialog dialog, final String folder) {
        // Fire on the form opens the folder browser, and after the chosen folder gets the focus,
        // the left soft key returns to the form. The form's label must then read /c/<folder>/.
        Phone.key(Phone.FIRE);
        DirectoryBrowser browser = openRootC();
        focus(browser, folder + "/");
        Phone.key(Phone.SOFT_LEFT);
        waitShown(DownloadDialog.class);
        assertEquals("/c/" + folder + "/", dialog.directoryLabel.getText());
    }

    /** In the folder browser just opened: goes up to the roots, opens c/ and waits for its entries. */
    static DirectoryBrowser openRootC() {
        waitShown(DirectoryBrowser.class);
        final DirectoryBrowser browser = (DirectoryBrowser) Phone.screen();
        // The browser may open below the roots, so it climbs one level per pass. Each pass waits
        // for the depth to drop by exactly one, for pendingNavigate to clear and for the menu bar
        // to hold more than one item.
        while (browser.depth > 0) {
            final int depth = browser.depth;
            focus(browser, "Back to parent directory");
            Phone.key(Phone.FIRE);
            waitFor("up from " + depth, 3000, new Phone.Condition() {
                public boolean holds() {
                    return browser.depth == depth - 1 && !browser.pendingNavigate && browser.getMenuBar().getItemCount() > 1;
                }
            });
        }
        focus(browser, "c/");
        Phone.key(Phone.FIRE);
        waitFor("in c/", 3000, new Phone.Condition() {
            public boolean holds() {
                // Depth 1 with a non-empty entry text means c/ has been read.
                return browser.depth == 1 && !browser.pendingNavigate && entries(browser).length() > 0;
            }
        });
        return browser;
    }

    /** Moves down in the browser until the entry with this text has the focus. */
    static void focus(DirectoryBrowser browser, String name) {
        // At most 12 Down presses. When the focus sits on an ImageTabBar, its own focused item
        // carries the text. Items that are neither AnimatedImageItem nor TextItem give null and
        // never match.
        for (int i = 0; i < 12; i++) {
            Item f = browser.getMenuBar().focusedItem;
            if (f instanceof ImageTabBar) {
                f = ((ImageTabBar) f).focusedItem;
            }
            String text = f instanceof AnimatedImageItem ? ((AnimatedImageItem) f).getText()
                    : f instanceof TextItem ? ((TextItem) f).getText() : null;
            if (name.equals(text)) {
                return;
            }
            Phone.key(Phone.DOWN);
        }
        throw new AssertionError("no entry " + name);
    }

    static RequestRecord task(String url) {
        // Scans under DownloadManager2.queueLock. Active tasks are searched before completed ones,
        // so the first URL match wins, and null means neither queue holds the URL.
        synchronized (DownloadManager2.queueLock) {
            for (int i = 0; i < DownloadManager2.activeTasks.size; i++) {
                if (url.equals(((RequestRecord) DownloadManager2.activeTasks.get(i)).url)) {
                    return (RequestRecord) DownloadManager2.activeTasks.get(i);
                }
            }
            for (int i = 0; i < DownloadManager2.completedTasks.size; i++) {
                if (url.equals(((RequestRecord) DownloadManager2.completedTasks.get(i)).url)) {
                    return (RequestRecord) DownloadManager2.completedTasks.get(i);
                }
            }
        }
        return null;
    }

    static RequestRecord waitStatus(final String url, final int status) {
        waitFor(url + " status " + status, 10000, new Phone.Condition() {
            public boolean holds() {
                RequestRecord t = task(url);
                // Besides the status, worker must be null, so callers do not check files while a
                // worker is still attached to the task.
                return t != null && t.status == status && t.worker == null;
            }
        });
        // Looks the task up again instead of keeping the one from the condition, so the result is
        // whatever the queues hold now.
        return task(url);
    }

    static byte[] fileBytes(String path) throws IOException {
        // Paths are relative to the filesystem folder, the parent of c, so they begin with c/.
        return Files.readAllBytes(new File(c.getParentFile(), path).toPath());
    }

    /** Opens the download manager as the main menu's command does. */
    static DownloadManager openManager() {
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.downloadManagerCommand,
                ScreenNavigator.getCurrent().getOwner()));
        waitShown(DownloadManager.class);
        return (DownloadManager) Phone.screen();
    }

    /** Moves down in the manager until the task's row is selected. */
    static void select(DownloadManager dm, RequestRecord t) {
        // Rows are compared by identity. The loop stops as soon as the task's row is selected or
        // after 12 presses, and the assertion fails in the second case.
        for (int i = 0; i < 12 && dm.getSelectedDownload() != t; i++) {
            Phone.key(Phone.DOWN);
        }
        assertTrue("row of " + t.title + " selected", dm.getSelectedDownload() == t);
    }

    /** Gives a command of the manager's Options menu, as the menu does when it is chosen. */
    static void menu(final BaseScreen screen, MenuCommand command) {
        // The left soft key only opens the Options menu. The command is then dispatched directly
        // on the UI thread rather than navigated to, after checking that the menu lists it and
        // that it is enabled.
        Phone.key(Phone.SOFT_LEFT);
        waitFor("menu open", 3000, new Phone.Condition() {
            public boolean holds() {
                return screen.hasDialog();
            }
        });
        assertNotNull(command.label + " in the menu", screen.findCommandItem(command));
        assertTrue(command.label + " enabled", command.enabled);
        Phone.ui(() -> screen.dispatchCommand(command));
    }

    /** The text of list i's header (0 downloading, 1 downloaded) in the manager. */
    static String header(DownloadManager dm, int i) {
        // Item 0 of each list's tab bar is its heading. When it is an ExpandablePanel, the
        // heading's text lies in content and the rows lie in popup.
        Item item = ((ImageTabBar) dm.menu.getItem(i)).getItem(0);
        if (item instanceof ExpandablePanel) {
            item = ((ExpandablePanel) item).content;
        }
        return ((AnimatedImageItem) item).getText();
    }

    /** Whether list i (0 downloading, 1 downloaded) of the manager has a row for the task. */
    static boolean listed(DownloadManager dm, int i, RequestRecord t) {
        Item item = ((ImageTabBar) dm.menu.getItem(i)).getItem(0);
        if (item instanceof ExpandablePanel) {
            // A heading that is not an ExpandablePanel has no rows here, so the task is reported
            // as not listed.
            Container rows = ((ExpandablePanel) item).popup;
            for (int r = 0; r < rows.getItemCount(); r++) {
                if (rows.getItem(r) instanceof DownloadListItem && ((DownloadListItem) rows.getItem(r)).task == t) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The value shown for the label on a details page. */
    static String detail(BaseScreen page, String label) {
        Container bar = page.getMenuBar();
        for (int i = 0; i < bar.getItemCount(); i++) {
            Item item = bar.getItem(i);
            // Detail rows are TextItems whose label text is the caption. The first match wins, and
            // null means no row has that label.
            if (item instanceof TextItem && label.equals(item.getLabelText())) {
                return ((TextItem) item).getText();
            }
        }
        return null;
    }

    /** The message of the tip or question shown now. */
    static String message() {
        waitFor("a tip", 5000, new Phone.Condition() {
            public boolean holds() {
                Object s = Phone.screen();
                // The exact class ListScreen2, not a subclass, marks a tip or question. Item 1 of
                // its menu bar holds the message, so at least two items are required.
                return s != null && s.getClass() == ListScreen2.class && ((ListScreen2) s).getMenuBar().getItemCount() > 1;
            }
        });
        return ((AnimatedImageItem) ((ListScreen2) Phone.screen()).getMenuBar().getItem(1)).getText();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void downloadsIntoTheFileSystem() throws Exception {
        // Reset first: the /hold/ handler reads released at 256 KB, and a true value left by an
        // earlier test would let the reply run straight through.
        released = false;
        final String url = server.url("/hold/300000/photo.bin");
        DownloadDialog dialog = offer(url, "application/octet-stream", 300000);
        assertEquals("photo.bin", dialog.fileNameField.getValue());
        chooseFolder(dialog, "dl");
        Phone.key(Phone.SOFT_LEFT);
        // the details screen follows the task and closes itself when the download is done
        waitShown(DetailsScreen.class);
        released = true;
        RequestRecord t = waitStatus(url, 5);
        waitShown(BrowserPage2.class);
        assertEquals("/c/dl/", t.description);
        assertArrayEquals(bytes(300000, "photo.bin"), fileBytes("c/dl/photo.bin"));
        // The worker writes into <name>.tmp, and no part file is left once the download has
        // finished.
        assertFalse(new File(c, "dl/photo.bin.tmp").exists());
        // After completion, sentAt equals the byte count, 300000.
        assertEquals(300000L, t.sentAt);
        // Each task, active or completed, has exactly one record in the record store.
        assertEquals(DownloadManager2.activeTasks.size + DownloadManager2.completedTasks.size, RecordManager.store.getNumRecords());
    }

    @Test
    public void pausesAndResumesALargeFile() throws Exception {
        released = false;
        final String url = server.url("/hold/1048576/big.bin");
        DownloadDialog dialog = offer(url, "application/octet-stream", 1048576);
        chooseFolder(dialog, "dl");
        Phone.key(Phone.SOFT_LEFT);
        waitShown(DetailsScreen.class);
        // Waits until the first 256 KB have arrived, where the /hold/ reply stops, so the pause
        // below hits the task mid-file.
        waitFor("256 KB in", 5000, new Phone.Condition() {
            public boolean holds() {
                return task(url) != null && task(url).receivedBytes >= 262144;
            }
        });
        Phone.key(Phone.SOFT_LEFT); // Minimize
        waitShown(BrowserPage2.class);
        DownloadManager dm = openManager();
        RequestRecord t = task(url);
        select(dm, t);
        menu(dm, DownloadManager2.suspendedCommand);
        // Released only after the pause is requested, so the handler's wait ends and the worker's
        // connection can close.
        released = true;
        waitStatus(url, 3);
        // The paused size lies between 256 KB and the full file. The .tmp file has exactly that
        // length, which is where the resume must start.
        long paused = t.receivedBytes;
        assertTrue(paused >= 262144 && paused < 1048576);
        assertEquals(paused, new File(c, "dl/big.bin.tmp").length());
        assertTrue(listed(dm, 0, t));
        assertEquals("Downloading (" + DownloadManager2.activeTasks.size + ")", header(dm, 0));

        select(dm, t);
        menu(dm, DownloadManager2.detailsCommand);
        waitShown(DownloadDetailsPage.class);
        assertEquals("Has been suspended", detail((BaseScreen) Phone.screen(), "Status"));
        assertEquals("Is", detail((BaseScreen) Phone.screen(), "Whether to support HTTP"));
        Phone.key(Phone.SOFT_RIGHT); // Back
        waitShown(DownloadManager.class);

        // Cleared so only the resume request is recorded. It must ask for bytes=<paused>-, for
        // example bytes=262144- if the pause came exactly at the hold.
        ranges.clear();
        select(dm, t);
        menu(dm, DownloadManager2.continueCommand);
        waitStatus(url, 5);
        assertEquals("[bytes=" + paused + "-]", ranges.toString());
        assertArrayEquals(bytes(1048576, "big.bin"), fileBytes("c/dl/big.bin"));
        final DownloadManager shown = dm;
        final RequestRecord done = t;
        // Polled, since the row may move to the Downloaded list after the status has already
        // reached 5.
        waitFor("row in Downloaded", 3000, new Phone.Condition() {
            public boolean holds() {
                return listed(shown, 1, done);
            }
        });
        assertFalse(listed(dm, 0, t));
        assertEquals("Downloaded (" + DownloadManager2.completedTasks.size + ")", header(dm, 1));
        Phone.key(Phone.SOFT_RIGHT); // Close
    }

    /** Offers the file, chooses the folder and confirms the form; returns the task. */
    static RequestRecord download(String url, String folder) {
        // The form is offered with size 0. The folder browser is only used when the form does not
        // already show /c/<folder>/.
        DownloadDialog dialog = offer(url, "application/octet-stream", 0);
        if (!("/c/" + folder + "/").equals(dialog.directoryLabel.getText())) {
            chooseFolder(dialog, folder);
        }
        Phone.key(Phone.SOFT_LEFT);
        waitFor("task of " + url, 5000, new Phone.Condition() {
            public boolean holds() {
                return task(url) != null;
            }
        });
        return task(url);
    }

    /** Answers the question shown now with its left (OK, Is) or right (Cancel, No) soft key. */
    static void answer(int softKey) {
        // The question is captured before the key press, so the wait can tell when another screen
        // has replaced it.
        final Object question = Phone.screen();
        Phone.key(softKey);
        waitFor("question closed", 3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() != question;
            }
        });
    }

    @Test
    public void removesTasksWithOrWithoutTheirFiles() throws Exception {
        String keep = server.url("/range/2000/keep.bin");
        String drop = server.url("/range/2000/drop.bin");
        download(keep, "dl");
        waitStatus(keep, 5);
        waitShown(BrowserPage2.class);
        download(drop, "dl");
        waitStatus(drop, 5);
        waitShown(BrowserPage2.class);
        // held.bin stops at 256 KB and stays under way until released, so it can be removed as a
        // running task below.
        released = false;
        final String held = server.url("/hold/1048576/held.bin");
        download(held, "dl");
        waitFor("held.bin under way", 5000, new Phone.Condition() {
            public boolean holds() {
                return task(held).receivedBytes >= 262144;
            }
        });
        Phone.key(Phone.SOFT_LEFT); // Minimize
        waitShown(BrowserPage2.class);
        DownloadManager dm = openManager();

        // a finished task, the box 'Also delete the source file?' left empty: the file stays
        RequestRecord t = task(keep);
        select(dm, t);
        menu(dm, DownloadManager2.removeTaskCommand);
        assertEquals("Confirm delete download tasks?", message());
        answer(Phone.SOFT_LEFT);
        waitFor("keep.bin removed", 3000, new Phone.Condition() {
            public boolean holds() {
                return task(server.url("/range/2000/keep.bin")) == null;
            }
        });
        // Confirming with the box left empty drops the task but keeps its file.
        assertTrue(new File(c, "dl/keep.bin").exists());

        // the box ticked: the file goes too
        t = task(drop);
        select(dm, t);
        menu(dm, DownloadManager2.removeTaskCommand);
        message();
        // Down moves to the 'Also delete the source file?' box and Fire ticks it. Item 2 of the
        // question's menu bar is that ChoiceGroup.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        ChoiceGroup box = (ChoiceGroup) ((ListScreen2) Phone.screen()).getMenuBar().getItem(2);
        assertTrue(box.isItemSelected(0));
        answer(Phone.SOFT_LEFT);
        waitFor("drop.bin deleted", 3000, new Phone.Condition() {
            public boolean holds() {
                return !new File(c, "dl/drop.bin").exists() && task(server.url("/range/2000/drop.bin")) == null;
            }
        });

        // a task under way: its worker stops and the part on disk is deleted
        t = task(held);
        select(dm, t);
        menu(dm, DownloadManager2.removeTaskCommand);
        assertEquals("Downloading the task to confirm the deletion?", message());
        // Removing a running task must drop it and delete its .tmp part. released stays false
        // until afterwards, so the worker is still mid-transfer when removed.
        answer(Phone.SOFT_LEFT);
        waitFor("held.bin removed", 5000, new Phone.Condition() {
            public boolean holds() {
                return task(held) == null && !new File(c, "dl/held.bin.tmp").exists();
            }
        });
        released = true;

        // Remove All on the Downloaded list's heading, files kept
        assertTrue(DownloadManager2.completedTasks.size > 0);
        // Walks to the Downloaded list's heading: up while that list is focused with a row
        // selected, down otherwise. It stops when list 1 is focused and no row is selected.
        for (int i = 0; i < 12 && !(dm.menu.focusedItem == dm.menu.getItem(1) && dm.getSelectedDownload() == null); i++) {
            Phone.key(dm.menu.focusedItem == dm.menu.getItem(1) ? Phone.UP : Phone.DOWN);
        }
        RequestRecord any = (RequestRecord) DownloadManager2.completedTasks.get(0);
        // description holds the folder (/c/dl/) and title the file name, so this is one finished
        // task's file, which Remove All must leave on disk.
        File kept = new File(c.getParentFile(), any.description + any.title);
        menu(dm, DownloadManager2.removeAllCommand);
        assertEquals("Confirm the deletion of all the downloads?", message());
        answer(Phone.SOFT_LEFT);
        waitFor("Downloaded list empty", 3000, new Phone.Condition() {
            public boolean holds() {
                return DownloadManager2.completedTasks.size == 0;
            }
        });
        final DownloadManager shown = dm;
        waitFor("heading Downloaded (0)", 3000, new Phone.Condition() {
            public boolean holds() {
                return "Downloaded (0)".equals(header(shown, 1));
            }
        });
        assertTrue(kept.exists());
        // After Remove All, only the active tasks keep records.
        assertEquals(DownloadManager2.activeTasks.size, RecordManager.store.getNumRecords());
        Phone.key(Phone.SOFT_RIGHT); // Close
    }

    @Test
    public void anEntrysMenuOpensOnTheScreenAfterTheOptionsMenuWasCancelled() throws Exception {
        String url = server.url("/range/2000/seen.bin");
        download(url, "dl");
        waitStatus(url, 5);
        waitShown(BrowserPage2.class);
        DownloadManager dm = openManager();
        select(dm, task(url));
        // The entry's menu opened by Fire after a cancelled Options menu must fit on the screen.
        final BoundsInfo bar = dm.getMainItem();
        Phone.key(Phone.SOFT_LEFT); // Menu
        waitFor("menu open", 3000, () -> bar.open && !bar.pending);
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        waitFor("menu closed", 3000, () -> !bar.open);
        Phone.key(Phone.FIRE);
        waitFor("entry's menu open", 3000, () -> bar.open);
        // scrollY is private and read by reflection. The menu's top must be at or below 0, and its
        // bottom (top plus menuList.height) must not pass dm.viewHeight.
        Field top = BoundsInfo.class.getDeclaredField("scrollY");
        top.setAccessible(true);
        int y = top.getInt(bar);
        assertTrue("entry's menu at " + y, y >= 0 && y + bar.menuList.height <= dm.viewHeight);
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        Phone.key(Phone.SOFT_RIGHT); // Close
    }

    /** Shows the task's details from the manager and returns the page. */
    static BaseScreen details(DownloadManager dm, RequestRecord t) {
        select(dm, t);
        menu(dm, DownloadManager2.detailsCommand);
        waitShown(DownloadDetailsPage.class);
        return (BaseScreen) Phone.screen();
    }

    static void deleteTree(File f) {
        File[] in = f.listFiles();
        // Children go first, since File.delete fails on a non-empty directory. listFiles returns
        // null for a plain file, which ends the recursion there.
        for (int i = 0; in != null && i < in.length; i++) {
            deleteTree(in[i]);
        }
        f.delete();
    }

    @Test
    public void workerErrorPaths() throws Exception {
        // a server that breaks off once: the worker tries again from the size it has
        ranges.clear();
        String once = server.url("/stops/400000/once.bin");
        download(once, "dl");
        waitStatus(once, 5);
        assertArrayEquals(bytes(400000, "once.bin"), fileBytes("c/dl/once.bin"));
        assertEquals("[, bytes=200000-]", ranges.toString());
        waitShown(BrowserPage2.class);

        // a server that always breaks off and cannot resume: network error after the retries
        int retries = DownloadManager2.maxRetries;
        DownloadManager2.maxRetries = 1;
        String dead = server.url("/dead/400000/dead.bin");
        RequestRecord t;
        try {
            download(dead, "dl");
            t = waitStatus(dead, -2);
        } finally {
            DownloadManager2.maxRetries = retries;
        }
        // the details screen stays on a failed task
        waitShown(DetailsScreen.class);
        Phone.key(Phone.SOFT_LEFT); // Minimize
        waitShown(BrowserPage2.class);
        DownloadManager dm = openManager();
        BaseScreen page = details(dm, t);
        // Status -2 is shown as 'Network Anomaly', and the Anomalies row must hold some text.
        assertEquals("Network Anomaly", detail(page, "Status"));
        assertTrue(detail(page, "Anomalies").length() > 0);
        Phone.key(Phone.SOFT_RIGHT);
        waitShown(DownloadManager.class);
        Phone.key(Phone.SOFT_RIGHT); // Close
        waitShown(BrowserPage2.class);

        // the folder is gone when a paused task goes on: disk error
        new File(c, "gone").mkdirs();
        released = false;
        final String lost = server.url("/hold/1048576/lost.bin");
        download(lost, "gone");
        waitFor("lost.bin under way", 5000, new Phone.Condition() {
            public boolean holds() {
                return task(lost).receivedBytes >= 262144;
            }
        });
        Phone.key(Phone.SOFT_LEFT); // Minimize
        waitShown(BrowserPage2.class);
        dm = openManager();
        t = task(lost);
        select(dm, t);
        menu(dm, DownloadManager2.suspendedCommand);
        released = true;
        waitStatus(lost, 3);
        deleteTree(new File(c, "gone"));
        select(dm, t);
        menu(dm, DownloadManager2.continueCommand);
        waitStatus(lost, -1);
        page = details(dm, t);
        assertEquals("Disk anomaly", detail(page, "Status"));
        Phone.key(Phone.SOFT_RIGHT);
        waitShown(DownloadManager.class);
        Phone.key(Phone.SOFT_RIGHT); // Close
    }

    /** OK on the form, then the message it brings up; the message is closed with its left key. */
    static String okGives(DownloadDialog dialog) {
        // The left key confirms the form, which answers with a message. After the message is
        // closed, the same dialog object must be back, so the user's entries survive.
        Phone.key(Phone.SOFT_LEFT);
        String text = message();
        answer(Phone.SOFT_LEFT);
        waitShown(DownloadDialog.class);
        assertTrue(Phone.screen() == dialog);
        return text;
    }

    @Test
    public void formChecks() throws Exception {
        // as on a fresh phone: no download folder chosen yet
        SettingsScreen.savedDownloadIndex = 0;
        SettingsScreen.savedDownloadPath = "Please select the download path";
        String url = server.url("/range/3000/song.mp3");
        DownloadDialog dialog = offer(url, "audio/mpeg", 3000);
        assertEquals("song.mp3", dialog.fileNameField.getValue());
        assertEquals("Please select the download directory!", okGives(dialog));

        // Each name is set on the UI thread and refused on confirmation: first an empty one, then
        // one containing ':'.
        Phone.ui(() -> dialog.fileNameField.setText(""));
        assertEquals("File name can not be empty!", okGives(dialog));
        Phone.ui(() -> dialog.fileNameField.setText("a:b.mp3"));
        assertTrue(okGives(dialog).startsWith("File names can not contain ("));

        chooseFolder(dialog, "dl");
        // another extension: 'Is' goes back to the form, 'No' goes on with the download
        Phone.ui(() -> dialog.fileNameField.setText("song.txt"));
        assertTrue(okGives(dialog).startsWith("Modify the file extension may cause"));
        Phone.key(Phone.SOFT_LEFT);
        message();
        answer(Phone.SOFT_RIGHT);
        RequestRecord t = waitStatus(url, 5);
        assertEquals("song.txt", t.title);
        assertArrayEquals(bytes(3000, "song.mp3"), fileBytes("c/dl/song.txt"));
    }

    @Test
    public void checksBeforeATaskIsAdded() throws Exception {
        // A file named exists.bin already in dl, and a folder later that is removed after being
        // chosen.
        new File(c, "dl/exists.bin").createNewFile();
        new File(c, "later").mkdirs();
        // the same URL again: the question whether to download it again; OK downloads it anew
        final String twice = server.url("/range/2000/twice.bin");
        download(twice, "dl");
        waitStatus(twice, 5);
        waitShown(BrowserPage2.class);
        Phone.ui(() -> {
            DownloadManager2.setDisplay(ScreenNavigator.getCurrent().getOwner());
            // Offered again with no type and size 0. Cancel on the question leaves the old task,
            // and OK downloads the file anew with a single whole request.
            DownloadManager2.addDownload(twice, null, 0);
        });
        assertEquals("The task is in the download list, whether to re-download?", message());
        answer(Phone.SOFT_RIGHT);
        waitShown(BrowserPage2.class);
        ranges.clear();
        Phone.ui(() -> {
            DownloadManager2.setDisplay(ScreenNavigator.getCurrent().getOwner());
            DownloadManager2.addDownload(twice, null, 0);
        });
        message();
        answer(Phone.SOFT_LEFT);
        waitFor("downloaded again", 5000, new Phone.Condition() {
            public boolean holds() {
                return ranges.size() == 1 && task(twice).status == 5 && new File(c, "dl/twice.bin").exists();
            }
        });

        // another URL for the file of a task under way in the same folder
        released = false;
        final String held = server.url("/hold/1048576/busy.bin");
        download(held, "dl");
        // busy.bin stays held at 256 KB, so the second URL aims at a name that a running task is
        // writing in the same folder.
        Phone.key(Phone.SOFT_LEFT); // Minimize
        waitShown(BrowserPage2.class);
        DownloadDialog dialog = offer(server.url("/range/1000/busy.bin"), "application/octet-stream", 1000);
        if (!"/c/dl/".equals(dialog.directoryLabel.getText())) {
            chooseFolder(dialog, "dl");
        }
        assertEquals("File (/c/dl/busy.bin) Already exists!", okGives(dialog));
        released = true;
        // a file of that name in the folder
        Phone.ui(() -> dialog.fileNameField.setText("exists.bin"));
        assertEquals("File (/c/dl/exists.bin) Already exists!", okGives(dialog));
        // a folder removed after it was chosen
        chooseFolder(dialog, "later");
        // The folder disappears after it was chosen, so only the check on confirmation can notice.
        new File(c, "later").delete();
        assertEquals("Folder (/c/later/) Does not exist!", okGives(dialog));
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        waitShown(BrowserPage2.class);
        // a file larger than the free space (the size the server announced)
        DownloadDialog huge = offer(server.url("/range/1000/huge.bin"), "application/octet-stream", 1L << 60);
        chooseFolder(huge, "dl");
        assertTrue(okGives(huge).startsWith("Download the file needs to be"));
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        waitShown(BrowserPage2.class);
        assertEquals(null, task(server.url("/range/1000/huge.bin")));
        assertEquals(null, task(server.url("/range/1000/busy.bin")));
    }

    /** The texts of the entries of the folder browser's list. */
    static String entries(DirectoryBrowser browser) {
        // Joins the texts of the items of every ImageTabBar in the menu bar with spaces and trims
        // the result.
        StringBuffer b = new StringBuffer();
        Container bar = browser.getMenuBar();
        for (int i = 0; i < bar.getItemCount(); i++) {
            if (bar.getItem(i) instanceof ImageTabBar) {
                ImageTabBar list = (ImageTabBar) bar.getItem(i);
                for (int j = 0; j < list.getItemCount(); j++) {
                    b.append(((AnimatedImageItem) list.getItem(j)).getText()).append(' ');
                }
            }
        }
        return b.toString().trim();
    }

    @Test
    public void folderBrowserOffersTheRootsAndThePhonesFolders() throws Exception {
        String url = server.url("/range/5000/tune.mid");
        DownloadDialog dialog = offer(url, "audio/midi", 5000);
        Phone.key(Phone.FIRE);
        final DirectoryBrowser browser = openRootC();
        // The order of c/'s entries is not relied on, so they are sorted before the comparison.
        assertEquals("dl/ music/", sorted(entries(browser)));
        focus(browser, "Back to parent directory");
        Phone.key(Phone.FIRE);
        waitFor("at the roots", 3000, new Phone.Condition() {
            public boolean holds() {
                return browser.depth == 0 && !browser.pendingNavigate && entries(browser).length() > 0;
            }
        });
        // At the roots, the named folders from the fileconn.dir properties come first, in this
        // order, then c/.
        assertEquals("Pictures Video Music c/", entries(browser));
        focus(browser, "Music");
        Phone.key(Phone.SOFT_LEFT); // Select
        waitShown(DownloadDialog.class);
        // Choosing a named root shows its name, Music, on the form, while the task stores the real
        // folder /c/music/.
        assertEquals("Music", dialog.directoryLabel.getText());
        Phone.key(Phone.SOFT_LEFT);
        RequestRecord t = waitStatus(url, 5);
        assertEquals("/c/music/", t.description);
        assertArrayEquals(bytes(5000, "tune.mid"), fileBytes("c/music/tune.mid"));
    }

    static String sorted(String words) {
        // Splits on single spaces, so an empty string yields one empty word.
        String[] w = words.split(" ");
        java.util.Arrays.sort(w);
        return String.join(" ", w);
    }

    @Test
    public void detailsScreenCancelsTheDownload() throws Exception {
        // Held so the transfer is mid-file when Cancel is pressed on the details screen, which
        // must drop the task and delete its .tmp part.
        released = false;
        final String url = server.url("/hold/1048576/cancel.bin");
        download(url, "dl");
        waitShown(DetailsScreen.class);
        waitFor("under way", 5000, new Phone.Condition() {
            public boolean holds() {
                return task(url).receivedBytes >= 262144;
            }
        });
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        waitShown(BrowserPage2.class);
        waitFor("task and part file gone", 5000, new Phone.Condition() {
            public boolean holds() {
                return task(url) == null && !new File(c, "dl/cancel.bin.tmp").exists();
            }
        });
        released = true;
    }

    /** The screen's menu command with this label. */
    static MenuCommand command(BaseScreen screen, String label) {
        // Null slots in the commands array are skipped, and the test fails when no label matches.
        Object[] all = screen.mainItem.getCommandsArray();
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && label.equals(((MenuCommand) all[i]).label)) {
                return (MenuCommand) all[i];
            }
        }
        throw new AssertionError("no command " + label);
    }

    @Test
    public void downloadSettingsChooseTheFolderTheFormOffers() throws Exception {
        DownloadManager dm = openManager();
        menu(dm, DownloadManager2.downloadSettingsCommand);
        waitShown(SettingsScreen.class);
        final SettingsScreen settings = (SettingsScreen) Phone.screen();
        // The settings screen opens with the focus on the Download path choice, and Fire opens the
        // same folder browser as the form.
        assertEquals("Download path", ((ChoiceGroup) settings.getFocusedItem()).getLabelText());
        Phone.key(Phone.FIRE);
        DirectoryBrowser browser = openRootC();
        focus(browser, "music/");
        Phone.key(Phone.SOFT_LEFT); // Select
        waitShown(SettingsScreen.class);
        menu(settings, command(settings, "Save Settings"));
        waitFor("settings closed", 3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() != settings;
            }
        });
        // Saving stores the folder as /c/music/, and a new form offered with no type and size 0
        // starts with that folder.
        assertEquals("/c/music/", SettingsScreen.savedDownloadPath);
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.homeCommand, ScreenNavigator.getCurrent().getOwner()));
        waitShown(BrowserPage2.class);
        DownloadDialog dialog = offer(server.url("/range/1000/x.bin"), null, 0);
        assertEquals("/c/music/", dialog.directoryLabel.getText());
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        waitShown(BrowserPage2.class);
    }
}
