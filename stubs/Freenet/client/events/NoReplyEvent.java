/* Stand-in for the Freenet client library's NoReplyEvent: the node closed the connection without a reply. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class NoReplyEvent implements ClientEvent {
}
