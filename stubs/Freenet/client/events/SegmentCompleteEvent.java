/* Stand-in for the Freenet client library's SegmentCompleteEvent: the metadata, or the data, of a fetch has arrived. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class SegmentCompleteEvent implements ClientEvent {
}
