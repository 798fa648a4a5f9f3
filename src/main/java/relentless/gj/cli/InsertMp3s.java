/*
 * Inserts every mp3 found under one directory tree into Freenet, then publishes a map file that
 * ties readable names to the resulting URIs. main loads params, scans the tree with Mp3FileUtils,
 * names each file from its ID3 tag, writes an html index to a temp file, and inserts the index
 * plus the mp3s as one manifest through PutFiles. An optional m3u playlist is inserted separately.
 * The map file then pairs "index.html", the mp3 names and optionally "playlist.m3u" with the
 * returned URIs. The temp directory is created before any temp file and removed in the finally
 * block after those files are deleted.
 */
package relentless.gj.cli;

import Freenet.Params;

import de.ueberdosis.mp3info.ExtendedID3Tag;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import relentless.gj.client.SlaveBase;
import relentless.gj.util.Mp3FileUtils;
import relentless.gj.util.Version;

/**
 * Command line utility class for inserting many mp3 files into Freenet in a
 * single insert. The collection of inserted files is indexed by a 
 * collection description html page which is inserted along with them.
 *
 */
class InsertMp3s
{
  /**
   * Runs InsertMp3s. Command line args: args[0] == directory containing
   * mp3s to insert.
   *
   * @param args <tt> args[0] == directory containing the mp3s to insert. </tt>
   */
  public static final void main(String[] args)
  {
    Params params = null;

    try
    {
      // A config file named by FILE_CONFIG is read along with the arguments if it is found in the
      // user home or working directory.
      params = CLIBase.getParams(CLIBase.FILE_CONFIG, args);
    }
    catch(IOException iox)
    {
      System.err.println("InsertMp3s FAILED: " + iox.toString());
      return;
    }

    // Exactly one positional argument, the directory, is accepted; any other count prints usage
    // and does no work.
    if(params.getNumArgs() != 1)
    {
      printUsage();
      return;
    }

    Vector id3Vec = new Vector();
    Vector fileVec = new Vector();
    Vector unrecognizedFileVec = new Vector();
    Vector noValidNameVec = new Vector();

    String dirName = params.getArg(0);
    // With the default true, any unrecognized file or any file without a usable ID3 name stops the
    // run before anything is inserted.
    boolean warnOnProblems = params.getboolean("bitch", true);
    boolean makePlayList = params.getboolean("makePlayList", false);
    int fproxyPort = params.getint("fproxyPort", 8081);
    String mskURIValue = params.getParam("mskURIValue", "freenet:CHK@");
    String title = params.getParam("title", null);
    // Stored back into params before PutFiles is constructed from them below.
    params.setParam("rootDir", dirName);

    // Check dirName and set up tmp dir.
    File f = new File(dirName);

    // Exits with status 0 when the path is not a directory; nothing has been created yet, so no
    // cleanup is skipped.
    if(!f.isDirectory())
    {
      System.err.println("Not a directory: " + dirName);

      // Really, this should be an exception.
      System.exit(0);
    }

    String tmpDir = new File(dirName).getAbsolutePath();

    // Adds a trailing separator, e.g. "/music" becomes "/music/", before the path is used as the
    // temp directory and passed to InsertAll.
    if(tmpDir.charAt(tmpDir.length() - 1) != File.separatorChar)
    {
      tmpDir = tmpDir + File.separatorChar;
    }

    File htmlIndex = null;
    File m3uFileOut = null;

    try
    {
      // Must run before the makeTempFile calls below, since temp files may only be created after
      // the temp directory exists.
      CLIBase.createTmpDir(tmpDir);

      // 1. Find all mp3 files under the directory tree.
      Mp3FileUtils.getMp3s(f, null, true, id3Vec, fileVec, unrecognizedFileVec, noValidNameVec);

      // Returning here still runs the finally block, so the temp directory is removed.
      if(warnOnProblems && (unrecognizedFileVec.size() != 0 || noValidNameVec.size() != 0))
      {
        if(unrecognizedFileVec.size() != 0)
        {
          System.err.println("These files were not recognized as mp3 files:");

          for(int i = 0; i < unrecognizedFileVec.size(); ++i)
          {
            System.err.println("   " + ((File) unrecognizedFileVec.elementAt(i)).getAbsolutePath());
          }
        }

        if(noValidNameVec.size() != 0)
        {
          System.err.println("Valid names weren't extracted from the ID3 tags in these files:");

          for(int i = 0; i < noValidNameVec.size(); ++i)
          {
            System.err.println("   " + ((File) noValidNameVec.elementAt(i)).getAbsolutePath());
          }
        }

        System.err.println("");
        System.err.println("Rerun with -bitch no if you want to proceed anyway.");
        return;
      }

      // 2. Figure out names all the mp3 files to be inserted.
      String[] mp3Names = new String[id3Vec.size()];
      System.out.println("Found files:");

      // id3Vec and fileVec are parallel, so index i in both refers to the same file; the name is
      // printed without its extension, and the extension is added afterwards.
      for(int i = 0; i < id3Vec.size(); ++i)
      {
        mp3Names[i] = Mp3FileUtils.makeMp3Name((ExtendedID3Tag) id3Vec.elementAt(i), "-");
        System.out.println(mp3Names[i]);
        mp3Names[i] = mp3Names[i] + Mp3FileUtils.EXTENSION_MP3;
        System.out.println("   <-[" + ((File) fileVec.elementAt(i)).getAbsolutePath() + "]");
      }

      // 3.  Write the html index page.
      System.out.println("Making html index...");
      // The index is built from the final names, with extensions, which are the same names later
      // used in the map file.
      htmlIndex = Mp3FileUtils.makeHTMLIndex(mp3Names, title, makePlayList, fproxyPort, SlaveBase.makeTempFile().getAbsolutePath());

      // 4. Construct manifest.
      ManifestFileRecord[] mfrs = new ManifestFileRecord[id3Vec.size() + 1];
      // Index html page is 1st item in mfrs.
      mfrs[0] = new ManifestFileRecord("freenet:CHK@", ManifestFile.getRelativeName(f, htmlIndex), "text/html");

      // Slot 0 holds the index page, so mfrs[i] holds fileVec[i - 1]; with 3 mp3s, mfrs has 4
      // entries and the k-th mp3 sits at k + 1. Every record starts with the bare "freenet:CHK@"
      // URI.
      for(int i = 1; i < mfrs.length; ++i)
      {
        String name = ManifestFile.getRelativeName(f, (File) fileVec.elementAt(i - 1));
        mfrs[i] = new ManifestFileRecord("freenet:CHK@", name, "audio/mpeg");
      }

      ManifestFile mf = new ManifestFile(mfrs, null, null, null);

      PutFiles pf = new PutFiles(params);

      System.out.println("Inserting files into Freenet...");
      String[] uri = new String[mfrs.length];
      // A null result means every file was inserted; otherwise the returned manifest's records are
      // dumped. The code below reads uri in the same order as mfrs, with the index page at uri[0].
      mf = pf.InsertAll(tmpDir, mf, uri, null);

      if(mf != null)
      {
        System.out.println("Couldn't insert all files!");
        ManifestFile.dumpManifest(mf.getRecords());
        return;
      }

      String[] playListURI = new String[1];

      if(makePlayList)
      {
        // 4b. Make the playlist file.
        // The index page is left out of the playlist.
        String[] mp3URIs = new String[uri.length - 1];
        // Skips uri[0], the index page, so the playlist lists only mp3 URIs.
        System.arraycopy(uri, 1, mp3URIs, 0, uri.length - 1);

        m3uFileOut = Mp3FileUtils.makeMp3PlayList(mp3URIs, fproxyPort, SlaveBase.makeTempFile().getAbsolutePath());

        // 5b. Insert the playlist file
        ManifestFileRecord[] rec = new ManifestFileRecord[1];
        rec[0] = new ManifestFileRecord("freenet:CHK@", ManifestFile.getRelativeName(f, m3uFileOut), "audio/x-mpegurl");

        // The playlist goes in as its own one-record manifest, and its URI comes back in
        // playListURI[0].
        ManifestFile mf2 = pf.InsertAll(tmpDir, new ManifestFile(rec, null, null, null), playListURI, null);

        if(mf2 != null)
        {
          System.err.println("Couldn't insert playlist file.");
          return;
        }
      }

      System.out.println("Inserting MSK mapfile into Freenet.  Please be patient.\nThis may take a while and there are no status messages...");

      // mfrs.length is the mp3 count plus one for the index, and one more is added for the
      // playlist; with 3 mp3s and a playlist, len is 5: index.html, three names, playlist.m3u.
      int len = mfrs.length;

      if(makePlayList)
      {
        ++len;
      }

      String[] mapFileNames = new String[len];
      mapFileNames[0] = "index.html";
      // mp3Names[i] belongs to mfrs[i + 1], so every name lands at the same position as its URI in
      // uri.
      System.arraycopy(mp3Names, 0, mapFileNames, 1, mp3Names.length);

      String[] mapFileURIs = null;

      if(makePlayList)
      {
        mapFileNames[mapFileNames.length - 1] = "playlist.m3u";
        // Only the playlist case needs a longer array; without it, uri already has exactly len
        // entries and is used directly.
        mapFileURIs = new String[uri.length + 1];
        System.arraycopy(uri, 0, mapFileURIs, 0, uri.length);
        // The playlist URI.
        mapFileURIs[mapFileURIs.length - 1] = playListURI[0];
      }
      else
      {
        mapFileURIs = uri;
      }

      // A null result is reported as a failure, but main still ends normally.
      String actualMskURI = pf.insertMSK(mskURIValue, mapFileNames, mapFileURIs, "index.html");

      if(actualMskURI != null)
      {
        System.out.println("Inserted MSK: " + actualMskURI);
      }
      else
      {
        System.out.println("Failed to insert MSK!");
      }
    }
    catch(Exception gex)
    {
      // Any exception from scanning, writing or inserting ends up here, and the finally block
      // still cleans up.
      System.err.println("InsertMp3s FAILED: " + gex.toString());
      gex.printStackTrace();
    }
    finally
    {
      // Temp files are deleted before removeTmpDir runs, which is the order it requires; the null
      // checks cover runs that returned before these files were made.
      if(htmlIndex != null)
      {
        if(!htmlIndex.delete())
        {
          System.err.println("Couldn't delete tmp file: " + htmlIndex.getAbsolutePath());
        }
      }

      if(m3uFileOut != null)
      {
        if(!m3uFileOut.delete())
        {
          System.err.println("Couldn't delete tmp file: " + m3uFileOut.getAbsolutePath());
        }
      }

      try
      {
        // An IOException while removing the temp directory is ignored, so that failure prints
        // nothing.
        CLIBase.removeTmpDir();
      }
      catch(IOException iox2)
      {
      }
    }
  }

