package relentless.gj.client.batch;

import java.util.EventObject;

/**
 * A task failed for good: its key exists, or its retries are spent.
 */
public class BatchInsertFailedEvent extends EventObject {

    BatchInsertFailedEvent(BatchInserter source, InsertTask task, Exception[] exceptions) {
        super(source);
        this.task = task;
        this.exceptions = exceptions;
    }

    public final InsertTask getTask() {
        return task;
    }

    /** The exceptions the last try ended on; empty when it ended without one. */
    public final Exception[] getExceptions() {
        return exceptions;
    }

    private InsertTask task;
    private Exception[] exceptions;
}
