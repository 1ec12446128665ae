import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UriTest {
    @Test
    public void splitsAUrlIntoItsParts() {
        Uri uri = new Uri("http://example.org:8080/a/b.wml?x=1&y=2#card2");
        assertEquals("http", uri.scheme);
        assertEquals("example.org:8080", uri.authority);
        assertEquals("example.org", uri.host);
        assertEquals(8080, uri.port);
        assertEquals("/a/b.wml", uri.path);
        assertEquals("x=1&y=2", uri.query);
        assertEquals("card2", uri.fragment);
        assertEquals("http://example.org:8080/a/b.wml?x=1&y=2#card2", uri.toString());
    }

    @Test
    public void keepsPort80AndNoPathWhenAbsent() {
        Uri uri = new Uri("http://example.org");
        assertEquals("example.org", uri.host);
        assertEquals(80, uri.port);
        assertNull(uri.path);
        assertNull(uri.query);
    }

    @Test(expected = RuntimeException.class)
    public void refusesAPortOutOfRange() {
        new Uri("http://example.org:70000/");
    }
}
