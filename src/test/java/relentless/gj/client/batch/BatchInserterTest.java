/*
 * Tests BatchInserter with tasks that insert short text, either against a Node shared by the class
 * or against the port of a Node that was closed. The inserter reports events from its own threads
 * to a Recorder, which stores them as strings. Each test waits on the Recorder until enough
 * succeeded or failed events have arrived, then checks which events occurred and in what order.
 * Because JUnit creates a new test object for each test, every test gets a fresh Recorder.
 */
package relentless.gj.client.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Freenet.Params;
import Freenet.client.ClientSVK;
import Freenet.client.ClientUtil;
import Freenet.client.FNPClient;
import Freenet.crypt.Yarrow;
import Freenet.node.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relentless.gj.TestFiles;

/** BatchInserter against the node stand-in. */
public class BatchInserterTest {

    static Node node;
    /**
     * Empty params: the node address reaches the inserter only through the FNPClient.
     */
    static Params params = new Params(new String[0]);

    @BeforeClass
    public static void startNode() throws Exception {
        node = new Node(0);
        BatchBase.createTmpDir(TestFiles.tempDir().getPath());
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
        BatchBase.removeTmpDir();
    }

    Recorder recorder = new Recorder();

    /** An inserter for the node target that tells recorder its events. */
    BatchInserter inserter(Node target, int nTasks) throws Exception {
        BatchInserter inserter =
            new BatchInserter(new FNPClient(null, ClientUtil.getAddress("127.0.0.1:" + target.getPort(0))), params, nTasks);
        inserter.addBatchInserterListener(recorder);
        return inserter;
    }

    /** Inserts text, as metadata of uri when no data is given. */
    static class TextTask implements InsertTask {
        TextTask(String uri, String text, int retries) {
            this.uri = uri;
            this.text = text;
            this.retries = retries;
        }

        public String getSourceData() {
            return text;
        }

        public String getSourceMetaData() {
            return "Content-Type=text/plain\nEnd\n";
        }

        public String getURI() {
            return uri;
        }

        public int getSourceDataType() {
            return 4;
        }

        public int getSourceMetaDataType() {
            return 4;
        }

        public int getHtl() {
            return 10;
        }

        public int getRetries() {
            return retries;
        }

        /**
         * No redirect, so a second insert under a taken SSK name ends in failure.
         */
        public boolean getAutoRedirect() {
            return false;
        }

        String uri;
        String text;
        int retries;
    }

    /** Records the events as "status:<task text>:<state>", "succeeded:<text>" and "failed:<text>:<n exceptions>". */
    static class Recorder implements BatchInserterListener {
        public void succeeded(BatchInsertSucceededEvent e) {
            add("succeeded:" + e.getTask().getSourceData());
        }

        public void failed(BatchInsertFailedEvent e) {
            add("failed:" + e.getTask().getSourceData() + ":" + e.getExceptions().length);
        }

        public void insertStatus(BatchInsertStatusEvent e) {
            add("status:" + e.getTask().getSourceData() + ":" + e.getState());
        }

        public void restarted(BatchInsertRestartedEvent e) {
        }

        /**
         * notifyAll wakes waitFor, which sleeps on the same monitor.
         */
        synchronized void add(String event) {
            events.add(event);
            notifyAll();
        }

        /** Waits for n succeeded or failed events. */
        synchronized List waitFor(int n) throws InterruptedException {
            // Waits at most 20 seconds in 100 ms slices and returns a copy of the events even on
            // timeout, so the assertion that follows shows what did arrive.
            long end = System.currentTimeMillis() + 20000;
            while (done() < n && System.currentTimeMillis() < end) {
                wait(100);
            }
            return new ArrayList(events);
        }

        /**
         * Counts the succeeded and failed events, which are all events not starting with
         * "status:".
         */
        synchronized int done() {
            int n = 0;
            for (int i = 0; i < events.size(); i++) {
                if (!((String) events.get(i)).startsWith("status:")) {
                    n++;
                }
            }
            return n;
        }

        List events = new ArrayList();
    }

