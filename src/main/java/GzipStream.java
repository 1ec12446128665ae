import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * Inflating input stream over a gzip (RFC 1952) section of another stream. The inflating itself
 * is handed on to JZlib's Inflater.
 *
 * limit is the number of compressed bytes still allowed from inner; it falls as bytes are taken
 * from inner, and no byte past it is ever read. When the deflate stream ends, its trailer and
 * whatever is left up to limit are consumed, so inner then stands right after the section. The
 * stream decodes ahead: the last decoded byte is handed out only once the end of the deflate
 * stream has been processed, so a caller that stops after exactly the decoded length can go on
 * reading inner at once.
 */
public final class GzipStream extends InputStream {
    /** Compressed bytes still allowed from inner. */
    public int limit = Integer.MAX_VALUE;
    /** The stream the compressed bytes come from. */
    public InputStream inner;

    private Inflater inflater;
    private final byte[] input = new byte[1024];
    private byte[] output = new byte[4096];
    /** Decoded bytes not yet handed out: output[outPos .. outEnd). */
    private int outPos = 0;
    private int outEnd = 0;
    /** True once the deflate stream ended (or cannot go on): no more bytes will be decoded. */
    private boolean finished = false;
    private final byte[] single = new byte[1];

    public GzipStream(InputStream in) {
        this.inner = in;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    public final int read() throws IOException {
        int n = read(single, 0, 1);
        // n is never 0 here, because len is 1, so -1 comes only at the end.
        return n <= 0 ? -1 : (single[0] & 0xff);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        // Keep at least one decoded byte back until the stream has ended (decoding ahead).
        while (!finished && outEnd - outPos <= 1) {
            fill();
        }
        int ready = outEnd - outPos;
        // The held-back byte is only released after finish() has consumed the rest of the section,
        // so the caller can never see the end of the data too early.
        if (!finished) {
            ready--;
        }
        if (ready <= 0) {
            // Reached only once finished is set and every decoded byte has been handed out.
            return -1;
        }
        int n = Math.min(len, ready);
        System.arraycopy(output, outPos, b, off, n);
        outPos += n;
        return n;
    }

    public final int available() {
        int ready = outEnd - outPos;
        // Matches read: the held-back byte is not counted until decoding has finished.
        return finished ? ready : Math.max(0, ready - 1);
    }

    public final void close() throws IOException {
        end();
        if (inner != null) {
            inner.close();
        }
    }

    /**
     * Decodes more bytes into the free end of the output buffer. Sets finished at the end of the
     * deflate stream, at the end of the allowed input, or on a data error.
     */
    private void fill() throws IOException {
        // Moves the unread bytes to the front so the free space is at the end; the buffer then
        // grows only when all of it is unread.
        if (outPos > 0) {
            System.arraycopy(output, outPos, output, 0, outEnd - outPos);
            outEnd -= outPos;
            outPos = 0;
        }
        if (outEnd == output.length) {
            byte[] bigger = new byte[output.length * 2];
            System.arraycopy(output, 0, bigger, 0, outEnd);
            output = bigger;
        }
        if (inflater == null && !start()) {
            finish();
            return;
        }
        while (true) {
            boolean moreInput = true;
            if (inflater.avail_in == 0) {
                int n = readInner(input, 0, input.length);
                if (n > 0) {
                    inflater.setInput(input, 0, n, false);
                } else {
                    // No more input: what the inflater still holds (its output did not fit
                    // before) is drained first.
                    moreInput = false;
                }
            }
            inflater.setOutput(output, outEnd, output.length - outEnd);
            int before = outEnd;
            int rc = inflater.inflate(JZlib.Z_NO_FLUSH);
            outEnd = inflater.next_out_index;
            if (rc == JZlib.Z_STREAM_END) {
                finish();
                return;
            }
            // Z_BUF_ERROR only means no progress was possible with the input and output given, so
            // it is handled by the checks below rather than as a failure.
            if (rc != JZlib.Z_OK && rc != JZlib.Z_BUF_ERROR) {
                throw new IOException("inflate: " + (inflater.msg == null ? String.valueOf(rc) : inflater.msg));
            }
            // Any new output ends this call; read calls fill again while it still holds at most
            // one byte.
            if (outEnd > before) {
                return;
            }
            if (!moreInput) {
                // The section ended before the deflate stream did.
                finish();
                return;
            }
        }
    }

    /**
     * Reads the first two bytes and sets up the gzip inflater with them as its first input.
     * Returns false if the section holds nothing.
     */
    private boolean start() throws IOException {
        int n = 0;
        // The inflater is only made once a byte has arrived, so an empty section (limit 0 or inner
        // at its end) reads as an empty stream, not a data error.
        while (n < 2) {
            int r = readInner(input, n, 2 - n);
            if (r <= 0) {
                break;
            }
            n += r;
        }
        if (n == 0) {
            return false;
        }
        // In the zlib convention, 15 + 16 means a 15-bit window with a gzip header and trailer
        // expected instead of a zlib one.
        inflater = new Inflater(15 + 16);
        inflater.setInput(input, 0, n, false);
        return true;
    }

    /**
     * Reads from inner, never past limit, and lowers limit by what was read.
     */
    private int readInner(byte[] b, int off, int len) throws IOException {
        if (limit <= 0 || inner == null) {
            return -1;
        }
        // A read is never asked for more than limit, so inner is never read beyond the section.
        int n = inner.read(b, off, Math.min(len, limit));
        if (n > 0) {
            limit -= n;
        }
        return n;
    }

    /**
     * Ends decoding: frees the inflater and consumes what is left of the section up to limit.
     */
    private void finish() throws IOException {
        finished = true;
        end();
        // The input buffer is reused for the skipped bytes because the inflater that read from it
        // has just been freed.
        byte[] skip = input;
        while (readInner(skip, 0, skip.length) > 0) {
        }
    }

    private void end() {
        if (inflater != null) {
            inflater.end();
            inflater = null;
        }
    }
}
