/*
 * Wraps an OutputStream and passes every written byte through a BlockCipherStream created with
 * parameter 1, writing whatever each update returns. Output can lag behind input, because update
 * may return nothing. close runs doFinal to write the rest, flushes, marks the stream closed and
 * closes the wrapped stream. flush only flushes the wrapped stream and does not drain the
 * transform.
 */
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes all written data through a StreamCodec before writing it to the
 * wrapped OutputStream. Not designed for concurrent access.
 */
public final class TransformOutputStream extends OutputStream
{

    /**
     * Compressor
     */
    public BlockCipherStream compressor;

    /**
     * Output stream
     */
    private OutputStream out;

    /**
     * Stream closed?
     */
    private boolean closed = false;

    /**
     * Total output bytes
     */
    private long bytesWritten;

    /**
     * Constructor
     * 
     * @param out
     *            Output stream
     */
    public TransformOutputStream(OutputStream out)
    {
        this.out = out;
        this.compressor = new BlockCipherStream((short) 1);
        this.bytesWritten = 0;
    }

    /** {@inheritDoc} */
    public void write(int b) throws IOException
    {
        if (closed)
        {
            throw new IOException();
        }

        // One byte is wrapped in an array so every write goes through the same transform path.
        byte[] buf = new byte[1];
        buf[0] = (byte) b;

        write(buf);
    }

    /** {@inheritDoc} */
    public void write(byte[] b) throws IOException
    {
        if (closed)
        {
            throw new IOException();
        }

        if (b == null)
        {
            throw new IOException();
        }

        // It is legal to write a zero byte buffer to a stream.
        if (b.length == 0)
        {
            return;
        }

        byte[] compressedData;
        // A null or empty result means the transform is holding the input, so nothing reaches the
        // stream yet. bytesWritten counts output bytes, not input bytes.
        if ((compressedData = compressor.update(b, 0,
                                                b.length)) != null &&
                compressedData.length > 0)
        {
            bytesWritten += compressedData.length;
            out.write(compressedData);
        }

    }

    /** {@inheritDoc} */
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (closed)
        {
            throw new IOException();
        }

        if (b == null)
        {
            throw new IOException();
        }

        // A zero-length write returns before the transform is called, so no update call is made
        // for it.
        if (len == 0)
        {
            return;
        }

        byte[] compressedData;
        if ((compressedData = compressor.update(b, off, len)) !=
                null && compressedData.length > 0)
        {
            bytesWritten += compressedData.length;
            out.write(compressedData);
        }
    }

    /** {@inheritDoc} */
    public void close() throws IOException
    {
        if (!closed)
        {

            if (closed)
            {
                throw new IOException();
            }

            byte[] compressedData;
            // Thanks to the closed flag, doFinal runs at most once. The wrapped stream is still
            // closed again on every later close call.
            if ((compressedData = compressor.doFinal()) != null &&
                    compressedData.length > 0)
            {
                bytesWritten += compressedData.length;
                out.write(compressedData);
            }
            out.flush();
            closed = true;
        }
        out.close();
    }

    /** {@inheritDoc} */
    public void flush() throws IOException
    {
        // Flush wrapped stream
        out.flush();
    }

}
