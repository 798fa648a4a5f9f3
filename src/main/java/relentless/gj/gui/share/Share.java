/*
 * Runs a Swing desktop tool that imports a folder of MP3s, reads their ID3 tags into a table, and
 * inserts the chosen files into a Freenet node together with a generated HTML index, an optional
 * M3U playlist and an MSK map file stored under the user's SSK; afterwards it can post the
 * collection URI to a key server. run loads share.ini, builds the dialogs and wires their
 * handlers. onInsert validates and confirms, then startInserting runs prepareToInsert on a
 * background thread, which queues tasks on a BatchInserter. Listener callbacks decrement taskCount
 * and, when it reaches zero, move insertState from the MP3 stage through makeChkList,
 * insertPlayList and insertMsk to finishInserting, which hides the inserting dialog so
 * startInserting can read the outcome. Keys from earlier inserts stay cached in the table rows and
 * in indexCHK and playListCHK, so rows and an unchanged index that already have keys are not
 * queued again until a new import clears them.
 */
package relentless.gj.gui.share;

import Freenet.Address;
import Freenet.BadAddressException;
import Freenet.Core;
import Freenet.Params;
import Freenet.client.ClientCore;
import Freenet.client.ClientSVK;
import Freenet.client.ClientUtil;
import Freenet.client.FNPClient;
import Freenet.crypt.Yarrow;
import Freenet.support.StandardLogger;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import relentless.gj.client.InsertSlave;
import relentless.gj.client.SlaveBase;
import relentless.gj.client.batch.BatchBase;
import relentless.gj.client.batch.BatchInsertFailedEvent;
import relentless.gj.client.batch.BatchInsertRestartedEvent;
import relentless.gj.client.batch.BatchInsertStatusEvent;
import relentless.gj.client.batch.BatchInsertSucceededEvent;
import relentless.gj.client.batch.BatchInserter;
import relentless.gj.client.batch.BatchInserterListener;
import relentless.gj.client.batch.InsertTask;
import relentless.gj.util.JFCEventDispatcher;
import relentless.gj.util.Mp3FileUtils;
import relentless.gj.util.TokenTree;

class Share {

    /**
     * Startup sequence: pick the look and feel, load the config, make sure the temp directory
     * exists, build and pack every window, wire the handlers, and set the icon. With a config file
     * the inserter is built before the frame appears. Without one, the frame is shown first and
     * the user must complete the configuration dialog. Any exception that reaches the outer catch
     * ends in crashExit, which shows an error and terminates the process.
     */
    public void run(String[] args) {
        try {

            try {
                // A failure here is not fatal: the catch only logs to stderr, and Swing keeps its
                // default look and feel.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                System.err.println("Share.run -- L&F: " + UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {
                System.err.println("Share.run -- Couldn't get OS dependant L&H, falling back to Metal");
            }

            // True only when a non-empty share.ini was found and parsed. False means params were
            // built from the command-line arguments alone.
            boolean loadedOldConfig = loadConfig(args);

            // An empty tmpDir setting falls back to user.home. If that property is missing as
            // well, the "" default is kept.
            if (configuration.tmpDir.equals("")) {
                configuration.tmpDir = System.getProperty("user.home", "");
            }

            // Created once at startup. onExit removes it again through BatchBase.removeTmpDir.
            BatchInserter.createTmpDir(configuration.tmpDir);

            // make GUI elements
            frmMain = new ShareMainFrame();
            fchChooser = new JFileChooser();
            dlgConfiguration = new ConfigurationDialog(frmMain, fchChooser);
            dlgReadingTags = new ReadingID3TagsDialog(frmMain);
            dlgIgnoredFiles = new IgnoredFilesDialog(frmMain);
            dlgConfirmation = new ConfirmationDialog(frmMain);
            dlgInserting = new InsertingDialog(frmMain);
            dlgInserted = new InsertedDialog(frmMain);
            dlgKeyIndex = new KeyIndexDialog(frmMain);
            dlgAbout = new AboutDialog(frmMain);

            // init FileChooser
            fchChooser = new JFileChooser();

            // Must run after every dialog exists, because it attaches listeners to the main
            // frame's menu items, the Insert button and dlgInserting's Cancel button. It also
            // creates both timers.
            connectEvents();

            // pack GUI's
            frmMain.pack();
            dlgConfiguration.pack();
            dlgReadingTags.pack();
            dlgIgnoredFiles.pack();
            dlgConfirmation.pack();
            dlgInserting.pack();
            dlgInserted.pack();
            dlgKeyIndex.pack();
            dlgAbout.pack();

            try {
                // The icon is looked up on the classpath by resource path. Any failure leaves the
                // frame's default icon and is only logged.
                URL url = ClassLoader.getSystemResource(ICON_SHARE);
                Image img = Toolkit.getDefaultToolkit().getImage(url);

                frmMain.setIconImage(img);
            } catch (Exception ex) {
                System.err.println("Looks like we're stuck with the coffee cup. FIX!!!");
            }

            // With a loaded config, an IOException or IllegalArgumentException from initInserter
            // reaches the outer catch and ends the program through crashExit.
            if (loadedOldConfig)
                initInserter(params);

            // show GUI
            frmMain.setVisible(true);

            // invokeAndWait blocks this thread while the warning and the configuration dialog run
            // on the event dispatch thread, so run returns only after the user has finished with
            // them.
            if (!loadedOldConfig) {

                // Tell user that they should check the config
                // options. 
                SwingUtilities.invokeAndWait(new Runnable() {

                    public void run() {
                        try {

                            JOptionPane.showMessageDialog(
                                    Share.this.frmMain,
                                    MSG_NOCONFIGFILE,
                                    LABEL_NOCONFIGFILE, JOptionPane.WARNING_MESSAGE);

                            // Without a configuration, we'll exit
                            ShareConfiguration newConfig = Share.this.dlgConfiguration
                                    .waitUntilDone(Share.this.configuration);

                            // A null result means the user supplied no configuration, so crashExit
                            // ends the program. Otherwise the new configuration is installed
                            // before initInserter runs, which matters because initInserter builds
                            // the default server address from configuration.port.
                            if (newConfig != null) {

                                Share.this.configuration = newConfig;

                                Share.this.initInserter(Share.this.params);

                            } else {
                                Share.this.crashExit(MSG_MUSTSETPARAMS);
                            }

                        } catch (Exception ex) {
                            System.err.println("Share FAILED: " + ex.toString());
                            ex.printStackTrace();
                            Share.this.crashExit(ex.toString());
                        }
                    }
                });
            }

        } catch (Exception e) {
            System.err.println("Share FAILED: " + e.toString());
            e.printStackTrace();
            crashExit(e.toString());
        }
    }

    /**
     * Posts to the event dispatch thread, so it can be called from any thread. showMessageDialog
     * blocks until the user dismisses it, then the process exits with status 0 regardless of the
     * error.
     */
    void crashExit(final String msg) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                JOptionPane.showMessageDialog(null, msg, LABEL_CRASHEXIT, JOptionPane.ERROR_MESSAGE);

