package relentless.gj.client.batch;

import java.util.EventObject;

/**
 * A task was inserted.
 */
public class BatchInsertSucceededEvent extends EventObject {

    BatchInsertSucceededEvent(BatchInserter source, InsertTask task, String finalURI) {
        super(source);
        this.task = task;
        this.finalURI = finalURI;
    }

    public final InsertTask getTask() {
        return task;
    }

    /** The URI the data was inserted under, for example "freenet:CHK@...". */
    public final String getFinalURI() {
        return finalURI;
    }

    private InsertTask task;
    private String finalURI;
}
