package relentless.gj.client;

import Freenet.FieldSet;
import Freenet.Params;
import Freenet.client.ClientEvent;
import Freenet.client.ClientEventListener;
import Freenet.client.ClientFactory;
import Freenet.client.ClientKey;
import Freenet.client.ClientUtil;
import Freenet.client.DataRequest;
import Freenet.client.FreenetURI;
import Freenet.client.Request;
import Freenet.client.SimpleEventProducer;
import Freenet.client.events.ErrorEvent;
import Freenet.client.events.ExceptionEvent;
import Freenet.client.events.NoReplyEvent;
import Freenet.client.events.RequestCompleteEvent;
import Freenet.client.events.RequestFailedEvent;
import Freenet.client.events.RestartedEvent;
import Freenet.client.events.SegmentCompleteEvent;
import Freenet.client.events.StateReachedEvent;
import Freenet.client.events.TransferStartedEvent;
import Freenet.client.events.TransferedEvent;
import Freenet.support.Bucket;
import Freenet.support.FileBucket;
import Freenet.support.io.ReadInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.EventListener;
import java.util.EventObject;

import relentless.gj.util.EventDispatcher;
import relentless.gj.util.EventFirer;

/** RequestSlave works with the client library to run GET requests
 *  (with data saved to a file or copied to buckets) and redirect checks
 *  on a worker thread, reporting progress to RequestSlaveListeners.
 *
 *  No attempt is made to hidden details of the client interface library.
 *
 */
public class RequestSlave extends SlaveBase {

    public RequestSlave(ClientFactory clientFactory, Params params) {
        super(clientFactory, params);
        clientEventListener = new RequestClientEventListenerImpl();
        task = new RequestRunnableImpl();
        dispatcher = new EventDispatcher(new EventFirerImpl());
        // Starting in REQUEST_COMPLETE makes getExitStatus return 2 before any request has run.
        state = REQUEST_COMPLETE;
    }

    /** Start a CHK redirect check.
     *  @param uri the URI to check
     *  @param haltCHKURI the CHK URI to check against
     *  @param htl hops to live for the request
     *  @param extraData extraData included in dispatched events
     *
     */
    public synchronized void startRedirectCheck(String uri, String haltCHKURI,
                                                int htl,
                                                Object extraData)
    throws MalformedURLException {
        startRequest(uri, haltCHKURI, null, null, null, htl, extraData);
    }

    public synchronized void startRequest(String uri, int htl,
                                          String outputFileName,
                                          Object extraData)
    throws MalformedURLException {
        if (outputFileName == null) {
            throw new IllegalArgumentException("outputFileName == null");
        }

        startRequest(uri, null, null, null, outputFileName, htl,
                     extraData);
    }

    public synchronized void startRequest(String uri, int htl,
                                          Bucket dataOut, Bucket metaDataOut,
                                          Object extraData)
    throws MalformedURLException {
        startRequest(uri, null, dataOut, metaDataOut, null, htl, extraData);
    }

    /** Return the URI used in the current (or most recent) request. */
    public final String getURI() {
        return originalURI;
    }

    public final String getFileName() {
        return fileName;
    }

    /** Return the redirect CHK from the most recent redirect check. */
    public final String getRedirectCHK() {
        return redirectCHK;
    }

    /** Return the mimetype from the most recent request. */
    public final String getMimeType() {
        return mimeType;
    }

    /** Return exit status from last request. */
    public final synchronized int getExitStatus() {
        // 1 means a request is still in progress; 2 means completed, 3 means failed.
        switch (state) {
            case REQUEST_COMPLETE:
                return 2;
            case REQUEST_FAILED:
                return 3;
            default:
                return 1;
        }
    }

    /** Not implemented; always throws. */
    public void abort() {
        throw new RuntimeException("RequestSlave.abort -- NOT IMPLEMENTED. Sorry :(");
    }

    /** Set auto redirect mode. When set Slave will follow redirects
     *  until it finds data, an error, too many redirects,
     *  or a redirect that matches the target CHK specified for the
     *  most recent redirect check.
     *
     *  Not threadsafe  */
    public final void setAutoRedirect(boolean autoRedirect) {
        this.autoRedirect = autoRedirect;
    }

