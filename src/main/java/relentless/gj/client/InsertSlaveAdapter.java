package relentless.gj.client;

////////////////////////////////////////////////////////////////////////
/**
 * Adapter class for the InsertSlaveListener interface.
 *
 * @see relentless.gj.client.InsertSlave
 * @see relentless.gj.client.InsertSlaveListener
 */
////////////////////////////////////////////////////////////////////////
public class InsertSlaveAdapter implements InsertSlaveListener{
    /**
     * Empty bodies let a subclass override only the callback it needs.
     */
    public void insertStatus(InsertStatusEvent e){;}
	
	public void restarted(SlaveRestartedEvent e){;}
}
