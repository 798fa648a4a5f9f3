/* Stand-in for the Freenet client library's Core: the client's listening socket. No thread serves it. */
package Freenet;

import Freenet.client.ClientCore;
import Freenet.support.StandardLogger;

import java.net.ServerSocket;

public class Core implements ClientCore {
    public Core(ServerSocket listener, StandardLogger logger) {
        this.listener = listener;
        logger.log("Client core listening on port " + listener.getLocalPort(), StandardLogger.MINOR);
    }

    public boolean listen = true;
    public ServerSocket listener;
}
