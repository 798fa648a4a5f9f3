/* Stand-in for the Freenet client library's ClientCore: what a client holds of its Core. */
package Freenet.client;

public interface ClientCore {
}
