package relentless.gj.util;

import java.util.EventObject;

import javax.swing.SwingUtilities;

/**
 * <strong>JFCEventDispatcher</strong> is a kind of <code>EventDispatcher</code>
 * that fires its events on the Swing event dispatch thread.
 */
public class JFCEventDispatcher extends EventDispatcher
{
    /**
     * Returns at once. The listener snapshot is taken later, on the event dispatch thread.
     */
    public void fire(final EventObject evt)
    {
        SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
                JFCEventDispatcher.super.fire(evt);
            }
        });
    }
}
