package relentless.gj.client.batch;

import java.util.EventObject;

/**
 * The client library restarted a task's insert, which goes on after a wait.
 */
public class BatchInsertRestartedEvent extends EventObject {

    BatchInsertRestartedEvent(BatchInserter source, InsertTask task, int waitTimeSecs) {
        super(source);
        this.task = task;
        this.waitTimeSecs = waitTimeSecs;
    }

    public final InsertTask getTask() {
        return task;
    }

    public final int getWaitTimeSecs() {
        return waitTimeSecs;
    }

    private InsertTask task;
    private int waitTimeSecs;
}
