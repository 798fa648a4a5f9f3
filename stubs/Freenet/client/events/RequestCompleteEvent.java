/* Stand-in for the Freenet client library's RequestCompleteEvent: a fetch got all its data. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class RequestCompleteEvent implements ClientEvent {
}
