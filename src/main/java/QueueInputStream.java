/*
 * Turns chunks handed in by a producer thread into a blocking InputStream for a reader thread,
 * with the queue's monitor guarding queue, totalBytes and closed. enqueue appends a chunk and,
 * unless it is of type 4, waits while the queued bytes are at or above capacity. takeChunk waits
 * for a chunk and hands its data to readByte, which serves bytes one at a time from the current
 * buffer. Bulk and unsigned reads block until the requested count arrives or an IOException ends
 * the stream, and endOfStream then makes later calls return -1. close, clearPending and
 * setCapacity wake blocked threads so they recheck their conditions.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream fed with queued byte chunks. enqueue() blocks the producer
 * while the queued bytes reach the capacity.
 */
public final class QueueInputStream extends InputStream {

    public int readCount = 0;
    private boolean closed = false;
    private ObjectList queue = new ObjectList();
    /**
     * Data of the chunk being read, with position as its next index; when the buffer is null or
     * used up, readByte takes the next chunk.
     */
    private byte[] buffer = null;
    private int position = 0;
    private int capacity = 20480;
    /**
     * Sum of chunk.length() over the queued chunks, changed only under the queue monitor.
     */
    private int totalBytes = 0;
    /**
     * Set once a bulk or unsigned read sees an IOException; those reads then return -1 at once.
     */
    private boolean endOfStream = false;

    static {
        new StringBuffer(20);
    }


    public QueueInputStream() {
    }


    public final void setCapacity(int capacity) {
        if (this.capacity != capacity) {
            // Waiters wake so an enqueue blocked under the old limit rechecks it; for example,
            // raising the limit from 20480 to 40960 with 22000 bytes queued lets that enqueue
            // return.
            this.capacity = capacity;
            synchronized (queue) {
                queue.notifyAll();
            }
        }
    }


    public final void resetCount() {
        readCount = 0;
    }


    public final void close() {
        synchronized (queue) {
            // Blocked producers and readers wake, see closed and throw IOException.
            closed = true;
            queue.clear();
            queue.notifyAll();
            totalBytes = 0;
        }
    }


    public final void clearPending() {
        synchronized (queue) {
            // idx stays 0 because each remove shifts the next chunk to the head; a queue of types
            // 1, 1, 3, 1 is left as 3, 1.
            int idx = 0;
            while (idx < queue.size) {
                Chunk chunk = (Chunk) queue.get(idx);
                // stops at the first chunk of type 3 or 4
                if (chunk.type == 3
                        || chunk.type == 4) {
                    break;
                }
                totalBytes -= chunk.length();
                queue.remove(idx);
            }
            queue.notifyAll();
        }
    }


    public final void enqueue(Chunk chunk) throws IOException {
        if (chunk == null) {
            return;
        }
        synchronized (queue) {
            if (closed) {
                throw new IOException();
            }
            // a chunk of type 4 ends the stream and never blocks
            boolean await = chunk.type != 4;
            // The chunk is queued before waiting so a reader can drain it; with capacity 20480,
            // 18000 bytes queued and 4000 added, totalBytes is 22000 and enqueue waits until reads
            // bring it below 20480.
            totalBytes += chunk.length();
            queue.add(chunk);
            queue.notifyAll();

            while (totalBytes >= capacity && await) {
                try {
                    queue.wait();
                } catch (Exception ie) {
                }
                if (closed) {
                    throw new IOException();
                }
            }
        }
    }


    private byte[] takeChunk() throws IOException {
        synchronized (queue) {
            while (queue.size <= 0) {
                try {
                    queue.wait();
                } catch (Exception ie) {
                }
                if (closed) {
                    throw new IOException();
                }
            }
            Chunk chunk = (Chunk) queue.remove(0);
            if (chunk != null) {
                // Type 4 sets closed, so readByte fails at once on later calls; type 2 fails only
                // this read.
                if (chunk.type == 4) {
                    closed = true;
                    throw new IOException();
                }
                if (chunk.type == 2) {
                    throw new IOException();
                }
            }
            if (chunk == null || chunk.data == null) {
                throw new IOException();
            }
            totalBytes -= chunk.length();
            // Producers are woken only when the backlog falls under capacity, which is the
            // condition they wait for.
            if (totalBytes < capacity) {
                queue.notifyAll();
            }
            return chunk.data;
        }
    }


