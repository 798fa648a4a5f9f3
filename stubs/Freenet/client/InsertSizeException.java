/* Stand-in for the Freenet client library's InsertSizeException: too much to insert under a non-CHK key. */
package Freenet.client;

public class InsertSizeException extends Exception {
    public InsertSizeException(String message) {
        super(message);
    }
}
