/*
 * Key server stand-in: answers the HTTP GET that relentless.gj.gui.share.KeyIndexWriter sends,
 * GET <prefix><key>, by recording the key and answering with a page that says "Key added";
 * any other request gets 404. The keys are kept in memory and printed.
 *   java -cp 'target/classes:target/lib/*' keyserver.KeyServer [port [prefix]]
 * (by default 8080 and /cgi-bin/keyindex/?key=, the prefix Share's configuration starts with)
 */
package keyserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyServer {
    public KeyServer(int port, String prefix) throws IOException {
        this.prefix = prefix;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // closed, or a client that went away
                }
            }
        }, "KeyServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Returns once the accept loop has ended, so no connection is served after it. */
    public void close() throws IOException {
        server.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = String.valueOf(in.readLine()).split(" ");
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            // headers are not used
        }
        String reply;
        if (request.length > 1 && request[0].equals("GET") && request[1].startsWith(prefix)
                && request[1].length() > prefix.length()) {
            String key = request[1].substring(prefix.length());
            keys.add(key);
            System.out.println("Key added: " + key);
            reply = "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>Key added: " + key + "</body></html>\r\n";
        } else {
            reply = "HTTP/1.0 404 Not Found\r\nContent-Type: text/html\r\n\r\n<html><body>Not a key</body></html>\r\n";
        }
        OutputStream out = socket.getOutputStream();
        out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        KeyServer server = new KeyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                                         args.length > 1 ? args[1] : "/cgi-bin/keyindex/?key=");
        System.out.println("Key server stand-in listening on 127.0.0.1:" + server.getPort() + server.prefix);
        Thread.currentThread().join();
    }

    /** The keys added, in order. */
    public final List<String> keys = new CopyOnWriteArrayList<>();

    private final String prefix;
    private final ServerSocket server;
    private final Thread thread;
}
