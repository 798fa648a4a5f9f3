/*
 * Drives the Share desktop program end to end through its Swing windows, against one node opened
 * for the whole class. Each test builds a temporary home with a generated key file and a share.ini
 * that points at that node. It then sets user.home to that directory, starts Share on its own
 * thread and waits for the main window. Helpers click buttons, fill fields and answer dialogs
 * through Gui. After each test every window is disposed and the batch temp directory removed. The
 * last two tests run ShareDriver in a separate process, because exiting ends that JVM.
 */
package relentless.gj.gui.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Freenet.node.Node;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import keyserver.KeyServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import relentless.gj.TestFiles;
import relentless.gj.client.InsertSlave;
import relentless.gj.client.batch.BatchBase;
import relentless.gj.util.Mp3FileUtils;

/** The Share desktop program, worked through its menus and buttons against the node stand-in. */
public class ShareTest {

    /**
     * Opened once in startNode and closed in stopNode; every test whose home comes from home()
     * inserts into and fetches from this one node.
     */
    static Node node;
    /**
     * The serverAddress written into share.ini, in the tcp/host:port form that
     * ClientUtil.getAddress accepts.
     */
    static String server;

    @BeforeClass
    public static void startNode() throws Exception {
        node = new Node(0);
        server = "tcp/127.0.0.1:" + node.getPort(0);
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    @After
    public void closeWindows() throws Exception {
        // Disposing every window, including dialogs a failed test left open, keeps Gui.window and
        // Gui.showing in the next test from finding stale windows.
        Gui.edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
        // Clears the directory inserts work in, so files from one test can't turn up in the next.
        BatchBase.removeTmpDir();
    }

    /** A home directory with a key file and a share.ini for the node at serverAddress. */
    static File home(String serverAddress, int keyServerPort) throws Exception {
        File home = TestFiles.tempDir();
        File key = new File(home, "key.txt");
        // The key file's first line is name=private key, which publicKey later reads back to build
        // expected URIs.
        assertTrue(Share.generateKeyFile(key));
        // htl=10 is what the configuration test expects in field 1; keyServerPort lets
        // addToKeyIndexPostsTheCollectionURI point Share at its own KeyServer.
        TestFiles.text(home, "share.ini", "serverAddress=" + serverAddress + "\nhtl=10\nretries=0\nsimRequests=1\n"
                       + "privateKeyFile=" + key + "\nkeyServer=127.0.0.1\nkeyServerPort=" + keyServerPort + "\n");
        return home;
    }

    static File home() throws Exception {
        // Port 80 is only written into the config; tests using this overload never press Add to
        // Key Index.
        return home(server, 80);
    }

    static String publicKey(File home) throws Exception {
        // Everything after the first '=' of the first line is the private key; getPublicSSKKey
        // turns it into the public key that appears after SSK@ in inserted URIs.
        String line = TestFiles.read(new File(home, "key.txt")).split("\n")[0];
        return InsertSlave.getPublicSSKKey(line.substring(line.indexOf('=') + 1));
    }

    /** Starts Share with home as the user's home, and waits for its window. */
    static Share start(File home) throws Exception {
        // This JVM-wide property is set before Share is constructed, so the config and key paths
        // resolve inside this test's temporary home.
        System.setProperty("user.home", home.getPath());
        final Share share = new Share();
        // run is started on a separate thread and the test thread waits on the main window's title
        // instead.
        new Thread(() -> share.run(new String[0])).start();
        Gui.window("Share :-)");
        return share;
    }

    /** Reads the mp3s below dir into the table, as an import does once it has read them. */
    static void load(final Share share, File dir) throws Exception {
        final Vector tags = new Vector();
        Vector files = new Vector();
        // Fills tags and files from the mp3s below dir, the same data an import would hand over.
        Mp3FileUtils.getMp3s(dir, null, true, tags, files, null, null);
        // Bypasses the import chooser and progress dialog; the wait below holds until the table
        // shows one row per tag read.
        share.onImportSucceeded(new Mp3TableModel(tags, files));
        Gui.waitFor(() -> share.frmMain.pnlTable.tblMp3s.getRowCount() == tags.size());
    }

    static void setText(final JTextComponent field, final String text) throws Exception {
        // Text is set inside Gui.edt rather than from the test thread.
        Gui.edt(() -> {
            field.setText(text);
            return null;
        });
    }

    /** Insert!, confirmed. */
    static void insert(Share share) throws Exception {
        Gui.click(share.frmMain.pnlTable.btnInsert);
        // Insert! first shows a confirmation; nothing is inserted until OK.
        Gui.click(Gui.window("Insert Confirmation"), "OK");
    }

    static String insertedURI() throws Exception {
        // The URI is read from the first text field of the Inserted Key dialog.
        return Gui.find(Gui.window("Inserted Key"), JTextField.class).get(0).getText();
    }

    static void waitUntilIdle(final Share share) throws Exception {
        // btnInsert is polled until it is enabled again, which these tests take as the end of an
        // insert; they wait for it before the next insert or the end of the test.
        Gui.waitFor(() -> share.frmMain.pnlTable.btnInsert.isEnabled());
    }

    @Test
    public void startsWithItsConfigFile() throws Exception {
        Share share = start(home());
        // A non-null inserter shows share.ini was read and no configuration dialog was needed.
        assertNotNull(share.inserter);
        assertEquals(Arrays.asList("Share :-)"), Gui.showing());
    }

    @Test
    public void startsInConfigurationWithoutAConfigFile() throws Exception {
        File home = TestFiles.tempDir();
        File key = new File(home, "key.txt");
        Share.generateKeyFile(key);
        final Share share = start(home);
        // With no share.ini in home, Share reports the unreadable config and opens Configuration.
        assertTrue(Gui.answer("Couldn't read config file").contains("Please fill in these options"));
        Window configuration = Gui.window("Configuration");
        // Field 7 is the private key file path (the one Choose... fills); with only it set, Done
        // accepts the other defaults.
        setText(Gui.find(configuration, JTextField.class).get(7), key.getPath());
        Gui.click(configuration, "Done");
        Gui.waitHidden(configuration);
        // The inserter is only created after Configuration is accepted.
        Gui.waitFor(() -> share.inserter != null);
    }

    @Test
    public void configurationChecksEachValueAndRestoresDefaults() throws Exception {
        File home = home();
        Share share = start(home);
        Gui.click(share.frmMain.mniConfiguration);
        Window configuration = Gui.window("Configuration");
        final List<JTextField> fields = Gui.find(configuration, JTextField.class);
        assertEquals("10", fields.get(1).getText());

        // An htl of 0 is below the allowed 1 to 100, so Done is refused and the window stays open.
        setText(fields.get(1), "0");
        Gui.click(configuration, "Done");
        assertEquals("The htl value must be between 1 and 100.", Gui.answer("Illegal value"));
        setText(fields.get(1), "10");
        // With htl valid again, the next check that fails is the unreadable key file.
        setText(fields.get(7), new File(home, "missing").getPath());
        Gui.click(configuration, "Done");
        assertEquals("Can't read the private key file!", Gui.answer("Illegal value"));

        Gui.click(configuration, "Restore Defaults");
        // Restore Defaults sets the port field to 19114, htl to 50 and empties the key file field.
        Gui.waitFor(() -> fields.get(0).getText().equals("19114") && fields.get(1).getText().equals("50")
                          && fields.get(7).getText().equals(""));
        Gui.click(configuration, "Choose...");
        final File key = new File(home, "key.txt");
        Gui.choose("Select Private Key File", key);
        Gui.waitFor(() -> fields.get(7).getText().equals(key.getPath()));
        Gui.click(configuration, "Done");
        // The port changed from the node's to the default.
        assertTrue(Gui.answer("FYI").contains("don't take effect until"));
        assertFalse(configuration.isShowing());
    }

    @Test
    public void generateWritesAKeyFile() throws Exception {
        File home = home();
        Share share = start(home);
        Gui.click(share.frmMain.mniConfiguration);
        Window configuration = Gui.window("Configuration");
        final List<JTextField> fields = Gui.find(configuration, JTextField.class);
        Gui.click(configuration, "Generate...");
        // With no file given, the generated key is expected in home as defaultkey.txt.
        Gui.choose("Generate Private Key File", null);
        final File key = new File(home, "defaultkey.txt");
        Gui.waitFor(() -> fields.get(7).getText().equals(key.getPath()));
        String text = TestFiles.read(key);
        String[] lines = text.split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("__default_ssk_key__="));
        // 20 is the length of "__default_ssk_key__=", leaving just the private key.
        String privateKey = lines[0].substring(20);
        assertEquals("// Private key : " + privateKey, lines[1]);
        // The third line holds the public key derived from the private one.
        assertEquals("// Public key  : " + InsertSlave.getPublicSSKKey(privateKey), lines[2]);

        Gui.click(configuration, "Generate...");
        Gui.choose("Generate Private Key File", null);
        // Generating onto an existing file asks first; Cancel must leave its text unchanged,
        // checked next.
        Gui.answer(Gui.window("File already exists"), JOptionPane.CANCEL_OPTION);
        assertEquals(text, TestFiles.read(key));
        Gui.click(configuration, "Done");
        Gui.waitHidden(configuration);
    }

