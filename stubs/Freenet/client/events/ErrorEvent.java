/* Stand-in for the Freenet client library's ErrorEvent: the node answered with an error. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class ErrorEvent implements ClientEvent {
    public ErrorEvent(String description) {
        this.description = description;
    }

    public String toString() {
        return "ErrorEvent: " + description;
    }

    private final String description;
}