    /** Set maximum byte counts. Values <= 0 mean no limit.
     *
     *  Not threadsafe  */
    public final void setMaxBytes(long maxCombinedDataLength) {
        this.maxCombinedDataLength = maxCombinedDataLength;
    }
    /** Check for maxCombinedDataLength.
     *
     *  Call after REQUEST_COMPLETE or REQUEST_FAILED.
     *  Use to check whether setMaxBytes limit was exceeded.
     *
     *  Not threadsafe  */
    public final boolean getMaxBytesExceeded() {
        return maxCombinedDataLengthExceeded;
    }

    /** Set whether to overwrite existing files.
     *
     *  Not threadsafe  */
    public final void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /** Set mode to abort request after the final redirect.
     *
     *  Not threadsafe  */
    public final void setAbortAfterFinalRedirect(boolean abortAfterFinalRedirect) {
        this.abortAfterFinalRedirect = abortAfterFinalRedirect;
    }

    /** Subscribe to RequestSlave events.
     *
     *  Request state and exit code are reported.
     *
     *  Threadsafe  */
    public final void addRequestSlaveListener(RequestSlaveListener listener) {
        dispatcher.addListener(listener);
    }

    /** Unsubscribe from RequestSlave events.
     *
     *  Threadsafe  */
    public final void removeRequestSlaveListener(RequestSlaveListener listener) {
        dispatcher.removeListener(listener);
    }


    /** Return human readable name for state. */
    public static final String stateToString(int state) {
        switch (state) {
            case WAITING_FOR_TRANSFER:
                return "WAITING_FOR_TRANSFER";
            case WAITING_FOR_META_DATA:
                return "WAITING_FOR_META_DATA";
            case WAITING_FOR_DATA:
                return "WAITING_FOR_DATA";
            case WAITING_FOR_TRANSFER_COMPLETE:
                return "WAITING_FOR_TRANSFER_COMPLETE";
            case REQUEST_COMPLETING:
                return "REQUEST_COMPLETING";
            case REQUEST_COMPLETE:
                return "REQUEST_COMPLETE";
            case REQUEST_FAILING:
                return "REQUEST_FAILING";
            case REQUEST_FAILED:
                return "REQUEST_FAILED";
            case REQUEST_REDIRECTED:
                return "REQUEST_REDIRECTED";
            default:
                // The numeric value is included for states outside 10..18.
                return "UNKNOWN_STATE: " + state;
        }
    }

    /** Redirection levels allowed when following redirects. */
    // SHOULD BE CONFIGURABLE
    public static final int MAX_REDIRECTS = 25;

    /** In the process of starting a request. */
    public static final int WAITING_FOR_TRANSFER = 10;
    /** Metadata segment is being transferred. */
    public static final int WAITING_FOR_META_DATA = 11;
    /** File segment is being transferred. */
    public static final int WAITING_FOR_DATA = 12;
    /** Waiting for the transfer to complete. */
    public static final int WAITING_FOR_TRANSFER_COMPLETE = 13;
    /** Successfully retrieved the requested data. */
    public static final int REQUEST_COMPLETING = 14;
    /** Successfully retrieved the requested data. */
    public static final int REQUEST_COMPLETE = 15;
    /** Exited in error condition. */
    public static final int REQUEST_FAILING = 16;
    /** Exited in error condition. */
    public static final int REQUEST_FAILED = 17;
    /** A redirect was found. */
    public static final int REQUEST_REDIRECTED = 18;


    // input parameters
    private String originalURI = null;
    /** Keep track of last CHK found. Non-CHK redirects are not returned. */
    private String redirectCHK = null;

    private String fileName = null;
    private boolean overwrite = true;

    private String currentURI = null;
    private ClientKey currentKey = null;
    private FreenetURI haltCHK = null;
    private boolean skippedDownload = false;
    private String mimeType = null;

    private Bucket dataOut = null;
    private Bucket metaDataOut = null;

    // status information variables
    private long totalLength = 0;
    private long dataLength = 0;
    private long metaDataLength = 0;
    private long bytesTransferred = 0;
    private long transferStartTimeMs = -1;
    /** Average file transfer bytes per second. Updated on each transfered event. */
    private int bytesPerSecond = -1;

    private long maxCombinedDataLength = 0;
    private boolean maxCombinedDataLengthExceeded = false;
    private boolean abortAfterFinalRedirect = false;

    /** True if any key data has been seen. */
    private boolean sawData = false;

    /** Flag controlling auto redirection. */
    private boolean autoRedirect = true;
    private int nRedirects = 0;


