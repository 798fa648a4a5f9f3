package relentless.gj.client;

import Freenet.FieldSet;
import Freenet.KeyException;
import Freenet.Params;
import Freenet.client.ClientEvent;
import Freenet.client.ClientEventListener;
import Freenet.client.ClientFactory;
import Freenet.client.ClientSSK;
import Freenet.client.FreenetURI;
import Freenet.client.InsertRequest;
import Freenet.client.InsertSizeException;
import Freenet.client.Request;
import Freenet.client.SimpleEventProducer;
import Freenet.client.events.CollisionEvent;
import Freenet.client.events.ErrorEvent;
import Freenet.client.events.ExceptionEvent;
import Freenet.client.events.NoReplyEvent;
import Freenet.client.events.RequestCompleteEvent;
import Freenet.client.events.RequestFailedEvent;
import Freenet.client.events.RestartedEvent;
import Freenet.client.events.StateReachedEvent;
import Freenet.client.events.TransferStartedEvent;
import Freenet.support.Bucket;
import Freenet.support.FileBucket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.EventListener;
import java.util.EventObject;

import relentless.gj.util.EventDispatcher;
import relentless.gj.util.EventFirer;

/**
 * Insert the specified data to the specified URI and
 * obtain a redirect CHK and/or full (SSK/KSK/CHK) URI
 * for it.
 *
 * Non-CHK inserts that are too large, or that ask for autoRedirect,
 * are inserted as a CHK first and then redirected to from the target URI.
 */
public class InsertSlave extends SlaveBase {
	// CONSTANTS INSERT_STATE
	// States
	public static final int PREPARING_INSERT_REQUEST = 1;  /// < Preparing the request.
    public static final int WAITING_FOR_CHK_INSERT  = 2;    /// < Waiting for initial INSERT request state.
    public static final int WAITING_FOR_INSERT      = 3;  /// < Waiting for full INSERT request state.
    /**
     * States 4 to 7 are the ones performInsert waits for. The worker then starts a second round
     * after INSERTED_CHK, or settles on 8 or 9 in its finally block.
     */
    public static final int INSERT_COMPLETING       = 4; /// < Insert done, ready to exit.  Transient.
    public static final int INSERTED_CHK            = 5;       /// < CHK Insert complete, recreating request.  Transient.
    public static final int INSERT_KEY_COLLISION    = 6;     /// < Requested key exists. Create redirect. Transient.
    public static final int INSERT_FAILING          = 7;           /// < Insert failing. Transient.
							// Return states.
    public static final int INSERT_COMPLETE         = 8;          /// < INSERT Complete.
    public static final int INSERT_FAILED           = 9;    										   	 /// < INSERT failed.

    /**
     * Return the exit status of the last insert:
     * 2 when complete, 3 when failed, 1 otherwise.
     *
     * @see SlaveBase#getExitStatus()
     */
    public synchronized int getExitStatus(){
    	// Only the two return states have their own exit status. Every waiting or transient state
    	// reads as 1.
    	switch(state){
	    	case INSERT_COMPLETE:
	    		return 2;
	    	case INSERT_FAILED:
	    		return 3;
	    	default:
	    		return 1;
    	}
    }

	/**
     * Abort this request if it's still running.
     *
     * @see SlaveBase#abort()
     */
    public void abort(){
    	throw new RuntimeException("InsertSlave.abort -- NOT IMPLEMENTED. Sorry :(");
    }

    /**
     * Constructor. Create a new InsertSlave.
     *
     * <b>Expected values:</b><br>
     * <ul>
     * <li><tt>"cipherName"</tt> - Defaults to <tt>"Twofish"</tt>.
     * </ul>
     * The params are also passed unmodified to RequestSlave.RequestSlave().
     *
     * @see SlaveBase
     */
    public InsertSlave(ClientFactory clientFactory, Params params){
    	super(clientFactory, params);

    	// The same listener object is registered on each InsertRequest this slave creates, one
    	// round at a time.
    	this.clientEventListener = new InsertClientEventListenerImpl();
    	this.task = new InsertRunnableImpl();
    	this.dispatcher = new EventDispatcher(new EventFirerImpl());
    	// cipherName is passed to every InsertRequest, for both the CHK round and the final round.
    	this.cipherName= params.getParam("cipherName", "Twofish");

    	// requestSlave is used only to check an existing key after a collision on a non-CHK
    	// target.
    	requestSlave = new RequestSlave(clientFactory, params);

    	// A slave that has never run reports INSERT_COMPLETE and exit status 2. startInsert checks
    	// only slaveThread, not state.
    	this.state = INSERT_COMPLETE;
    }

