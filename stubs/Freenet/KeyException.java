/* Stand-in for the Freenet client library's KeyException: a key that can't be used. */
package Freenet;

import java.io.IOException;

public class KeyException extends IOException {
    public KeyException(String message) {
        super(message);
    }
}