    synchronized EventObject makeStatusEvent() {
        // The reported size is dataLength plus metaDataLength, not totalLength.
        return new RequestStatusEvent(this, state, getExitStatus(),
                                      (dataLength + metaDataLength),
                                      bytesTransferred, bytesPerSecond,
                                      extraData);
    }

    /** Implementation of EventFirer for RequestSlave. */
    static class EventFirerImpl implements EventFirer {
        public final boolean fireEvent(EventListener l, EventObject evt) {
            // The cast assumes every registered listener is a RequestSlaveListener. Any other
            // event type returns false.
            if (evt instanceof RequestStatusEvent) {
                ((RequestSlaveListener) l).requestStatus((RequestStatusEvent) evt);
            }
            else if (evt instanceof SlaveRestartedEvent) {
                ((RequestSlaveListener) l).restarted((SlaveRestartedEvent) evt);
            }
            else {
                return false;
            }
            return true;
        }
    }

    /** Start an asynchronous request.
     *
     *  Throws if a previous request is still being processed. */
    void startRequest(String currentURI_, String haltCHKURI,
                      Bucket dataOut, Bucket metaDataOut, String fileName,
                      int htl, Object extraData) throws MalformedURLException {

        synchronized (this) {
            // Only one request at a time; slaveThread is cleared only at the end of run or when
            // setup fails.
            if (slaveThread != null) {
                throw new RuntimeException("RequestSlave.startRequest(0) -- Still processing previous request!");
            }

            try {
                // The thread is created under the lock but started only after the lock is released
                // (below), so run sees every field already set.
                slaveThread = new Thread(task, "RequestSlave task:" + currentURI_);
                this.extraData = extraData;

                this.htl = htl;
                this.dataOut = dataOut;
                this.metaDataOut = metaDataOut;

                currentURI = currentURI_;
                // keep the original for reference
                originalURI = currentURI;

                // lookup any MSK in the currentURI
                if (ClientUtil.isMSK(currentURI)) {
                    currentURI = ClientUtil.lookupMSK(currentURI_, params);
                }

                haltCHK = null;
                skippedDownload = false;
                if (haltCHKURI != null) {
                    // A redirect check only follows the chain. skippedDownload keeps the data file
                    // from ever being moved, and a set haltCHK, like abortAfterFinalRedirect, stops
                    // the transfer once a non-redirect key is reached.
                    haltCHK = new FreenetURI(haltCHKURI);

                    if (!haltCHK.getKeyType().equals("CHK")) {
                        throw new IllegalArgumentException(
                            "Non-CHK values not allowed for redirectCHKURI.");
                    }

                    skippedDownload = true;
                }
                this.fileName = fileName;

                // clear event lists
                exceptions.removeAllElements();

                // reset event info
                dataLength = 0;
                totalLength = 0;
                maxCombinedDataLengthExceeded = false;
                bytesTransferred = 0;
                transferStartTimeMs = -1;
                bytesPerSecond = -1;
                metaDataLength = 0;

                clientLibraryFinished = false;

                nRedirects = 0;

                // A malformed URI throws MalformedURLException here and is caught below as a setup
                // failure.
                currentKey = ClientUtil.getKeyFromURI(new FreenetURI(currentURI));

                // the slave creates its own temp buckets; the results are
                // moved or copied out when the request finishes
                data = new FileBucket(SlaveBase.makeTempFile());
                metaData = new FileBucket(SlaveBase.makeTempFile());

                sawData = false;
                mimeType = null;

                // Set last, after everything else has been set up.
                state = WAITING_FOR_TRANSFER;
            }
            catch (MalformedURLException e) {
                // Clearing slaveThread lets a later startRequest proceed after a setup failure;
                // the unstarted thread is dropped.
                slaveThread = null;
                setState(REQUEST_FAILED);
                throw e;
            }
            catch (RuntimeException e) {
                slaveThread = null;
                setState(REQUEST_FAILED);
                throw e;
            }
        }

        slaveThread.start();
    }


