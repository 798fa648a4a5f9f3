/*
 * Stand-in for the Freenet client library's FNPClient. It speaks the node stand-in's protocol
 * (see Request) from a new connection to the node; the core's listening socket is not used.
 */
package Freenet.client;

import Freenet.Address;

public class FNPClient implements ClientFactory {
    public FNPClient(ClientCore core, Address target) {
        this.target = target;
    }

    public Client obtainClient(final Request request) {
        return () -> request.execute(target);
    }

    private final Address target;
}