    // throws IOException without declaring it
    private byte readByte() {
        // Any failure is rethrown unchanged through sneakyThrow, so callers that catch IOException
        // still see it.
        try {
            if (closed) {
                buffer = null;
                throw new IOException();
            }
            if (buffer == null || position >= buffer.length) {
                buffer = takeChunk();
                position = 0;
            }
            readCount += 1;
            return buffer[position++];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    private int readBytes(byte[] b, int offset, int size) {
        try {
            if (b == null || size < 0 || offset < 0 || offset + size > b.length) {
                throw new IOException();
            }

            if (endOfStream) {
                return -1;
            }

            int i = 0;
            int e = offset + size;
            try {
                // readByte may throw IOException undeclared
                if (false) {
                    throw (IOException) null;
                }
                // Reads byte by byte and blocks until size bytes arrive; an IOException stops the
                // loop with i at the first unfilled index.
                for (i = offset; i < e; i++) {
                    b[i] = readByte();
                }
            } catch (IOException io) {
                endOfStream = true;
            }

            // A partial read returns its count and the next call returns -1; asking for 10 bytes
            // with 4 left before a type 4 chunk returns 4. A size of 0 also returns -1.
            if (i - offset <= 0) {
                return -1;
            } else {
                return i - offset;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    public final int readUnsignedByte() {
        if (endOfStream) {
            return -1;
        }
        try {
            // readByte may throw IOException undeclared
            if (false) {
                throw (IOException) null;
            }
            return (readByte() & 0xFF);
        } catch (IOException io) {
            endOfStream = true;
            return -1;
        }
    }


    /**
     * Returns the signed value, -128 to 127, and unlike readUnsignedByte does not set endOfStream.
     */
    public final int readRawByte() throws IOException {
        return readByte();
    }


    public final String readUTF() throws IOException {
        // Reads a two-byte big-endian length, then up to that many bytes; a short read decodes
        // only what arrived.
        int utflen = readShort() & 0xFFFF;
        byte utfSegment[] = new byte[utflen];
        int bytesRead = readBytes(utfSegment, 0, utflen);
        if (bytesRead < 0) {
            bytesRead = 0;
        }
        byte[] tbuf = utfSegment;
        int utfBytesRead = bytesRead;
        StringBuffer utfString = new StringBuffer(
                utfBytesRead);
        for (int i = 0; i < utfBytesRead; i += utf8SequenceLength(tbuf[i])) {
            // A sequence that runs past the bytes read ends decoding, and its bytes are dropped.
            if (i + utf8SequenceLength(tbuf[i]) > utfBytesRead) {
                break;
            }
            int codePnt = 0;
            switch (utf8SequenceLength(tbuf[i])) {
                case 1:
                    codePnt = tbuf[i];
                    break;
                case 2:
                    codePnt = (tbuf[i] & 0x1f) << 6
                            | (tbuf[i + 1] & 0x3f);
                    break;

                case 3:
                    codePnt = (tbuf[i] & 0xf) << 12
                            | (tbuf[i + 1] & 0x3f) << 6
                            | (tbuf[i + 2] & 0x3f);
                    break;
                default:
                    codePnt = ((tbuf[i] & 7) << 18
                            | (tbuf[i + 1] & 0x3f) << 12
                            | (tbuf[i + 2] & 0x3f) << 6
                            | (tbuf[i + 3] & 0x3f));
                    break;
            }
            int cpnt = codePnt;
            if (cpnt <= 0xffff) {
                utfString.append((char) cpnt);
            } else {
                utfString.append(
                        (char) (0xd800 | (cpnt - 0x10000) >> 10));
                utfString.
                        append((char) (0xdc00 | (cpnt & 0x3ff)));
            }
        }
        return utfString.toString();
    }


    /**
     * Takes the length from the lead byte's high four bits: 0xC or 0xD give 2, 0xE gives 3, 0xF
     * gives 4, and anything else gives 1, so lead 0xE4 gives 3.
     */
    private static int utf8SequenceLength(int lead) {
        int value = lead & 0xff;
        switch (value >> 4) {
            case 12:
                return 2;

            case 13:
                return 2;

            case 14:
                return 3;

            case 15:
                return 4;

            default:
                return 1;
        }
    }


    public final short readShort() throws IOException {
        // Operands are evaluated left to right, so the first byte read is the high one; 0x01 then
        // 0x02 give 258.
        return (short) (((readByte() & 0xFF) << 8)
                + (readByte() & 0xFF));
    }


    public final int readInt() throws IOException {
        // The first byte needs no mask, because shifting its sign-extended value left by 24 drops
        // the extra bits; 0xFF gives 0xFF000000 either way.
        return ((readByte()) << 24)
                + ((readByte() & 0xFF) << 16)
                + ((readByte() & 0xFF) << 8)
                + (readByte() & 0xFF);
    }


    public final int read(byte[] b, int off, int len) {
        return readBytes(b, off, len);
    }


    public final int skipBytes(int n) {
        for (int x = 0; x < n; x++) {
            readByte();
        }
        return n;
    }

    /**
     * required InputStream methods
     */
    public final int read() {
        try {
            if (false) {
                throw (IOException) null;
            }
            return readUnsignedByte();
        } catch (IOException io) {
        }
        return -1;
    }


    public final int read(byte[] b) {
        return readBytes(b, 0, b.length);
    }


    public final long skip(long n) {
        for (int x = 0; x < n; x++) {
            readByte();
        }
        return n;
    }


    public final boolean markSupported() {
        return false;
    }


    public final int available() {
        // Returns 1 while the stream is open even when nothing is queued, so a following read may
        // block.
        if (closed || endOfStream) {
            return 0;
        } else {
            // not possible with queue input
            return 1;
        }
    }

    /**
     * The cast to T is unchecked and erased, so the throwable leaves as it is, checked or not; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // not configured for mark and reset
}
