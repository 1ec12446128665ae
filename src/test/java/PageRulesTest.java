/*
 * Checks how a page (Context) of the running program loads pages directly, against a local
 * PageServer whose extra handlers set and drop cookies, echo the Cookie and Referer headers,
 * redirect, and serve a gzip-packed body. startPhone registers every handler before it brings the
 * phone to its start page, and stopServer shuts the server after all tests. Each test opens a page
 * through PageDriver, moves on with go or loadPage on the phone's event thread, and waits for the
 * next title. Results are read as the page's joined text pieces and compared with exact strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The rules a direct page load rests on, seen through a page (Context) of the running program:
 * cookies kept and sent back by domain, path and age, redirects, the Referer, relative
 * addresses, gzip bodies and WML variables in addresses.
 */
public class PageRulesTest {
    /**
     * Shared by the handlers and the tests; its url() gives the port-bound addresses the
     * assertions compare with.
     */
    private static PageServer server;

    @BeforeClass
    public static void startPhone() throws IOException {
        server = new PageServer();
        // The cookie test expects sid back only under /c, lang on every path of the host, and old
        // never.
        server.handle("/c/set", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // three cookies in one header; the comma inside an Expires date does not split
                // (split there, the expired "old" would lose its date and be sent back)
                exchange.getResponseHeaders().set("Set-Cookie",
                        "sid=42; Path=/c, old=1; Expires=Sun, 06 Nov 1994 08:49:37 GMT, lang=en; Expires=Wed, 09 Jun 2100 10:18:14 GMT");
                page(exchange, "Set", "set");
            }
        });
        server.handle("/c/drop", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Same name and path as sid, with Max-Age=0, so the next /c/show sees only lang.
                exchange.getResponseHeaders().set("Set-Cookie", "sid=0; Path=/c; Max-Age=0");
                page(exchange, "Dropped", "dropped");
            }
        });
        server.handle("/show", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Each header becomes empty text when absent, so a test can compare one exact
                // string.
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                String referer = exchange.getRequestHeaders().getFirst("Referer");
                page(exchange, "Shown", "cookie=" + (cookie == null ? "" : cookie.trim()) + " referer="
                        + (referer == null ? "" : referer));
            }
        });
        // Lies under /c, so its echo shows whether the /c-scoped sid is sent.
        server.handle("/c/show", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                page(exchange, "Shown", "cookie=" + (cookie == null ? "" : cookie.trim()));
            }
        });
        server.handle("/moved", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // A relative Location, which the program must resolve against /moved to reach
                // /page2.html.
                exchange.getResponseHeaders().set("Location", "page2.html");
                // Length -1 sends the status with no body.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        });
        server.handle("/posted", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The posted body is read and dropped before the 301 points at /echo, whose page
                // shows the method, query and body of the follow-up request.
                PageServer.readAll(exchange.getRequestBody());
                exchange.getResponseHeaders().set("Location", server.url("/echo?after=post"));
                exchange.sendResponseHeaders(301, -1);
                exchange.close();
            }
        });
        server.handle("/packed", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bytes);
                gzip.write("<html><head><title>Packed</title></head><body><p>Inflated text.</p></body></html>"
                        .getBytes("UTF-8"));
                // Closing writes the gzip trailer, so it must come before toByteArray.
                gzip.close();
                // Set before reply sends the headers, since headers cannot change after that.
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                PageServer.reply(exchange, 200, "text/html; charset=utf-8", bytes.toByteArray());
            }
        });
        PageDriver.startToStartPage();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * One paragraph per page, so PageDriver.text gives its text plus one "|", e.g.
     * "cookie=lang=en;|".
     */
    private static void page(HttpExchange exchange, String title, String text) throws IOException {
        String page = "<html><head><title>" + title + "</title></head><body><p>" + text + "</p></body></html>";
        PageServer.reply(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
    }

    /** The page goes to the address (as a link or a history entry does) and shows it. */
    private static Context go(Context page, String url, String title) {
        Phone.ui(() -> {
            // Clearing the title makes waitForPage wait for the new page; /c/show and /show are
            // both titled "Shown", so the old title alone would satisfy the wait.
            page.title = null;
            page.navigate(url);
        });
        return PageDriver.waitForPage(title);
    }

    @Test
    public void cookiesGoBackOnlyWherePathAndAgeAllow() {
        Context page = PageDriver.open(server.url("/c/set"), "Set");
        page = go(page, server.url("/c/show"), "Shown");
        // sid and lang are sent; old carries an expired date and is not.
        assertEquals("cookie=sid=42; lang=en;|", PageDriver.text(page));
        page = go(page, server.url("/show"), "Shown");
        // Outside /c only lang goes back, and this plain navigate sends no Referer.
        assertEquals("cookie=lang=en; referer=|", PageDriver.text(page));
        page = go(page, server.url("/c/drop"), "Dropped");
        page = go(page, server.url("/c/show"), "Shown");
        assertEquals("cookie=lang=en;|", PageDriver.text(page));
    }

    @Test
    public void redirectsAreFollowedAndAPostTurnsIntoAGet() {
        Context page = PageDriver.open(server.url("/moved"), "Second page");
        // pageUrl holds the redirect's target, not /moved.
        assertEquals(server.url("/page2.html"), page.pageUrl);

        Context moved = page;
        Phone.ui(() -> {
            moved.title = null;
            // A body of "a=1" makes this a POST; the echo of GET with an empty body shows the 301
            // was followed as a GET without the body.
            moved.loadPage(server.url("/posted"), "a=1".getBytes(), false, false);
        });
        page = PageDriver.waitForPage("Echo");
        assertEquals("method=GET|query=after=post|body=|", PageDriver.text(page));
    }

    @Test
    public void aRequestThatAsksForItSendsTheRefererOfThePageShown() {
        Context page = PageDriver.open(server.url("/page2.html"), "Second page");
        Context second = page;
        Phone.ui(() -> {
            second.title = null;
            // the way a WML go with sendreferer="true" loads (Command2)
            second.loadPage(server.url("/show"), null, true, true);
        });
        page = PageDriver.waitForPage("Shown");
        String text = PageDriver.text(page).replace("|", "");
        // The Referer must be the full address of the page shown before the load.
        assertTrue(text, text.endsWith("referer=" + server.url("/page2.html")));
    }

    @Test
    public void relativeAddressesResolveAgainstThePage() {
        Context page = PageDriver.open(server.url("/page1.html"), "First page");
        // The base carries a query; pageUrl is the same address without it.
        String base = server.url("/a/b/page.html?q=1");
        Phone.ui(() -> {
            page.setBaseUrl(base);
            page.pageUrl = server.url("/a/b/page.html");
        });
        // "c.html" replaces the last segment, "../" climbs one folder, "/" keeps only the host,
        // "?x=2" replaces only the query, and an absolute address stays as given.
        assertEquals(server.url("/a/b/c.html"), page.resolveRelative("c.html", false));
        assertEquals(server.url("/a/c.html"), page.resolveRelative("../c.html", false));
        assertEquals(server.url("/c.html"), page.resolveRelative("/c.html", false));
        assertEquals(server.url("/a/b/page.html?x=2"), page.resolveRelative("?x=2", false));
        assertEquals("http://127.0.0.1:1/z", page.resolveRelative("http://127.0.0.1:1/z", false));
        // a fragment stays on the page and is kept as the entry to show
        assertEquals(server.url("/page1.html"), page.resolveRelative("#two", true));
        assertEquals("two", page.pendingFragment);
        // Cleared so the pending fragment does not stay on the page.
        page.pendingFragment = null;
    }

    @Test
    public void aGzipBodyIsInflated() {
        Context page = PageDriver.open(server.url("/packed"), "Packed");
        assertEquals("Inflated text.|", PageDriver.text(page));
    }

    @Test
    public void wmlVariablesAreFilledIntoAddresses() {
        Context page = PageDriver.open(server.url("/page1.html"), "First page");
        Phone.ui(() -> page.putVariable("who", "Ann Lee"));
        // Both $(name) and $name forms are replaced with the value escaped (space to %20), and an
        // unset variable becomes empty.
        assertEquals("/echo?who=Ann%20Lee&none=", page.expandVariables("/echo?who=$(who)&none=$(none)"));
        assertEquals("/echo?w=Ann%20Lee&x=1", page.expandVariables("/echo?w=$who&x=1"));
        // The :escape form still returns the raw value; an unset variable gives null.
        assertEquals("Ann Lee", page.getVariable("$(who:escape)"));
        assertTrue(page.getVariable("$(none)") == null);
    }
}
