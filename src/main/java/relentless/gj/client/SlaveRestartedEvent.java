package relentless.gj.client;

import Freenet.client.events.RestartedEvent;

import java.util.EventObject;

/**
 * A slave's request was restarted by the client library, and goes on after a wait.
 *
 * @see relentless.gj.client.InsertSlaveListener
 * @see relentless.gj.client.RequestSlaveListener
 */
public class SlaveRestartedEvent extends EventObject {

    protected SlaveRestartedEvent(SlaveBase slave, RestartedEvent restartedEvent, Object extraData) {
        super(slave);
        this.waitTimeSecs = (int) (restartedEvent.getWaitMillis() / 1000);
        this.extraData = extraData;
    }

    /** How long the restarted request may wait, in seconds. */
    public final int getWaitTimeSecs() {
        return waitTimeSecs;
    }

    /** The object given when the request was started. It may be null. */
    public final Object getExtraData() {
        return extraData;
    }

    private int waitTimeSecs;
    private Object extraData;
}
