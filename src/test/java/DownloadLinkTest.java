/*
 * Drives the running emulator through a page of links served by a local PageServer and checks what
 * the program does with each kind of file. up() registers the file handlers, starts the gateway
 * server and puts its address in the gateway.url property. It then boots the phone in a temporary
 * home and wraps the emulator in a proxy that records platformRequest URLs instead of passing them
 * on. Each test follows a link by its text and checks the result: the download form, the question
 * for a file over 20 MB, or the hand-off to the installer. It also reads the statistics the
 * gateway server collected for that URL.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Downloads started from a link: the gateway (its stand-in, gateway.GatewayServer) answers a link to
 * a file with status 302 (x-Jump, x-MimeType, x-Loaded-Size), and Resource hands it to the download
 * manager: the download form, a warning over 20 MB, or the phone's installer for a JAD/JAR.
 */
public class DownloadLinkTest {
    static PageServer server;
    static gateway.GatewayServer standIn;
    static File c;
    /** URLs the program handed to the phone (MIDlet.platformRequest). */
    static final Vector platformRequests = new Vector();

    @BeforeClass
    public static void up() throws Exception {
        server = new PageServer();
        // Reuses DownloadTest's range-capable handler, so /range/<size>/<name> serves the same
        // seeded bytes that DownloadTest.bytes recomputes for the file comparison.
        server.handle("/range/", DownloadTest.files(false, false, true));
        server.handle("/jad/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                PageServer.reply(ex, 200, "text/vnd.sun.j2me.app-descriptor",
                        "MIDlet-Name: App\nMIDlet-Jar-URL: app.jar\n".getBytes("UTF-8"));
            }
        });
        // Only headers go out: an announced length of 30 × 1024 × 1024 bytes is enough to cross
        // the 20 MB limit, and the exchange is closed with no body written.
        server.handle("/huge/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // 30 MB announced; nobody reads it here
                ex.getResponseHeaders().set("Content-Type", "video/mp4");
                ex.sendResponseHeaders(200, 30L * 1024 * 1024);
                ex.close();
            }
        });
        standIn = gateway.GatewayServer.start();
        // The property is set before Phone.start, so the phone already has the gateway address
        // when it boots.
        System.setProperty("gateway.url", standIn.url());
        File home = Files.createTempDirectory("downloadlink").toFile();
        c = new File(home, ".microemulator/filesystem/c");
        new File(c, "dl").mkdirs();
        Phone.start(home);
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // The proxy replaces the emulator registered by Phone.start. platformRequest is answered
        // with FALSE, which in MIDP means the MIDlet need not exit first, and never reaches the
        // real emulator. Every other call is forwarded to the original object.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            platformRequests.add(args[0]);
                            return Boolean.FALSE;
                        }
                        return m.invoke(phone, args);
                    }
                }));
        // Waits up to 20 s for a screen other than the splash screen to appear.
        Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                return !(Phone.screen() instanceof SplashScreen) && Phone.screen() != null;
            }
        });
        // If the first screen after the splash is not the browser page, one left soft key press
        // moves on to it.
        if (!(Phone.screen() instanceof BrowserPage2)) {
            Phone.key(Phone.SOFT_LEFT);
        }
        DownloadTest.waitShown(BrowserPage2.class);
    }

    /** Each test starts on the page of links. */
    @Before
    public void linksPage() {
        // The links page is only reopened when no page or a page with another title is showing, so
        // a test that ends on Files costs no extra load.
        if (PageDriver.page() == null || !"Files".equals(PageDriver.page().title)) {
            PageDriver.open(server.url("/downloads/files.html"), "Files");
        }
    }

    /** Puts the page's cursor on the link with this text and presses Fire. */
    static void follow(String text) {
        Context page = PageDriver.page();
        PageDriver.choose(page, PageDriver.piece(page, text));
    }

    /**
     * Finds the gateway's record whose URL field equals the link. It returns null until the
     * statistics have been sent, which is why callers poll it.
     */
    static Map<String, String> statistics(String url) {
        List<Map<String, String>> all = standIn.downloads();
        for (int i = 0; i < all.size(); i++) {
            if (url.equals(all.get(i).get("URL"))) {
                return all.get(i);
            }
        }
        return null;
    }

    @Test
    public void aLinkToAFileDownloadsIt() throws Exception {
        follow("A song");
        DownloadTest.waitShown(DownloadDialog.class);
        DownloadDialog dialog = (DownloadDialog) Phone.screen();
        assertEquals("song.mp3", dialog.fileNameField.getValue());
        // The suffix list is wrapped in commas, and timestamp carries the file size the link
        // announced, 300000 bytes.
        assertEquals(",mp3,", dialog.suffixList);
        assertEquals(300000L, dialog.timestamp);
        DownloadTest.chooseFolder(dialog, "dl");
        Phone.key(Phone.SOFT_LEFT);
        final String url = server.url("/range/300000/song.mp3");
        // The task is found through DownloadTest.task, which scans the active and completed
        // queues. Status 5 is the value a task reaches once its file is complete.
        DownloadTest.waitFor("done", 10000, new Phone.Condition() {
            public boolean holds() {
                return DownloadTest.task(url) != null && DownloadTest.task(url).status == 5;
            }
        });
        assertArrayEquals(DownloadTest.bytes(300000, "song.mp3"), Files.readAllBytes(new File(c, "dl/song.mp3").toPath()));
        // the statistics of the finished download reach the server
        DownloadTest.waitFor("statistics", 5000, new Phone.Condition() {
            public boolean holds() {
                return statistics(url) != null;
            }
        });
        assertEquals("song.mp3", statistics(url).get("DOCUMENT_NAME"));
        // The location is the chosen folder relative to the file system root, /c/dl/, and the size
        // is the full 300000 bytes.
        assertEquals("/c/dl/", statistics(url).get("DNLOAD_LOCATION"));
        assertEquals("300000", statistics(url).get("DNLOAD_SIZE"));
    }

    @Test
    public void anApplicationGoesToThePhonesInstaller() throws Exception {
        final String url = server.url("/jad/app.jad");
        follow("An application");
        // A JAD link must end in platformRequest with the link's URL rather than in the download
        // form.
        DownloadTest.waitFor("platformRequest", 5000, new Phone.Condition() {
            public boolean holds() {
                return platformRequests.contains(url);
            }
        });
        // Even without a download, the gateway gets statistics for the JAD. The links page stays
        // shown, and no task exists for the URL.
        assertEquals("app.jad", statistics(url).get("DOCUMENT_NAME"));
        assertTrue(PageDriver.page() != null && "Files".equals(PageDriver.page().title));
        assertEquals(null, DownloadTest.task(url));
    }

    @Test
    public void overTwentyMegabytesAsksFirst() throws Exception {
        follow("A film");
        String question = DownloadTest.message();
        // The announced size is reported in megabytes with one decimal: 31457280 / 1048576 = 30.0.
        assertTrue(question, question.startsWith("Download file is too large (30.0M)"));
        // Cancel on the question returns to the page without a form. The second attempt answers OK
        // and the form opens with the full announced size.
        DownloadTest.answer(Phone.SOFT_RIGHT); // Cancel
        DownloadTest.waitFor("back on the page", 3000, new Phone.Condition() {
            public boolean holds() {
                return PageDriver.page() != null && "Files".equals(PageDriver.page().title);
            }
        });
        follow("A film");
        DownloadTest.message();
        DownloadTest.answer(Phone.SOFT_LEFT); // OK
        DownloadTest.waitShown(DownloadDialog.class);
        DownloadDialog dialog = (DownloadDialog) Phone.screen();
        assertEquals("film.mp4", dialog.fileNameField.getValue());
        assertEquals(30L * 1024 * 1024, dialog.timestamp);
        // Cancel on the form leaves the page of links shown for the next test.
        Phone.key(Phone.SOFT_RIGHT); // Cancel
        DownloadTest.waitFor("back on the page", 3000, new Phone.Condition() {
            public boolean holds() {
                return PageDriver.page() != null && "Files".equals(PageDriver.page().title);
            }
        });
    }
}
