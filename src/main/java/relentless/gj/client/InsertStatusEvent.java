package relentless.gj.client;

import java.util.EventObject;

 ////////////////////////////////////////////////////////////////////////
/**
 * Common data for events that broadcast information about the INSERT
 * state of a InsertSlave.
 *
 * @see relentless.gj.client.InsertSlave
 * @see relentless.gj.client.InsertSlaveListener
 */
////////////////////////////////////////////////////////////////////////
public class InsertStatusEvent extends EventObject{
	////////////////////////////////////////////////////////////////////////
	/**
	 * Constructor. Create a new InsertStatusEvent.
	 *
	 * @param insertSlave <tt>EventObject</tt> <tt>InsertSlave</tt>.
	 */
	////////////////////////////////////////////////////////////////////////
	protected InsertStatusEvent(InsertSlave insertSlave,
								int insertSlaveState,
							    int insertSlaveExitStatus,
							    Object extraData){
		// The source is the slave. State and exit status are copied here, so they describe the
		// moment the event was made.
		super(insertSlave);

		this.insertSlaveState      = insertSlaveState;
		this.insertSlaveExitStatus = insertSlaveExitStatus;
		this.extraData             = extraData;
	}

	////////////////////////////////////////////////////////////////////////
	/**
	 * Get the state that the request that broadcasted this event was
	 * in when it broadcasted the event.
	 *
	 * @see InsertSlave#stateToString(int)
	 */
	////////////////////////////////////////////////////////////////////////
	public final int getInsertSlaveState(){
		return insertSlaveState;
	}

	/**
	 * Same values as InsertSlave.getExitStatus: 2 complete, 3 failed, 1 for any other state.
	 */
	public final int getInsertSlaveExitStatus(){
		return insertSlaveExitStatus;
	}

	/**
	 * The object given to startInsert, returned as given. It may be null.
	 */
	public final Object getExtraData(){
		return this.extraData;
	}

	private int    insertSlaveState;
	private int    insertSlaveExitStatus;
	private Object extraData;
}