    /** Runnable for the request thread.
     *
     *  Works like a state machine that handles redirects, signals completion
     *  and cleans up the temp files.
     * */
    class RequestRunnableImpl implements Runnable {
        public void run() {

            // Only a non-empty existing file blocks the request when overwrite is off; an empty
            // file is replaced.
            if (fileName != null) {
                File outputFile = new File(fileName);
                if (outputFile.exists() && outputFile.length() > 0 && !overwrite) {
                    System.err.println("RequestSlave.RunnableImpl.run -- FAILED, file already exists!");
                    EventObject evt = null;

                    // Events are built under the lock and fired outside it, the same pattern used
                    // throughout, so listeners are never called while this monitor is held.
                    synchronized (RequestSlave.this) {
                        slaveThread = null;
                        evt = setState(REQUEST_FAILED);
                    }

                    fire(evt);

                    return;
                }
            }

            try {
                // Do the initial request.
                // Note: the listener is registered before each request is
                //       performed.
                requestToken = new DataRequest(htl, currentKey.getURI(), metaData, data);

                // Perform the request and follow redirects until it
                // completes or fails.
                outer: while (true) {
                    ((SimpleEventProducer) requestToken).addEventListener(clientEventListener);

                    performRequest(requestToken);
                    // Reaching an end state doesn't mean the client library has stopped delivering
                    // events. clientLibraryFinished is set only by handleStateReachedEvent, on
                    // the final states Request.DONE or Request.FAILED.
                    waitForClientLibraryFinished();

                    switch (state) {

                        case REQUEST_REDIRECTED: {
                            // Watch out for multiple registrations!
                            ((SimpleEventProducer) requestToken).removeEventListener(clientEventListener);

                            if (!autoRedirect) {
                                fire(setState(REQUEST_COMPLETING));
                                break outer;
                            }
                            // nRedirects is counted in getRedirect, so at most MAX_REDIRECTS (25)
                            // hops are followed; a 26th redirect fails the request.
                            if (nRedirects >= MAX_REDIRECTS) {
                                System.err.println("RequestSlave.RunnableImpl -- failing! Too many redirects.");

                                fire(setState(REQUEST_FAILING));
                                break outer;
                            }

                            requestToken = getRedirect();
                            // getRedirect returns null both for a finished chain (Mapfile, or halt
                            // CHK reached) and for a bad redirect. The state tells them apart, so
                            // it must be checked before the null test.
                            if (state == REQUEST_COMPLETING) {
                                // Done. The redirect chain ended.
                                break outer;
                            }

                            if (requestToken == null) {
                                System.err.println("RequestSlave.RunnableImpl -- failing! bad redirect");

                                // Not a working redirect
                                fire(setState(REQUEST_FAILING));
                                break outer;
                            }

                            // Continue with redirect
                            break;
                        }

                        case REQUEST_COMPLETING: {
                            // Done.
                            break outer;
                        }

                        case REQUEST_FAILING: {
                            // The problem has already been reported. Just
                            // finalize.
                            break outer;
                        }

                        default: {
                            break outer;
                        }
                    }
                }
            }
            catch (IOException e) {
                System.err.println("RequestSlave.RunnableImpl -- " +
                                   "UNEXPECTED EXCEPTION: " +
                                   e.toString());
                e.printStackTrace();

                exceptions.push(e);
                fire(setState(REQUEST_FAILING));
            }
            finally {
                if (requestToken != null) {
                    ((SimpleEventProducer) requestToken).removeEventListener(clientEventListener);
                }
                requestToken = null;

                try {
                    // copy to the output buckets on success, then move or
                    // delete the temp files
                    if (dumpingToBuckets() &&
                        state == REQUEST_COMPLETING) {
                        copyBucket(data, dataOut);
                        copyBucket(metaData, metaDataOut);
                    }
                    // sawData is set only just before an abort is thrown, so the temp data file is
                    // moved to fileName only when the transfer ran to completion without being cut
                    // short. It is never moved when output goes to buckets.
                    cleanUpFiles(state == REQUEST_COMPLETING &&
                                 !sawData &&
                                 !dumpingToBuckets() );
                }
                catch (IOException e) {
                    System.err.println(
                        "RequestSlave.RunnableImpl -- " +
                        "UNEXPECTED EXCEPTION(1): " + e.toString());

                    // A failed copy or rename turns a completing request into a failed one below.
                    exceptions.push(e);
                    fire(setState(REQUEST_FAILING));
                }

                // No longer needed
                data = null;
                metaData = null;

                EventObject evt = null;

                synchronized (RequestSlave.this) {
                    // Data was seen only when an abort was deliberately thrown at the final data,
                    // so a plain fetch counts as success here. Redirect checks (haltCHK set) are
                    // excluded and keep whatever state their redirect chain produced.
                    if (sawData && haltCHK == null) {
                        // Never return an error when we found data.
                        state = REQUEST_COMPLETING;
                    }
                    slaveThread = null;

                    if (state == REQUEST_COMPLETING) {
                        evt = setState(REQUEST_COMPLETE);
                    }
                    else {
                        evt = setState(REQUEST_FAILED);
                    }
                }

                fire(evt);
            }
        }
    }

