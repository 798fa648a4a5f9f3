package relentless.gj.cli;

import Freenet.Address;
import Freenet.BadAddressException;
import Freenet.Core;
import Freenet.Params;
import Freenet.client.ClientCore;
import Freenet.client.ClientFactory;
import Freenet.client.ClientUtil;
import Freenet.client.FCPClient;
import Freenet.client.FNPClient;
import Freenet.support.StandardLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;

import relentless.gj.client.batch.BatchBase;

/** Functionality common to the command line utilities. */
class CLIBase
{
	 /** Default name of the configuration file. */	          
	 static final String FILE_CONFIG = "mftools.ini";

	  /**
	   * Constructs a CLIBase object from a Params object.  Keeps around a
	   * ClientCore object.
	   *
	   * @param  params  contains various command line params.
	   *
	   * @see  relentless.gj.cli.PutFiles
	   */
	   CLIBase(Params params) throws IOException
	   {
		      // Set up the logging
		      String slogLevel = params.getParam("logging", "NORMAL");
		      int logLevel = StandardLogger.priorityOf(slogLevel);
		      int verbosity = params.getint("verbosity", StandardLogger.SPARSE);
		      String logFile = params.getParam("logFile", "no");
		      StandardLogger logger = null;

		      // The value "no" sends the log to stderr; any other value is treated as a file path,
		      // and FileOutputStream truncates an existing file at that path.
		      if(logFile.equals("no"))
		      {
		         logger = new StandardLogger(System.err, verbosity, logLevel);
		      }
		      else
		      {
		         logger = new StandardLogger(new FileOutputStream(logFile), verbosity, logLevel);
		      }

		      // local port & target server
		      int listenPort = params.getint("listenPort", 0);
		      boolean useFCP = params.getboolean("useFCP", false);

		      String starget;

		      // Each protocol has its own default local port, 8082 for FCP and 19114 for FNP. An
		      // explicit serverAddress overrides both.
		      if(useFCP)
		      {
		         starget = params.getParam("serverAddress", "tcp/127.0.0.1:8082");
		         System.err.println("Using FCP connection to: " + starget);
		      }
		      else
		      {
		         // They're using FNP.
		         starget = params.getParam("serverAddress", "tcp/127.0.0.1:19114"); 
		         System.err.println("Using FNP connection to: " + starget);
		      }

		      // These override the field defaults. Retries and retryHtlIncrement are only stored
		      // here; subclasses read them.
		      htl = params.getint("htl", 15);
		      defaultRetries = params.getint("retries", 2);
		      retryHtlIncrement = params.getint("retryHtlIncrement", 5);
		      
		      try
		      {
		         // Only FNP needs a local ClientCore listening on listenPort. Under FCP cc stays
		         // null, so release() does nothing.
		         if(!useFCP)
		         {
		            cc = ClientUtil.getTCPCore(listenPort, params, logger);
		         }
		         
		         target = ClientUtil.getAddress(starget);
		      }
		      catch(BadAddressException bax)
		      {
		         // Both failures are rethrown as unchecked IllegalArgumentException with a
		         // user-facing hint. Other IOExceptions propagate unchanged.
		         throw new IllegalArgumentException("Could not parse address `" + starget + "'.  It should be " +
		         "<host>:<port> or tcp/<host>:<port>");
		      }
		      catch(BindException bax)
		      {
		         throw new IllegalArgumentException("Could not bind to port " + listenPort + ".  (Remember, users " +
		         "only have access to ports >1024 on most systems.)");
		      }
		      
		      // Create the ClientFactory.
		      if(useFCP)
		      {
		         clientFactory = new FCPClient(target);
		      }
		      else
		      {
		         clientFactory = new FNPClient(cc, target);
		      }
	   }

	  /**
	   * Stops ClientCore listener.
	   *
	   * @see  relentless.gj.cli.PutFiles
	   * @throws  IOException  thrown on low level communication error.
	   */
	  public synchronized void release() throws IOException
	   {
		      // Nulling cc after closing makes a second call a no-op. The cast throws
		      // ClassCastException if cc is not a Core.
		      if(cc != null)
		      {
		   	                 ((Core) cc).listen = false;
		   	                 ((Core) cc).listener.close();
		   	                 cc = null;
		      }
	   }
	  
