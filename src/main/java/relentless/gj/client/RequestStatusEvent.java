package relentless.gj.client;

import java.util.EventObject;

/**
 * The state of a RequestSlave, with its exit status and its transfer progress.
 *
 * @see relentless.gj.client.RequestSlave
 * @see relentless.gj.client.RequestSlaveListener
 */
public class RequestStatusEvent extends EventObject {

    protected RequestStatusEvent(RequestSlave requestSlave,
                                 int requestSlaveState,
                                 int requestSlaveExitStatus,
                                 long length,
                                 long bytesTransferred,
                                 int bytesPerSecond,
                                 Object extraData) {
        super(requestSlave);

        this.requestSlaveState = requestSlaveState;
        this.requestSlaveExitStatus = requestSlaveExitStatus;
        this.length = length;
        this.bytesTransferred = bytesTransferred;
        this.bytesPerSecond = bytesPerSecond;
        this.extraData = extraData;
    }

    /** @see RequestSlave#stateToString(int) */
    public final int getRequestSlaveState() {
        return requestSlaveState;
    }

    /** Same values as RequestSlave.getExitStatus: 2 complete, 3 failed, 1 for any other state. */
    public final int getRequestSlaveExitStatus() {
        return requestSlaveExitStatus;
    }

    /** Data and metadata length of the key being fetched. */
    public final long getLength() {
        return length;
    }

    public final long getBytesTransferred() {
        return bytesTransferred;
    }

    /** -1 until the data transfer starts. */
    public final int getBytesPerSecond() {
        return bytesPerSecond;
    }

    public final Object getExtraData() {
        return extraData;
    }

    private int requestSlaveState;
    private int requestSlaveExitStatus;
    private long length;
    private long bytesTransferred;
    private int bytesPerSecond;
    private Object extraData;
}
