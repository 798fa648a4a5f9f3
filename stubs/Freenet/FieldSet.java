/* Stand-in for the Freenet client library's FieldSet: name=value lines up to an "End" line. */
package Freenet;

import Freenet.support.io.ReadInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FieldSet {
    /** The most text one field set (or map file) may hold. */
    public static final int MAX_PARSE_SIZE = 65536;

    public FieldSet() {
    }

    public FieldSet(ReadInputStream in) throws IOException {
        parseFields(in);
    }

    /** Reads name=value lines until "End" or the end of the stream. */
    public void parseFields(ReadInputStream in) throws IOException {
        int read = 0;
        while (true) {
            String line;
            try {
                line = in.readTo('\n', '\r');
            } catch (EOFException e) {
                return;
            }
            read += line.length() + 1;
            if (line.equals("End")) {
                return;
            }
            if (read > MAX_PARSE_SIZE) {
                throw new IOException("Field set larger than " + MAX_PARSE_SIZE + " bytes");
            }
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
    }

    public String get(String name) {
        return fields.get(name);
    }

    private final Map<String, String> fields = new HashMap<>();
}