  /**
   * Shown only when the positional argument count is not exactly one.
   */
  private static final void printUsage()
  {
    System.out.println("InsertMp3s version: " + Version.VERID);
    System.out.println("");
    System.out.println("usage:");
    System.out.println("java relentless.gj.cli.InsertMp3s directory_name");
    System.out.println("");
    System.out.println(" -simRequests n   Maximum number of simultaneous insert");
    System.out.println("                  requests. Default is 1.");
    System.out.println("                  ");
    System.out.println(" -retries n       The number of times to retry failed ");
    System.out.println("                  requests. Default is 0. Retrying is");
    System.out.println("                  EXPERIMENTAL at this point.");
    System.out.println("");
    System.out.println(" -cipherName      The name of the cipher to use when inserting.");
    System.out.println("                  The default is TwoFish.");
    System.out.println("");
    System.out.println(" -mskURIValue value The URI to write the MSK to.  If an SSK key is");
    System.out.println("                  used the *private* key value is required.");
    System.out.println("");
    System.out.println(" -bitch yes/no    Set to no to continue despite warnings.");
    System.out.println("                  The default is yes.");
    System.out.println("");
    System.out.println(" -makePlayList yes/no Set true to cause an m3u style playlist file to");
    System.out.println("                  be inserted and linked to the index page.  This causes");
    System.out.println("                  the insert to take longer.  Default is no.");
    System.out.println("");
    System.out.println(" -fproxyPort n    The port number to use for fproxy in the playlist file.");
    System.out.println("                  The default is 8081.");
    System.out.println("");
    System.out.println(" -title value     The title to use for the index page. The default is");
    System.out.println("                  \"Untitled mp3 Collection\"");
    System.out.println("");
    System.out.println("note: The \"standard\" options may also be used to set ");
    System.out.println("      Freenet parameters. e.g. -listenPort, -htl, etc.");
    System.out.println("");
    System.out.println("");
  }
}// end class InsertMp3s
/* vim: set syntax=java softtabstop=4 shiftwidth=4 autoindent smartindent cin: */
