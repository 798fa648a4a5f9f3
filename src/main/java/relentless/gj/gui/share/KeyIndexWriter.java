/*
 * Posts a key to a key-index web server on a background thread. It sends an HTTP/1.0 GET for
 * prefix+key over a raw socket and searches the reply for a success marker. run records WORKING,
 * SUCCEEDED or FAILED in exitStatus, then closes the socket and calls notifyAll on this object, so
 * a caller can wait on the thread object until the status leaves WORKING, as main does. abort can
 * be called from another thread: it clears the run flag and closes any open socket, which makes a
 * blocked read fail and ends run with FAILED.
 */
package relentless.gj.gui.share;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

class KeyIndexWriter extends Thread{

    public KeyIndexWriter(String server, int portNo, String prefix, String key) {

        super("KeyIndexWriter -- http://"+server+':'+portNo+'/'+prefix+key);

        this.server = server;
        this.portNo = portNo;
        this.prefix = prefix;
        this.key    = key;
    }

    /**
     * Synchronized on the same monitor that the end of run holds while it calls notifyAll.
     */
    public final synchronized int getExitStatus() {
        return exitStatus;
    }

    public final synchronized void abort() {

        // Clearing run first means a run that has not yet stored its socket will close its new
        // socket and give up when it checks the flag.
        run = false;

        if(socket != null) {
            try {
                socket.close();
            } catch(IOException e) {
                System.err.println(
                    "KeyIndexWriter.abort -- ignored Excepion: "+e.toString());
            }
            // Nulling the field after closing makes a second abort, including the one in run's
            // finally block, skip the close.
            socket = null;
        }
    }

    public void run() {

        try {
            // The connect happens outside the lock, so abort can run meanwhile; the check below
            // catches an abort that came first.
            Socket aSocket = new Socket(server, portNo);
            synchronized(this) {
                if(!run) {
                    try {
                        aSocket.close();
                    } catch (Exception e) {}
                    // The exception only jumps to the catch block, which records FAILED.
                    throw new InterruptedException();
                }
                socket = aSocket;
            }

            OutputStream sockOS = socket.getOutputStream();
            Writer out = new OutputStreamWriter(sockOS, "latin1");
            InputStream sockIS = socket.getInputStream();
            BufferedReader  in = new BufferedReader(
                new InputStreamReader(sockIS, "latin1")
            );

            // HTTP/1.0 lets the server close the connection after its reply, and that close ends
            // the read loop below.
            out.write("GET "+prefix+key+" HTTP/1.0\r\n\n");
            out.flush();
        
           String response  = "";
           String inputLine = in.readLine();
           // Reads to end of stream and joins the lines without separators, so the marker is
           // searched in headers and body run together.
           while(inputLine != null) {
              response += inputLine;
              inputLine = in.readLine();
           }

           System.err.println("response:");
           System.err.println(response);
           
           // Any occurrence of "Key added" anywhere in the reply counts as success, whatever the
           // HTTP status line says.
           if(response.indexOf(SUCCESS_STRING) != -1)
           {
               exitStatus = SUCCEEDED;
           }
           else
           {
               exitStatus = FAILED;
           }
        } catch(Exception e) {
            exitStatus = FAILED;
            System.err.println(
                "KeyIndexWriter.run -- FAILED on Exception: "
              + e.toString()
            );
        } finally {
           synchronized(this)
           {
               // abort closes the socket (the lock is reentrant), and notifyAll wakes threads
               // waiting on this object, such as main's loop.
               abort();
               notifyAll();
           }
       }
    }

    // tests=====================================================================
    public static final void main(String[] args) {

        KeyIndexWriter i =
            new KeyIndexWriter(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println(i.getName());
        System.out.println("Starting...");
        // main takes the lock before start, so run's final notifyAll cannot fire before main is
        // waiting; wait releases the lock while blocked.
        synchronized(i)
        {
            i.start();
            // Re-checking in a loop covers wakeups that come before the status has changed.
            while(i.getExitStatus() == WORKING) {
                try {
                    i.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        switch(i.getExitStatus()) {
        case WORKING:
          System.out.println("Working !!!");
          break;
        case SUCCEEDED:
          System.out.println("Succeeded.");
          break;
        case FAILED:
          System.out.println("Failed.");
          break;
          
        }
    }
    
    // exit status constants=====================================================
    public static final int WORKING   = 1;
    public static final int SUCCEEDED = 2;
    public static final int FAILED    = 3;

    // attributes================================================================
    private Socket socket = null;
    private String server = null;
    private int    portNo = -1;
    private String prefix = null;
    private String key    = null;
    
    /**
     * Stays WORKING until run reaches a result.
     */
    private int exitStatus = WORKING;
    
    private boolean run = true;
    
    private static final String SUCCESS_STRING = "Key added";
}
