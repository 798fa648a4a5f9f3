/* Stand-in for the Freenet client library's CollisionEvent: an insert found its key taken. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class CollisionEvent implements ClientEvent {
}
