/*
 * Tests the InsertMp3s command-line program end to end. Each test launches it through
 * TestFiles.run in a user home directory and checks its exit code (run[0]), standard output
 * (run[1]) and error output (run[2]). It then fetches the inserted collection back from the same
 * Node. The node, its address string and the home directory are set up once for the class.
 * BatchBase's temporary directory is created under that home before any test runs and removed
 * after the last one.
 */
package relentless.gj.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Freenet.client.ClientSVK;
import Freenet.crypt.Yarrow;
import Freenet.node.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relentless.gj.TestFiles;
import relentless.gj.client.InsertSlave;
import relentless.gj.client.batch.BatchBase;

/** InsertMp3s run as a user runs it, against the node stand-in. */
public class InsertMp3sTest {

    /**
     * Shared by every test in the class; its listening port is read back with getPort(0) instead
     * of being fixed in the test.
     */
    static Node node;
    static String server;
    static File home;

    @BeforeClass
    public static void startNode() throws Exception {
        node = new Node(0);
        // Address in the "tcp/host:port" form that the program accepts, either from mftools.ini or
        // from -serverAddress.
        server = "tcp/127.0.0.1:" + node.getPort(0);
        home = TestFiles.tempDir();
        BatchBase.createTmpDir(home.getPath());
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
        BatchBase.removeTmpDir();
    }

    /**
     * Takes the first run of non-space characters after "Inserted MSK: ". If there is none, it
     * fails the test with the whole output as its message, so callers also use it as the check
     * that an insert happened.
     */
    static String insertedMsk(String output) {
        Matcher m = Pattern.compile("Inserted MSK: (\\S+)").matcher(output);
        assertTrue(output, m.find());
        return m.group(1);
    }

    static File fetchFile(String uri) throws Exception {
        return TestFiles.fetch(server, uri);
    }

    static String fetch(String uri) throws Exception {
        return TestFiles.read(TestFiles.fetch(server, uri));
    }

    @Test
    public void insertsTheMp3sBelowTheDirectoryAsOneCollection() throws Exception {
        File dir = TestFiles.album();
        File userHome = TestFiles.tempDir();
        TestFiles.text(userHome, "mftools.ini", "serverAddress=" + server + "\n");
        // The node address comes only from mftools.ini in the user's home, not from the command
        // line, so this also checks that the config file is read.
        String[] run = TestFiles.run(userHome, "relentless.gj.cli.InsertMp3s", dir.getPath(), "-simRequests", "2");
        assertEquals(run[2], "0", run[0]);
        // The file in "sub" shows up in the output, so the program walks below the given directory
        // and not just its top level.
        assertTrue(run[1].contains("The_Band-First_Album-Song__3\n   <-[" + new File(dir, "sub/three.mp3").getAbsolutePath() + "]"));
        String msk = insertedMsk(run[1]);
        // With no -mskURIValue the collection is a CHK-based MSK, ending in "//" with no file name
        // after it.
        assertTrue(msk, msk.matches("freenet:MSK@CHK@[^/]+//"));

        String index = fetch(msk + "index.html");
        for (String name : new String[] {"Song_One", "Song_Two", "Song__3"}) {
            assertTrue(index, index.contains("<a href = \"The_Band-First_Album-" + name + ".mp3\">"));
        }
        assertArrayEquals(Files.readAllBytes(new File(dir, "two.mp3").toPath()),
                          Files.readAllBytes(fetchFile(msk + "The_Band-First_Album-Song_Two.mp3").toPath()));
        // The source directory must be left exactly as it was: no files renamed, added or removed
        // by the insert.
        String[] left = dir.list();
        java.util.Arrays.sort(left);
        assertArrayEquals(new String[] {"one.mp3", "sub", "two.mp3"}, left);
    }

    @Test
    public void playListAndSskCollectionUnderThePublicKey() throws Exception {
        // A freshly generated private key, so the SSK name cannot already be taken on the shared
        // node.
        String privateKey = new ClientSVK(new Yarrow()).getPrivateKeyString();
        String[] run = TestFiles.run(TestFiles.tempDir(), "relentless.gj.cli.InsertMp3s", TestFiles.album().getPath(),
                                     "-serverAddress", server, "-makePlayList", "yes",
                                     "-mskURIValue", "freenet:SSK@" + privateKey + "/my_album");
        String msk = insertedMsk(run[1]);
        // The collection is published under the public form of the given private key, so the
        // private key never appears in the printed URI.
        assertEquals("freenet:MSK@SSK@" + InsertSlave.getPublicSSKKey(privateKey) + "/my_album//", msk);
        String playList = fetch(msk + "playlist.m3u");
        // Splitting on the CHK link prefix yields one more piece than there are links, so 3 means
        // exactly one link per mp3 of the album.
        assertEquals(playList, 3, playList.split("http://localhost:8081/CHK@").length - 1);
        assertTrue(fetch(msk + "index.html").contains("playlist.m3u"));
    }

    @Test
    public void stopsOnFilesThatAreNotNamedMp3sUnlessBitchNo() throws Exception {
        File dir = TestFiles.album();
        File notMp3 = TestFiles.text(dir, "readme.txt", "not an mp3");
        File untagged = TestFiles.mp3(dir, "untagged.mp3", null, null, null);
        String[] run = TestFiles.run(TestFiles.tempDir(), "relentless.gj.cli.InsertMp3s", dir.getPath(), "-serverAddress", server);
        assertTrue(run[2].contains("These files were not recognized as mp3 files:\n   " + notMp3.getAbsolutePath()));
        assertTrue(run[2].contains("Valid names weren't extracted from the ID3 tags in these files:\n   " + untagged.getAbsolutePath()));
        assertTrue(run[2].contains("Rerun with -bitch no"));
        // Either problem alone makes the program stop before inserting anything.
        assertFalse(run[1].contains("Inserted MSK"));

        // The same directory with "-bitch no" inserts; insertedMsk fails the test if it does not.
        run = TestFiles.run(TestFiles.tempDir(), "relentless.gj.cli.InsertMp3s", dir.getPath(), "-serverAddress", server, "-bitch", "no");
        insertedMsk(run[1]);
    }

    @Test
    public void usageWithoutADirectoryAndNotADirectory() throws Exception {
        assertTrue(TestFiles.run(home, "relentless.gj.cli.InsertMp3s")[1].contains("usage:"));
        File file = TestFiles.text(home, "file", "x");
        assertTrue(TestFiles.run(home, "relentless.gj.cli.InsertMp3s", file.getPath())[2].contains("Not a directory: " + file.getPath()));
    }

    @Test
    public void nodeNotRunningLeavesFilesNotInserted() throws Exception {
        // Starting and closing a Node gives a port on which nothing listens.
        Node stopped = new Node(0);
        stopped.close();
        String[] run = TestFiles.run(TestFiles.tempDir(), "relentless.gj.cli.InsertMp3s", TestFiles.album().getPath(),
                                     "-serverAddress", "tcp/127.0.0.1:" + stopped.getPort(0), "-retries", "1");
        // Each file that was not inserted is listed with its MIME type and an empty CHK.
        assertTrue(run[1], run[1].contains("Couldn't insert all files!\n"));
        assertTrue(run[1].contains("sub/three.mp3  audio/mpeg  freenet:CHK@\n"));
        // The retry is reported on the error output, with htl 20.
        assertTrue(run[2].contains("Retrying: one.mp3 with htl 20"));
    }
}