    /**
     * Start doing an FCP INSERT request for the specified data, inserting
     * it to the specified URI.
     *
     * @param targetURI URI to that data should be inserted too. SSK and
     *           KSKs insertions <i>may</i> include a filename component.
     * @param htl HTL to use for the insertion.
     * @param data <tt>Bucket</tt> containing the data to insert.
     * @param metaData <tt>Bucket</tt> containing the meta data for the insert.
     *         In most cases this data <b>must</b> specify a filename and content
     *         type.
     * @see #startRedirectInsert(String, String, int, Object)
     */
    public void startInsert(String targetURI, int htl,Bucket data, Bucket metaData, boolean autoRedirect, Object extraData){
    	startInsert(targetURI, htl, data, false, metaData, false, autoRedirect, extraData);
    }


    /**
     * Start doing an  an FCP INSERT redirect request for the specified URI.
     *
     * @param targetURI URI to that data should be inserted too. SSK and
     *           KSKs insertions <i>may</i> include a filename component.
     * @param redirectTarget the target of the Redirect.  Must be a fully
     *                       qualified URI (CHK/KSK/SSK).
     * @param htl HTL to use for the insertion of the redirect.
     * @param extraData Data Object that is passed on in InsertStatusEvents.
     */
    public void startRedirectInsert(String targetURI, String redirectTarget, int htl, Object extraData)
    	throws MalformedURLException, IOException{
    	// With null data, startInsert allocates an empty temp bucket. The redirect bucket is a
    	// temp file and is freed when the insert ends.
    	this.startInsert(
    		targetURI,
    		htl,
    		null, // Data
    		true, // Free Data
    		makeRedirectBucket(new FreenetURI(redirectTarget)),
    		true, // Free Metadata
    		false,
    		extraData);
    }

	/**
	 * Make an MSK key map file.
	 *
	 * File names must fit on a single line.
	 *
	 * @param fileNames Short names of the files, to go in the map.
	 * @param chkList The CHK keys that the filenames should refer to.
	 * @param defaultFile The default file, may be null.
	 *
	 * @return A string representing an MSK key map file.
	 *
	 * @throw IllegalArgumentException If (fileNames.length !=  chkList.length) || chkList.length == 0
	 */
	public static String makeMSKMapFile(String[] fileNames, String[] chkList, String defaultFile){
		if(fileNames == null || chkList == null){
			throw new IllegalArgumentException("fileNames == null || chkList == null");
		}
		// Both checks come before any output is built, so a bad call returns nothing.
		if(fileNames.length != chkList.length || chkList.length == 0){
			throw new IllegalArgumentException("(fileNames.length !=  chkList.length) || chkList.length == 0");
		}
		// For names {"a","b"}, keys {"CHK@x","CHK@y"} and default "a", the result is
		// "Mapfile\ndefault=a\nEnd\na=CHK@x\nb=CHK@y\n".
		String ret = "Mapfile\n";
		if(defaultFile != null){
			ret += "default" + "=" + defaultFile + "\n";
		}
		ret += "End\n";
		for(int i = 0;i < fileNames.length;i++){
			ret += fileNames[i] + "=" + chkList[i] + "\n"; // LATER: URL Escaping?
		}
		// The limit applies to the whole text, including the header lines, after it has been
		// built.
		if(ret.length() > FieldSet.MAX_PARSE_SIZE){
			throw new RuntimeException("MSK map file > " + FieldSet.MAX_PARSE_SIZE + " bytes.");
		}
		return ret;
	}

	// LATER: do this without incurring the temp file performance hit??
	public static File dumpToFile(String data, String savePath, boolean forceUTF8) throws IOException{
		// Set only by an IOException; the finally block then deletes the partly written file.
		boolean exception = false;

		File outFile = null;
		Writer writer = null;
		PrintWriter out = null;

		try{
			if(savePath == null){
				// A null savePath writes to a new temp file; otherwise savePath is created or
				// overwritten.
				outFile = SlaveBase.makeTempFile();
			}else{
				outFile = new File(savePath);
			}

			String encoding = "UTF8"; //$NON-NLS-1$
			if(!forceUTF8){
				// Without forceUTF8 the platform default encoding is used, so readers must use the
				// same one.
				encoding = System.getProperty("file.encoding");
			}

			// An unknown encoding throws here, after the file already exists, so the IOException
			// path removes it.
			writer = new OutputStreamWriter(new FileOutputStream(outFile), encoding);

			out = new PrintWriter(writer);
			out.print(data);
			// Each reference is nulled after a successful close, so the finally block closes only
			// what is still open.
			out.close();
			out=null;

			writer.close();
			writer=null;
		}catch(IOException ex){
			exception = true;

			throw ex;
		}finally{
			if(writer != null){
				try{
					writer.close();
				}catch (IOException ex){
					// Swallow.
				}
			}

			if(out != null){
				out.close();
			}

			// Only the IOException path deletes the file; on success the caller owns it.
			if(exception && outFile != null){
				outFile.delete();
			}
		}

		return outFile;
	}

