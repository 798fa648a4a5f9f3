/*
 * Drives InsertSlave and RequestSlave directly against one Node shared by the class. Every slave
 * uses the single FNPClient and Params that point at that node. A test starts an insert or
 * request, blocks in waitUntilDone, then checks the exit status and what the slave recorded.
 * Throughout, 2 is asserted where an operation should succeed and 3 where it should fail. One
 * random SSK private key serves all tests, so each test works under its own document name to avoid
 * colliding with the others on the shared node.
 */
package relentless.gj.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Freenet.Params;
import Freenet.client.ClientSVK;
import Freenet.client.ClientUtil;
import Freenet.client.FNPClient;
import Freenet.crypt.Yarrow;
import Freenet.node.Node;
import Freenet.support.FileBucket;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relentless.gj.TestFiles;
import relentless.gj.client.batch.BatchBase;

/** InsertSlave and RequestSlave against the node stand-in. */
public class SlaveTest {

    static Node node;
    static Params params;
    static FNPClient client;
    static File dir;
    /**
     * Set in the static initialiser, so it is created once and is the same for every test.
     */
    static String privateKey = new ClientSVK(new Yarrow()).getPrivateKeyString();

    @BeforeClass
    public static void startNode() throws Exception {
        node = new Node(0);
        dir = TestFiles.tempDir();
        BatchBase.createTmpDir(dir.getPath());
        // The client connects directly to the node's port, while params carries the same address
        // as -serverAddress.
        params = new Params(new String[] {"-serverAddress", "tcp/127.0.0.1:" + node.getPort(0)});
        client = new FNPClient(null, ClientUtil.getAddress("127.0.0.1:" + node.getPort(0)));
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
        BatchBase.removeTmpDir();
    }

    /**
     * Metadata sent with most inserts; sskWithAutoRedirect reads it back byte for byte.
     */
    static final String TEXT_PLAIN = "Content-Type=text/plain\nEnd\n";

    /** Inserts data and metadata to uri, recording the slave's states in states. */
    static InsertSlave insert(String uri, String data, String metaData, boolean autoRedirect, final List states)
        throws Exception {
        // The listener is added before startInsert, so no state event is missed. States are
        // appended in the order they fire; a Vector is used because events may arrive on another
        // thread.
        InsertSlave slave = new InsertSlave(client, params);
        slave.addInsertSlaveListener(new InsertSlaveAdapter() {
            public void insertStatus(InsertStatusEvent e) {
                states.add(e.getInsertSlaveState());
            }
        });
        slave.startInsert(uri, 10, InsertSlave.dumpToBucket(data, null, true), true,
                          InsertSlave.dumpToBucket(metaData, null, true), true, autoRedirect, null);
        slave.waitUntilDone();
        return slave;
    }

    /**
     * Uses TEXT_PLAIN metadata and a state list that nobody reads.
     */
    static InsertSlave insert(String uri, String data, boolean autoRedirect) throws Exception {
        return insert(uri, data, TEXT_PLAIN, autoRedirect, new Vector());
    }

