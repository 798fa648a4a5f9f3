/* Stand-in for the Freenet client library's StreamEvent: progress of a transfer. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class StreamEvent implements ClientEvent {
    public StreamEvent(long progress) {
        this.progress = progress;
    }

    /** Bytes transferred so far. */
    public long getProgress() {
        return progress;
    }

    private final long progress;
}