	/**
	 * The bucket wraps the file from dumpToFile, so the caller decides when to delete it.
	 */
	public static FileBucket dumpToBucket(String data, String savePath, boolean forceUTF8)  throws IOException{
		File outFile = dumpToFile(data, savePath, forceUTF8);

		return new FileBucket(outFile);
	}

	/** Get the public URI for the specified private SSK URI.
	 *
	 * @throw MalformedURLException: if the key can't be parsed.
	 */
	public static String getPublicSSKURI(String key) throws MalformedURLException{
		FreenetURI privateKey = new FreenetURI(key);
		// The URI built from the private key is used to produce the public form returned below.
		ClientSSK cssk=new ClientSSK(null, privateKey);

		return cssk.getURI().toString();
	}


	public static String getPublicSSKKey(String key) throws MalformedURLException{
		// A dummy filename is appended to build the URI; the public key is then
		// cut out between the "freenet:SSK@" prefix and the first '/'.
		String uriStr = getPublicSSKURI("freenet:SSK@" + key + "/foo");

		// 12 is the length of "freenet:SSK@". For a returned "freenet:SSK@abc/foo" this yields
		// "abc".
		return        uriStr.substring(12, uriStr.indexOf("/"));
	}



	/**
	 * Get the full URI once the request completes.
	 *
	 * @return The full URI, as returned by the insert, or null.
	 */
	public final FreenetURI getFullURI(){
		// Reset to null when an insert starts, and again when it ends in failure.
		return this.newURI;
	}


	/**
	 * Get the CHK that redirects to the full URI once the request completes.
	 *
	 * @return The redirect CHK, or null.
	 */
	public final FreenetURI getRedirectCHK(){
		// Set only when a CHK round ran, and cleared again when the insert fails.
		return this.newURICHK;
	}

	/**
	 * Allow inserts to succeed with a "key collision" if it turns
	 * out that we want to insert the specified URI and it already
	 * exists.  Default true.
	 */
	public final void setAllowExistingURIs(boolean allowExistingURIs){
		this.allowExistingURIs = allowExistingURIs;
	}

	/**
	 * Did the insert hit a key collision on the target URI?
	 */
	public final boolean getURIExisted(){
		return this.uriExisted;
	}

	/**
	 * TODO: Is this the correct semantic?
	 * Did the CHK that we inserted already exist?
	 */
	public final boolean getCHKExisted(){
		return this.chkExisted;
	}

    /**
     * Add an InsertSlaveListener.
     */
    public void	 addInsertSlaveListener(InsertSlaveListener listener){
    	dispatcher.addListener(listener);
    }


    /**
     * Remove an InsertSlaveListener.
     */
    public void	 removeInsertSlaveListener(InsertSlaveListener listener){
    	dispatcher.removeListener(listener);
    }

	public static final String stateToString(int state){
		switch(state)
		{
			case PREPARING_INSERT_REQUEST:
				return "PREPARING_INSERT_REQUEST";
			case WAITING_FOR_CHK_INSERT:
				return "WAITING_FOR_CHK_INSERT";
			case WAITING_FOR_INSERT:
				return "WAITING_FOR_INSERT";
			case INSERT_COMPLETING:
				return "INSERT_COMPLETING";
			case INSERTED_CHK:
				return "INSERTED_CHK";
			case INSERT_KEY_COLLISION:
				return "INSERT_KEY_COLLISION";
			case INSERT_FAILING:
				return "INSERT_FAILING";
			case INSERT_COMPLETE:
				return "INSERT_COMPLETE";
			case INSERT_FAILED:
				return "INSERT_FAILED";
			default:
				return "UNKNOWN STATE: " + state;
		}
	}

	synchronized EventObject makeStatusEvent(){
		// Synchronized, so the state and exit status in the event describe the same moment.
		return new InsertStatusEvent(this, this.state, getExitStatus(), extraData);
	}

