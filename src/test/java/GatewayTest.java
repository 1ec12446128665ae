import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import gateway.GatewayServer;

/**
 * Pages and services through the gateway: the program runs with gateway.url pointing at the
 * gateway stand-in, which fetches the pages from the test's PageServer (pages/r3).
 */
public class GatewayTest {
    private static PageServer pages;
    private static GatewayServer gateway;
    /** What the page server's booking form handler received: method and body. */
    private static final List<String> booked = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startPhone() throws Exception {
        pages = new PageServer();
        pages.handle("/r3/book", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                booked.add(exchange.getRequestMethod() + " " + new String(PageServer.readAll(exchange.getRequestBody()), "UTF-8"));
                PageServer.reply(exchange, 200, "text/html; charset=utf-8",
                        "<html><head><title>Booked</title></head><body><p>Your ferry is booked.</p></body></html>".getBytes("UTF-8"));
            }
        });
        gateway = GatewayServer.start();
        gateway.addSearchEngine("harbour", "Harbour search", pages.url("/echo?q="));
        gateway.addChannel("Harbour", pages.url("/r3/article.html"));
        System.setProperty("gateway.url", gateway.url());
        Phone.start(java.nio.file.Files.createTempDirectory("gateway").toFile());
        Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return AppUtil.windowManager != null;
            }
        });
        // a page's view comes from its style (key 39), until the style table gives it
        Phone.ui(() -> {
            if (!(AppUtil.styles[215].getObject(39) instanceof DocumentView)) {
                AppUtil.styles[215].put(39, new DocumentView());
            }
        });
        Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof BrowserPage;
            }
        });
        // Start on the first-use screen: the start thread uploads the font list, then shows the start page
        Phone.key(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof BrowserPage2;
            }
        }));
    }

    private static Context page() {
        Object screen = Phone.screen();
        return screen instanceof BrowserPage && ((BrowserPage) screen).getCurrentPage() instanceof Context
                ? (Context) ((BrowserPage) screen).getCurrentPage() : null;
    }

    /** Waits for the page with that title to show the text (its last text, so that it was read). */
    private static Context waitForPage(final String title, final String lastText) {
        assertTrue("no page '" + title + "' with '" + lastText + "'", Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return page() != null && title.equals(page().title) && text(page()).contains(lastText);
            }
        }));
        return page();
    }

    /** Opens an address as the address bar does and waits for the gateway's answer and the page. */
    private static Context open(String path, String title, String lastText) {
        final int before = gateway.requests().size();
        Phone.ui(() -> AppUtil.windowManager.openUrl(0, pages.url(path)));
        assertTrue(Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return gateway.requests().size() > before && lastRequest().get("answer") != null;
            }
        }));
        return waitForPage(title, lastText);
    }

    private static String text(Context page) {
        StringBuilder text = new StringBuilder();
        ObjectList items = page.getElements();
        for (int i = 0; i < items.size; i++) {
            Object item = items.get(i);
            if (item instanceof TextItem2 && ((TextItem2) item).text != null) {
                text.append(((TextItem2) item).text).append('\n');
            }
        }
        return text.toString();
    }

    private static Item2 element(Context page, Class kind) {
        ObjectList items = page.getElements();
        for (int i = 0; i < items.size; i++) {
            Item2 item = (Item2) items.get(i);
            if (kind.isInstance(item) || item.component != null && item.component.getClass() == kind) {
                return item;
            }
        }
        throw new AssertionError("no " + kind.getName() + " on " + page.title);
    }

    private static int count(Context page, Class kind) {
        int n = 0;
        ObjectList items = page.getElements();
        for (int i = 0; i < items.size; i++) {
            n += kind.isInstance(items.get(i)) ? 1 : 0;
        }
        return n;
    }

    /** Moves the page's focus to an item (as the view does on a key) and presses fire on it. */
    private static void fire(Context page, Item2 item) {
        Phone.ui(() -> ((DocumentView) page.view).switchFocus(item, null));
        Phone.key(Phone.FIRE);
    }

    /** The last page request the gateway read for that url. */
    private static Map<String, String> request(String url) {
        List<Map<String, String>> requests = gateway.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (url.equals(requests.get(i).get("url"))) {
                return requests.get(i);
            }
        }
        throw new AssertionError("no request for " + url);
    }

    private static Map<String, String> lastRequest() {
        List<Map<String, String>> requests = gateway.requests();
        return requests.get(requests.size() - 1);
    }

    @Test
    public void htmlPageComesLaidOutByTheGatewayAndItsLinkIsFollowed() {
        Context page = open("/r3/article.html", "Harbour news", "Tide table");

        Map<String, String> request = lastRequest();
        assertEquals("true", request.get("encrypted"));
        assertEquals("GET", request.get("httptype"));
        assertEquals(pages.url("/r3/article.html"), request.get("url"));
        assertEquals("page", request.get("answer"));
        assertTrue(text(page), text(page).contains("The ferry leaves at noon today."));
        LabelFactory link = (LabelFactory) element(page, LabelFactory.class);
        assertEquals("Tide table", new String(link.text));
        assertEquals(1, count(page, LabelFactory.class));
        assertEquals(pages.url("/r3/tide.html"), page.pageContent.get(link.index));

        fire(page, link);
        waitForPage("Tide table", "High water at six.");
    }

    @Test
    public void wmlPageComesBackDirectAndThePhoneLoadsItAndItsPictureItself() {
        final Context page = open("/r3/card.wml", "Ferry card", "Boarding at gate two.");
        assertEquals("direct", request(pages.url("/r3/card.wml")).get("answer"));

        // its picture comes in the gateway's picture batch
        assertTrue(Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return page.anchorList.size == 1 && ((Resource) page.anchorList.get(0)).data != null;
            }
        }));
        assertEquals(new Uri(pages.url("/")).authority, request("multiple").get("x-Host"));
    }

    @Test
    public void formOnAGatewayPageReachesThePageServerWithItsValues() {
        Context page = open("/r3/search.html", "Ticket search", "Ferries leave hourly.");
        String pageId = page.getCacheKey();

        // what the text editor's OK writes into the field
        TextInput harbour = (TextInput) element(page, TextInput.class).component;
        Phone.ui(() -> harbour.setText("Oslo"));
        Item2 nightFerry = element(page, CheckboxItem.class);
        fire(page, nightFerry);
        assertTrue(((CheckboxItem) nightFerry.component).checked);
        fire(page, element(page, TextItem.class));

        waitForPage("Booked", "Your ferry is booked.");
        assertEquals(Arrays.asList("POST harbour=Oslo&night=yes&lang=en&go=Find"), booked);
        Map<String, String> click = lastRequest();
        assertEquals("POST", click.get("httptype"));
        assertEquals(pageId, click.get("pid"));
    }

    @Test
    public void idsFromTheReplyHeaderBlockGoWithTheNextRequest() {
        Context page = open("/r3/tide.html", "Tide table", "High water at six.");
        String userId = AppUtil.getUserId();
        String session = Context.getSessionId();
        String pageId = page.getCacheKey();
        assertNotNull(userId);
        assertNotNull(session);
        assertFalse(pageId, pageId.startsWith("-"));
        final int before = gateway.requests().size();

        Phone.ui(() -> page.refresh());
        assertTrue(Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return gateway.requests().size() > before && lastRequest().get("answer") != null;
            }
        }));
        assertEquals(before + 1, gateway.requests().size());
        Map<String, String> request = lastRequest();
        assertEquals(userId, request.get("x-Uid header"));
        assertEquals(session, request.get("tid"));
        assertEquals(pageId, request.get("pid"));
        assertEquals("no-cache", request.get("cache-control"));
    }

    @Test
    public void searchAndChannelSegmentsAreKeptAsSettings13And12() {
        open("/r3/article.html", "Harbour news", "Tide table");
        int slot = AppUtil.openSlot(null);
        String searchVersion = AppUtil.readKey(slot, 13);
        String channelVersion = AppUtil.readKey(slot, 12);
        AppUtil.closeSlot(slot);
        assertNotNull(searchVersion);
        assertNotNull(channelVersion);
        assertEquals(1, AppUtil.getSearchEngineList().size());
        assertEquals("Harbour search", AppUtil.getSearchEngineName(0));
        assertEquals(pages.url("/echo?q="), AppUtil.getSearchBaseUrl());

        open("/r3/tide.html", "Tide table", "High water at six.");
        Map<String, String> request = lastRequest();
        assertEquals(searchVersion, request.get("search_ver"));
        assertEquals(channelVersion, request.get("channel_ver"));
        assertEquals("harbour", request.get("search"));
        assertEquals("", request.get("segments"));
    }

    /**
     * A reply framed by hand: its header text is not compressed (length -1), it brings a ui
     * segment (12) with its version and a search segment (14) without one, and sends the phone
     * to the page directly.
     */
    @Test
    public void replyHeaderBlockStoresOnlyTheSegmentsItGivesAVersionFor() throws Exception {
        final byte[] reply = framedReply("ui_ver:7\r\nDirect-Connection:1\r\n",
                new int[] {12, 14}, new String[] {"ui resource", "stray|Stray|http://127.0.0.1/"});
        pages.handle("/framed/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                PageServer.readAll(exchange.getRequestBody());
                exchange.getResponseHeaders().set("x-Doc-Length", "0");
                PageServer.reply(exchange, 200, "application/octet-stream", reply);
            }
        });
        int slot = AppUtil.openSlot(null);
        String searchVersion = AppUtil.readKey(slot, 13);
        AppUtil.closeSlot(slot);
        String gatewayBase = PageReader.baseUrl;
        PageReader.baseUrl = pages.url("/framed/");
        try {
            Phone.ui(() -> AppUtil.windowManager.openUrl(0, pages.url("/r3/notice.html")));
            waitForPage("Notice", "The harbour office opens at eight.");
        } finally {
            PageReader.baseUrl = gatewayBase;
        }
        slot = AppUtil.openSlot(null);
        assertEquals("7", AppUtil.readKey(slot, 11));
        assertEquals(searchVersion, AppUtil.readKey(slot, 13));
        AppUtil.closeSlot(slot);
        assertEquals("7", PageLoader2.uiVersion);
    }

    private static byte[] framedReply(String headerText, int[] types, String[] segments) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        byte[] text = headerText.getBytes("UTF-8");
        out.writeByte('#');
        out.writeByte('*');
        out.writeInt(text.length);
        out.writeInt(-1);
        out.write(text);
        for (int i = 0; i < types.length; i++) {
            byte[] data = segments[i].getBytes("UTF-8");
            out.writeByte(types[i]);
            out.writeInt(data.length);
            out.write(data);
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    @Test
    public void fontListWasUploadedAtStart() {
        assertTrue(gateway.hasFonts(""));
        assertTrue(AppUtil.isFontUploadDisabled());
    }

    @Test
    public void sharingAPageSendsTheMessageThroughTheGateway() {
        open("/r3/article.html", "Harbour news", "Tide table");
        Object shown = Phone.screen();
        Phone.ui(() -> AppUtil.windowManager.commandAction(BrowserMenu.sharePageCommand, (VisibilityAware) shown));
        assertTrue(Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.getCurrentScreen() instanceof SharePageScreen;
            }
        }));
        // what picking a contact does
        Phone.ui(() -> SharePageScreen.setPhoneNumber("5551234"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_LEFT);

        assertTrue(Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return !gateway.messages().isEmpty();
            }
        }));
        Map<String, String> message = gateway.messages().get(0);
        assertEquals("5551234", message.get("targetMDN"));
        assertEquals(AppUtil.defaultUserAgent(), message.get("clientID"));
        assertEquals("2", message.get("type"));
        assertEquals(new HashSet<String>(Arrays.asList("Harbour news", pages.url("/r3/article.html"))),
                new HashSet<String>(Arrays.asList(message.get("url"), message.get("content"))));
        assertTrue(Phone.waitFor(15000, new Phone.Condition() {
            public boolean holds() {
                return AppHost.isPaused();
            }
        }));
    }

    @Test
    public void aPageItsServerSendsInGzipComesAsText() throws Exception {
        java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
        java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(packed);
        out.write("<html><head><title>Packed</title></head><body><p>Sent in gzip.</p></body></html>".getBytes("UTF-8"));
        out.close();
        pages.handle("/r3/packed.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            PageServer.reply(exchange, 200, "text/html; charset=utf-8", packed.toByteArray());
        });
        open("/r3/packed.html", "Packed", "Sent in gzip.");
    }

    @Test
    public void picturesOfAGatewayPageComeWithItAndAreShown() {
        Context page = open("/r3/pictures.html", "Pictures", "Two dots.");
        assertTrue(Phone.waitFor(10000, () -> page.anchorList.size == 2
                && ((Resource) page.anchorList.get(0)).getImage() != null && ((Resource) page.anchorList.get(1)).getImage() != null));
    }
}