    /** Delete the metadata temp file and move or delete the data temp file. */
    private void cleanUpFiles(boolean move) throws IOException {
        // The metadata temp file is always deleted. A failed delete is only logged.
        if (metaData != null) {
            File metaDataFile = ((FileBucket) metaData).getFile();
            if (metaDataFile.exists()) {
                boolean deleted = metaDataFile.delete();
                if (!deleted) {
                    System.err.println("RequestSlave.cleanUpFiles -- couldn't remove: " +
                                       metaDataFile.toString());
                }
            }
        }

        if (data != null) {
            File localFile = ((FileBucket) data).getFile();

            // Only move if data was successfully downloaded to the temp
            // directory and 'move' is true.
            if (localFile.exists() && move &&
                !skippedDownload && fileName != null) {
                // File.renameTo can fail, for example across file systems. The IOException ends
                // the request as REQUEST_FAILED.
                boolean success = localFile.renameTo(new File(fileName));

                if (!success) {
                    System.err.println("RequestSlave.cleanUpFiles -- couldn't write: " + fileName);

                    throw new IOException("Couldn't rename temp file to: " + fileName);
                }

            }
            else if (localFile.exists()) {
                // No luck downloading or don't want the file?
                boolean deleted = localFile.delete();
                if (!deleted) {
                    System.err.println("RequestSlave.cleanUpFiles -- couldn't remove: " +
                                       localFile.toString());
                }
            }
        }

    }

    private final boolean dumpingToBuckets() {
        return dataOut != null || metaDataOut != null;
    }