    /**
     * Start a new insert.
     *
     * @param targetURI URI to that data should be inserted too.
     * @param htl HTL to use for the insertion.
     * @param data <tt>Bucket</tt> containing the data to insert. If null, a
     *             tmp <tt>Bucket</tt> is allocated and freed afterwards.
     * @param freeDataBucket If true, the data bucket's file is removed when done.
     * @param metaData <tt>Bucket</tt> containing the meta data. If null,
     *                 a tmp <tt>Bucket</tt> is allocated and freed afterwards.
     * @param freeMetaDataBucket If true, the meta data bucket's file is removed when done.
     * @param autoRedirect If true, non-CHK inserts are always redirected
     *                     through a CHK.
     * @param extraData Data Object that is passed on in InsertStatusEvents.
     */
    public void startInsert(String targetURI, int htl, Bucket data, boolean freeDataBucket,
    							Bucket metaData, boolean freeMetaDataBucket, boolean autoRedirect, Object extraData){
		EventObject event = null;
		synchronized(this){
			// One insert at a time per slave. The worker clears slaveThread in its finally block.
			if(this.slaveThread != null){
				throw new RuntimeException("InsertSlave.startInsert -- Still processing previous insert!");
			}

			// The thread is created under the lock but started only after the lock is released.
			this.slaveThread = new Thread(this.task, "InsertSlave task:" + targetURI);

			this.exceptions.removeAllElements();

			// It's a little wierd that we don't reset state.  If someone
			// starts another insert before getting the state of the current
			// insert.  We should fail I think. And they should learn that.?
			this.clientLibraryFinished = false;
			this.insertingCHKForRedirect = false;
			this.currentKey=null;
			this.keyAlreadyExists = false;
			this.newURI = null;
			this.newURICHK = null;
			this.uriExisted = false;
			this.chkExisted = false;

			// HAS NARROWER VIEW SCOPE: METHOD
			this.targetURI            = targetURI;
			this.htl                  = htl;
			this.autoRedirect         = autoRedirect;
			this.extraData            = extraData;

			// HAS NARROWER VIEW SCOPE: WORKER
			this.freeDataBucket       = freeDataBucket;
			// A missing data bucket becomes an empty temp file, which is always deleted when done.
			if(data == null){
				data=new FileBucket(SlaveBase.makeTempFile());
				this.freeDataBucket=true;
			}
			this.data                 = data;

			this.freeMetaDataBucket	  = freeMetaDataBucket;
			if(metaData == null){
				metaData=new FileBucket(SlaveBase.makeTempFile());
				this.freeMetaDataBucket=true;
			}
			this.metaData            = metaData;

			// LATER: investigate providing a buffer here ?
			this.ctBucket = new FileBucket(SlaveBase.makeTempFile());

			// The event is built under the lock and fired outside it, the pattern used throughout
			// this class.
			event=setState(PREPARING_INSERT_REQUEST);
        }

		// Fired before the worker starts, so that listeners hear of PREPARING_INSERT_REQUEST first.
		fire(event);

		this.slaveThread.start();
    }


	///////////////////////////////////////////////////////////////////
    //
	// Interface java.util.EventListener
	//
	///////////////////////////////////////////////////////////////////
	static class EventFirerImpl implements EventFirer {
		public final boolean fireEvent(EventListener listener, EventObject e){
			// Every listener is cast to InsertSlaveListener. Events of any other type return false
			// and reach no callback.
			if(e instanceof InsertStatusEvent){
				((InsertSlaveListener)listener).insertStatus((InsertStatusEvent)e);
			}else if(e instanceof SlaveRestartedEvent){
				((InsertSlaveListener)listener).restarted((SlaveRestartedEvent)e);
			}else{
				return false;
			}

			return true;
		}
	}


    /**
     * Routes client library events to the handlers below. Event types not listed are ignored.
     */
    class InsertClientEventListenerImpl implements ClientEventListener{
		public final void receive(ClientEvent ce){
			if(ce instanceof StateReachedEvent){
		    	handleStateReachedEvent((StateReachedEvent)ce);
		    }else if(ce instanceof TransferStartedEvent){
		    	handleTransferStartedEvent((TransferStartedEvent)ce);
		    }else if(ce instanceof RestartedEvent){
		        handleRestartedEvent((RestartedEvent)ce);
		    }else if(ce instanceof CollisionEvent){
		        handleCollisionEvent((CollisionEvent)ce);
		    }else if(ce instanceof RequestCompleteEvent){
			    handleRequestCompleteEvent((RequestCompleteEvent)ce);
		    }else if(ce instanceof RequestFailedEvent){
		        handleRequestFailedEvent((RequestFailedEvent)ce);
		    }else if(ce instanceof NoReplyEvent){
		    	handleNoReplyEvent((NoReplyEvent)ce);
		    }else if(ce instanceof ExceptionEvent){
			    handleExceptionEvent((ExceptionEvent)ce);
		    }else if(ce instanceof ErrorEvent){
	    		handleErrorEvent((ErrorEvent)ce);
		    }
        }
    }

