/* Stand-in for the Freenet client library's ClientUtil. */
package Freenet.client;

import Freenet.Address;
import Freenet.BadAddressException;
import Freenet.Core;
import Freenet.FieldSet;
import Freenet.Params;
import Freenet.support.StandardLogger;
import Freenet.support.io.ReadInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;

public class ClientUtil {
    /** Redirects followed to find a map file, as RequestSlave follows them. */
    private static final int MAX_REDIRECTS = 25;

    /** tcp/host:port or host:port. */
    public static Address getAddress(String address) throws BadAddressException {
        String hostPort = address.startsWith("tcp/") ? address.substring(4) : address;
        int colon = hostPort.lastIndexOf(':');
        try {
            int port = Integer.parseInt(hostPort.substring(colon + 1));
            if (colon > 0 && port >= 0 && port <= 65535) {
                return new Address(hostPort.substring(0, colon), port);
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new BadAddressException("Not an address: " + address);
    }

    /** A core listening on port of this machine (0: any free port). */
    public static ClientCore getTCPCore(int port, Params params, StandardLogger logger) throws IOException {
        return new Core(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), logger);
    }

    /** The key to fetch uri by, or null for an MSK, which is looked up first. */
    public static ClientKey getKeyFromURI(FreenetURI uri) {
        return uri.getKeyType().equals("MSK") ? null : new ClientKey(uri);
    }

    public static boolean isMSK(String uri) {
        try {
            return new FreenetURI(uri).getKeyType().equals("MSK");
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Looks up freenet:MSK@key//file: fetches key from the node at the serverAddress param,
     * following redirects to its map file, and returns the URI the map gives for file, or for
     * the map's default when file is empty.
     */
    public static String lookupMSK(String uri, Params params) throws MalformedURLException {
        String msk = new FreenetURI(uri).toURI().substring(4);
        int sep = msk.indexOf("//");
        String key = sep < 0 ? msk : msk.substring(0, sep);
        String file = sep < 0 ? "" : msk.substring(sep + 2);
        try {
            Address node = getAddress(params.getParam("serverAddress", "tcp/127.0.0.1:19114"));
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                ReadInputStream in = new ReadInputStream(new ByteArrayInputStream(fetchMetadata(node, new FreenetURI(key))));
                String kind = in.readTo('\n', '\r');
                FieldSet header = new FieldSet(in);
                if (kind.equals("Redirect")) {
                    key = in.readTo('\n', '\r');
                } else if (kind.equals("Mapfile")) {
                    String name = file.equals("") ? header.get("default") : file;
                    String target = name == null ? null : new FieldSet(in).get(name);
                    if (target == null) {
                        throw new MalformedURLException("No " + name + " in the map file of " + uri);
                    }
                    return target;
                } else {
                    throw new MalformedURLException("No map file for " + uri);
                }
            }
            throw new MalformedURLException("Too many redirects for " + uri);
        } catch (MalformedURLException e) {
            throw e;
        } catch (IOException | BadAddressException e) {
            throw new MalformedURLException("Couldn't look up " + uri + ": " + e.getMessage());
        }
    }

    private static byte[] fetchMetadata(Address node, FreenetURI key) throws IOException {
        try (Socket socket = Request.connect(node)) {
            ReadInputStream in = Request.send(socket, "GET " + key.toURI(), null, null);
            String reply = Request.reply(in);
            if (reply == null || !reply.startsWith("FOUND ")) {
                throw new IOException(key + ": " + reply);
            }
            byte[] metadata = new byte[Integer.parseInt(reply.split(" ")[1])];
            new DataInputStream(in).readFully(metadata);
            return metadata;
        }
    }

    /**
     * A date based redirect: the document name gets the start of the current period in front,
     * in hex seconds, where periods of increment seconds start at baseline (both hex seconds).
     */
    public static FreenetURI dateURI(FreenetURI uri, String baseline, String increment) {
        long base = Long.parseLong(baseline, 16);
        long step = Long.parseLong(increment, 16);
        long now = System.currentTimeMillis() / 1000;
        String period = Long.toHexString(now < base ? base : base + (now - base) / step * step);
        return uri.getDocName() == null
            ? new FreenetURI(uri.getKeyType(), period + "-" + uri.getKeyValue())
            : new FreenetURI(uri.getKeyType(), uri.getKeyValue() + "/" + period + "-" + uri.getDocName());
    }
}
