/* Stand-in for the Freenet client library's StandardLogger: writes the messages at or above its priority. */
package Freenet.support;

import java.io.OutputStream;
import java.io.PrintStream;

public class StandardLogger {
    public static final int DEBUG = 1;
    public static final int MINOR = 2;
    public static final int NORMAL = 3;
    public static final int ERROR = 4;

    /** Verbosity: the message alone. */
    public static final int SPARSE = 0;

    public StandardLogger(OutputStream out, int verbosity, int priority) {
        this.out = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
        this.verbosity = verbosity;
        this.priority = priority;
    }

    /** DEBUG, MINOR, NORMAL or ERROR, in any case; anything else is NORMAL. */
    public static int priorityOf(String name) {
        String[] names = {"DEBUG", "MINOR", "NORMAL", "ERROR"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return NORMAL;
    }

    public void log(String message, int messagePriority) {
        if (messagePriority >= priority) {
            out.println(verbosity == SPARSE ? message : new java.util.Date() + " " + message);
        }
    }

    private final PrintStream out;
    private final int verbosity;
    private final int priority;
}
