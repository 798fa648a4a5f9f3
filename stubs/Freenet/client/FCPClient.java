/*
 * Stand-in for the Freenet client library's FCPClient. It speaks the node stand-in's protocol
 * (see Request), which the stand-in serves on its FCP and FNP ports alike.
 */
package Freenet.client;

import Freenet.Address;

public class FCPClient implements ClientFactory {
    public FCPClient(Address target) {
        this.target = target;
    }

    public Client obtainClient(final Request request) {
        return () -> request.execute(target);
    }

    private final Address target;
}
