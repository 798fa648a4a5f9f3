/* Stand-in for the Freenet client library's StateReachedEvent: the request reached a state: 4 done, -1 ended without success. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class StateReachedEvent implements ClientEvent {
    public StateReachedEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    private final int state;
}