    @Test
    public void insertsTheQueuedTasksAndOnesQueuedWhileItRuns() throws Exception {
        BatchInserter inserter = inserter(node, 2);
        inserter.queue(new TextTask("freenet:CHK@", "a", 0));
        inserter.queue(new TextTask("freenet:CHK@", "b", 0));
        inserter.queue(new TextTask("freenet:CHK@", "c", 0));
        assertFalse(inserter.isRunning());
        inserter.start();
        recorder.waitFor(3);
        // Queued after the first three finished, while the inserter is still running, so the
        // inserter must pick up tasks added later.
        inserter.queue(new TextTask("CHK@", "d", 0));
        List events = recorder.waitFor(4);
        for (String task : Arrays.asList("a", "b", "c", "d")) {
            // For each task, state 1 comes before state 3, and state 3 comes before its success
            // event.
            assertTrue(events.indexOf("status:" + task + ":1") < events.indexOf("status:" + task + ":3"));
            assertTrue(events.indexOf("status:" + task + ":3") < events.indexOf("succeeded:" + task));
        }
        assertTrue(inserter.isRunning());
        inserter.stop();
        assertFalse(inserter.isRunning());
    }

    @Test
    public void failedTaskIsRetriedThenFailsWithItsExceptions() throws Exception {
        Node stopped = new Node(0);
        stopped.close();
        BatchInserter inserter = inserter(stopped, 1);
        // With 2 retries there are three attempts. The first two each report states 1, 3 and 5;
        // the last reports 1 and 3, then fails with one exception.
        inserter.queue(new TextTask("freenet:CHK@", "lost", 2));
        inserter.start();
        List events = recorder.waitFor(1);
        assertEquals(Arrays.asList("status:lost:1", "status:lost:3", "status:lost:5", "status:lost:1", "status:lost:3",
                                   "status:lost:5", "status:lost:1", "status:lost:3", "failed:lost:1"), events);
    }

    @Test
    public void taskWhoseKeyExistsReportsACollisionAndFailsWithoutRetry() throws Exception {
        String uri = "freenet:SSK@" + new ClientSVK(new Yarrow()).getPrivateKeyString() + "/name";
        BatchInserter inserter = inserter(node, 1);
        // Started before anything is queued; the tasks queued afterwards still run.
        inserter.start();
        inserter.queue(new TextTask(uri, "first", 3));
        recorder.waitFor(1);
        inserter.queue(new TextTask(uri, "second", 3));
        List events = recorder.waitFor(2);
        assertTrue(events.contains("succeeded:first"));
        // The second insert under the same SSK name reports state 4 and fails with no exceptions.
        // State 5 never appears, so no retry happens even though 3 retries were allowed.
        assertTrue(events.contains("status:second:4"));
        assertTrue(events.contains("failed:second:0"));
        assertFalse(events.contains("status:second:5"));
    }

    @Test
    public void stopLetsTheInsertsInFlightEndAndFlushDropsTheQueued() throws Exception {
        BatchInserter inserter = inserter(node, 1);
        inserter.queue(new TextTask("freenet:CHK@", "x", 0));
        inserter.queue(new TextTask("freenet:CHK@", "y", 0));
        inserter.queue(new TextTask("freenet:CHK@", "z", 0));
        // start and stop run while the test holds the inserter's monitor. The loop then waits on
        // that same monitor until isRunning turns false.
        synchronized (inserter) {
            inserter.start();
            inserter.stop();
            // Only x had been taken when stop ran, so y and z remain queued.
            assertEquals(2, inserter.queued());
            assertTrue(inserter.isRunning());
            while (inserter.isRunning()) {
                inserter.wait();
            }
        }
        assertEquals(Arrays.asList("status:x:1", "status:x:3", "succeeded:x"), recorder.waitFor(1));
        assertEquals(2, inserter.queued());
        // flush empties the queue, so after a restart no further task completes.
        inserter.flush();
        assertEquals(0, inserter.queued());
        inserter.start();
        Thread.sleep(200);
        assertEquals(1, recorder.done());
    }
}
