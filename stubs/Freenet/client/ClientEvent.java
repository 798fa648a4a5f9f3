/* Stand-in for the Freenet client library's ClientEvent: what a request tells its listeners. */
package Freenet.client;

public interface ClientEvent {
}