    /**
     * Runs with the lock held. The current state tells the CHK round apart from the final round.
     */
    private final synchronized EventObject handleDone(boolean insertCompletedNormally){
    	EventObject event = null;

    	if(insertCompletedNormally){
	    	// The URI is read back from the request, so a key generated by the insert is captured.
	    	this.currentKey = ((InsertRequest)requestToken).getURI();
	    	if(this.state == WAITING_FOR_CHK_INSERT){
		    	this.newURICHK = this.currentKey;
		    	event = setState(INSERTED_CHK);
		    }else if(this.state == WAITING_FOR_INSERT){
		    	this.newURI = this.currentKey;
		    	event = setState(INSERT_COMPLETING);
	    	}else{
		    	event = setState(INSERT_FAILING);
		    }
    	}else{
    		// A collision in the CHK round still leaves a usable CHK, marked as already existing.
    		if(this.keyAlreadyExists &&
    		   this.state ==   WAITING_FOR_CHK_INSERT){
		    	this.currentKey = ((InsertRequest)requestToken).getURI();
    			this.newURICHK  = this.currentKey;
    			this.chkExisted = true;
    			event = setState(INSERTED_CHK);
    		}else if(this.keyAlreadyExists &&
    				 this.state ==   WAITING_FOR_INSERT){
		    	this.currentKey = ((InsertRequest)requestToken).getURI();

		    	// TODO: Cache this. LATER.
		    	if(!this.allowExistingURIs){
		    		// The target exists, and the caller doesn't take that as success.
		    		this.uriExisted = true;
		    		event = setState(INSERT_FAILING);
		    	}else if(this.currentKey.getKeyType().equals("CHK")){
		    		this.newURI   = this.currentKey;
		    		this.chkExisted = true;
		    		this.uriExisted = true;
			    	event = setState(INSERT_COMPLETING);
		    	}else{
		    		this.uriExisted = true;
		    		// A non-CHK collision is recoverable only when a CHK was inserted first; the
		    		// redirect check compares against it.
		    		if(this.newURICHK != null){
		    			event = setState(INSERT_KEY_COLLISION);
		    		}else{
		    			System.err.println("InsertSlave.handleDone -- " +
		    							   "can't recover from collision of " +
		    							   "non-CHK redirected keys.");
		    			event = setState(INSERT_FAILING);
		    		}
		    	}
    		}else{
		    	event = setState(INSERT_FAILING);
		    }
	    }

    	return event;
    }

    // LATER: Share with RequestSlave?
    private final void handleStateReachedEvent(StateReachedEvent ce){
    	int            stateReached = ce.getState();
    	EventObject    event = null;

		synchronized(this){
	    	// Client library states: DONE means the insert completed normally,
	    	// FAILED means it ended without completing.
    		if(stateReached == Request.FAILED || stateReached == Request.DONE){
				event = handleDone((stateReached == Request.DONE));
			}
		}

		// Fired outside the lock, so listeners may call back into synchronized methods.
		fire(event);

		// *AFTER* we fire the state machine changed event.
		synchronized(this){
			// The flag is set after listeners have seen the state change. notifyAll then wakes
			// threads waiting on this object, including the loop in performInsert.
			this.clientLibraryFinished = true;

			this.notifyAll();
		}
    }

	private final void handleTransferStartedEvent(TransferStartedEvent ce){
    	// Transfer start does not change the insert state.
    	;
    }

    private final void handleRestartedEvent(RestartedEvent ce){
    	SlaveRestartedEvent slaveRestartedEvent=null;
    	synchronized(this){
    		slaveRestartedEvent=new SlaveRestartedEvent(this, ce, extraData);
    	}

        fire(slaveRestartedEvent);
    }


    private final synchronized void handleCollisionEvent(CollisionEvent ce){
        // Only records the collision. The outcome is decided when the request ends, in handleDone
        // or handleRequestFailedEvent.
        this.keyAlreadyExists = true;
    }

    private final void handleRequestCompleteEvent(RequestCompleteEvent ce){
    	EventObject event = null;

		synchronized(this){
			// Uses the currentKey already stored, not the URI read back from the request.
			if(this.state == WAITING_FOR_CHK_INSERT){
		    	this.newURICHK = this.currentKey;
		    	event = setState(INSERTED_CHK);
		    }else if(this.state == WAITING_FOR_INSERT){
		    	this.newURI = this.currentKey;
		    	event = setState(INSERT_COMPLETING);
	    	}else{
	    		System.err.println("InsertSlave.handleRequestCompleteEvent -- " +
	    						   "unexpected state:" + this.state);
		    	System.err.println("InsertSlave.handleRequestCompleteEvent -- failing!" +
		    					   " assertion failure");
		    	event = setState(INSERT_FAILING);
		    }
		}

		fire(event);
    }


    private final void handleRequestFailedEvent(RequestFailedEvent ce){
    	EventObject event = null;
    	System.err.println("InsertSlave.handleRequestFailedEvent -- called.");
		synchronized(this){

	    	if(this.state == WAITING_FOR_CHK_INSERT){
	    		// A failure after a collision in the CHK round still counts as a CHK insert.
	    		if(this.keyAlreadyExists){
			    	this.newURICHK = this.currentKey;
			    	event = setState(INSERTED_CHK);
	    		}else{
	    			event = setState(INSERT_FAILING);
	    		}
	    	}else{
				// TODO ??? Add more error disambiguation ?
				event = setState(INSERT_FAILING);
	    	}
        }

        fire(event);
    }

