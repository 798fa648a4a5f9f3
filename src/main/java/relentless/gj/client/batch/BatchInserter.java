package relentless.gj.client.batch;

import Freenet.Params;
import Freenet.client.ClientFactory;
import Freenet.support.Bucket;
import Freenet.support.FileBucket;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import relentless.gj.client.InsertSlave;
import relentless.gj.client.InsertSlaveAdapter;
import relentless.gj.client.InsertStatusEvent;
import relentless.gj.client.SlaveRestartedEvent;
import relentless.gj.util.EventDispatcher;
import relentless.gj.util.EventFirer;

/**
 * Inserts queued InsertTasks, at most nTasks at once, each through its own InsertSlave, and tells
 * its BatchInserterListeners how each task goes. A failed task is queued again until its retries
 * are spent, unless it failed because its key exists.
 */
public class BatchInserter extends BatchBase {

    public BatchInserter(ClientFactory clientFactory, Params params, int nTasks) {
        this.clientFactory = clientFactory;
        this.params = params;
        this.nTasks = nTasks;
        this.dispatcher = new EventDispatcher(firer);
    }

    /**
     * Makes dispatcher carry this inserter's events, for example a JFCEventDispatcher to fire
     * them on the Swing event thread.
     */
    public void setEventDispatcher(EventDispatcher dispatcher) {
        dispatcher.setFirer(firer);
        this.dispatcher = dispatcher;
    }

    public void addBatchInserterListener(BatchInserterListener listener) {
        dispatcher.addListener(listener);
    }

    /** Queues the task. While the inserter runs, it starts as soon as a place is free. */
    public void queue(InsertTask task) {
        synchronized (this) {
            waiting.addElement(task);
        }
        startTasks();
    }

    public void start() {
        synchronized (this) {
            running = true;
        }
        startTasks();
    }

    /** Starts no more tasks. The inserts in flight go on to their end. */
    public synchronized void stop() {
        running = false;
        notifyAll();
    }

    /**
     * True from start() until stop() has been called and the inserts in flight have ended; then
     * the threads waiting on this inserter are woken.
     */
    public synchronized boolean isRunning() {
        return running || inFlight > 0;
    }

    /** The number of tasks waiting to start. */
    public synchronized int queued() {
        return waiting.size();
    }

    /** Drops the tasks waiting to start. */
    public synchronized void flush() {
        waiting.removeAllElements();
    }

    private void startTasks() {
        Vector starting = new Vector();

        // Tasks are taken under the lock and started outside it, since starting fires events.
        synchronized (this) {
            while (running && inFlight < nTasks && !waiting.isEmpty()) {
                starting.addElement(waiting.remove(0));
                inFlight++;
            }
        }

        for (int i = 0; i < starting.size(); i++) {
            insert((InsertTask) starting.elementAt(i));
        }
    }

    private void insert(final InsertTask task) {
        final InsertSlave slave = new InsertSlave(clientFactory, params);

        slave.addInsertSlaveListener(new InsertSlaveAdapter() {
            public void insertStatus(InsertStatusEvent e) {
                slaveStatus(task, slave, e.getInsertSlaveState());
            }

            public void restarted(SlaveRestartedEvent e) {
                dispatcher.fire(new BatchInsertRestartedEvent(BatchInserter.this, task, e.getWaitTimeSecs()));
            }
        });

        try {
            slave.startInsert(task.getURI(), task.getHtl(),
                              makeBucket(task.getSourceDataType(), task.getSourceData()),
                              task.getSourceDataType() == SOURCE_TEXT,
                              makeBucket(task.getSourceMetaDataType(), task.getSourceMetaData()),
                              task.getSourceMetaDataType() == SOURCE_TEXT,
                              task.getAutoRedirect(), task);
        } catch (Exception e) {
            finished(task, new BatchInsertFailedEvent(this, task, new Exception[] {e}));
        }
    }

