/* Stand-in for the Freenet client library's Address: a node's TCP host and port. */
package Freenet;

public class Address {
    public Address(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return "tcp/" + host + ":" + port;
    }

    private final String host;
    private final int port;
}
