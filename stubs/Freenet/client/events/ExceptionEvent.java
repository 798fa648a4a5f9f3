/* Stand-in for the Freenet client library's ExceptionEvent: the request ended on an exception. */
package Freenet.client.events;

import Freenet.client.ClientEvent;

public class ExceptionEvent implements ClientEvent {
    public ExceptionEvent(Exception exception) {
        this.exception = exception;
    }

    public void rethrow() throws Exception {
        throw exception;
    }

    private final Exception exception;
}