    private static Bucket makeBucket(int sourceType, String source) throws IOException {
        switch (sourceType) {
            case SOURCE_FILE:
                return new FileBucket(new File(source));
            case SOURCE_TEXT:
                return InsertSlave.dumpToBucket(source, null, true);
            default:
                return null;
        }
    }

    /** Turns the slave's states into the task's events. */
    private void slaveStatus(InsertTask task, InsertSlave slave, int slaveState) {
        switch (slaveState) {
            case InsertSlave.PREPARING_INSERT_REQUEST:
                status(task, STATUS_STARTING);
                break;
            case InsertSlave.WAITING_FOR_CHK_INSERT:
                status(task, STATUS_INSERTING_CHK);
                break;
            case InsertSlave.WAITING_FOR_INSERT:
                status(task, STATUS_INSERTING);
                break;
            case InsertSlave.INSERT_KEY_COLLISION:
                status(task, STATUS_KEY_COLLISION);
                break;
            case InsertSlave.INSERT_COMPLETE:
                finished(task, new BatchInsertSucceededEvent(this, task, slave.getFullURI().toString()));
                break;
            case InsertSlave.INSERT_FAILED:
                // A key that exists won't be free on a retry.
                if (slave.getURIExisted()) {
                    status(task, STATUS_KEY_COLLISION);
                } else if (retry(task)) {
                    // Reported before the task is queued again, so a listener may change it first.
                    status(task, STATUS_REQUEUED);
                    synchronized (this) {
                        inFlight--;
                        waiting.addElement(task);
                        notifyAll();
                    }
                    startTasks();
                    break;
                }
                finished(task, new BatchInsertFailedEvent(this, task, slave.getExceptions()));
                break;
        }
    }

    /** Counts a retry of the task, if it has one left. */
    private synchronized boolean retry(InsertTask task) {
        Integer tries = (Integer) retried.get(task);
        int n = tries == null ? 0 : tries.intValue();
        if (n >= task.getRetries()) {
            return false;
        }
        retried.put(task, Integer.valueOf(n + 1));
        return true;
    }

    private void status(InsertTask task, int state) {
        dispatcher.fire(new BatchInsertStatusEvent(this, task, state));
    }

    private void finished(InsertTask task, EventObject event) {
        synchronized (this) {
            retried.remove(task);
            inFlight--;
            notifyAll();
        }
        dispatcher.fire(event);
        startTasks();
    }

    private final EventFirer firer = new EventFirer() {
        public boolean fireEvent(EventListener listener, EventObject e) {
            BatchInserterListener l = (BatchInserterListener) listener;

            if (e instanceof BatchInsertStatusEvent) {
                l.insertStatus((BatchInsertStatusEvent) e);
            } else if (e instanceof BatchInsertSucceededEvent) {
                l.succeeded((BatchInsertSucceededEvent) e);
            } else if (e instanceof BatchInsertFailedEvent) {
                l.failed((BatchInsertFailedEvent) e);
            } else if (e instanceof BatchInsertRestartedEvent) {
                l.restarted((BatchInsertRestartedEvent) e);
            } else {
                return false;
            }

            return true;
        }
    };

    // InsertTask source types
    public static final int SOURCE_FILE = 2;
    public static final int SOURCE_TEXT = 4;

    // BatchInsertStatusEvent states
    public static final int STATUS_STARTING = 1;
    public static final int STATUS_INSERTING_CHK = 2;
    public static final int STATUS_INSERTING = 3;
    public static final int STATUS_KEY_COLLISION = 4;
    public static final int STATUS_REQUEUED = 5;

    private final ClientFactory clientFactory;
    private final Params params;
    private final int nTasks;
    private EventDispatcher dispatcher;
    private boolean running = false;
    /** Tasks started and not yet finished or queued again. */
    private int inFlight = 0;
    private final Vector waiting = new Vector();
    /** Retries made so far of each task in flight. */
    private final Hashtable retried = new Hashtable();
}
