package relentless.gj.client.batch;

import java.util.EventListener;

/**
 * Listener for the events of a BatchInserter's tasks.
 */
public interface BatchInserterListener extends EventListener {

    public void succeeded(BatchInsertSucceededEvent event);

    /** The task failed, and won't be tried again. */
    public void failed(BatchInsertFailedEvent event);

    public void insertStatus(BatchInsertStatusEvent event);

    public void restarted(BatchInsertRestartedEvent event);
}
