/* Stand-in for the Freenet client library's RequestFailedEvent: the node doesn't have the key. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class RequestFailedEvent implements ClientEvent {
}
