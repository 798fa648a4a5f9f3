package relentless.gj.util;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

/**
 * <strong>EventDispatcher</strong> is a generic object that dispatches events
 * to all registered <code>EventListener</code>s.
 */
public class EventDispatcher
{
    /**
     * Constructor.
     *
     * @see #EventDispatcher(EventFirer)
     */
    public EventDispatcher()
    {
        // No firer is set here. Until setFirer supplies one, fire hits a NullPointerException for
        // each listener, and the handler below logs it.
        firerDelegate = null;
    }

    /**
     * Creates a new <code>EventDispatcher</code> and initializes
     * it to use <code>firerDelegate</code> when firing events.
     *
     * @param firerDelegate The <code>EventFirer</code> this
     *     <code>EventDispatcher</code> will use to fire events to
     *     listeners.
     */
    public EventDispatcher(EventFirer firerDelegate)
    {
        this.firerDelegate = firerDelegate;
    }

    /**
     * Adds <code>listener</code> to the list of
     * <code>EventListener</code>s to receive event notifications for the
     * receiver's events.
     *
     * @param listener The listener to add as an event receiver.
     */
    public void addListener(EventListener listener)
    {
        synchronized(eventListeners)
        {
            // A listener that is already registered (by equals) is not added again, so it receives
            // each event once.
            if( !eventListeners.contains(listener) )
            {
                eventListeners.addElement(listener);
            }          
        } // end synchronized
    }

    /**
     * Removes <code>listener</code> from the list of
     * <code>EventListener</code>s registered to receive event notifications
     * for the receiver's events.
     *
     * @param listener The listener to remove as an event receiver.
     */
    public void removeListener(EventListener listener)
    {
        synchronized(eventListeners)
        {
            // Removing a listener that was never registered does nothing.
            if( eventListeners.contains(listener) )
            {
                eventListeners.removeElement(listener);
            }
        } // end synchronized        
    }

    /**
     * Sets <code>firerDelegate</code> as the receiver's <code>EventFirer</code>.
     *
     * @param firerDelegate The delegate this dispatcher should use to fire events.
     */
    public final void setFirer(EventFirer firerDelegate)
    {
        this.firerDelegate = firerDelegate;
    }

    /**
     * Returns the <code>EventFirer</code> delegate used to fire events from the
     * receiver.
     *
     * @return The <code>EventFirer</code> delegate used to fire events from the
     *     receiver.
     */
    public final EventFirer getFirer()
    {
        return firerDelegate;
    }
    
    /**
     * Fires event objects to all registered <code>EventListener</code>s by using
     * this dispatcher's <code>EventFirer</code> delegate.
     *
     * @param evt <code>EventObject</code> to pass to registered listeners.
     */
    public void fire(EventObject evt)
    {
        // A null event is dropped without notice.
        if(evt == null)
        {
            return;
        }

        Vector    lstListeners = null;

        // iterate over a copy so listeners may change during dispatch.
        synchronized(eventListeners)
        {
            // The lock is held only while copying, never while handlers run. Listeners added or
            // removed during dispatch take effect on the next fire.
            lstListeners = (Vector)eventListeners.clone();
        }
        
        for(Enumeration enumListeners=lstListeners.elements();
            enumListeners.hasMoreElements(); )
        {
            try
            {
                // A false return is only logged; delivery continues with the next listener.
                if( !firerDelegate.fireEvent
                    ((EventListener)enumListeners.nextElement(), evt) )
                {
                    // error
                    System.err.println("EventDispatcher.fire -- UNKNOWN EVENT TYPE!, "
                                            + evt.toString());
                }
            }
            catch(RuntimeException e)
            {
                // A RuntimeException from one listener is logged, and the remaining listeners
                // still get the event. Errors are not caught.
                System.err.println
                    ("EventDispatcher.fire -- EXCEPTION in client event handler:");
                System.err.println("EventDispatcher.fire -- " + e);
        
                e.printStackTrace();
            }                        
        } // end for        
    }    
    
    // Instance Data  
    protected EventFirer firerDelegate = null;
    protected Vector eventListeners = new Vector();
}
