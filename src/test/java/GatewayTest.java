import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        // The handler is registered before any page is opened, so a form submitted from
        // search.html always finds it.
        pages.handle("/gateway/book", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                booked.add(exchange.getRequestMethod() + " " + new String(PageServer.readAll(exchange.getRequestBody()), "UTF-8"));
                PageServer.reply(exchange, 200, "text/html; charset=utf-8",
                        "<html><head><title>Booked</title></head><body><p>Your ferry is booked.</p></body></html>".getBytes("UTF-8"));
            }
        });
        // The search engine and channel are added before the phone starts, so the first page
        // replies can carry them as segments 13 and 12.
        gateway = GatewayServer.start();
        gateway.addSearchEngine("harbour", "Harbour search", pages.url("/echo?q="));
        gateway.addChannel("Harbour", pages.url("/gateway/article.html"));
        System.setProperty("gateway.url", gateway.url());
        // Start on the first-use screen: the start thread uploads the font list, then shows the start page
        JobSteps.startToStartPage(java.nio.file.Files.createTempDirectory("gateway").toFile());
    }

    /** The number of items of that kind on the page. */
    private static int count(Context page, Class kind) {
        // Counts matches by runtime type, subclasses included; a page of three items of which one
        // is a LabelFactory gives 1.
        int n = 0;
        ObjectList items = page.getElements();
        for (int i = 0; i < items.size; i++) {
            n += kind.isInstance(items.get(i)) ? 1 : 0;
        }
        return n;
    }

    /** The last page request the gateway read for that url. */
    private static Map<String, String> request(String url) {
        List<Map<String, String>> requests = gateway.requests();
        // Walks from the newest entry back, so a url fetched several times across tests gives its
        // latest request.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (url.equals(requests.get(i).get("url"))) {
                return requests.get(i);
            }
        }
        // Throwing here fails the calling test with the missing url, instead of a later null
        // dereference.
        throw new AssertionError("no request for " + url);
    }

    private static Map<String, String> lastRequest() {
        List<Map<String, String>> requests = gateway.requests();
        // Assumes at least one recorded request; an empty list makes get(-1) throw.
        return requests.get(requests.size() - 1);
    }

    @Test
    public void htmlPageComesLaidOutByTheGatewayAndItsLinkIsFollowed() {
        Context page = PageDriver.open(pages.url("/gateway/article.html"), "Harbour news");

        // Read straight after open returns, while the page load is still the newest request.
        Map<String, String> request = lastRequest();
        assertEquals("true", request.get("encrypted"));
        assertEquals("GET", request.get("httptype"));
        assertEquals(pages.url("/gateway/article.html"), request.get("url"));
        assertEquals("page", request.get("answer"));
        assertTrue(PageDriver.text(page), PageDriver.text(page).contains("The ferry leaves at noon today."));
        LabelFactory link = (LabelFactory) PageDriver.piece(page, "Tide table");
        assertEquals(1, count(page, LabelFactory.class));
        // The link's index selects its target url in the page's content list.
        assertEquals(pages.url("/gateway/tide.html"), page.pageContent.get(link.index));

        PageDriver.choose(page, link);
        assertTrue(PageDriver.text(PageDriver.waitForPage("Tide table")).contains("High water at six."));
    }

    @Test
    public void wmlPageComesBackDirectAndThePhoneLoadsItAndItsPictureItself() {
        final Context page = PageDriver.open(pages.url("/gateway/card.wml"), "Ferry card");
        // A WML page is answered "direct", so the phone lays it out itself instead of the gateway
        // doing it.
        assertEquals("direct", request(pages.url("/gateway/card.wml")).get("answer"));

        // its picture comes in the gateway's picture batch
        assertTrue(Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                return page.anchorList.size == 1 && ((Resource) page.anchorList.get(0)).data != null;
            }
        }));
        // The picture batch is recorded under the url "multiple"; its x-Host must be the page
        // server's authority.
        assertEquals(new Uri(pages.url("/")).authority, request("multiple").get("x-Host"));
    }

    @Test
    public void formOnAGatewayPageReachesThePageServerWithItsValues() {
        Context page = PageDriver.open(pages.url("/gateway/search.html"), "Ticket search");
        // Taken before the submit so the click request can be checked against the page it came
        // from.
        String pageId = page.getCacheKey();

        // what the text editor's OK writes into the field
        TextInput harbour = (TextInput) PageDriver.formItem(page, TextInput.class, 0).component;
        // Field changes go through Phone.ui so they run on the UI thread, as the editor's OK
        // would.
        Phone.ui(() -> harbour.setText("Oslo"));
        Item2 nightFerry = PageDriver.formItem(page, CheckboxItem.class, 0);
        PageDriver.choose(page, nightFerry);
        assertTrue(((CheckboxItem) nightFerry.component).checked);
        // Choosing the first TextItem submits the form, which adds its go=Find pair last.
        PageDriver.choose(page, PageDriver.formItem(page, TextItem.class, 0));

        PageDriver.waitForPage("Booked");
        // An exact list holds only while this is the sole test that books, since the list is never
        // cleared.
        assertEquals(Arrays.asList("POST harbour=Oslo&night=yes&lang=en&go=Find"), booked);
        Map<String, String> click = lastRequest();
        assertEquals("POST", click.get("httptype"));
        assertEquals(pageId, click.get("pid"));
    }

    @Test
    public void idsFromTheReplyHeaderBlockGoWithTheNextRequest() {
        Context page = PageDriver.open(pages.url("/gateway/tide.html"), "Tide table");
        String userId = AppUtil.getUserId();
        String session = Context.getSessionId();
        String pageId = page.getCacheKey();
        assertNotNull(userId);
        assertNotNull(session);
        assertFalse(pageId, pageId.startsWith("-"));
        // The size before the refresh lets the wait below tell the refresh's request from earlier
        // ones.
        final int before = gateway.requests().size();

        Phone.ui(() -> page.refresh());
        assertTrue(Phone.waitFor(10000, new Phone.Condition() {
            public boolean holds() {
                // Also waits for "answer", because a request can be recorded before its answer is
                // filled in.
                return gateway.requests().size() > before && lastRequest().get("answer") != null;
            }
        }));
        // Exactly one new request: the refresh must not trigger a second fetch.
        assertEquals(before + 1, gateway.requests().size());
        Map<String, String> request = lastRequest();
        assertEquals(userId, request.get("x-Uid header"));
        assertEquals(session, request.get("tid"));
        assertEquals(pageId, request.get("pid"));
        assertEquals("no-cache", request.get("cache-control"));
    }

    @Test
    public void searchAndChannelSegmentsAreKeptAsSettings13And12() {
        PageDriver.open(pages.url("/gateway/article.html"), "Harbour news");
        // Slot keys 13 and 12 hold the search and channel segment versions the replies stored.
        int slot = AppUtil.openSlot(null);
        String searchVersion = AppUtil.readKey(slot, 13);
        String channelVersion = AppUtil.readKey(slot, 12);
        AppUtil.closeSlot(slot);
        assertNotNull(searchVersion);
        assertNotNull(channelVersion);
        assertEquals(1, AppUtil.getSearchEngineList().size());
        assertEquals("Harbour search", AppUtil.getSearchEngineName(0));
        assertEquals(pages.url("/echo?q="), AppUtil.getSearchBaseUrl());

        PageDriver.open(pages.url("/gateway/tide.html"), "Tide table");
        Map<String, String> request = lastRequest();
        assertEquals(searchVersion, request.get("search_ver"));
        assertEquals(channelVersion, request.get("channel_ver"));
        assertEquals("harbour", request.get("search"));
        assertEquals("", request.get("segments"));
    }

    /** A segment the reply gives no version for leaves the stored one as it was. */
    @Test
    public void replyHeaderBlockStoresOnlyTheSegmentsItGivesAVersionFor() {
        PageDriver.open(pages.url("/gateway/tide.html"), "Tide table");
        int slot = AppUtil.openSlot(null);
        String searchVersion = AppUtil.readKey(slot, 13);
        AppUtil.closeSlot(slot);
        // the phone asks as if its list were older, so the stand-in sends the search segment again
        PageLoader2.searchVersion = "0";
        gateway.sendSearchVersion(false);
        try {
            PageDriver.open(pages.url("/gateway/notice.html"), "Notice");
        } finally {
            // Restored in finally so later tests get the normal reply even if opening the notice
            // fails.
            gateway.sendSearchVersion(true);
        }
        assertEquals("14", lastRequest().get("segments"));
        slot = AppUtil.openSlot(null);
        assertEquals(searchVersion, AppUtil.readKey(slot, 13));
        AppUtil.closeSlot(slot);
    }

    @Test
    public void fontListWasUploadedAtStart() {
        // (before the first page gave a user id: the stand-in keeps it under the empty id)
        assertTrue(gateway.hasFonts(""));
        assertTrue(AppUtil.isFontUploadDisabled());
    }

    @Test
    public void aPageItsServerSendsInGzipComesAsText() throws Exception {
        java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
        java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(packed);
        out.write("<html><head><title>Packed</title></head><body><p>Sent in gzip.</p></body></html>".getBytes("UTF-8"));
        // close writes the gzip trailer; without it the body would be cut short.
        out.close();
        pages.handle("/gateway/packed.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            PageServer.reply(exchange, 200, "text/html; charset=utf-8", packed.toByteArray());
        });
        assertTrue(PageDriver.text(PageDriver.open(pages.url("/gateway/packed.html"), "Packed")).contains("Sent in gzip."));
    }

    @Test
    public void picturesOfAGatewayPageComeWithItAndAreShown() {
        Context page = PageDriver.open(pages.url("/gateway/pictures.html"), "Pictures");
        // Both pictures must be decoded, not just present, for getImage to be non-null.
        assertTrue(Phone.waitFor(10000, () -> page.anchorList.size == 2
                && ((Resource) page.anchorList.get(0)).getImage() != null && ((Resource) page.anchorList.get(1)).getImage() != null));
    }

    @Test
    public void aPageInANewWindowLaysOutItsTitleBar() {
        // New window, the address, Go
        PageDriver.menu(BrowserMenu.newWindowCommand);
        UrlSearchScreen address = (UrlSearchScreen) Phone.screen();
        Phone.ui(() -> address.inputField.setText(pages.url("/gateway/article.html")));
        Phone.key(Phone.FIRE);
        PageDriver.waitForPage("Harbour news");
        BaseScreen window = (BaseScreen) Phone.screen();
        // The page's title bar takes the window strip's place when the page comes: it fills the
        // band above the page (it was left unmeasured, and the band blank).
        assertTrue(Phone.waitFor(2000, () -> window.getContent().height > 0
                && window.getContent().height == window.getContentHeight()));
    }
}
