package relentless.gj.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Defines the interface used by <code>EventDispatchers</code> to fire
 * events and notify listeners.  Uses the Delegation pattern and allows
 * clients of <code>EventFirer</code>s to be able to fire type-safe 
 * events.
 *
 * @see EventDispatcher
 */
public interface EventFirer
{
    /**
     * Requests that this <code>EventFirer</code> fire <code>evt</code> to 
     * <code>listener</code>.  Since the <code>EventDispatcher</code> will call
     * this method over all its registered listeners, this code can rely on 
     * multiple invocations of <code>fireEvent</code> by the
     * <code>EventDispatcher</code>.
     *
     * @param listener The <code>EventListener</code> to process the event
     *     supplied in the <code>evt</code> parameter.
     * @param evt The <code>EventObject</code> to forward to <code>listener</code>.
     *     Note that this parameter must be a descendant of <code>EventObject</code>.
     *
     * @return <code>true</code> if the event was successfully recognized and 
     *     fired, <code>false</code> otherwise.
     */
    public boolean fireEvent(EventListener listener, EventObject evt);
}
