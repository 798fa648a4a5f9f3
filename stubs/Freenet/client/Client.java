/* Stand-in for the Freenet client library's Client: one request, ready to run. */
package Freenet.client;

public interface Client {
    /** Runs the request to its end in this thread; the request's listeners hear how it went. */
    void execute();
}
