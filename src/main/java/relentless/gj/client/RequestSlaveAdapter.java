package relentless.gj.client;

////////////////////////////////////////////////////////////////////////
/**
 * Adapter class for the RequestSlaveListener interface.
 *
 * @see relentless.gj.client.RequestSlave
 * @see relentless.gj.client.RequestSlaveListener
 */
////////////////////////////////////////////////////////////////////////
public class RequestSlaveAdapter implements RequestSlaveListener{
    /**
     * Empty bodies let a subclass override only the callback it needs.
     */
    public void requestStatus(RequestStatusEvent e){;}
	
	public void restarted(SlaveRestartedEvent e){;}
}