	  /***
	   *   Removes the tmp directory to delete any temporary files that may
	   *   have been created.
	   *
	   *   It must be called from inside a finally block after all the temporary
	   *   files the manager uses have been deleted.
	   */
	  public static void removeTmpDir() throws IOException
	   {
	            BatchBase.removeTmpDir();            
	   }
	     

	  /***
	   *   Creates a tmp directory that the system uses for temporary storage.
	   *
	   *   It must be called BEFORE any temporary files are created.
	   */
	  public static void createTmpDir(String dirName) throws IOException
	  {
	           BatchBase.createTmpDir(dirName);           
	  }  

	  /**
	   * Looks for file called 'name' in the user home and user directories.
	   *
	   * @param  name  the name of the configuration file to find.
	   */
      static File findConfigFile(String name)
	  {
		 // A null name means no config file, not an error.
		 if(name == null)
		 {
			return null;
		 }

		 File file;

		 // The home directory wins over the working directory. A match must be a regular,
		 // non-empty file; otherwise the next location is tried.
		 String pathname = System.getProperty("user.home");

		 if(pathname != null)
		 {
			file = new File(pathname, name);

			if(file.exists() && file.isFile() && file.length() > 0)
			{
				return file;
			}
		 }

		 pathname = System.getProperty("user.dir");

		 if(pathname != null)
		 {
			file = new File(pathname, name);

			if(file.exists() && file.isFile() && file.length() > 0)
			{
			    return file;
			}
		 }

		 return null;
	 }

	  /**
	   * Creates a Params object from a configuration file and or command line
	   * args.
	   *
	   * @param  configName  Name of configuration file.  If the config file is
	   *          in the user home or user directory it will be used by default.
	   * @param  args  Command line arguments.
	   */
      static Params getParams(String configName, String[] args)
	        throws IOException 
	  {		         
	     // When a config file is found, its values and the command line args are both passed to
	     // Params. Without one only args are used.
	     File propfile = findConfigFile(configName);

	     if (propfile != null) 
	     {
			System.err.println("Reading config file: " + propfile.getAbsolutePath());
	        return new Params(propfile.getAbsolutePath(), args);
		 }
		 else 
		 {
	        return new Params(args);
		 }
	  }

	  /**
	   * Holds information in common to all derived Info objects.
	   */
	  class InfoBase
	  {
	      /**
	       * Returns this record's own HTL, never the enclosing CLIBase default.
	       */
	      final public int getHtl()
	      {
	         return htl;
	      }

	      final public void setHtl(int val)
	      {
	         htl = val;
	      }

	      final public int getRetries()
	      {
	         return tries;
	      }

	      final public void setRetries(int val)
	      {
	         tries = val;
	      }

	      final public ManifestFileRecord getRecord()
	      {
	         return record;
	      }

	      final public boolean getSucceeded()
	      {
	         return succeeded;
	      }

	      final public void setSucceeded(boolean val)
	      {
	         succeeded = val;
	      }

		  /**
		   * Sets all the InfoBase fields.
		   *
		   * @param  htl   the HTL value for this insert.
		   * @param  tries the value of the retries field.
		   * @param  record  the record associated with this Info object.
		   */
		  protected InfoBase(ManifestFileRecord record, int htl, int tries)
		  {
		      this.record = record;
		      this.htl = htl;
		      this.tries = tries;
		      // Every record starts unsucceeded until setSucceeded(true) is called.
		      this.succeeded = false;
		   }

		   private int htl = -1;
		   private int tries = -1;
		   private ManifestFileRecord record = null;
		   private boolean succeeded = false;
		  }

	  /**
	   * Remains null when FCP is used or after release().
	   */
	  ClientCore cc = null;
	  Address target = null;
	  int htl = -1;
	  ClientFactory clientFactory = null;
	  int defaultRetries = 2;
	  int retryHtlIncrement = 5;
}// end class CLIBase
/* vim: set syntax=java softtabstop=3 shiftwidth=3 autoindent smartindent cin: */
