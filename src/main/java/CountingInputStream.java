import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it. On close the count is added to BrowserApp.bytesReceived and
 * then reset, so a second close adds nothing.
 */
public final class CountingInputStream extends InputStream {

    InputStream stream;
    public int count;

    public CountingInputStream(InputStream stream) {
        this.stream = null;
        count = 0;

        this.stream = stream;
    }

    public final int read()
        throws IOException
    {
        int result = stream.read();
        if (result != -1) {
            count++;
        }
        return result;
    }

    public final int read(byte buffer[], int off, int len)
        throws IOException
    {
        int result = stream.read(buffer, off, len);
        if (result > 0) {
            count += result;
        }

        return result;
    }

    /**
     * Reports that mark and reset are not supported.
     */
    public final boolean markSupported() {
        return false;
    }

    public final void close()
        throws IOException
    {
        BrowserApp.bytesReceived += count;
        count = 0;
        stream.close();
    }
}
