/* Stand-in for the Freenet client library's RestartedEvent: the request was restarted, to go on after a wait. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class RestartedEvent implements ClientEvent {
    public RestartedEvent(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    /** How long the restarted request may wait, in milliseconds. */
    public long getWaitMillis() {
        return waitMillis;
    }

    private final long waitMillis;
}
