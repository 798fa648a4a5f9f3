/* Stand-in for the Freenet client library's ClientFactory. */
package Freenet.client;

public interface ClientFactory {
    Client obtainClient(Request request);
}
