/*
 * Runs KeyIndexWriter.main with a host, a port, a path prefix and a key, capturing what it prints.
 * The KeyServer records keys posted under "/add?key=". Posting there prints Succeeded and records
 * the key. A wrong prefix, or a server that has been closed, prints Failed.
 */
package relentless.gj.gui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import keyserver.KeyServer;

import org.junit.Test;

import relentless.gj.TestFiles;

/** KeyIndexWriter's main against the key server stand-in. */
public class KeyIndexWriterTest {

    static String post(int port, String prefix) throws Exception {
        return TestFiles.stdout(() -> KeyIndexWriter.main(new String[] {"127.0.0.1", Integer.toString(port), prefix,
                                                                         "freenet:MSK@CHK@abc//"}));
    }

    @Test
    public void postsTheKeyAndFailsWhenRefusedOrWithoutServer() throws Exception {
        KeyServer server = new KeyServer(0, "/add?key=");
        assertTrue(post(server.getPort(), "/add?key=").endsWith("Succeeded.\n"));
        assertEquals(Arrays.asList("freenet:MSK@CHK@abc//"), server.keys);

        assertTrue(post(server.getPort(), "/elsewhere?key=").endsWith("Failed.\n"));
        server.close();
        assertTrue(post(server.getPort(), "/add?key=").endsWith("Failed.\n"));
    }
}
