/*
 * Holds the share settings (node port, hops-to-live, retries, task count, key file, key server and
 * temp directory) and moves them to and from a Freenet Params. The Params constructor overrides
 * each field from its key, falling back to a default, and updateParams writes the same keys back.
 * The no-argument constructor keeps the field initializers.
 */
package relentless.gj.gui.share;

import Freenet.Params;

class ShareConfiguration {

    // data======================================================================
    ShareConfiguration() { }

    ShareConfiguration(Params p) {

      String address = p.getParam("serverAddress", "tcp/127.0.0.1:19114");
      int portIdx = address.lastIndexOf(":");
      if(portIdx == -1 || portIdx == address.length()-1) {
      }
      else {
        String portTxt = address.substring(portIdx+1);
        int newPort = 19114;
        try {
          newPort = Integer.parseInt(portTxt);
        }
        catch(NumberFormatException e) {
          System.err.println(
            "ShareConfiguration.ctr -- WARNING: Couldn't parse port.");
          System.err.println(
            "ShareConfiguration.ctr             Falling back to 19114.");
        }
        port = newPort;
      }
      // A missing htl key gives 30 here, while the no-argument constructor keeps the field's 50.
      htl        = p.getint("htl", 30);
      retries    = p.getint("retries", 3);
      nTasks     = p.getint("simRequests", 5);
      keyFile    = p.getParam("privateKeyFile", "");
      keyServer  = p.getParam("keyServer", "keyserver.example");
      keyServerPrefix = p.getParam("keyServerPrefix", "/cgi-bin/keyindex/?key=");
      keyServerPort = p.getint("keyServerPort", 80);
      tmpDir = p.getParam("shareTmpDir", "");
    }

    void updateParams(Params p) {
      p.setParam("serverAddress", "tcp/127.0.0.1:" + port);
      p.setParam("htl", Integer.toString(htl));
      p.setParam("retries", Integer.toString(retries));
      p.setParam("simRequests", Integer.toString(nTasks));
      p.setParam("privateKeyFile", keyFile);
      p.setParam("keyServer", keyServer);
      p.setParam("keyServerPrefix", keyServerPrefix);
      p.setParam("keyServerPort", Integer.toString(keyServerPort));
      p.setParam("shareTmpDir", tmpDir);
    }
    
    // attributes================================================================
    int port        = 19114;
    int htl         = 50;
    int retries     = 3;
    int nTasks      = 5;
    String keyFile  = "";
    String keyServer = "keyserver.example";
    String keyServerPrefix = "/cgi-bin/keyindex/?key=";
    int keyServerPort = 80;
    String tmpDir = "";
}
