/* Stand-in for the Freenet client library's ClientKey: a key that can be fetched. */
package Freenet.client;

public class ClientKey {
    ClientKey(FreenetURI uri) {
        this.uri = uri;
    }

    public FreenetURI getURI() {
        return uri;
    }

    private final FreenetURI uri;
}