    @Test
    public void importReadsTheTagsBelowTheDirectory() throws Exception {
        final Share share = start(home());
        File dir = TestFiles.album();
        // A text file and an mp3 with no tags are both expected among the skipped files; the
        // album's three tagged mp3s are read.
        File notMp3 = TestFiles.text(dir, "cover.txt", "not an mp3");
        File untagged = TestFiles.mp3(dir, "untagged.mp3", null, null, null);
        Gui.click(share.frmMain.mniImport);
        Gui.choose("Select Mp3 Import Directory", dir);
        Gui.window("Reading ID3 tag info...");

        Window skipped = Gui.window("Skipped Files");
        String files = Gui.find(skipped, JTextArea.class).get(0).getText();
        assertTrue(files, files.contains(notMp3.getAbsolutePath() + "\n"));
        assertTrue(files, files.contains(untagged.getAbsolutePath() + "\n"));
        // Found counts the three tagged tracks, ignored the text file and the untagged mp3.
        Gui.waitFor(() -> share.dlgReadingTags.lblFound.getText().equals("3")
                          && share.dlgReadingTags.lblIgnored.getText().equals("2"));
        Gui.click(skipped, "Done");

        Gui.waitFor(() -> share.frmMain.pnlTable.tblMp3s.getRowCount() == 3);
        Mp3TableModel model = (Mp3TableModel) share.frmMain.pnlTable.tblMp3s.getModel();
        // Row order isn't asserted, only that all three titles are there.
        List<String> titles = Arrays.asList(model.getTitle(0), model.getTitle(1), model.getTitle(2));
        assertTrue(titles.containsAll(Arrays.asList("Song One", "Song Two", "Song #3")));
        // The title joins artist and album with " -- "; the key name joins them with "/", spaces
        // turned to "_": "The Band" becomes "The_Band".
        assertEquals("The Band -- First Album", share.frmMain.pnlTable.getCollectionTitle());
        assertEquals("The_Band/First_Album", share.frmMain.pnlTable.getKeyName());
    }