    private final void handleNoReplyEvent(NoReplyEvent ce){
    	// No reply and error events always fail the insert, whatever the state.
    	fire(setState(INSERT_FAILING));
    }


    private final void handleExceptionEvent(ExceptionEvent ce){
    	EventObject event = null;
    	synchronized(this){
	    	try{
				// Rethrowing turns the event back into an exception, so it can be kept in
				// exceptions.
				ce.rethrow();
			}catch(Exception ex){
				this.exceptions.push(ex);
			}
	    	// TEMP: What now???
	    	System.err.println("RequestSlave.handleExceptionEvent -- " +
	    					   "failing!");
	    	event = setState(INSERT_FAILING);
	    }

		fire(event);
    }

    private final void handleErrorEvent(ErrorEvent ce){
    	fire(setState(INSERT_FAILING));
    }

    /**
     * Do the INSERT request for the requestToken and wait until it
     * reaches a transient end state.
     *
     * @throws IOException if there is an error inserting from the Bucket.
     *
     * @see Freenet.client.Client.execute()
     */
    private final void performInsert(Request requestToken) throws IOException{
		// DO NOT set the clientLibraryFinished flag here.
		EventObject event = null;
		// insertingCHKForRedirect decides which waiting state this round reports.
		synchronized(this){
	    	if(this.insertingCHKForRedirect){
	    		event=this.setState(WAITING_FOR_CHK_INSERT);
	    	}else{
	    		event=this.setState(WAITING_FOR_INSERT);
	    	}
    	}

    	fire(event);

        // Completion may arrive through events, so the state is waited on below rather than
        // assumed from the return.
        clientFactory.obtainClient(requestToken).execute();

        // DO NOT trust that clientLibraryFinished is true here.

        // LATER: Semaphore/message queue.
        synchronized(this){
			// Waits for one of the four transient end states. An interrupt does not end the wait.
			while(this.state != INSERT_COMPLETING &&
				  this.state != INSERT_FAILING    &&
				  this.state != INSERTED_CHK      &&
				  this.state != INSERT_KEY_COLLISION){
				try{
					this.wait();
				}catch(InterruptedException ex){
					// can't happen??
				}
			}
		}
    }

