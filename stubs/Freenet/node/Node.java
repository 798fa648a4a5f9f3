/*
 * Freenet node stand-in: keeps every inserted key, with its metadata and data, in memory and
 * serves them over TCP in the protocol that Freenet.client.Request describes, on each port it
 * is given (by default 19114, the FNP port, and 8082, the FCP port). No routing, no encryption,
 * no fproxy.
 *   java -cp 'target/classes:target/lib/*' Freenet.node.Node [port ...]
 */
package Freenet.node;

import Freenet.support.io.ReadInputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Node {
    /** Listens on each port of this machine (0: any free port). */
    public Node(int... ports) throws IOException {
        for (int port : ports) {
            // The socket is bound to the loopback address only, so only programs on this machine
            // can connect, unlike a real Freenet node, whose FNP port takes connections from peers
            // on other machines.
            final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            servers.add(server);
            start(() -> {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        start(() -> serve(socket));
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
        }
    }

    public int getPort(int i) {
        return servers.get(i).getLocalPort();
    }

    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "Node");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            ReadInputStream in = new ReadInputStream(new BufferedInputStream(s.getInputStream()));
            String command = in.readTo('\n', '\r');
            String key = command.substring(command.indexOf(' ') + 1);
            String reply;
            byte[][] found = null;
            if (command.startsWith("PUT ")) {
                String[] lengths = in.readTo('\n', '\r').split(" ");
                byte[][] value = {new byte[Integer.parseInt(lengths[0])], new byte[Integer.parseInt(lengths[1])]};
                new DataInputStream(in).readFully(value[0]);
                new DataInputStream(in).readFully(value[1]);
                reply = store.putIfAbsent(key, value) == null ? "STORED" : "COLLISION";
            } else if (command.startsWith("GET ")) {
                found = store.get(key);
                reply = found == null ? "NOTFOUND" : "FOUND " + found[0].length + " " + found[1].length;
            } else {
                reply = "ERROR unknown command";
            }
            System.out.println(command + " -> " + reply);
            OutputStream out = s.getOutputStream();
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            if (found != null) {
                out.write(found[0]);
                out.write(found[1]);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("Node -- dropped a connection: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        int[] ports = args.length == 0 ? new int[] {19114, 8082} : new int[args.length];
        for (int i = 0; i < args.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        Node node = new Node(ports);
        for (int i = 0; i < ports.length; i++) {
            System.out.println("Node stand-in listening on 127.0.0.1:" + node.getPort(i));
        }
        Thread.currentThread().join();
    }

    private final List<ServerSocket> servers = new ArrayList<>();
    private final Map<String, byte[][]> store = new ConcurrentHashMap<>();
}
