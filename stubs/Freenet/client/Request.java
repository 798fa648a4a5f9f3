/*
 * Stand-in for the Freenet client library's Request. It talks to the node stand-in
 * (Freenet.node.Node) over TCP, one request a connection, in lines of UTF-8 text:
 *   PUT <key>\n<metadata length> <data length>\n<metadata><data>  ->  STORED | COLLISION
 *   GET <key>\n  ->  FOUND <metadata length> <data length>\n<metadata><data> | NOTFOUND
 * or ERROR <why>. Keys are URIs without the freenet: scheme.
 */
package Freenet.client;

import Freenet.Address;
import Freenet.client.events.CollisionEvent;
import Freenet.client.events.ErrorEvent;
import Freenet.client.events.ExceptionEvent;
import Freenet.client.events.NoReplyEvent;
import Freenet.client.events.RequestFailedEvent;
import Freenet.client.events.StateReachedEvent;
import Freenet.support.Bucket;
import Freenet.support.io.ReadInputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class Request extends SimpleEventProducer {
    /** StateReachedEvent states: the request succeeded, or ended without success. */
    public static final int DONE = 4, FAILED = -1;

    Request(int htl, FreenetURI uri, Bucket metadata, Bucket data) {
        this.uri = uri;
        this.metadata = metadata;
        this.data = data;
    }

    /**
     * Runs the request against the node. An exception, from the connection or from a listener,
     * ends it with an ExceptionEvent.
     */
    final void execute(Address node) {
        try {
            run(node);
        } catch (Exception e) {
            produceEvent(new ExceptionEvent(e));
            produceEvent(new StateReachedEvent(FAILED));
        }
    }

    abstract void run(Address node) throws IOException;

    /** Sends a command, and the body if there is one; returns the reply's stream. */
    static ReadInputStream send(Socket socket, String command, byte[] metadata, byte[] data) throws IOException {
        socket.setSoTimeout(TIMEOUT_MS);
        OutputStream out = socket.getOutputStream();
        String header = command + "\n" + (metadata == null ? "" : metadata.length + " " + data.length + "\n");
        out.write(header.getBytes(StandardCharsets.UTF_8));
        if (metadata != null) {
            out.write(metadata);
            out.write(data);
        }
        out.flush();
        return new ReadInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    static Socket connect(Address node) throws IOException {
        return new Socket(node.getHost(), node.getPort());
    }

    /** The reply line, or null when the node closed the connection without one. */
    static String reply(ReadInputStream in) throws IOException {
        try {
            return in.readTo('\n', '\r');
        } catch (EOFException e) {
            return null;
        }
    }

    /** Tells the listeners why the node refused, then that the request ended. */
    void fail(String reply) {
        if (reply == null) {
            produceEvent(new NoReplyEvent());
        } else if (reply.equals("COLLISION")) {
            produceEvent(new CollisionEvent());
        } else if (reply.equals("NOTFOUND")) {
            produceEvent(new RequestFailedEvent());
        } else {
            produceEvent(new ErrorEvent(reply));
        }
        produceEvent(new StateReachedEvent(FAILED));
    }

    private static final int TIMEOUT_MS = 60000;

    FreenetURI uri;
    final Bucket metadata;
    final Bucket data;
}
