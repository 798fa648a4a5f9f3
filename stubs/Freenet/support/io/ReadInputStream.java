/* Stand-in for the Freenet client library's ReadInputStream: reads text up to a delimiter. */
package Freenet.support.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadInputStream extends FilterInputStream {
    public ReadInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads UTF-8 text up to end, leaving out every ignore character. At the end of the stream
     * the text read so far is returned, or EOFException thrown if there is none.
     */
    public String readTo(char end, char ignore) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = read();
        if (b == -1) {
            throw new EOFException();
        }
        for (; b != -1 && b != end; b = read()) {
            if (b != ignore) {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }
}
