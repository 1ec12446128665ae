import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * The inflating stream of gzip bodies (Content-Encoding gzip, the gateway's compressed sections):
 * its limit on the compressed bytes and the position it leaves the inner stream at.
 */
public class GzipStreamTest {
    /**
     * Built once; the tests only read it. Every character is ASCII, so its byte length does not
     * depend on the platform charset.
     */
    private static final byte[] TEXT = text();

    private static byte[] text() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 400; i++) {
            b.append("line ").append(i).append(" of the page\n");
        }
        return b.toString().getBytes();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(data);
        gz.close();
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[700];
        // Reads until read returns -1, keeping whatever count each call returns, so short reads
        // are handled.
        for (int n = in.read(buffer, 0, buffer.length); n != -1; n = in.read(buffer, 0, buffer.length)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void leavesTheInnerStreamRightAfterItsSection() throws IOException {
        // a compressed section with trailing bytes beyond it, as a gateway body has its pictures
        byte[] section = gzip(TEXT);
        byte[] tail = "PICTURES".getBytes();
        GzipStream in = new GzipStream(new ByteArrayInputStream(join(section, tail)));
        // The limit is exactly the compressed section, so the stream has to stop at the first tail
        // byte.
        in.setLimit(section.length);

        // the caller stops after exactly the decoded length, without asking for the end
        byte[] decoded = new byte[TEXT.length];
        int got = 0;
        while (got < decoded.length) {
            // A read may return fewer bytes than asked, so the calls are summed until the decoded
            // length is reached.
            got += in.read(decoded, got, decoded.length - got);
        }
        assertArrayEquals(TEXT, decoded);
        // the trailer was read already: the inner stream stands at the bytes after the section
        assertEquals(0, in.limit);
        assertArrayEquals(tail, readAll(in.inner));
        assertEquals(-1, in.read());
    }

    @Test
    public void neverReadsPastItsLimit() throws IOException {
        byte[] section = gzip(TEXT);
        ByteArrayInputStream raw = new ByteArrayInputStream(section);
        GzipStream in = new GzipStream(raw);
        // Half the compressed length cuts inside the deflate data, so only part of the text can
        // come out.
        int limit = section.length / 2;
        in.setLimit(limit);
        byte[] part = readAll(in);
        // what the first half held, and not a byte more taken from the inner stream
        assertEquals(0, in.limit);
        // For a ByteArrayInputStream, available() is exactly the unread count, so this proves no
        // byte past the limit was taken.
        assertEquals(section.length - limit, raw.available());
        // Whatever was decoded must be a prefix of the original text.
        assertArrayEquals(part, java.util.Arrays.copyOf(TEXT, part.length));
    }
}
