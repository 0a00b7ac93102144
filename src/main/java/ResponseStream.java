import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a connection's input stream and counts the bytes read from it (position). stream and
 * data are the wrapped stream.
 */
public final class ResponseStream extends InputStream {
    InputStream stream;
    InputStream data;
    int position;

    public ResponseStream(InputStream in) {
        stream = in;
        data = in;
    }

    public int read() throws IOException {
        int b = stream.read();
        if (b != -1) {
            position++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = stream.read(b, off, len);
        // Neither -1 at the end nor 0 for an empty request adds to position.
        if (n > 0) {
            position += n;
        }
        return n;
    }

    /** Skips n bytes, or up to the end of the stream. */
    public long skip(long n) throws IOException {
        long done = 0;
        while (done < n) {
            long k = stream.skip(n - done);
            // A skip of 0 need not mean the end; one read tells, and the byte it takes counts as
            // skipped.
            if (k <= 0) {
                if (stream.read() == -1) {
                    break;
                }
                k = 1;
            }
            done += k;
        }
        position += (int) done;
        return done;
    }

    public void close() throws IOException {
        stream.close();
    }
}