	class InsertRunnableImpl implements Runnable{
		public void run(){
			try{
	    		FreenetURI         specifiedKeyURI;

				// First, create a URI that can be inserted to.
				specifiedKeyURI = new FreenetURI(InsertSlave.this.targetURI);
				FreenetURI         keyToInsertTo  = null;
				// A CHK target is inserted to a bare "freenet:CHK@", so the insert computes the
				// key. KSK and SSK targets are used as given.
				if(specifiedKeyURI.getKeyType().equals("CHK")){
		    		keyToInsertTo = new FreenetURI("freenet:CHK@");
		    	}else if(specifiedKeyURI.getKeyType().equals("KSK")){
		    		keyToInsertTo = specifiedKeyURI;
		    	}else if(specifiedKeyURI.getKeyType().equals("SSK")){
		    		keyToInsertTo = specifiedKeyURI;
		    	}else{
		    		throw new KeyException("Unsupported keytype in URI:" + InsertSlave.this.targetURI);
		    	}

		    	// Check if we really need a redirect.
		    	// i.e. the specified size is > the max amount of data that can be pushed.
		    	// N.B. Won't let you insert > 32k on KSK/SSK -- Size check may actually be pointless?

		    	// Based on size, or autoRedirect flag
		    	boolean doRedirect = false;
		    	// 32768 bytes covers data and meta data together. For example, 30000 data plus
		    	// 4000 meta data is 34000, which forces a redirect for KSK and SSK targets.
		    	if(!keyToInsertTo.getKeyType().equals("CHK") &&
		    	(InsertSlave.this.data.size() + InsertSlave.this.metaData.size() > 32768 ||
		    	 InsertSlave.this.autoRedirect)){
		    		doRedirect = true;
		    	}

		    	// Report redirection forced by the meta data size alone.
		    	if(!keyToInsertTo.getKeyType().equals("CHK") &&
				   InsertSlave.this.data.size() == 0 &&
				   InsertSlave.this.metaData.size() > 32768 &&
				   !InsertSlave.this.autoRedirect){
		    		System.err.println("InsertSlave.InsertRunnableImpl.run -- " +
		    						   "Forced redirection (" +
		    						   InsertSlave.this.metaData.size() +
		    						   ").");
		    	}

		    	// Create the first request.
		    	if(doRedirect){
		    		// The first round inserts the content as a CHK. The target key gets only a
		    		// redirect later.
		    		InsertSlave.this.insertingCHKForRedirect = true;
		    		InsertSlave.this.currentKey = new FreenetURI("freenet:CHK@");
		    		InsertSlave.this.requestToken = new InsertRequest(htl, InsertSlave.this.currentKey,
                        							InsertSlave.this.cipherName, InsertSlave.this.metaData,
                        							InsertSlave.this.data, InsertSlave.this.ctBucket);
		    	}else{
		    		InsertSlave.this.insertingCHKForRedirect = false;
		    		InsertSlave.this.currentKey = keyToInsertTo;
		    		InsertSlave.this.requestToken = new InsertRequest(htl, InsertSlave.this.currentKey,
                        							InsertSlave.this.cipherName, InsertSlave.this.metaData,
                        							InsertSlave.this.data, InsertSlave.this.ctBucket);
		    	}

		    	// Setup the insert
				while(true){
			    	((SimpleEventProducer)InsertSlave.this.requestToken).addEventListener(InsertSlave.this.clientEventListener);

					performInsert(InsertSlave.this.requestToken);

					// Waits until the client library has finished before the token is replaced or
					// cleaned up.
					waitForClientLibraryFinished();

					// Only a CHK round for a redirect reaches INSERTED_CHK. The loop then runs
					// once more with the redirect as meta data and empty data.
					if(InsertSlave.this.state == INSERTED_CHK){
						// Clean up (meta data) tmp bucket, if necessary.
						// Note that the meta data bucket is written to from
						// within the actual runnable.
						((SimpleEventProducer)requestToken).removeEventListener(InsertSlave.this.clientEventListener);
						// The old meta data is freed according to its own flag. The new redirect
						// bucket is always freed.
						cleanUpFileBucket(InsertSlave.this.metaData, InsertSlave.this.freeMetaDataBucket);
						InsertSlave.this.freeMetaDataBucket = true;

						// currentKey now holds the CHK read back in handleDone.
						InsertSlave.this.metaData = makeRedirectBucket(InsertSlave.this.currentKey);

						// We should be done with the data bucket.
						// Start the real insert.
						// Get rid of the old data bucket. We don't need it to insert the redirect.
						cleanUpFileBucket(InsertSlave.this.data, InsertSlave.this.freeDataBucket);
						InsertSlave.this.freeDataBucket = true;
						InsertSlave.this.data = new FileBucket(SlaveBase.makeTempFile());

						// No need to hang on to ctBucket, we're done with it.
						cleanUpFileBucket(InsertSlave.this.ctBucket, true);
						InsertSlave.this.ctBucket = new FileBucket(SlaveBase.makeTempFile());

						// Change the request.
						InsertSlave.this.insertingCHKForRedirect = false;
						// Reset, so a collision from the CHK round does not carry into the final
						// round.
						InsertSlave.this.keyAlreadyExists = false;
						InsertSlave.this.currentKey = keyToInsertTo;
		    			InsertSlave.this.requestToken = new InsertRequest(htl, InsertSlave.this.currentKey,
                        										 cipherName, InsertSlave.this.metaData,
                        										 InsertSlave.this.data, InsertSlave.this.ctBucket);

			    		if(InsertSlave.this.requestToken == null){
			    			// TODO: WRN! Unhandled??
			    			fire(setState(INSERT_FAILING));
							return;
						}
					}else if(InsertSlave.this.state == INSERT_KEY_COLLISION){
						((SimpleEventProducer)requestToken).removeEventListener(InsertSlave.this.clientEventListener);
						// Buckets are freed now. The finally block frees them again, which is
						// harmless once the files are gone.
						cleanUpFileBucket(InsertSlave.this.metaData, InsertSlave.this.freeMetaDataBucket);

						// We should be done with the data bucket.
						cleanUpFileBucket(InsertSlave.this.data, InsertSlave.this.freeDataBucket);

						// No need to hang on to ctBucket, we're done with it.
						cleanUpFileBucket(InsertSlave.this.ctBucket, true);

						// Nulled so the finally block does not try to remove the listener again.
						InsertSlave.this.requestToken = null;

						// HACK -- ping the key to get the URI. This won't work with
						// pathological keys. But inserting a new CHK to recover
						// the content is slow as molasses.
						String checkURI = InsertSlave.this.targetURI;
						// An SSK target holds the private key, while the check needs the public
						// URI.
						if(new FreenetURI(checkURI).getKeyType().equals("SSK")){
							// LATER: URI == Key
							checkURI = InsertSlave.getPublicSSKURI(checkURI);
						}

						// Removed the request from the event producer so this is ok.
						System.err.println("Checking: " + checkURI + "\n         " + InsertSlave.this.newURICHK.toString());
						// Runs a redirect check of checkURI against the CHK from the first round
						// and blocks until it ends.
						InsertSlave.this.requestSlave.startRedirectCheck(checkURI,
																	InsertSlave.this.newURICHK.toString(),
																	htl, null); // TODO: PASS DATA OBJECT
						InsertSlave.this.requestSlave.waitUntilDone();

						// Exit status 2: the redirect check completed.
						if(InsertSlave.this.requestSlave.getExitStatus() == 2){
							// On success the final URI is the target exactly as given.
							InsertSlave.this.newURI = new FreenetURI(targetURI);
					    	fire(setState(INSERT_COMPLETING));

							return;
						}

						fire(setState(INSERT_FAILING));

						return;
					}else{
						// Any other state, completing or failing, ends the loop.
						break;
					}
				}
			}catch (IOException e){
				// TODO: catch java.net.MalformedURLException ???
			    InsertSlave.this.exceptions.push(e);
			    fire(setState(INSERT_FAILING));
			}catch(InsertSizeException e){
				InsertSlave.this.exceptions.push(e);
			    fire(setState(INSERT_FAILING));
			}finally{
				// LATER: CATCH exceptions
					// requestToken is null here if the loop above already deregistered it.
					if(InsertSlave.this.requestToken != null){
						((SimpleEventProducer)InsertSlave.this.requestToken).removeEventListener(InsertSlave.this.clientEventListener);
					}

					cleanUpFileBucket(InsertSlave.this.ctBucket, true);

					cleanUpFileBucket(InsertSlave.this.data, InsertSlave.this.freeDataBucket);

					cleanUpFileBucket(InsertSlave.this.metaData, InsertSlave.this.freeMetaDataBucket);

					// We're still in a running state until we notify anyone
					// waiting on the clientEventQueue!!!!
					EventObject event = null;
			    	synchronized(InsertSlave.this){
						// slaveThread is cleared before the final event is fired, so a listener
						// may start a new insert in response.
						InsertSlave.this.slaveThread = null;

			     		// Only INSERT_COMPLETING becomes INSERT_COMPLETE. Every other state fails
			     		// and clears both result URIs.
			     		if(InsertSlave.this.state == INSERT_COMPLETING){
			    			event = setState(INSERT_COMPLETE);
			    		}else{
			    			InsertSlave.this.newURI = null;
			    			InsertSlave.this.newURICHK = null;
			    			event = setState(INSERT_FAILED);
			    		}
			    	}

					fire(event);
			}
		}
	}