    @Test
    public void insertPublishesTheCollectionUnderTheKeyName() throws Exception {
        File home = home();
        final Share share = start(home);
        load(share, TestFiles.album());
        insert(share);
        final String uri = insertedURI();
        // Shape of the result: freenet:MSK@SSK@ + public key + /mp3_collection/ + key name + "//",
        // so a file name can be appended for lookup through the map.
        assertEquals("freenet:MSK@SSK@" + publicKey(home) + "/mp3_collection/The_Band/First_Album//", uri);
        Window inserted = Gui.window("Inserted Key");
        Gui.click(inserted, "Copy to Clipboard");
        // Polls until the system clipboard holds exactly the URI.
        Gui.waitFor(() -> uri.equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
        Gui.click(inserted, "Finish");
        waitUntilIdle(share);

        // Each track is linked as artist-album-title.mp3 with spaces and "#" turned to "_": "Song
        // #3" becomes "Song__3".
        String index = TestFiles.read(TestFiles.fetch(server, uri + "index.html"));
        for (String name : new String[] {"Song_One", "Song_Two", "Song__3"}) {
            assertTrue(index, index.contains("<a href=\"The_Band-First_Album-" + name + ".mp3\">"));
        }
        String playList = TestFiles.read(TestFiles.fetch(server, uri + "playlist.m3u"));
        // Splitting on the CHK prefix gives one more piece than there are matches, so 3 tracks
        // give 4 pieces and 3 playlist links.
        assertEquals(playList, 3, playList.split("http://localhost:8081/CHK@").length - 1);

        insert(share);
        // A key name that is already in use is refused before anything is inserted.
        assertTrue(Gui.answer("Can't Insert MSK map file").startsWith("The selected key name already exists"));
        waitUntilIdle(share);

        // The mp3s, index and playlist are in already: only the map file goes in.
        setText(share.frmMain.pnlTable.txfKeyName, "The_Band/Again");
        insert(share);
        assertEquals("freenet:MSK@SSK@" + publicKey(home) + "/mp3_collection/The_Band/Again//", insertedURI());
        // 1/1: only the map file is counted as inserted.
        assertEquals("1/1", share.dlgInserting.lblInserted.getText());
        Gui.click(Gui.window("Inserted Key"), "Finish");
        waitUntilIdle(share);
    }

    @Test
    public void reinsertWithoutAnMp3KeepsEachNameOnItsOwnChk() throws Exception {
        final Share share = start(home());
        File dir = TestFiles.album();
        load(share, dir);
        final JTable table = share.frmMain.pnlTable.tblMp3s;
        final Mp3TableModel model = (Mp3TableModel) table.getModel();
        // A double click on an artist or status cell opens no editor.
        assertFalse(Gui.edt(() -> table.editCellAt(0, 1) || table.editCellAt(0, 4)));
        final List<Integer> updated = new Vector<>();
        // Records the column of every model change, to show below that the insert only touched
        // column 4.
        model.addTableModelListener(e -> updated.add(e.getColumn()));
        Gui.click(share.frmMain, "no");
        insert(share);
        Gui.click(Gui.window("Inserted Key"), "Finish");
        waitUntilIdle(share);
        // Only the status column changed.
        assertEquals(new HashSet<>(Arrays.asList(4)), new HashSet<>(updated));

        Gui.edt(() -> {
            for (int i = 0; i < model.getRowCount(); i++) {
                // Column 0 is each row's selection: Song One is deselected and the others stay in.
                model.setValueAt(!model.getTitle(i).equals("Song One"), i, 0);
            }
            return null;
        });
        setText(share.frmMain.pnlTable.txfKeyName, "The_Band/Fewer");
        insert(share);
        String uri = insertedURI();
        Gui.click(Gui.window("Inserted Key"), "Finish");
        waitUntilIdle(share);
        // Song Two fetched through the new map must match two.mp3 byte for byte, so dropping a
        // track didn't shift names onto other tracks' CHKs.
        assertArrayEquals(Files.readAllBytes(new File(dir, "two.mp3").toPath()),
                          Files.readAllBytes(TestFiles.fetch(server, uri + "The_Band-First_Album-Song_Two.mp3").toPath()));
    }

    /** Insert! with what is wrong, and the message it gives. */
    static String check(Share share) throws Exception {
        Gui.click(share.frmMain.pnlTable.btnInsert);
        // Each refused insert reports its reason in a "Can't Insert Mp3s" dialog; its text is
        // returned.
        return Gui.answer("Can't Insert Mp3s");
    }

    @Test
    public void insertChecksWhatItIsGivenFirst() throws Exception {
        File home = home();
        Share share = start(home);
        // Messages come in this order: selection, title, key name, key name format, key file, then
        // selection again once the table has rows.
        assertEquals("No mp3's selected.", check(share));
        load(share, TestFiles.album());
        TablePanel table = share.frmMain.pnlTable;
        setText(table.txfTitle, "");
        assertEquals("No collection title specified.", check(share));
        setText(table.txfTitle, "A title");
        setText(table.txfKeyName, "");
        assertEquals("No key name specified.", check(share));
        setText(table.txfKeyName, "a name");
        // The space makes the key name fail the format check.
        assertTrue(check(share).startsWith("Bad key name."));
        setText(table.txfKeyName, "a_name");
        File key = new File(home, "key.txt");
        assertTrue(key.delete());
        assertTrue(check(share).startsWith("Couldn't read private key from:\n" + key.getPath()));
        // A fresh key file lets the key check pass, so the selection check is reached.
        Share.generateKeyFile(key);
        final Mp3TableModel model = (Mp3TableModel) table.tblMp3s.getModel();
        Gui.edt(() -> {
            for (int i = 0; i < model.getRowCount(); i++) {
                model.setValueAt(Boolean.FALSE, i, 0);
            }
            return null;
        });
        // A full table with no row selected gives the same message as an empty one.
        assertEquals("No mp3's selected.", check(share));

        Gui.edt(() -> {
            model.setValueAt(Boolean.TRUE, 0, 0);
            return null;
        });
        Gui.click(table.btnInsert);
        Window confirmation = Gui.window("Insert Confirmation");
        assertTrue(Gui.find(confirmation, JTextArea.class).get(0).getText().contains("Collection Title: A title\n"));
        Gui.click(confirmation, "Cancel");
        Gui.waitHidden(confirmation);
        // Cancel at the confirmation leaves only the main window.
        assertEquals(Arrays.asList("Share :-)"), Gui.showing());
    }

    @Test
    public void insertFailsWhenTheNodeIsNotRunning() throws Exception {
        // A node opened and closed again yields a port with nothing listening.
        Node stopped = new Node(0);
        stopped.close();
        Share share = start(home("tcp/127.0.0.1:" + stopped.getPort(0), 80));
        load(share, TestFiles.album());
        insert(share);
        assertTrue(Gui.answer("Insert Failed").startsWith("One or more files failed to insert"));
        waitUntilIdle(share);
    }

    @Test
    public void cancelAbortsTheInsert() throws Exception {
        File home = home();
        final Share share = start(home);
        File dir = TestFiles.tempDir();
        // Eight tracks make the insert run long enough for Cancel to land before it ends.
        for (int i = 0; i < 8; i++) {
            TestFiles.mp3(dir, i + ".mp3", "Band", "Album", "Song " + i);
        }
        load(share, dir);
        insert(share);
        Window inserting = Gui.window("Inserting Files into Freenet");
        // While the progress dialog waits a second before the inserter starts.
        Thread.sleep(300);
        Gui.click(inserting, "Cancel");
        Gui.waitHidden(inserting);
        waitUntilIdle(share);
        assertEquals(Arrays.asList("Share :-)"), Gui.showing());
        // No map file went in.
        try {
            // The map-file URI must not resolve: the fetch has to throw MalformedURLException, and
            // reaching fail() means a map went in.
            TestFiles.fetch(server, "freenet:MSK@SSK@" + publicKey(home) + "/mp3_collection/Band/Album//");
            fail();
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void addToKeyIndexPostsTheCollectionURI() throws Exception {
        // The KeyServer serves the keyindex prefix on its own port and records each posted key in
        // keys.
        KeyServer keyServer = new KeyServer(0, "/cgi-bin/keyindex/?key=");
        final Share share = start(home(server, keyServer.getPort()));
        load(share, TestFiles.album());
        insert(share);
        String uri = insertedURI();
        Gui.click(Gui.window("Inserted Key"), "Add to Key Index (NOT ANONYMOUS!)");
        // A Posting dialog is shown while the key is sent and hides when done.
        Gui.waitHidden(Gui.window("Posting"));
        waitUntilIdle(share);
        assertEquals(Arrays.asList(uri), keyServer.keys);
        assertEquals(Arrays.asList("Share :-)"), Gui.showing());

        // With the key server closed, the second post must fail.
        keyServer.close();
        // A new key name avoids the "already exists" refusal for the second insert.
        setText(share.frmMain.pnlTable.txfKeyName, "Elsewhere");
        insert(share);
        Gui.click(Gui.window("Inserted Key"), "Add to Key Index (NOT ANONYMOUS!)");
        assertTrue(Gui.answer("Post to Key Server failed").startsWith("Couldn't post the key"));
        waitUntilIdle(share);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Share share = start(home());
        Gui.click(share.frmMain.mniAbout);
        Window about = Gui.window("About Share :-) ");
        // The window found by that title is cast to AboutDialog to read its text area.
        assertTrue(((AboutDialog) about).txaDisplay.getText().contains("Share :-) version 0.17a"));
        Gui.click(about, "OK");
        Gui.waitHidden(about);
    }

    @Test
    public void exitSavesTheConfigurationAndRemovesTheTempDirectory() throws Exception {
        File home = home();
        // run[0] is compared with "0", with run[2] as the failure message; run[1] is the printed
        // output checked in the last test.
        String[] run = TestFiles.run(home, "relentless.gj.gui.share.ShareDriver", "exit");
        assertEquals(run[2], "0", run[0]);
        String saved = TestFiles.read(new File(home, "share.ini"));
        // Saving on exit writes keyServerPrefix and keeps the serverAddress read at start.
        assertTrue(saved, saved.contains("keyServerPrefix=/cgi-bin/keyindex/?key=\n"));
        assertTrue(saved, saved.contains("serverAddress=" + server + "\n"));
        for (File f : home.listFiles()) {
            // No directory named tmp... may be left in home once the program has exited.
            assertFalse(f.getName(), f.isDirectory() && f.getName().startsWith("tmp"));
        }
    }

    @Test
    public void cancellingTheFirstConfigurationEndsTheProgram() throws Exception {
        // With no config, cancelling the first Configuration prints the notice and still exits
        // with status 0.
        String[] run = TestFiles.run(TestFiles.tempDir(), "relentless.gj.gui.share.ShareDriver", "cancel");
        assertEquals(run[2], "0", run[0]);
        assertEquals("You have to run Configuration!\n", run[1]);
    }
}