                System.exit(0);
            }
        });
    }

    void initInserter(Params params) throws IOException {

        int logLevel = StandardLogger.priorityOf(params.getParam("logging", "NORMAL"));
        int errLevel = params.getint("verbosity", StandardLogger.SPARSE);
        String log = params.getParam("logFile", "no");

        StandardLogger logger = null;

        // "no", which is also the default, sends the log to stderr. Any other value is used as a
        // file path; failing to open it throws IOException to the caller.
        if (log.equals("no"))
            logger = new StandardLogger(System.err, errLevel, logLevel);
        else
            logger = new StandardLogger(new FileOutputStream(log), errLevel, logLevel);

        int listenPort;

        // 0 is the default when the param is absent.
        listenPort = params.getint("listenPort", 0);

        String serverAddress = params.getParam(
                "serverAddress",
                "tcp/127.0.0.1:" + Integer.toString(configuration.port));

        // Cleared before creation, so releaseInserter sees null if getTCPCore throws.
        cc = null;

        Address addr = null;

        try {
            // Address-parse and port-bind failures are rethrown as IllegalArgumentException with a
            // message the user can act on. In run they reach crashExit.
            cc = ClientUtil.getTCPCore(listenPort, params, logger);
            addr = ClientUtil.getAddress(serverAddress);
        } catch (BadAddressException bae) {
            throw new IllegalArgumentException(
                    "Could not parse address `"
                            + serverAddress
                            + "'.  It should be "
                            + "<host>:<port> or tcp/<host>:<port>");
        } catch (BindException be) {
            throw new IllegalArgumentException(
                    "Could not bind to port "
                            + listenPort
                            + ".  (Remember, users "
                            + "only have access to ports >1024 on most systems.)");
        }

        FNPClient client = new FNPClient(cc, addr);

        // Each call also registers a fresh BatchInserterListenerImpl. That listener is what
        // advances insertState, so without it no insert could ever finish.
        inserter = new BatchInserter(client, params, configuration.nTasks);
        inserter.setEventDispatcher(new JFCEventDispatcher());
        inserter.addBatchInserterListener(new BatchInserterListenerImpl());
    }

    /**
     * Drops the inserter, then stops the client core by clearing its listen flag and closing its
     * listener. Any exception is logged and ignored, and cc is cleared in the finally block either
     * way.
     */
    void releaseInserter() {
        inserter = null;

        try {
            if (cc != null) {
                ((Core) cc).listen = false;
                ((Core) cc).listener.close();
            }
        } catch (Exception e2) {
            System.err.println("Share.releaseInserter -- exception ignored: " + e2.toString());
        } finally {
            cc = null;
        }
    }

    /**
     * Drives the insert state machine. succeeded and failed both decrement taskCount and bump
     * tasksDone before updating the table, and a stage changes only when the last outstanding task
     * of the batch reports. Table rows are themselves the queued tasks, so
     * model.rows.indexOf(task) finds a row's position, and -1 means the index, playlist or map
     * file.
     */
    class BatchInserterListenerImpl implements BatchInserterListener {

        public void succeeded(BatchInsertSucceededEvent event) {

            taskCount--;
            tasksDone++;
            taskSucceeded(event);

            System.err.println("Share.BatchInserterListenerImpl.succeeded -- taskCount: " + taskCount);

            // Stage transitions on the last success. MP3s lead to makeChkList, which queues the
            // playlist or MSK or waits for the index. Playlist and waiting-for-index lead to
            // insertMsk. MSK ends as INSERTED_MSK. FAILING and ABORTING end as FAILED and ABORTED.
            // Example: 3 MP3s plus the index give taskCount 4, and only the fourth success in
            // INSERTING_MP3S moves on.
            if (taskCount == 0) {
                switch (insertState) {
                    case INSERTING_MP3S:
                        ((Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel()).setDirty(false);
                        makeChkList();
                        break;

                    case INSERTING_PLAYLIST:
                        insertMsk();
                        break;

                    case INSERTING_WAITINGFORINDEX:
                        insertMsk();
                        break;

                    case INSERTING_MSK:
                        finishInserting(INSERTED_MSK);
                        break;

                    case INSERTING_FAILING:
                        finishInserting(INSERTING_FAILED);
                        break;

                    case INSERTING_ABORTING:
                        finishInserting(INSERTING_ABORTED);
                        break;

                    default:
                        System.err.println("Share.BatchInserterListenerImpl.succeeded -- BAD STATE: "
                                + insertState);
                }
            }
        }

        /**
         * One failure fails the whole batch. With tasks still outstanding, abortInserting stops
         * the inserter and removes queued tasks from taskCount, and the state becomes FAILING
         * unless the user is already aborting. When the count reaches zero, the batch ends as
         * FAILED, or ABORTED if the user cancelled.
         */
        public void failed(BatchInsertFailedEvent event) {

            taskCount--;
            tasksDone++;
            taskFailed(event);

            System.err.println("Share.BatchInserterListenerImpl.failed -- taskCount: " + taskCount);

            if (taskCount == 0) {
                switch (insertState) {
                    case INSERTING_MP3S:
                    case INSERTING_PLAYLIST:
                    case INSERTING_WAITINGFORINDEX:
                    case INSERTING_MSK:
                    case INSERTING_FAILING:
                        //abort later inserts, make 'FAILED' dialog box.
                        finishInserting(INSERTING_FAILED);
                        break;

                    case INSERTING_ABORTING:
                        //make 'ABORTED' dialog box.
                        finishInserting(INSERTING_ABORTED);
                        break;

                    default:
                        System.err.println("Share.BatchInserterListenerImpl.failed -- BAD STATE: "
                                + insertState);
                }
            } else {  //fail the rest
                abortInserting();
                if (!(insertState == INSERTING_ABORTING || insertState == INSERTING_ABORTED)) {
                    insertState = INSERTING_FAILING;
                    dlgInserting.update(LABEL_STATUSFAILING);
                }
            }
        }

        /**
         * Shows each row's progress label. A key-collision status on the MSK task sets
         * mskKeyCollision, which startInserting uses to choose the collision warning over the
         * generic failure message.
         */
        public void insertStatus(BatchInsertStatusEvent event) {
            System.err.println("Share.BatchInserterListenerImpl.insertStatus -- "
                    + event.getTask().getSourceData());
            System.err.println("Share.BatchInserterListenerImpl.insertStatus -- status: "
                    + statusToString(event.getState()));

            InsertTask task = event.getTask();
            Mp3TableModel model = (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel();
            int idx = model.rows.indexOf(task);

            // Column 4 is the per-row status column. Tasks that are not table rows (the index,
            // playlist and MSK) have no column to update.
            if (idx != -1) {
                model.setValueAt(statusToString(event.getState()), idx, 4);
                frmMain.pnlTable.tblMp3s.repaint();
            } else if (task == mapFile && event.getState() == BatchInserter.STATUS_KEY_COLLISION) {
                System.err.println("Saw MSK key collision!");
                mskKeyCollision = true;
            }

        }

        /**
         * Shows the retry wait in the row's status cell. Example: a wait of 30 gives "Restarted,
         * waiting up to: 30 seconds." Restarts of the index, playlist or map file are only logged.
         */
        public void restarted(BatchInsertRestartedEvent event) {

            System.err.println("Share.BatchInserterListenerImpl.restarted -- "
                    + event.getTask().getSourceData());

            InsertTask task = event.getTask();
            Mp3TableModel model = (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel();
            int idx = model.rows.indexOf(task);

            if (idx != -1) {
                model.setValueAt(
                        LABEL_RESTARTED + event.getWaitTimeSecs() + LABEL_SECONDS,
                        idx,
                        4);
                frmMain.pnlTable.tblMp3s.repaint();
            }
        }

    }

    /**
     * Maps BatchInserter status codes to table labels. Unknown codes yield a fixed marker string
     * instead of throwing.
     */
    String statusToString(int status) {
        switch (status) {
            case BatchInserter.STATUS_STARTING:
                return LABEL_STARTINGINSERT;

            case BatchInserter.STATUS_INSERTING_CHK:
                return LABEL_CHKINSERT;

            case BatchInserter.STATUS_INSERTING:
                return LABEL_INSERTING;

            case BatchInserter.STATUS_KEY_COLLISION:
                return LABEL_KEYCOLLISION;

            case BatchInserter.STATUS_REQUEUED:
                return LABEL_REQUEUED;

            default:
                return "!UNKNOWN status state!";
        }
    }

    /**
     * Updates the progress counts, then stores the task's final URI by object identity. A row gets
     * its CHK, which lets later inserts skip it, while the index, playlist and map file fill
     * indexCHK, playListCHK and mapFileURI. These identity checks match only while finishInserting
     * has not yet cleared the task fields.
     */
    void taskSucceeded(BatchInsertSucceededEvent event) {

        final InsertTask task = event.getTask();

        dlgInserting.update(tasksDone, nTasks);

        System.err.println("Share.taskSucceeded -- " + event.getTask().getSourceData());

        Mp3TableModel model = (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel();
        int idx = model.rows.indexOf(task);

        if (idx != -1) {
            model.getRow(idx).setCHK(event.getFinalURI());
            model.setValueAt(LABEL_INSERTED, idx, 4);
            frmMain.pnlTable.tblMp3s.repaint();
        } else if (task == index) {
            indexCHK = event.getFinalURI();
        } else if (task == playList) {
            playListCHK = event.getFinalURI();
        } else if (task == mapFile) {
            mapFileURI = event.getFinalURI();
        }
    }

    /**
     * Updates the progress counts, logs every exception carried by the event, and marks a failed
     * row in the status column.
     */
    void taskFailed(BatchInsertFailedEvent event) {

        final InsertTask task = event.getTask();

        dlgInserting.update(tasksDone, nTasks);

        System.err.println("Share.taskFailed -- " + event.getTask().getSourceData());

        if (event.getExceptions() != null) {
            System.err.println("------------------------------------------------------------");
            for (int i = 0; i < event.getExceptions().length; i++) {
                System.err.println(event.getExceptions()[i].toString());
            }
            System.err.println("------------------------------------------------------------");
        }

        Mp3TableModel model = (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel();
        int idx = model.rows.indexOf(task);

        if (idx != -1) {
            model.setValueAt(LABEL_INSERT_FAILED, idx, 4);
            frmMain.pnlTable.tblMp3s.repaint();
        } else if (task == index || task == playList || task == mapFile) {
            //index or playList insert failed
            //further action taken in BatchInserterListenerImpl.failed(BatchInsertFailedEvent)
        }
    }

    /**
     * Sleeps the calling thread for ms milliseconds, returning early if interrupted. Its callers
     * are the runnables passed to invokeAndWait, so the pause happens on the event dispatch thread
     * just before inserter.start().
     */
    private void doWaitHack(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex1) {
            //ignore me
        }
    }

    /**
     * Runs on the background thread started by startInserting. The index is rebuilt, and the MP3
     * rows still without CHKs are queued, when there is no indexCHK, the table is dirty, the
     * playlist choice changed, or the title changed. Then one of three start paths is chosen.
     * Example: 5 included rows, 2 with CHKs, dirty table: 3 MP3s and the index are queued,
     * taskCount is 4, and nTasks is 5, or 6 when a playlist is needed.
     */
    void prepareToInsert() {

        File f = null;

        try {

            int nMp3sToInsert = 0;
            // If the index needs no rebuild, taskCount stays 0 here and nothing is queued by this
            // method.
            taskCount = 0;
            tasksDone = 0;
            mskKeyCollision = false;

            final Mp3TableModel model = (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel();

            // index needs to be (re)inserted
            if (indexCHK == null ||
                    model.getDirty() ||
                    frmMain.pnlTable.getMakePlayList() != madePlayListLastTime ||
                    !frmMain.pnlTable.getCollectionTitle().equals(previousCollectionTitle)) {

                System.err.println("Share.prepareToInsert -- indexCHK: " + indexCHK);
                System.err.println("Share.prepareToInsert -- model.getDirty(): "
                        + model.getDirty());
                System.err.println("Share.prepareToInsert -- frmMain.pnlTable.getMakePlayList(): "
                        + frmMain.pnlTable.getMakePlayList());
                System.err.println("Share.prepareToInsert -- madePlayListLastTime: "
                        + madePlayListLastTime);

                // Adding/removing mp3s invalidates current playlist and index CHK's.
                indexCHK = null;
                playListCHK = null;

                Vector tags = new Vector();

                // Only included rows go into the index. Rows that kept a CHK from an earlier
                // insert are not queued again, and each queued row takes the current hops-to-live
                // and retry settings.
                for (int i = 0; i < model.rows.size(); i++) {
                    if (model.getRow(i).getInclude()) {
                        tags.addElement(model.getRow(i).getTag());
                        if (model.getRow(i).getCHK() == null) {
                            model.getRow(i).setHtl(configuration.htl);
                            model.getRow(i).setRetries(configuration.retries);
                            inserter.queue(model.getRow(i));
                            nMp3sToInsert++;
                        }
                    }
                }

                // makeHTMLIndex writes the index to a new temp file and fills fileNames and
                // orderedTags. insertMsk pairs fileNames[i] with chkList[i], and makeChkList
                // orders chkList by orderedTags, so both vectors must come out in the same order.
                TokenTree collection = Mp3FileUtils.makeID3TagTree(tags, true);

                fileNames = new Vector();
                orderedTags = new Vector();  //populated by makeHTMLIndex
                f = Mp3FileUtils.makeHTMLIndex(collection,
                        frmMain.pnlTable.getCollectionTitle(),
                        frmMain.pnlTable.getMakePlayList(),
                        8081,
                        makeTempFile(),
                        fileNames,
                        orderedTags);

                // htl is captured as a final copy, while getRetries reads configuration.retries
                // each time it is called.
                final int htl = configuration.htl;
                final String indexFileName = f.getAbsolutePath();

                // The index goes in as a CHK@ insert, so its key is derived from its content and
                // arrives as the final URI in taskSucceeded.
                index = new InsertTask() {

                    public String getSourceData() {
                        return indexFileName;
                    }

                    public String getSourceMetaData() {
                        return MIMEMETADATA_HTML;
                    }

                    public String getURI() {
                        return "CHK@";
                    }

                    public int getSourceDataType() {
                        return BatchInserter.SOURCE_FILE;
                    }

                    public int getSourceMetaDataType() {
                        return BatchInserter.SOURCE_TEXT;
                    }

                    public int getHtl() {
                        return htl;
                    }

                    public int getRetries() {
                        return configuration.retries;
                    }

                    public boolean getAutoRedirect() {
                        return true;
                    }
                };

                inserter.queue(index);
                // The only place taskCount is set to a batch size; insertPlayList and insertMsk
                // later add one each as they queue.
                taskCount = nMp3sToInsert + 1;
                // Clearing the flag now means a later edit to the table is what triggers the next
                // rebuild.
                model.setDirty(false);

            }

            // The earlier choice is kept for the path test below. The last-insert fields are
            // updated even if a later step fails.
            boolean previousMakePlayList = madePlayListLastTime;
            madePlayListLastTime = frmMain.pnlTable.getMakePlayList();
            previousCollectionTitle = frmMain.pnlTable.getCollectionTitle();
            // The extra 1 reserves a progress slot for the MSK map file, and a playlist still to
            // be inserted adds another.
            nTasks = taskCount + 1;

            if (frmMain.pnlTable.getMakePlayList() &&
                    playListCHK == null)
                nTasks++;

            // Three start paths. If MP3s were queued, the listener advances from INSERTING_MP3S.
            // If a playlist is needed or its setting changed, makeChkList runs at once. Otherwise
            // only the index, or only the map file, is inserted. invokeAndWait wraps any exception
            // from these runnables, so it reaches the catch below.
            if (nMp3sToInsert > 0) {

                SwingUtilities.invokeAndWait(new Runnable() {

                    public void run() {
                        dlgInserting.update(0, nTasks);
                        dlgInserting.update(LABEL_STATUSMP3S);
                        dlgInserting.repaint();

                        doWaitHack(PROGRESS_UPDATE_INTERVAL_MS);

                        inserter.start();

                        insertState = INSERTING_MP3S;
                    }
                });
            } else if (frmMain.pnlTable.getMakePlayList() && playListCHK == null ||
                    previousMakePlayList != frmMain.pnlTable.getMakePlayList()) {

                // Insert the index and playList.    
                SwingUtilities.invokeAndWait(new Runnable() {

                    public void run() {
                        dlgInserting.update(0, nTasks);
                        dlgInserting.repaint();

                        doWaitHack(PROGRESS_UPDATE_INTERVAL_MS);

                        inserter.start();

                        makeChkList();
                    }
                });
            } else {  // just index insert

                SwingUtilities.invokeAndWait(new Runnable() {

                    public void run() {
                        dlgInserting.update(0, nTasks);

                        // indexCHK is non-null here only when the index needed no rebuild and so
                        // nothing was queued. The MSK is then built from the chkList and fileNames
                        // left by the previous insert.
                        if (indexCHK != null) {  // just insert Msk map file
                            doWaitHack(PROGRESS_UPDATE_INTERVAL_MS);
                            inserter.start();

                            insertMsk();
                            dlgInserting.repaint();
                        } else {
                            dlgInserting.update(LABEL_STATUSMP3S);
                            dlgInserting.repaint();

                            doWaitHack(PROGRESS_UPDATE_INTERVAL_MS);
                            inserter.start();

                            // Only the index was queued. Its CHK list is made now, and
                            // makeChkList sets INSERTING_WAITINGFORINDEX, so that the index's
                            // success moves on to insertMsk.
                            makeChkList();
                        }
                    }
                });
            }

        } catch (Exception e) {

            // clean up after exception thrown before inserts commenced

            System.err.println("Share.prepareToInsert -- unexpected exception: " + e.toString());
            e.printStackTrace();

            // f is set only once makeHTMLIndex has returned, so the temp index is deleted only if
            // it was written.
            if (f != null) {
                f.delete();
            }

            fileNames = null;
            orderedTags = null;
            inserter.flush();
            taskCount = 0;  // no more tasks from batch inserter will be received

            System.err.println("Share.prepareToInsert -- unexpected exception: " + e.toString());

            // A null or blank message falls back to the exception's toString so the dialog is
            // never empty.
            String msg = e.getMessage();

            if (msg == null || msg.trim().equals(""))
                msg = e.toString();

            final String msg1 = msg;

            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(
                            dlgInserting,
                            msg1,
                            LABEL_INSERTINGFAILED,
                            JOptionPane.WARNING_MESSAGE);

                    finishInserting(INSERTING_FAILED);
                }
            });
        }
    }

    /**
     * Runs on the event dispatch thread from the Insert button. It disables Insert, resets each
     * row's status cell to INSERTED or blank, starts prepareToInsert, then shows the inserting
     * dialog. Once setVisible returns, it reads insertState, which finishInserting sets before
     * hiding the dialog. INSERTED_MSK offers the key-server post, ABORTED ends quietly, and
     * anything else shows a failure warning. Insert is re-enabled on every path.
     */
    void startInserting() {

        frmMain.pnlTable.btnInsert.setEnabled(false);
        System.err.println("Share.startInserting -- called. ");

        insertState = INSERTING_PREPARING;
        dlgInserting.lblInserted.setText("");
        dlgInserting.update(LABEL_STATUSPREPARING);

        Thread t = new Thread(new Runnable() {

            public void run() {

                prepareToInsert();
            }
        });

        Mp3TableModel model = (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel();

        for (int i = 0; i < model.rows.size(); i++) {
            if (model.getRow(i).getCHK() != null) {
                model.setValueAt(LABEL_INSERTED, i, 4);
            } else {
                model.setValueAt("", i, 4);
            }
        }

        frmMain.pnlTable.tblMp3s.repaint();

        // Started only after the status column reset above, so prepareToInsert and the listener
        // callbacks find the column already cleared.
        t.start();

        dlgInserting.setVisible(true);

        if (insertState == INSERTED_MSK) {

            // Drops everything up to the first colon of mapFileURI and wraps the rest. Example:
            // "freenet:SSK@K/mp3_collection/a/b" becomes "freenet:MSK@SSK@K/mp3_collection/a/b//".
            // With no colon, indexOf gives -1 and the whole URI is kept.
            String collectionURI =
                    "freenet:MSK@" +
                            mapFileURI.substring(mapFileURI.indexOf(":") + 1) +
                            "//";

            System.err.println("Inserted MSK: " + mapFileURI);
            System.err.println("Collection URI: " + collectionURI);

            if (dlgInserted.waitUntilDone(collectionURI)) {  //user wants SSK index
                keyIndexWriter = new KeyIndexWriter(
                        configuration.keyServer,
                        configuration.keyServerPort,
                        configuration.keyServerPrefix,
                        collectionURI);

                // The poll timer hides dlgKeyIndex once the writer stops working, which releases
                // the waitUntilDone call below.
                keyIndexWriter.start();
                tmrPollKeyIndexWriter.start();

                boolean userCancelledWait = dlgKeyIndex.waitUntilDone();
                // Stopped as soon as the wait ends so no poll runs while keyIndexWriter is being
                // aborted or cleared.
                tmrPollKeyIndexWriter.stop();

                // Any exit status other than SUCCEEDED is treated as failure. The writer is aborted,
                // and the warning is skipped when the user closed the wait dialog themselves.
                if (keyIndexWriter.getExitStatus() != KeyIndexWriter.SUCCEEDED) {
                    keyIndexWriter.abort();
                    if (!userCancelledWait) {
                        JOptionPane.showMessageDialog(frmMain,
                                MSG_KEYINDEXFAILED,
                                LABEL_KEYINDEXFAILED,
                                JOptionPane.WARNING_MESSAGE);
                    }
                }

                keyIndexWriter = null;
            }

        } else {  // didn't get MSK map file inserted

            System.err.println("Insert didn't succeed:" + insertState);

            if (insertState == INSERTING_ABORTED) {
                frmMain.pnlTable.btnInsert.setEnabled(true);
                return;
            }

            // mskKeyCollision comes from insertStatus and is reset at the start of each
            // prepareToInsert.
            if (mskKeyCollision) {
                JOptionPane.showMessageDialog(frmMain,
                        MSG_MSKCOLLISION,
                        LABEL_CANTINSERTMSK,
                        JOptionPane.WARNING_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(frmMain,
                        MSG_INSERTFAILED,
                        LABEL_INSERTFAILED,
                        JOptionPane.WARNING_MESSAGE);
            }

        }

        frmMain.pnlTable.btnInsert.setEnabled(true);
    }

    /**
     * Fills chkList, sized by orderedTags, by placing each included row's CHK at the position of
     * its tag in orderedTags. If two included rows have equal tags, indexOf gives both the same
     * slot. It then starts the next stage: the playlist if one is wanted and missing, else the MSK
     * if the index key is known, else it waits for the index.
     */
    void makeChkList() {
        System.err.println("Share.makeChkList -- called. ");

        // Create CHK list in the correct order.    
        chkList = new String[orderedTags.size()];

        Mp3TableModel model = (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel();

        for (int i = 0; i < model.rows.size(); i++) {
            if (model.getRow(i).getInclude()) {
                int idx = orderedTags.indexOf(model.getRow(i).getTag());

                chkList[idx] = model.getRow(i).getCHK();
            }
        }

        if (frmMain.pnlTable.getMakePlayList() &&
                playListCHK == null) {

            insertPlayList();
        } else if (indexCHK != null) {
            insertMsk();
        } else {
            dlgInserting.update(LABEL_STATUSMP3S);
            insertState = INSERTING_WAITINGFORINDEX;
        }
    }

    /**
     * Writes an M3U playlist of chkList to a temp file and queues it as a CHK insert. It is
     * reached both from prepareToInsert and from the listener. On an exception it deletes any
     * written file, shows the message and ends the batch as FAILED.
     */
    void insertPlayList() {

        System.err.println("Share.insertPlayList -- called. ");

        File f = null;

        try {
            f = Mp3FileUtils.makeMp3PlayList(chkList, 8081, makeTempFile());

            final int htl = configuration.htl;
            final String playListFileName = f.getAbsolutePath();

            playList = new InsertTask() {

                public String getSourceData() {
                    return playListFileName;
                }

                public String getSourceMetaData() {
                    return MIMEMETADATA_XMPEGURL;
                }

                public String getURI() {
                    return "CHK@";
                }

                public int getSourceDataType() {
                    return BatchInserter.SOURCE_FILE;
                }

                public int getSourceMetaDataType() {
                    return BatchInserter.SOURCE_TEXT;
                }

                public int getHtl() {
                    return htl;
                }

                public int getRetries() {
                    return configuration.retries;
                }

                public boolean getAutoRedirect() {
                    return true;
                }
            };

            // Counted before queuing, so taskCount already covers this task when the inserter
            // takes it.
            taskCount++;

            inserter.queue(playList);

            insertState = INSERTING_PLAYLIST;

            dlgInserting.update(LABEL_STATUSPLAYLIST);

        } catch (Exception e) {

            if (f != null) {
                f.delete();
                f = null;
            }

            JOptionPane.showMessageDialog(
                    frmMain,
                    e.getMessage(),
                    LABEL_INSERTINGFAILED,
                    JOptionPane.WARNING_MESSAGE);

            finishInserting(INSERTING_FAILED);
        }
    }

    //builds MSK SSK.
    void insertMsk() {

        // Both the index key and chkList must exist, because they are copied into the map below.
        if (indexCHK == null ||
                chkList == null) {
            throw new RuntimeException("assertion failure: !(indexCHK == null || chkList == null)");
        }

        System.err.println("Share.insertMsk -- called. ");

        // One entry per MP3 file plus index.html, plus playlist.m3u when enabled. Example: 3 files
        // with a playlist give 5 entries: MP3s at 0 to 2, the index at 3, the playlist at 4.
        int nFiles = fileNames.size() + 1;

        if (frmMain.pnlTable.getMakePlayList()) {
            nFiles++;
        }

        String[] mskFileNames = new String[nFiles];

        fileNames.copyInto(mskFileNames);
        mskFileNames[fileNames.size()] = FILE_INDEX;

        String[] mskCHKs = new String[nFiles];

        // Copies chkList.length entries, so chkList must be the same length as fileNames or the
        // index entry and the MP3 entries would misalign.
        System.arraycopy(chkList, 0, mskCHKs, 0, chkList.length);

        mskCHKs[fileNames.size()] = indexCHK;

        if (frmMain.pnlTable.getMakePlayList()) {

            mskFileNames[fileNames.size() + 1] = FILE_PLAYLIST;
            mskCHKs[fileNames.size() + 1] = playListCHK;
        }

        final int htl = configuration.htl;
        // Builds the map text from the parallel name and key arrays, with index.html as the third
        // argument.
        final String mskFileContents = InsertSlave.makeMSKMapFile(
                mskFileNames,
                mskCHKs,
                FILE_INDEX);

        // Example: key name "artist/album" gives "freenet:SSK@" + private key +
        // "/mp3_collection/artist/album". The private key is the one loadPrivateKey read in
        // onInsert.
        final String mskFileName =
                "freenet:SSK@" +
                        getPrivateKey() + "/" +
                        keyPrefix + frmMain.pnlTable.getKeyName();

        // Unlike the index and playlist, this task has no source data: its map text travels as
        // metadata, its URI is the explicit SSK, and auto-redirect is off.
        mapFile = new InsertTask() {

            public String getSourceData() {
                return null;
            }

            public String getSourceMetaData() {
                return mskFileContents;
            }

            public String getURI() {
                return mskFileName;
            }

            public int getSourceDataType() {
                return 1;
            }

            public int getSourceMetaDataType() {
                return BatchInserter.SOURCE_TEXT;
            }

            public int getHtl() {
                return htl;
            }

            public int getRetries() {
                return configuration.retries;
            }

            public boolean getAutoRedirect() {
                return false;
            }
        };

        // Counted before queuing for the same reason as in insertPlayList.
        taskCount++;

        inserter.queue(mapFile);

        insertState = INSERTING_MSK;

        dlgInserting.update(LABEL_STATUSMSK);
    }

    //hides inserting dialog and releases all the InsertTask's.
    void finishInserting(int finalState) {

        System.err.println("Share.finishInserting -- called: " + finalState);

        // Set before the dialog is hidden, since startInserting reads it once setVisible returns.
        insertState = finalState;

        // Deletes the index and playlist temp files. Their keys in indexCHK and playListCHK are
        // kept for reuse by the next insert.
        if (index != null) {
            new File(index.getSourceData()).delete();
        }

        if (playList != null) {
            new File(playList.getSourceData()).delete();
        }

        // Clearing these ends the identity matches in taskSucceeded and insertStatus for any late
        // callback.
        index = null;
        playList = null;
        mapFile = null;

        inserter.stop();
        System.err.println("Share.finishInserting -- running: " + inserter.isRunning());

        dlgInserting.setVisible(false);
    }

    /**
     * Looks for share.ini first in user.home, then in user.dir, and accepts only an existing,
     * non-empty regular file. Returns null otherwise.
     */
    private final File findConfigFile() {

        String home = System.getProperty("user.home");
        File c = null;

        if (home != null) {
            c = new File(home, FILE_CONFIG);
            if (c.exists() &&
                    c.isFile() &&
                    c.length() > 0) {
                return c;
            }
        }

        home = System.getProperty("user.dir");

        if (home != null) {
            c = new File(home, FILE_CONFIG);
            if (c.exists() &&
                    c.isFile() &&
                    c.length() > 0) {
                return c;
            }
        }

        return null;
    }

    /**
     * Builds params from the config file plus the arguments. If the file is missing or can't be
     * read, params come from the arguments alone and false is returned. configuration is always
     * rebuilt from whichever params result.
     */
    private boolean loadConfig(String[] args) {

        params = null;

        File c = findConfigFile();

        if (c != null) {
            try {
                params = new Params(c.getAbsolutePath(), args);
            } catch (java.io.IOException ex) {
                System.err.println("Share.loadConfig -- ignored exception: " + ex.toString());

                c = null;
            }
        }

        if (c == null) {
            params = new Params(args);
        }

        configuration = new ShareConfiguration(params);

        return c != null;
    }

    /**
     * Copies configuration back into params, then writes share.ini into user.home when that
     * directory exists, else into the working directory by relative name.
     */
    private boolean saveConfig() {
        configuration.updateParams(params);

        File f = new File(System.getProperty("user.home"));
        File c;

        if (f.exists()) {
            c = new File(f, FILE_CONFIG);
        } else {
            c = new File(FILE_CONFIG);
        }

        params.writeParams(c.getAbsolutePath());
        return true;
    }

    /**
     * Writes a new SVK key pair seeded by Yarrow: a TAG_SSKKEY=private line for loadPrivateKey,
     * then two "//" lines that loadPrivateKey skips. PrintWriter hides write errors, so checkError
     * turns them into an IOException, and any IOException gives false. The writer is closed in
     * finally.
     */
    static final boolean generateKeyFile(File f) {

        PrintWriter pw = null;
        String privateKeyStr = null;
        String publicKeyStr = null;

        try {
            pw = new PrintWriter(new FileWriter(f));

            ClientSVK svk = new ClientSVK(new Yarrow());
            svk.getKey();
            privateKeyStr = svk.getPrivateKeyString();
            publicKeyStr = (svk.toString()).substring(12);

            // For users that just want the private key:    
            pw.println(TAG_SSKKEY + "=" + privateKeyStr);

            // For humans
            pw.println("// Private key : " + privateKeyStr);
            pw.println("// Public key  : " + publicKeyStr);

            if (pw.checkError()) {
                throw new IOException("IO error generating private key file: " + f.getAbsolutePath());
            }

            return true;

        } catch (IOException ioe) {
            return false;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Ensures that the key name the user has chosen is legal.
     */
    private boolean checkKeyName(String keyName) {
        // Character.isLetter and isDigit also accept non-ASCII letters and digits. An empty name
        // passes this loop, but onInsert rejects empty names before calling it.
        for (int i = 0; i < keyName.length(); i++) {
            char c = keyName.charAt(i);
            if (!(Character.isLetter(c) || Character.isDigit(c) || c == '/' || c == '_' || c == '-')) {
                System.err.println("Share.checkKeyName -- failed because of '" + c + "'.");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a temporary file.
     */
    String makeTempFile() {
        // Used for the index and playlist files, which finishInserting deletes after each insert.
        File f = SlaveBase.makeTempFile();

        return f.getAbsolutePath();
    }

    public static final void main(String[] args) {

        try {
            Share share = new Share();

            share.run(args);

        } catch (Exception e) {
            System.err.println("Share FAILED:");
            e.printStackTrace();
        }
    }

    /**
     * The Swing timers created here fire on the event dispatch thread and start stopped. The
     * import-progress timer ticks every PROGRESS_UPDATE_INTERVAL_MS and is run by onImportMp3s;
     * the key-index poll ticks every 5000 ms and is run by startInserting.
     */
    private void connectEvents() {

        final Share frozenRef = this;

        frmMain.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                frozenRef.onExit();
            }
        });

        frmMain.mniExit.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                frozenRef.onExit();
            }
        });

        frmMain.mniImport.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                frozenRef.onImportMp3s();
            }
        });

        frmMain.mniConfiguration.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // null means the dialog was cancelled and the current configuration stays.
                // hops-to-live, retries, key file and key server are read at insert time, so
                // changes to them apply at once, unlike port and task count.
                ShareConfiguration configuration =
                        dlgConfiguration.waitUntilDone(Share.this.configuration);

                if (configuration != null) {
                    int oldPort = Share.this.configuration.port;
                    int oldTasks = Share.this.configuration.nTasks;

                    Share.this.configuration = configuration;

                    if (!(oldPort == configuration.port &&
                            oldTasks == configuration.nTasks)) {
                        // Won't reset inserter until Share restarted
                        JOptionPane.showMessageDialog(
                                frmMain,
                                MSG_NOIMMEDIATEEFFECT,
                                LABEL_FYI,
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        });

        frmMain.mniAbout.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                dlgAbout.setVisible(true);
            }
        });

        frmMain.pnlTable.btnInsert.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                frozenRef.onInsert();
            }
        });

        dlgInserting.btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                frozenRef.onAbortInsert();
            }
        });

        tmrPostProgressUpdates = new javax.swing.Timer(
                PROGRESS_UPDATE_INTERVAL_MS,
                new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        frozenRef.onID3ImportProgressUpdate();
                    }
                });

        tmrPollKeyIndexWriter = new javax.swing.Timer(
                5000,
                new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        frozenRef.onPollKeyIndexWriter();
                    }
                });

    }

    //   
    // event handlers
    //   

    private final void onImportMp3s() {

        System.err.println("Share.onImportMp3s -- called.");

        // Only a directory can be chosen; the reader thread walks it for files.
        fchChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fchChooser.setDialogTitle(LABEL_SELECTMP3DIR);

        int option = fchChooser.showDialog(frmMain, LABEL_SELECT);

        if (option == JFileChooser.APPROVE_OPTION) {
            // A new import discards every cached key and name list, so the next insert rebuilds
            // the index and map from scratch.
            indexCHK = null;
            playListCHK = null;
            mapFileURI = null;
            orderedTags = null;
            fileNames = null;
            chkList = null;

            // The four vectors are emptied, then filled by ID3TagReaderThread, while the progress
            // timer reads their sizes.
            id3Tags.removeAllElements();
            mp3Files.removeAllElements();
            nonMp3s.removeAllElements();
            badlyNamedMp3s.removeAllElements();

            ID3TagReaderThread t = new ID3TagReaderThread(
                    this, //owner 
                    fchChooser.getSelectedFile(),
                    id3Tags,
                    mp3Files,
                    nonMp3s,
                    badlyNamedMp3s);

            tmrPostProgressUpdates.start();
            dlgReadingTags.waitUntilDone(t);
            tmrPostProgressUpdates.stop();

            // Emptied again after the dialog returns so they don't hold on to the last import's
            // results.
            id3Tags.removeAllElements();
            mp3Files.removeAllElements();
            nonMp3s.removeAllElements();
            badlyNamedMp3s.removeAllElements();

            System.err.println("Share.onImportMp3s -- finished");
        }
    }

    void setData(Mp3TableModel model) {
        frmMain.pnlTable.tblMp3s.setModel(model);
    }

    /**
     * Saves the config, removes the temp directory while ignoring IO errors, then exits with
     * status 0.
     */
    final void onExit() {
        System.err.println("Share.onExit -- called.");

        if (!saveConfig()) {
            System.err.println("Share.onExit -- Couldn't save config info.");
        }

        try {
            BatchBase.removeTmpDir();
        } catch (java.io.IOException ex1) {
            //ignore me
        }

        System.exit(0);
    }

    /**
     * Checks in order: rows exist, title set, key name set, key name characters valid, private key
     * readable, at least one row included. The first failure is shown and stops the insert.
     * loadPrivateKey runs only after the name checks pass and sets the privateKey that the
     * confirmation dialog and insertMsk use.
     */
    private final void onInsert() {

        System.err.println("Share.onInsert -- called.");
        String error = null;
        Mp3TableModel model = (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel();
        if (model.rows.size() == 0) {
            error = MSG_NOMP3S;
        } else if (frmMain.pnlTable.getCollectionTitle().equals("")) {
            error = MSG_NOTITLE;
        } else if (frmMain.pnlTable.getKeyName().equals("")) {
            error = MSG_NOKEYNAME;
        } else if (!checkKeyName(frmMain.pnlTable.getKeyName())) {
            error = MSG_BADKEYNAME;
        } else if (loadPrivateKey()) {
            model = (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel();
            //are any mp3s selected for inserting?
            boolean none = true;
            for (int i = 0; i < model.rows.size(); i++) {
                if (model.getRow(i).getInclude()) {
                    none = false;
                    break;
                }
            }
            if (none) {
                error = MSG_NOMP3S;
            }
        } else error = MSG_NOKPRIVATEKEYSTART + configuration.keyFile + MSG_NOKPRIVATEKEYEND;

        if (error != null) {
            JOptionPane.showMessageDialog(
                    frmMain,
                    error,
                    LABEL_CANTINSERT,
                    JOptionPane.WARNING_MESSAGE);

            return;
        }

        if (dlgConfirmation.waitUntilDone(
                (Mp3TableModel) frmMain.pnlTable.tblMp3s.getModel(),
                frmMain.pnlTable.getCollectionTitle(),
                frmMain.pnlTable.getKeyName(),
                frmMain.pnlTable.getMakePlayList(),
                getPrivateKey(),
                keyPrefix)) {

            System.err.println("Share.onInsert -- confirmed.");

            startInserting();
        }
    }

    final void onID3ImportProgressUpdate() {

        // Runs the label update on the event dispatch thread. Found is id3Tags.size() and ignored
        // is nonMp3s plus badlyNamedMp3s. Vector's size is synchronized, so each read is
        // consistent while the reader thread appends.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                dlgReadingTags.lblFound.setText(Integer.toString(id3Tags.size()));
                dlgReadingTags.lblIgnored.setText(
                        Integer.toString(nonMp3s.size() + badlyNamedMp3s.size()));
            }
        });
    }

    final void onPollKeyIndexWriter() {
        // The timer can tick when no writer exists, so a null writer is ignored.
        if (keyIndexWriter == null) {
            return;
        }

        int status = keyIndexWriter.getExitStatus();

        // Polled every 5000 ms. Once the status leaves WORKING, the dialog is hidden, which makes
        // dlgKeyIndex.waitUntilDone() return in startInserting.
        if (status != KeyIndexWriter.WORKING &&
                dlgKeyIndex.isVisible()) {
            dlgKeyIndex.setVisible(false);
        }
    }

    /**
     * Takes row 0's artist and album and keeps them only if every row matches both. Example: (A,
     * X) and (A, X) give title "A -- X"; (A, X) and (A, Y) clear the title and key name. An empty
     * model clears them too. The UI work then runs on the event dispatch thread: close the
     * progress dialog, list any ignored files, install the model and apply the defaults.
     */
    final void onImportSucceeded(Mp3TableModel model) {

        String artist = null;
        String album = null;

        if (model.rows.size() > 0) {
            artist = model.getArtist(0);
            album = model.getAlbum(0);

            for (int i = 0; i < model.rows.size(); i++) {
                if (!artist.equals(model.getArtist(i)) ||
                        !album.equals(model.getAlbum(i))) {
                    artist = null;
                    album = null;
                    break;
                }
            }
        }

        final String artist1 = artist;
        final String album1 = album;

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                dlgReadingTags.done();

                if (nonMp3s.size() + badlyNamedMp3s.size() > 0) {
                    String files = "";

                    for (int i = 0; i < nonMp3s.size(); i++) {
                        files += ((File) nonMp3s.elementAt(i)).getAbsolutePath() + '\n';
                    }
                    for (int i = 0; i < badlyNamedMp3s.size(); i++) {
                        files += ((File) badlyNamedMp3s.elementAt(i)).getAbsolutePath() + '\n';
                    }

                    dlgIgnoredFiles.txaFiles.setText(files);
                    dlgIgnoredFiles.waitUntilDone(); //show dialog
                }

                setData(model);
                setCollectionDefaults(artist1, album1);
            }
        });
    }

    final void onImportFailed() {

        // Only closes the progress dialog; the existing table model stays in place.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                dlgReadingTags.done();
            }
        });
    }

    /**
     * Cancel button handler. Idle and finished states ignore it, and so does PREPARING, while
     * prepareToInsert is still queuing. Active stages switch to ABORTING and stop the inserter.
     * FAILING only stops the remaining inserts so its final state stays FAILED. An unknown state
     * throws.
     */
    private final void onAbortInsert() {
        switch (insertState) {
            case INSERTING_IDLE:
            case INSERTED_MSK:
            case INSERTING_FAILED:
            case INSERTING_ABORTED:
                break;

            case INSERTING_PREPARING: //waiting for prepareToInsert
                break;

            case INSERTING_MP3S: // mp3's being inserted
            case INSERTING_PLAYLIST: //waiting for index AND playlist
            case INSERTING_WAITINGFORINDEX: //playlist, waiting for index
            case INSERTING_MSK: //just inserting msk map file
            case INSERTING_ABORTING: //already aborting
                insertState = INSERTING_ABORTING;
                dlgInserting.update(LABEL_STATUSABORTING);
                abortInserting();
                break;

            case INSERTING_FAILING: // already failing, just stop the remaining inserts
                abortInserting();
                break;

            default:
                throw new RuntimeException("Share.onAbortInsert -- BAD state: " + insertState);
        }
    }

    //returns true if any in progress inserts were aborted.
    private boolean abortInserting() {

        // Does nothing when the inserter isn't running. Otherwise it requests a stop and waits on
        // the inserter's monitor until isRunning reports false, so it returns only after something
        // notifies that monitor.
        if (inserter.isRunning()) {

            inserter.stop();

            synchronized (inserter) {
                while (inserter.isRunning()) {
                    try {
                        inserter.wait();
                    } catch (InterruptedException ex) {
                        //ignore me
                    }
                }
            }

            System.err.println("Share.abortInserting -- running: " + inserter.isRunning());
            System.err.println("Share.abortInserting -- original taskCount: " + taskCount);
            System.err.println("Share.abortInserting -- inserter.queued(): " + inserter.queued());

            // Queued tasks that never started are flushed, so they are taken out of the count that
            // callbacks decrement. Example: taskCount 6 with 4 still queued leaves 2, and their
            // callbacks end the batch; with all 6 queued, the count becomes 0 and the batch ends
            // here.
            taskCount -= inserter.queued();

            inserter.flush();

            System.err.println("Share.abortInserting -- taskCount: " + taskCount);

            if (taskCount == 0) {

                // When nothing remains, no callback will end the batch, so it ends here, with
                // ABORTING promoted to ABORTED.
                if (insertState == INSERTING_ABORTING) {
                    insertState = INSERTING_ABORTED;
                }

                finishInserting(insertState);

                return true;
            }
        }

        return false;
    }

    private void setCollectionDefaults(String artist, String album) {

        // The key name joins the cleaned artist and album with '/', so it passes checkKeyName's
        // allowance for '/'.
        if (artist != null && album != null) {
            frmMain.pnlTable.txfTitle.setText(artist + " -- " + album);
            frmMain.pnlTable.txfKeyName.setText(
                    Mp3FileUtils.cleanName(artist, null) + "/" + Mp3FileUtils.cleanName(album, null));
        } else {
            frmMain.pnlTable.txfTitle.setText("");
            frmMain.pnlTable.txfKeyName.setText("");
        }
    }

    // still ugly    
    private boolean loadPrivateKey() {

        // Cleared first so that any false return leaves no key behind. It reads
        // configuration.keyFile, skips blank lines and "//" lines, and uses the first other line,
        // trimmed. When that line has an '=', the key is the text after the first '='; a trailing
        // '=' means failure. A line without '=' is the key as it stands. Example:
        // "__default_ssk_key__=ABC" gives "ABC".
        privateKey = null;

        String filename = configuration.keyFile;
        System.err.println("Share.loadPrivateKey -- " + filename);

        if (filename == null || filename.equals("")) {
            return false;
        }

        try {
            BufferedReader br = new BufferedReader(new FileReader(filename));

            privateKey = br.readLine();

            while (privateKey != null) {

                privateKey = privateKey.trim();

                if (privateKey.startsWith("//") ||
                        privateKey.equals("")) {
                    privateKey = br.readLine();
                } else {
                    break;
                }
            }

            br.close();

            if (privateKey == null) {
                return false;
            }

            int idx = privateKey.indexOf("=");

            if (idx != -1) {
                if (idx < privateKey.length() - 1) {
                    privateKey = privateKey.substring(idx + 1);
                } else {
                    return false;
                }

            }
        } catch (IOException ioe) {
            return false;
        }

        return true;
    }

    private String getPrivateKey() {

        return privateKey;
    }

    // UI 
    ShareMainFrame frmMain = null;
    ConfigurationDialog dlgConfiguration = null;
    ReadingID3TagsDialog dlgReadingTags = null;
    IgnoredFilesDialog dlgIgnoredFiles = null;
    ConfirmationDialog dlgConfirmation = null;
    InsertingDialog dlgInserting = null;
    InsertedDialog dlgInserted = null;
    KeyIndexDialog dlgKeyIndex = null;
    AboutDialog dlgAbout = null;
    /**
     * Import results shared by onImportMp3s, the reader thread, the progress timer and
     * onImportSucceeded.
     */
    Vector id3Tags = new Vector();
    Vector mp3Files = new Vector();
    Vector nonMp3s = new Vector();
    Vector badlyNamedMp3s = new Vector();
    javax.swing.Timer tmrPostProgressUpdates = null;
    javax.swing.Timer tmrPollKeyIndexWriter = null;

    // State for posting to index server
    KeyIndexWriter keyIndexWriter = null;

    // Insertion state
    // A lot of this state could probably be eliminated...
    BatchInserter inserter = null;
    BatchInserterListenerImpl batchListener = null;
    /**
     * Tasks of the current batch still expected to report. It is decremented by each success or
     * failure callback and reduced by abortInserting for flushed tasks; zero ends the current
     * stage.
     */
    int taskCount = 0;
    int tasksDone = 0;
    /**
     * Total used only for the progress display; it is fixed by prepareToInsert before the stages
     * run.
     */
    int nTasks = 0;
    /**
     * Held so callbacks can recognise these tasks by identity; finishInserting clears them.
     */
    InsertTask index = null;
    InsertTask playList = null;
    InsertTask mapFile = null;
    /**
     * Results kept across inserts so unchanged content isn't inserted again; onImportMp3s clears
     * them.
     */
    String indexCHK = null;
    String playListCHK = null;
    String mapFileURI = null;
    Vector orderedTags = null;
    Vector fileNames = null;
    /**
     * MP3 CHKs in orderedTags order, built by makeChkList and read by insertPlayList and
     * insertMsk.
     */
    String[] chkList = null;
    /**
     * One of the INSERTING_ and INSERTED_ constants below.
     */
    int insertState = INSERTING_IDLE;

    //Was there a key collision on the MSK index?
    boolean mskKeyCollision = false;

    //Was there a playlist last time?
    boolean madePlayListLastTime = false;

    //Collection title last insert
    String previousCollectionTitle = "";

    // change these to resources...  

    private static final String LABEL_SELECTMP3DIR = "Select Mp3 Import Directory";
    private static final String LABEL_SELECT = "Select";
    private static final String LABEL_INSERT_FAILED = "FAILED :-(";
    private static final String LABEL_INSERTED = "INSERTED :-) ";
    /**
     * Serves both as the import-progress timer period and as the pause before each
     * inserter.start().
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 1000;

    //    status messages
    private static final String LABEL_STATUSPREPARING = "Preparing...";
    private static final String LABEL_STATUSMP3S = "Inserting index and mp3s...";
    private static final String LABEL_STATUSPLAYLIST = "Inserting playlist...";
    private static final String LABEL_STATUSMSK = "Inserting MSK map file...";
    private static final String LABEL_STATUSFAILING = "Failing...";
    private static final String LABEL_STATUSABORTING = "Aborting...";
    private static final String LABEL_KEYINDEXFAILED = "Post to Key Server failed";

    // errors
    private static final String MSG_NOMP3S = "No mp3's selected.";
    private static final String MSG_NOTITLE = "No collection title specified.";
    private static final String MSG_NOKEYNAME = "No key name specified.";
    private static final String MSG_BADKEYNAME =
            "Bad key name. Only alphanumeric characters '_', '/' and '-' are allowed.";
    private static final String MSG_NOKPRIVATEKEYSTART =
            "Couldn't read private key from:\n";
    private static final String MSG_NOKPRIVATEKEYEND =
            "\nCheck the Private Key File option under Configuration.\n";
    private static final String MSG_MSKCOLLISION =
            "The selected key name already exists in the current\n" +
                    "SSK keyspace.  Either change the key name or \n" +
                    "change private key.";
    private static final String MSG_KEYINDEXFAILED =
            "Couldn't post the key to the specified key server.\nCheck the Key Server options under Configuration.";

    // startup errors
    private static final String LABEL_CANTINSERT = "Can't Insert Mp3s";
    private static final String LABEL_CANTINSERTMSK = "Can't Insert MSK map file";
    private static final String LABEL_INSERTINGFAILED = "Unexpected error while inserting";
    private static final String LABEL_NOCONFIGFILE = "Couldn't read config file";
    private static final String MSG_NOCONFIGFILE =
            "Share needs to know the listening port for\n" +
                    "the local Freenet node and the location of\n" +
                    "the private key file.\n\n" +
                    "Please fill in these options in the\n" +
                    "Configuration dialog.";

    private static final String MSG_INSERTFAILED =
            "One or more files failed to insert into Freenet.\n" +
                    "Double check Local Node Port in the Configuration\n" +
                    "dialog.  Also make sure your local node\n" +
                    "is running properly.";
    private static final String LABEL_INSERTFAILED = "Insert Failed";

    private static final String LABEL_CRASHEXIT = "Couldn't initialize Share :-< ";
    private static final String MSG_MUSTSETPARAMS = "You have to run Configuration!";
    private static final String LABEL_FYI = "FYI";
    private static final String MSG_NOIMMEDIATEEFFECT =
            "Changes to the Local Node Port and\n" +
                    "Concurrent Tasks don't take effect until the\n" +
                    "next time you start Share :-)";

    // Insert status
    private static final String LABEL_STARTINGINSERT = "Starting...";
    private static final String LABEL_CHKINSERT = "Inserting CHK...";
    private static final String LABEL_INSERTING = "Inserting...";
    private static final String LABEL_KEYCOLLISION = "Key Collision...";
    private static final String LABEL_REQUEUED = "Will try again later...";
    private static final String LABEL_RESTARTED = "Restarted, waiting up to: ";
    private static final String LABEL_SECONDS = " seconds.";

    // insertStatus states
    private static final int INSERTING_IDLE = 1;
    private static final int INSERTING_PREPARING = 2;
    private static final int INSERTING_MP3S = 3;
    private static final int INSERTING_PLAYLIST = 4;
    private static final int INSERTING_WAITINGFORINDEX = 5;
    private static final int INSERTING_MSK = 6;
    private static final int INSERTED_MSK = 7;
    private static final int INSERTING_FAILING = 8;
    private static final int INSERTING_ABORTING = 9;
    private static final int INSERTING_FAILED = 10;
    private static final int INSERTING_ABORTED = 11;

    // Parameters

    private static final String ICON_SHARE = "relentless/gj/gui/share/share.gif";
    /**
     * Passed as text metadata with the index and playlist inserts; each sets a Content-Type line
     * followed by End.
     */
    private static final String MIMEMETADATA_HTML = "Content-Type=text/html\n" +
            "End\n";
    private static final String MIMEMETADATA_XMPEGURL = "Content-Type=audio/x-mpegurl\n" +
            "End\n";
    static final String MIMEMETADATA_MP3 = "Content-Type=audio/mpeg\n" +
            "End\n";
    // ini file constants:    
    private static final String TAG_SSKKEY = "__default_ssk_key__";

    private static final String FILE_CONFIG = "share.ini";
    /**
     * These names label the index and playlist entries in the MSK map file.
     */
    private static final String FILE_INDEX = "index.html";
    private static final String FILE_PLAYLIST = "playlist.m3u";
    /**
     * Placed between the private key and the key name in the SSK URI, and passed to the
     * confirmation dialog.
     */
    private String keyPrefix = "mp3_collection/";
    private String privateKey = null;
    private JFileChooser fchChooser = null;
    private ShareConfiguration configuration = null;
    private Params params = null;
    private ClientCore cc = null;

    public static final String VERSION = "0.17a (Alpha) [manifest-0.17a.tgz]";
}
