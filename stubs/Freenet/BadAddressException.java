/* Stand-in for the Freenet client library's BadAddressException: an address that doesn't parse. */
package Freenet;

public class BadAddressException extends Exception {
    public BadAddressException(String message) {
        super(message);
    }
}