    /** Copy contents of a Bucket to another Bucket. */
    private final void copyBucket(Bucket in, Bucket out)
    throws IOException {
        if (out == null) {
            return;
        }

        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            inStream = in.getInputStream();
            outStream = out.getOutputStream();
            // The data is copied in 1 KiB chunks. An empty input writes nothing, though the output
            // stream is still opened.
            byte[] buf = new byte[1024];
            for (int i = inStream.read(buf); i != -1; i=inStream.read(buf)) {
                outStream.write(buf, 0, i);
            }
        }
        catch (IOException e) {
            // Both streams are closed quietly and nulled so the finally block won't close them
            // again, then the original exception is rethrown.
            closeIgnoringE(inStream);
            inStream = null;
            closeIgnoringE(outStream);
            outStream = null;

            throw e;
        }
        finally {
            // The nested finally closes the output stream even when closing the input stream
            // throws.
            try {
                if (inStream != null) {
                    inStream.close();
                }
            }
            catch (IOException e) {
                closeIgnoringE(outStream);
                outStream = null;
                throw e;
            }
            finally {
                if (outStream != null) {
                    outStream.close();
                }
            }
        }
    }

    /** Closes stream, ignoring IOException. */
    private static final void closeIgnoringE(InputStream in) {
        if (in == null) {
            return;
        }

        try {
            in.close();
        }
        catch (IOException e) {
            System.err.println("RequestSlave.closeIgnoringE -- ignored: " + e);
        }
    }

    /** Closes stream, ignoring IOException. */
    private static final void closeIgnoringE(OutputStream out) {
        if (out == null) {
            return;
        }

        try {
            out.close();
        }
        catch (IOException e) {
            System.err.println("RequestSlave.closeIgnoringE -- ignored: " + e);
        }
    }


    /** Follow the redirect in the meta-data file and reset all other files. */
    private DataRequest getRedirect() throws IOException {
        // Every attempt is counted, including ones that turn out to be bad redirects.
        ++nRedirects;
        ReadInputStream metaDataIn = null;
        // Cleared first, so any metadata that is not a usable Redirect leaves currentURI null and
        // ends in a null return.
        currentURI = null;
        currentKey = null;
        try {

            metaDataIn = new ReadInputStream(metaData.getInputStream());
            // The first metadata line selects the handling: "Redirect", "Mapfile", or anything
            // else, which is treated as no redirect.
            String line = metaDataIn.readTo('\n', '\r');

            if (line.equals("Redirect")) {
                FieldSet fields = new FieldSet();
                // The field block is parsed first, then the next line holds the target URI.
                fields.parseFields(metaDataIn);

                line = metaDataIn.readTo('\n', '\r');
                FreenetURI redirectURI = new FreenetURI(line);

                String timeBase = fields.get("baseline");
                String timeOffset = fields.get("increment");
                // A date-based redirect needs both baseline and increment; with only one of them
                // the URI is used unchanged.
                if ((timeBase != null) && (timeOffset != null)) {
                    redirectURI = ClientUtil.dateURI(redirectURI, timeBase, timeOffset);
                }

                boolean redirectToCHK = redirectURI.getKeyType().equals("CHK");

                currentURI = redirectURI.toString();

                if (redirectToCHK) {
                    // Records the most recent CHK in the chain; a non-CHK hop clears it.
                    redirectCHK = currentURI;

                    // Was the requested halt CHK reached?
                    if (haltCHK != null && haltCHK.equals(redirectURI)) {
                        // Yes -- Done
                        metaDataIn.close();
                        metaDataIn = null;

                        fire(setState(REQUEST_COMPLETING));

                        return null;
                    }
                }
                else {
                    redirectCHK = null;
                }
            }
            else if (line.equals("Mapfile")) {
                metaDataIn.close();
                metaDataIn = null;

                fire(setState(REQUEST_COMPLETING));

                return null;
            }
        }
        finally {
            if (metaDataIn != null) {
                try {
                    metaDataIn.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }

        if (currentURI == null) {
            return null;
        }

        currentKey = ClientUtil.getKeyFromURI(new FreenetURI(currentURI));
        if (currentKey == null) {
            return null;
        }

        // The same temp buckets are reused for the next hop, so they are rewritten rather than
        // recreated.
        data.resetWrite();
        metaData.resetWrite();

        // BEGIN: reset all data -- maybe should  move to separate method
        //
        // clear event lists
        exceptions.removeAllElements();

        // reset event info
        dataLength = 0;
        totalLength = 0;
        maxCombinedDataLengthExceeded = false;
        bytesTransferred = 0;
        transferStartTimeMs = -1;
        bytesPerSecond = -1;
        metaDataLength = 0;

        clientLibraryFinished = false;

        sawData = false;
        mimeType = null;
        // END: reset all data

        return new DataRequest(htl, currentKey.getURI(), metaData, data);
    }


    /** Execute the request and wait until it completes, fails or is redirected. */
    private void performRequest(Request requestToken) throws IOException {

        synchronized (this) {
            // Reset before execute so that a REQUEST_REDIRECTED left by the previous hop can't
            // satisfy the wait loop below at once.
            state = WAITING_FOR_TRANSFER;
        }

        clientFactory.obtainClient(requestToken).execute();

        synchronized (this) {
            // Loops to survive spurious wakeups. Interrupts are swallowed, so only one of the
            // three end states lets this return.
            while (state != REQUEST_COMPLETING && state != REQUEST_FAILING && state != REQUEST_REDIRECTED) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }


    /** Request event listener. */
    class RequestClientEventListenerImpl implements ClientEventListener {
        public void receive(ClientEvent e) {
            if (e instanceof StateReachedEvent) {
                int stateReached = ((StateReachedEvent) e).getState();

                // Only the finished states matter here.
                if (stateReached == Request.DONE || stateReached == Request.FAILED) {
                    handleStateReachedEvent((StateReachedEvent) e);
                }
            }
            else if (e instanceof TransferStartedEvent) {
                handleTransferStartedEvent((TransferStartedEvent) e);
            }
            else if (e instanceof TransferedEvent) {
                handleTransferedEvent((TransferedEvent) e);
            }
            else if (e instanceof SegmentCompleteEvent) {
                handleSegmentCompleteEvent((SegmentCompleteEvent) e);
            }
            else if (e instanceof RestartedEvent) {
                handleRestartedEvent((RestartedEvent) e);
            }
            else if (e instanceof RequestCompleteEvent) {
                handleRequestCompleteEvent((RequestCompleteEvent) e);
            }
            else if (e instanceof RequestFailedEvent) {
                handleRequestFailedEvent((RequestFailedEvent) e);
            }
            else if (e instanceof NoReplyEvent) {
                handleNoReplyEvent((NoReplyEvent) e);
            }
            else if (e instanceof ExceptionEvent) {
                handleExceptionEvent((ExceptionEvent) e);
            }
            else if (e instanceof ErrorEvent) {
                handleErrorEvent((ErrorEvent) e);
            }
        }
    }

    /** Marks the client library as finished on a final state. */
    private final synchronized void handleStateReachedEvent(StateReachedEvent evt) {
        int stateReached = evt.getState();
        if (stateReached == Request.DONE || stateReached == Request.FAILED) {
            clientLibraryFinished = true;
            notifyAll();
        }
    }

    /** Record the sizes and move to the next state. */
    private final void handleTransferStartedEvent(TransferStartedEvent evt) {

        EventObject stateEvt = null;

        synchronized (this) {
            dataLength = evt.getDataLength();
            metaDataLength = evt.getMetadataLength();
            totalLength = evt.getLength();

            // The limit is tested against the announced total before any data arrives; a limit <=
            // 0 disables it. With max 1000000 and total 1500000, the flag is set and the request
            // is aborted.
            if (maxCombinedDataLength > 0 && totalLength > maxCombinedDataLength) {
                maxCombinedDataLengthExceeded = true;

                throw new RuntimeException("Aborting request: maxCombinedDataLength exceeded! (HACK)");
            }

            transferStartTimeMs = System.currentTimeMillis();

            // A key with neither data nor metadata can't be used and fails at once.
            if (dataLength == 0 && metaDataLength == 0) {
                System.err.println("RequestSlave.handleTransferStartedEvent -- failing!");

                stateEvt = setState(REQUEST_FAILING);
            }
            else if (metaDataLength > 0) {
                // Metadata present. Defer rest of processing until segment transfer.
                stateEvt = setState(WAITING_FOR_META_DATA);
            }
            else {
                // Not a redirect, no need to wait for segment
                if (abortAfterFinalRedirect || haltCHK != null) {
                    // ignore the race condition; we know we're going to abort

                    sawData = true;

                    // Throwing here is how the transfer is stopped once the final, non-redirect
                    // key is reached. sawData is set first so that handleExceptionEvent and the
                    // end of run report completion rather than failure.
                    throw new RuntimeException("Aborting request: forgive me for this hack!");
                }

                // 0 rather than -1 marks the data transfer as started.
                bytesPerSecond = 0;

                stateEvt = setState(WAITING_FOR_TRANSFER_COMPLETE);
            }
        }

        fire(stateEvt);
    }

    /** Update bytesTransferred and bytesPerSecond. */
    private final void handleTransferedEvent(TransferedEvent evt) {
        EventObject refreshEvt = null;

        // Status event only fired in WAITING_FOR_TRANSFER_COMPLETE
        synchronized (this) {
            // Progress is recorded in every state, but status events are built only while the data
            // is transferring.
            bytesTransferred = evt.getProgress();
            if (state == WAITING_FOR_TRANSFER_COMPLETE) {
                // Playing with fire here.
                // System.currentTimeMillis() may be adjusted when the
                // clock is reset.
                long now = System.currentTimeMillis();
                if (now > transferStartTimeMs) {
                    // For example, 50000 bytes after 2000 ms gives 1000 * 50000 / 2000 = 25000
                    // bytes per second.
                    bytesPerSecond = (int)(1000 * bytesTransferred / (now - transferStartTimeMs));
                }
                else {
                    // HACK - the clock went backwards. Measure the elapsed
                    //        time as if it wrapped around.
                    long numerator = Long.MAX_VALUE - transferStartTimeMs + 1 +
                                     now;

                    bytesPerSecond = (int)(1000 * bytesTransferred / numerator);
                }

                refreshEvt = makeStatusEvent();
            }
        }

        fire(refreshEvt);
    }

    /** Called after file or metadata fully downloaded. */
    private final void handleSegmentCompleteEvent(SegmentCompleteEvent evt) {
        EventObject refreshEvt = null;
        synchronized (this) {
            if (state == WAITING_FOR_META_DATA) {
                // Metadata with no data is treated as a redirect; the run loop then parses it in
                // getRedirect.
                if (dataLength == 0) {
                    // Metadata only: treat as a redirect.
                    refreshEvt = setState(REQUEST_REDIRECTED);
                }
                else {
                    InputStream in = null;
                    mimeType = null;
                    try  {
                        in = metaData.getInputStream();
                        if (in != null) {
                            // mimeType stays null when the metadata has no Content-Type field.
                            FieldSet fields = new FieldSet(new ReadInputStream(in));
                            // SHOULD BE SYMBOLIC CONSTANT
                            mimeType = fields.get("Content-Type");
                            // Could throw IOException
                            in.close();
                            in = null;
                        }

                        if (abortAfterFinalRedirect || haltCHK != null) {
                            // ignore the race condition; we know we're going to abort

                            sawData = true;

                            // Same abort as in handleTransferStartedEvent, but taken after the
                            // metadata was read, so mimeType is already recorded when the request
                            // stops.
                            throw new RuntimeException("Aborting request: forgive me for this hack!");
                        }

                        bytesPerSecond = 0;

                        refreshEvt = setState(WAITING_FOR_TRANSFER_COMPLETE);
                    }
                    catch (IOException e) {
                        exceptions.push(e);

                        System.err.println("RequestSlave.handleSegmentCompleteEvent -- failing! ioexception");

                        // The metadata couldn't be read; fail.
                        if (in != null) {
                            try {
                                in.close();
                            }
                            catch (IOException e2) {
                                // ignore
                            }
                        }
                        refreshEvt = setState(REQUEST_FAILING);
                    }
                }
            }
            else if (state == WAITING_FOR_TRANSFER_COMPLETE ||
                     state == REQUEST_REDIRECTED) {
                // noop
            }
            else {
                // Any other state means the events arrived out of the expected order, so the
                // request fails.
                System.err.println("RequestSlave.handleSegmentCompleteEvent -- failing! " +
                                   "assertion failure: " + stateToString(state));

                refreshEvt = setState(REQUEST_FAILING);
            }
        }

        fire(refreshEvt);
    }

    /** Re-fire event to allow outer levels to know. */
    private final void handleRestartedEvent(RestartedEvent evt) {

        SlaveRestartedEvent newEVT = null;

        synchronized (this) {
            // Built under the lock so extraData is read consistently with the request it belongs
            // to.
            newEVT = new SlaveRestartedEvent(this, evt, extraData);
        }

        fire(newEVT);
    }

    /** Just set a new state.
     *
     *  State should already be WAITING_FOR_TRANSFER_COMPLETE. */
    private final void handleRequestCompleteEvent(RequestCompleteEvent evt) {
        EventObject refreshEvt = null;

        synchronized (this) {
            // The expected path: data was transferring and is now complete.
            if (state == WAITING_FOR_TRANSFER_COMPLETE) {
                refreshEvt = setState(REQUEST_COMPLETING);
            }
            else if (state == REQUEST_REDIRECTED) {
                // Already reported as a redirect.
                //
                // no-op
            }
            else {
                System.err.println("RequestSlave.handleRequestCompleteEvent -- failing! " +
                                   "assertion failure");

                refreshEvt = setState(REQUEST_FAILING);
            }
        }

        fire(refreshEvt);
    }

    /** No node replied; fail the request. */
    private final void handleNoReplyEvent(NoReplyEvent evt) {
        System.err.println("RequestSlave.handleNoReplyEvent -- failing!");

        fire(setState(REQUEST_FAILING));
    }

    /** The request failed; fail the request. */
    private final void handleRequestFailedEvent(RequestFailedEvent evt) {
        fire(setState(REQUEST_FAILING));
    }

    /** An error occurred; fail the request. */
    private final void handleErrorEvent(ErrorEvent evt) {
        fire(setState(REQUEST_FAILING));
    }

    /** Unused TransferedEvent subclass. */
    static class TransferedEventDescendant extends TransferedEvent {
        private final RequestSlave slave;
        public TransferedEventDescendant(RequestSlave slave, TransferedEvent evt) {
            super(evt.getProgress());
            this.slave = slave;
        }
    }

    /** Completes the request if data was already seen by a plain fetch, otherwise records
     *  the exception and fails the request.
     */
    private final void handleExceptionEvent(ExceptionEvent evt) {

        EventObject stateFailEvt = null;

        synchronized (this) {
            // An exception after data was seen, including the deliberate abort throws, is treated
            // as success, except in a redirect check (haltCHK set), where data short of the halt
            // CHK means the key holds other content.
            if (sawData && haltCHK == null) {
                // Success
                stateFailEvt = setState(REQUEST_COMPLETING);
            }
            else {
                try {
                    // rethrow recovers the wrapped exception so that it can be pushed onto the
                    // exceptions stack.
                    evt.rethrow();
                }
                catch (Exception e) {
                    System.err.println("RequestSlave.handleExceptionEvent -- exception:" + e);

                    e.printStackTrace();

                    exceptions.push(e);
                }

                System.err.println("RequestSlave.handleExceptionEvent -- failing!");

                stateFailEvt = setState(REQUEST_FAILING);
            }
        }

        fire(stateFailEvt);
    }
}
