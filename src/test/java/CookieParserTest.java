/*
 * Tests CookieParser, which is built from the sending host and the Set-Cookie text. It checks
 * matches(host, path), toString, getExpires, isSecure and the static parseDate. Each test builds a
 * parser and checks its answers. One test expects an IllegalArgumentException when the Domain
 * attribute names a domain the sending host does not belong to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/**
 * The cookie rules a direct page load keeps (Context.addCookie/buildCookieHeader use them):
 * domain and path matching, a cookie for another domain refused, expiry.
 */
public class CookieParserTest {
    @Test
    public void goesOnlyToItsDomainAndPath() {
        // Domain=.shop.test widens the cookie to shop.test and every host below it, and toString
        // gives only the name=value pair without its attributes.
        CookieParser c = new CookieParser("www.shop.test", "sid=42; Domain=.shop.test; Path=/cart");
        assertEquals("sid=42", c.toString());
        assertTrue(c.matches("shop.test", "/cart"));
        assertTrue(c.matches("img.shop.test", "/cart/items"));
        // Host comparison ignores case, and a query string after the path does not spoil the
        // match. badshop.test fails because the domain must follow a dot. /cartoon fails because
        // /cart has to be followed by '/', '?' or the end.
        assertTrue(c.matches("WWW.SHOP.TEST", "/cart?x=1"));
        assertFalse(c.matches("badshop.test", "/cart"));
        assertFalse(c.matches("shop.test", "/cartoon"));
        assertFalse(c.matches("shop.test", "/"));

        // without Domain and Path: the sending host and the whole site
        CookieParser own = new CookieParser("shop.test", "lang=en");
        assertTrue(own.matches("shop.test", "/any/page"));
        assertFalse(own.matches("www.shop.test", "/"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesACookieForAnotherDomain() {
        new CookieParser("shop.test", "sid=1; Domain=other.test");
    }

    @Test
    public void expiresByDateOrMaxAgeWhichWins() {
        Date d = new CookieParser("shop.test", "a=1; Expires=Sun, 06 Nov 1994 08:49:37 GMT").getExpires();
        // The RFC 1123, RFC 850 (two-digit year) and asctime forms must all parse to the same
        // instant, 784111777000 ms after the epoch.
        assertEquals(784111777000L, d.getTime());
        assertEquals(d, CookieParser.parseDate("Sunday, 06-Nov-94 08:49:37 GMT"));
        assertEquals(d, CookieParser.parseDate("Sun Nov  6 08:49:37 1994"));
        assertNull(new CookieParser("shop.test", "a=1").getExpires());

        long now = System.currentTimeMillis();
        // Max-Age wins over Expires, so the 1994 date is ignored. Sixty seconds give at least now
        // + 59000 ms, leaving a second for the parse. Max-Age=0 gives the epoch itself, a moment
        // long past.
        Date later = new CookieParser("shop.test", "a=1; Expires=Sun, 06 Nov 1994 08:49:37 GMT; Max-Age=60").getExpires();
        assertTrue(later.getTime() >= now + 59000);
        assertEquals(0L, new CookieParser("shop.test", "a=1; Max-Age=0").getExpires().getTime());
        assertTrue(new CookieParser("shop.test", "a=1; secure").isSecure());
    }
}
