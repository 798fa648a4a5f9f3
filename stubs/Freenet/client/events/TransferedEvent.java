/* Stand-in for the Freenet client library's TransferedEvent: data of a fetch arrived. */
package Freenet.client.events;

public class TransferedEvent extends StreamEvent {
    public TransferedEvent(long progress) {
        super(progress);
    }
}
