/* Stand-in for the Freenet client library's ClientEventListener. */
package Freenet.client;

public interface ClientEventListener {
    void receive(ClientEvent event);
}
