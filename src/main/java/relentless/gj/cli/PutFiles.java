package relentless.gj.cli;

import Freenet.Params;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import relentless.gj.client.InsertSlave;
import relentless.gj.client.batch.BatchInsertFailedEvent;
import relentless.gj.client.batch.BatchInsertRestartedEvent;
import relentless.gj.client.batch.BatchInsertStatusEvent;
import relentless.gj.client.batch.BatchInsertSucceededEvent;
import relentless.gj.client.batch.BatchInserter;
import relentless.gj.client.batch.BatchInserterListener;
import relentless.gj.client.batch.InsertTask;

/**
 * Inserts the files of a manifest into Freenet as CHKs, and the MSK map file that names them.
 */
class PutFiles extends CLIBase
{
   /**
    * Reads -simRequests (default 1) besides the CLIBase params.
    */
   PutFiles(Params params) throws IOException
   {
      super(params);
      this.params = params;
      simRequests = params.getint("simRequests", 1);
   }

   /**
    * Inserts each record's file, rootDir + its name, as a CHK with its MIME type, simRequests at
    * a time. A file that fails is tried again up to retries times, its htl raised by
    * retryHtlIncrement each time.
    *
    * @param  uris  filled with the records' URIs, in the records' order.
    * @param  listener  also told how each file goes, when not null.
    * @return  null when every file went in, else a ManifestFile of the records that failed.
    */
   ManifestFile InsertAll(String rootDir, ManifestFile mf, String[] uris, BatchInserterListener listener)
      throws IOException
   {
      ManifestFileRecord[] records = mf.getRecords();
      FileInfo[] infos = new FileInfo[records.length];
      BatchInserter inserter = new BatchInserter(clientFactory, params, simRequests);

      inserter.addBatchInserterListener(new FileListener());
      if(listener != null)
      {
         inserter.addBatchInserterListener(listener);
      }

      synchronized(this)
      {
         outstanding = records.length;
      }

      for(int i = 0; i < records.length; ++i)
      {
         infos[i] = new FileInfo(records[i], new File(rootDir, records[i].getFileName()).getPath());
         inserter.queue(infos[i]);
      }

      inserter.start();

      synchronized(this)
      {
         while(outstanding > 0)
         {
            try
            {
               wait();
            }
            catch(InterruptedException e)
            {
               // ignore
            }
         }
      }

      inserter.stop();

      Vector failed = new Vector();

      for(int i = 0; i < records.length; ++i)
      {
         uris[i] = records[i].getFreenetURI();

         if(!infos[i].getSucceeded())
         {
            failed.addElement(records[i]);
         }
      }

      if(failed.size() == 0)
      {
         return null;
      }

      ManifestFileRecord[] failedRecords = new ManifestFileRecord[failed.size()];
      failed.copyInto(failedRecords);
      return new ManifestFile(failedRecords, null, null, null);
   }

   /**
    * Inserts the MSK map file of names and uris as the metadata of mskURI.
    *
    * @return  the collection's URI, freenet:MSK@<inserted URI>//, or null when the insert failed.
    */
   String insertMSK(String mskURI, String[] names, String[] uris, String defaultName) throws IOException
   {
      InsertSlave slave = new InsertSlave(clientFactory, params);
      String mapFile = InsertSlave.makeMSKMapFile(names, uris, defaultName);

      slave.startInsert(mskURI, htl, null, true, InsertSlave.dumpToBucket(mapFile, null, true), true, false, null);
      slave.waitUntilDone();

      if(slave.getExitStatus() != 2)
      {
         printExceptions(slave.getExceptions());
         return null;
      }

      return "freenet:MSK@" + slave.getFullURI().toURI() + "//";
   }

   private static void printExceptions(Exception[] exceptions)
   {
      for(int i = 0; i < exceptions.length; ++i)
      {
         System.err.println("   " + exceptions[i]);
      }
   }

   /**
    * Records how each file went, and raises the htl of a file that is tried again.
    */
   class FileListener implements BatchInserterListener
   {
      public void succeeded(BatchInsertSucceededEvent e)
      {
         FileInfo info = (FileInfo) e.getTask();
         info.getRecord().setFreenetURI(e.getFinalURI());
         info.setSucceeded(true);
         System.out.println("Inserted: " + info.getRecord().getFileName() + " -> " + e.getFinalURI());
         done();
      }

      public void failed(BatchInsertFailedEvent e)
      {
         System.err.println("Failed: " + ((FileInfo) e.getTask()).getRecord().getFileName());
         printExceptions(e.getExceptions());
         done();
      }

      public void insertStatus(BatchInsertStatusEvent e)
      {
         // Failed and queued again.
         if(e.getState() == BatchInserter.STATUS_REQUEUED)
         {
            FileInfo info = (FileInfo) e.getTask();
            info.setHtl(info.getHtl() + retryHtlIncrement);
            System.err.println("Retrying: " + info.getRecord().getFileName() + " with htl " + info.getHtl());
         }
      }

      public void restarted(BatchInsertRestartedEvent e)
      {
      }

      private void done()
      {
         synchronized(PutFiles.this)
         {
            --outstanding;
            PutFiles.this.notifyAll();
         }
      }
   }

   /**
    * One file to insert: a manifest record with its htl, retries and outcome.
    */
   class FileInfo extends InfoBase implements InsertTask
   {
      FileInfo(ManifestFileRecord record, String path)
      {
         super(record, htl, defaultRetries);
         this.path = path;
      }

      public String getSourceData()
      {
         return path;
      }

      public String getSourceMetaData()
      {
         return "Content-Type=" + getRecord().getMimeType() + "\nEnd\n";
      }

      public String getURI()
      {
         return getRecord().getFreenetURI();
      }

      public int getSourceDataType()
      {
         return BatchInserter.SOURCE_FILE;
      }

      public int getSourceMetaDataType()
      {
         return BatchInserter.SOURCE_TEXT;
      }

      public boolean getAutoRedirect()
      {
         return false;
      }

      private String path = null;
   }

   private Params params = null;
   private int simRequests = 1;
   /** Files of the running InsertAll not yet inserted or failed for good. */
   private int outstanding = 0;
}
/* vim: set syntax=java softtabstop=3 shiftwidth=3 autoindent smartindent cin: */
