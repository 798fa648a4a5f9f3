/* Stand-in for the Freenet client library's Bucket: a store of bytes to insert or fetch into. */
package Freenet.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Bucket {
    long size();

    InputStream getInputStream() throws IOException;

    /** Writes the bucket anew. */
    OutputStream getOutputStream() throws IOException;

    /** Empties the bucket, so that it can be written again. */
    void resetWrite() throws IOException;
}
