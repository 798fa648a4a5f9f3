package relentless.gj.client.batch;

import java.util.EventObject;

/**
 * The state of a running task: 1 starting, 2 inserting the CHK of a redirect, 3 inserting,
 * 4 key collision, 5 failed and queued again to be retried.
 */
public class BatchInsertStatusEvent extends EventObject {

    BatchInsertStatusEvent(BatchInserter source, InsertTask task, int state) {
        super(source);
        this.task = task;
        this.state = state;
    }

    public final InsertTask getTask() {
        return task;
    }

    public final int getState() {
        return state;
    }

    private InsertTask task;
    private int state;
}
