package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a reply body that the server did not mark as simple data. The project names no encoding
 * for such bodies, so the bytes pass through unchanged.
 */
public final class DecodingStream extends InputStream
{
    private final InputStream in;

    public DecodingStream(InputStream in)
    {
        this.in = in;
    }

    public final int read() throws IOException
    {
        return in.read();
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        return in.read(b, off, len);
    }

    public final int available() throws IOException
    {
        return in.available();
    }

    public final void close() throws IOException
    {
        in.close();
    }
}