	/**
     * A guarded clean up Bucket.
     */
    private void cleanUpFileBucket(Bucket bucket, boolean delete){
    	// Returns early when not asked to delete, or when the bucket is null, is not a FileBucket,
    	// or its file is gone. This makes repeated calls harmless.
    	if(!delete || bucket == null){
    		return;
    	}

		// Only FileBuckets have a file to remove.
		if(!(bucket instanceof FileBucket)){
			return;
		}

		FileBucket fbucket = (FileBucket)bucket;
		if(!fbucket.getFile().exists()){
			return;
		}

    	if(!fbucket.getFile().delete()){
			System.err.println("InsertSlave.cleanUpFileBucket -- " +
							   "Couldn't remove tmp file: " +
							   fbucket.getFile().getAbsolutePath());
    	}
    }

	/**
     * Make a magic redirect bucket that points to fullURI.
     */
    private static FileBucket makeRedirectBucket(FreenetURI fullURI)
    	throws IOException{
    	// The bucket holds "Redirect\nEnd\n" followed by the URI and a newline, always in UTF8.
    	return dumpToBucket("Redirect\nEnd\n" + fullURI.toString()+'\n', null, true);
    }

    // HAS WIDE VIEW SCOPE: OBJECT
    private RequestSlave  requestSlave = null;

    ////////////////////////////////////////////////////////////////////////
    // Note:: HAS WIDE VIEW SCOPE: WORKER
    ////////////////////////////////////////////////////////////////////////


	// HAS NARROWER VIEW SCOPE: INSERTCLIENTEVENTLISTENER
	private String         cipherName   = null;

    // HAS NARROWER VIEW SCOPE: WORKER
    private Bucket         ctBucket = null;

    // HAS NARROWER VIEW SCOPE: METHOD
    // LATER: Alloc fullURI and change newFullURI?? Do a detailed % efficiency analysis?
    private String               targetURI   = null;


    // LATER: Use targetURI instead?
    private boolean              insertingCHKForRedirect = false;
    /**
     * The key of the current round. After a normal end it is replaced by the URI read back from
     * the request.
     */
    private FreenetURI           currentKey  = null;
    /**
     * Set by a CollisionEvent, and cleared by startInsert and before the final round.
     */
    private boolean              keyAlreadyExists = false;

    /**
     * When true, the worker deletes the data bucket's file when done.
     */
    private boolean              freeDataBucket = false;
    private boolean              freeMetaDataBucket = false;

    /**
     * newURI is the final target URI; newURICHK is the CHK from the redirect round.
     */
    private FreenetURI           newURI = null;
    private FreenetURI           newURICHK = null;

    private boolean              autoRedirect = false;

	private boolean              allowExistingURIs = true;

	private boolean uriExisted = true;
	private boolean chkExisted = true;

    }