    /**
     * Takes the slave from the caller so a test can set options on it first, or reuse one that
     * already finished.
     */
    static RequestSlave fetch(RequestSlave slave, String uri, File out) throws Exception {
        slave.startRequest(uri, 10, out.getPath(), null);
        slave.waitUntilDone();
        return slave;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void chkIsNamedByItsContentAndInsertingItAgainSucceeds() throws Exception {
        List states = new Vector();
        // "CHK@" with no key: the slave fills in the content-derived key, which getFullURI then
        // reports.
        InsertSlave first = insert("freenet:CHK@", "hello", TEXT_PLAIN, false, states);
        assertEquals(2, first.getExitStatus());
        assertEquals("CHK", first.getFullURI().getKeyType());
        assertFalse(first.getCHKExisted());
        // INSERT_COMPLETE may still be on its way: the slave is done before it fires it, so a copy
        // of the states is compared.
        assertEquals(Arrays.asList(InsertSlave.PREPARING_INSERT_REQUEST, InsertSlave.WAITING_FOR_INSERT,
                                   InsertSlave.INSERT_COMPLETING), Arrays.asList(states.toArray()).subList(0, 3));

        // The same data inserted again, without the "freenet:" prefix, yields the same URI. The
        // insert still succeeds and reports that the CHK already existed.
        InsertSlave again = insert("CHK@", "hello", false);
        assertEquals(2, again.getExitStatus());
        assertEquals(first.getFullURI(), again.getFullURI());
        assertTrue(again.getCHKExisted());
    }

    @Test
    public void sskWithAutoRedirectGoesThroughAChkAndIsFetchedByItsPublicKey() throws Exception {
        List states = new Vector();
        String uri = "freenet:SSK@" + privateKey + "/doc";
        InsertSlave slave = insert(uri, "the data", TEXT_PLAIN, true, states);
        assertEquals(2, slave.getExitStatus());
        // With autoRedirect the data is inserted first as a CHK and the SSK is inserted
        // afterwards, so the CHK wait comes earlier in the state list.
        assertTrue(states.indexOf(InsertSlave.WAITING_FOR_CHK_INSERT) < states.indexOf(InsertSlave.WAITING_FOR_INSERT));
        assertEquals(InsertSlave.getPublicSSKURI(uri), slave.getFullURI().toString());
        // getFullURI holds the public form of the key, both as a string with "freenet:" and
        // through toURI without it.
        assertEquals("SSK@" + InsertSlave.getPublicSSKKey(privateKey) + "/doc", slave.getFullURI().toURI());

        final List requestStates = new Vector();
        RequestSlave request = new RequestSlave(client, params);
        request.addRequestSlaveListener(new RequestSlaveListener() {
            public void requestStatus(RequestStatusEvent e) {
                requestStates.add(e.getRequestSlaveState());
            }

            public void restarted(SlaveRestartedEvent e) {
            }
        });
        File out = new File(dir, "doc.txt");
        // Fetching by the public URI follows the redirect to the CHK; the request then exposes
        // that CHK and the MIME type taken from the metadata.
        fetch(request, slave.getFullURI().toString(), out);
        assertEquals(2, request.getExitStatus());
        assertEquals("the data", read(out));
        assertEquals("text/plain", request.getMimeType());
        assertEquals(slave.getRedirectCHK().toString(), request.getRedirectCHK());
        assertTrue(requestStates.contains(RequestSlave.REQUEST_REDIRECTED));
        assertTrue(requestStates.contains(RequestSlave.REQUEST_COMPLETING));

        File data = new File(dir, "data");
        File metaData = new File(dir, "metadata");
        // This overload writes data and metadata into separate buckets. It reuses the slave that
        // just finished its first request.
        request.startRequest(slave.getFullURI().toString(), 10, new FileBucket(data), new FileBucket(metaData), null);
        request.waitUntilDone();
        assertEquals(2, request.getExitStatus());
        assertEquals("the data", read(data));
        assertEquals(TEXT_PLAIN, read(metaData));
    }

    @Test
    public void sskThatIsTakenFailsWithoutRedirectAndPassesTheRedirectCheckWithIt() throws Exception {
        String taken = "freenet:SSK@" + privateKey + "/taken";
        // Without a redirect, a second insert under a taken name fails, sets getURIExisted and
        // leaves getFullURI null.
        assertEquals(2, insert(taken, "first", false).getExitStatus());
        InsertSlave second = insert(taken, "second", false);
        assertEquals(3, second.getExitStatus());
        assertTrue(second.getURIExisted());
        assertEquals(null, second.getFullURI());

        String redirected = "freenet:SSK@" + privateKey + "/redirected";
        assertEquals(2, insert(redirected, "content", true).getExitStatus());
        List states = new Vector();
        // With autoRedirect, inserting identical content under the same name reports a key
        // collision yet ends in success. Different content under that name fails.
        InsertSlave again = insert(redirected, "content", TEXT_PLAIN, true, states);
        assertTrue(states.contains(InsertSlave.INSERT_KEY_COLLISION));
        assertEquals(2, again.getExitStatus());
        assertTrue(again.getURIExisted());
        InsertSlave other = insert(redirected, "other content", true);
        assertEquals(3, other.getExitStatus());
        assertTrue(other.getURIExisted());

        InsertSlave refused = new InsertSlave(client, params);
        // setAllowExistingURIs(false) turns the identical-content case above into a failure.
        refused.setAllowExistingURIs(false);
        refused.startInsert(redirected, 10, InsertSlave.dumpToBucket("content", null, true),
                            InsertSlave.dumpToBucket(TEXT_PLAIN, null, true), true, null);
        refused.waitUntilDone();
        assertEquals(3, refused.getExitStatus());
        assertTrue(refused.getURIExisted());
    }

    @Test
    public void redirectCheckStopsAtTheHaltChk() throws Exception {
        // The redirect points at a CHK that the node doesn't hold, so only a check that stops
        // there succeeds.
        String missing = "freenet:CHK@notOnTheNode";
        InsertSlave slave = new InsertSlave(client, params);
        // A KSK that redirects to a CHK the node never stored; inserting the redirect alone
        // succeeds.
        slave.startRedirectInsert("freenet:KSK@halt", missing, 10, null);
        slave.waitUntilDone();
        assertEquals(2, slave.getExitStatus());

        RequestSlave check = new RequestSlave(client, params);
        // The check stops at the redirect and records its target without fetching it, so it
        // succeeds although the target is missing.
        check.startRedirectCheck("freenet:KSK@halt", missing, 10, null);
        check.waitUntilDone();
        assertEquals(2, check.getExitStatus());
        assertEquals(missing, check.getRedirectCHK());

        // The same slave then fetches a file in full.
        insert("freenet:KSK@afterCheck", "fetched", false);
        File out = new File(dir, "afterCheck.txt");
        // The slave that ran the check is reused for an ordinary full request.
        assertEquals(2, fetch(check, "freenet:KSK@afterCheck", out).getExitStatus());
        assertEquals("fetched", read(out));
    }

    @Test
    public void largeNonChkInsertGoesThroughAChk() throws Exception {
        // 40000 bytes of data under a KSK. Even without autoRedirect the insert records a redirect
        // CHK, and the request follows it to the full length.
        char[] big = new char[40000];
        Arrays.fill(big, 'x');
        InsertSlave slave = insert("freenet:KSK@big", new String(big), false);
        assertEquals(2, slave.getExitStatus());
        assertNotNull(slave.getRedirectCHK());

        File out = new File(dir, "big.txt");
        assertEquals(2, fetch(new RequestSlave(client, params), "freenet:KSK@big", out).getExitStatus());
        assertEquals(40000, out.length());
    }

    @Test
    public void mskUriIsLookedUpInItsMapFile() throws Exception {
        String chk = insert("freenet:CHK@", "a file", false).getFullURI().toString();
        // The map lists a.txt with its CHK and names a.txt as the default. It is inserted as the
        // metadata of an SSK with empty data.
        String map = InsertSlave.makeMSKMapFile(new String[] {"a.txt"}, new String[] {chk}, "a.txt");
        InsertSlave mapSlave = insert("freenet:SSK@" + privateKey + "/collection", "", map, false, new Vector());
        assertEquals(2, mapSlave.getExitStatus());
        // An MSK over the public SSK, ending in "//"; a file name after it selects an entry of the
        // map.
        String collection = "freenet:MSK@" + mapSlave.getFullURI().toURI() + "//";

        File named = new File(dir, "named.txt");
        assertEquals(2, fetch(new RequestSlave(client, params), collection + "a.txt", named).getExitStatus());
        assertEquals("a file", read(named));
        File byDefault = new File(dir, "default.txt");
        // With nothing after "//", the default entry is fetched.
        assertEquals(2, fetch(new RequestSlave(client, params), collection, byDefault).getExitStatus());
        assertEquals("a file", read(byDefault));
    }

    @Test
    public void requestFailsOnUnknownKeyTooManyBytesAndAFileThatIsThere() throws Exception {
        assertEquals(3, fetch(new RequestSlave(client, params), "freenet:KSK@unknown", new File(dir, "u")).getExitStatus());

        String uri = insert("freenet:KSK@eleven", "hello world", false).getFullURI().toString();
        RequestSlave limited = new RequestSlave(client, params);
        // The 11-byte "hello world" is over the 5-byte limit, so the request fails and flags the
        // excess.
        limited.setMaxBytes(5);
        assertEquals(3, fetch(limited, uri, new File(dir, "limited")).getExitStatus());
        assertTrue(limited.getMaxBytesExceeded());

        File there = TestFiles.text(dir, "there.txt", "keep me");
        RequestSlave noOverwrite = new RequestSlave(client, params);
        // With overwrite off, fetching onto an existing file fails and keeps its contents.
        noOverwrite.setOverwrite(false);
        assertEquals(3, fetch(noOverwrite, uri, there).getExitStatus());
        assertEquals("keep me", read(there));
    }

    @Test
    public void redirectLoopFailsAfterMaxRedirects() throws Exception {
        InsertSlave slave = new InsertSlave(client, params);
        // Two KSKs redirect to each other. One slave inserts both in turn, each after the previous
        // waitUntilDone, and both inserts succeed, but requesting either one fails.
        slave.startRedirectInsert("freenet:KSK@loopA", "freenet:KSK@loopB", 10, null);
        slave.waitUntilDone();
        slave.startRedirectInsert("freenet:KSK@loopB", "freenet:KSK@loopA", 10, null);
        slave.waitUntilDone();
        assertEquals(2, slave.getExitStatus());

        assertEquals(3, fetch(new RequestSlave(client, params), "freenet:KSK@loopA", new File(dir, "loop")).getExitStatus());
    }

    @Test
    public void insertFailsWhenTheNodeIsNotRunning() throws Exception {
        Node stopped = new Node(0);
        stopped.close();
        InsertSlave slave = new InsertSlave(new FNPClient(null, ClientUtil.getAddress("127.0.0.1:" + stopped.getPort(0))), params);
        // A node that is closed makes the insert fail, and the exceptions it met are kept on the
        // slave.
        slave.startInsert("freenet:CHK@", 10, null, null, false, null);
        slave.waitUntilDone();
        assertEquals(3, slave.getExitStatus());
        assertTrue(slave.getExceptions().length > 0);
    }
}
