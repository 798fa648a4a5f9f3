package relentless.gj.client;

import Freenet.Params;
import Freenet.client.ClientEventListener;
import Freenet.client.ClientFactory;
import Freenet.client.Request;
import Freenet.support.Bucket;

import java.io.File;
import java.io.IOException;
import java.util.EventObject;
import java.util.Stack;

import relentless.gj.client.batch.BatchBase;
import relentless.gj.util.EventDispatcher;

/**
 * Common base of InsertSlave and RequestSlave: one client library request at a time on a worker
 * thread, the slave's state, and the events fired to its listeners.
 */
public abstract class SlaveBase {

    /**
     * The subclass sets the listener, the worker task, the dispatcher and the first state.
     */
    protected SlaveBase(ClientFactory clientFactory, Params params) {
        this.clientFactory = clientFactory;
        this.params = params;
    }

    /** Exit status of the last request: 1 while running, 2 succeeded, 3 failed. */
    public abstract int getExitStatus();

    /** Abort the running request. */
    public abstract void abort();

    /** The event that reports the current state to the listeners. */
    abstract EventObject makeStatusEvent();

    /** The exceptions that the last request recorded, oldest first. */
    public synchronized Exception[] getExceptions() {
        Exception[] ret = new Exception[exceptions.size()];
        exceptions.copyInto(ret);
        return ret;
    }

    /** Blocks until the worker thread of the last request has ended. */
    public synchronized void waitUntilDone() {
        // The worker clears slaveThread as it sets its final state, which wakes this wait.
        while (slaveThread != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /** A new empty file in the temp directory that BatchBase.createTmpDir made. */
    public static File makeTempFile() {
        try {
            return File.createTempFile("tmp", ".tmp", BatchBase.getTmpDir());
        } catch (IOException e) {
            throw new RuntimeException("SlaveBase.makeTempFile -- couldn't make a temp file: " + e);
        }
    }

    /** Sets the state, wakes every thread waiting on this slave, and returns the status event. */
    synchronized EventObject setState(int state) {
        this.state = state;
        notifyAll();
        return makeStatusEvent();
    }

    /** Fires the event to the listeners; null is dropped. */
    final void fire(EventObject event) {
        dispatcher.fire(event);
    }

    /** Blocks until the client library has reported the end of the current request. */
    synchronized void waitForClientLibraryFinished() {
        while (!clientLibraryFinished) {
            try {
                wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    ClientFactory clientFactory = null;
    Params params = null;
    ClientEventListener clientEventListener = null;
    Runnable task = null;
    EventDispatcher dispatcher = null;
    int state = 0;
    /** The worker of the running request; null when none runs. */
    Thread slaveThread = null;
    Stack exceptions = new Stack();
    Object extraData = null;
    int htl = 0;
    boolean clientLibraryFinished = false;
    Request requestToken = null;
    Bucket data = null;
    Bucket metaData = null;
}
