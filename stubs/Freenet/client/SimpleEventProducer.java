/* Stand-in for the Freenet client library's SimpleEventProducer. */
package Freenet.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleEventProducer {
    public void addEventListener(ClientEventListener listener) {
        listeners.add(listener);
    }

    public boolean removeEventListener(ClientEventListener listener) {
        return listeners.remove(listener);
    }

    /** Tells each listener in turn; an exception a listener throws goes to the caller. */
    public void produceEvent(ClientEvent event) {
        for (ClientEventListener listener : listeners) {
            listener.receive(event);
        }
    }

    private final List<ClientEventListener> listeners = new CopyOnWriteArrayList<>();
}
