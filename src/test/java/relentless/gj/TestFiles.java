package relentless.gj;

import Freenet.Params;
import Freenet.client.ClientUtil;
import Freenet.client.FNPClient;

import com.mpatric.mp3agic.ID3v24Tag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import relentless.gj.client.RequestSlave;
import relentless.gj.client.SlaveBase;

/** Test helpers: mp3 files, key files and config files. */
public class TestFiles {

    /**
     * Writes an mp3 of silent MPEG-1 layer III frames, with an ID3v2 tag of artist, album and
     * title unless all three are null.
     */
    public static File mp3(File dir, String name, String artist, String album, String title) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (artist != null || album != null || title != null) {
                ID3v24Tag tag = new ID3v24Tag();
                tag.setArtist(artist);
                tag.setAlbum(album);
                tag.setTitle(title);
                out.write(tag.toBytes());
            }
            // 128 kbit/s, 44.1 kHz: 417 bytes a frame.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            for (int i = 0; i < 20; i++) {
                out.write(frame);
            }
        } catch (com.mpatric.mp3agic.NotSupportedException e) {
            throw new IOException(e);
        }
        return file;
    }

    public static File text(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    public static File tempDir() throws IOException {
        File dir = Files.createTempDirectory("gj").toFile();
        dir.deleteOnExit();
        return dir;
    }

    /**
     * Runs a program's main class as a user does, java -cp 'target/classes:target/lib/*' (and the
     * test classes, for test drivers), with
     * user.home set to home; returns its exit code, then its output and error output.
     */
    public static String[] run(File home, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
            "-cp", String.join(File.pathSeparator, "target/classes", "target/test-classes", "target/lib/*"), mainClass));
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("out", ".txt", home);
        File err = File.createTempFile("err", ".txt", home);
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(mainClass + " didn't end");
        }
        return new String[] {Integer.toString(process.exitValue()), read(out), read(err)};
    }

    /** Fetches uri with RequestSlave from the node at server, to a new temp file. */
    public static File fetch(String server, String uri) throws Exception {
        Params params = new Params(new String[] {"-serverAddress", server});
        RequestSlave slave = new RequestSlave(new FNPClient(null, ClientUtil.getAddress(server)), params);
        File out = SlaveBase.makeTempFile();
        slave.startRequest(uri, 10, out.getPath(), null);
        slave.waitUntilDone();
        if (slave.getExitStatus() != 2) {
            throw new AssertionError("Couldn't fetch " + uri);
        }
        return out;
    }

    public interface Action {
        void run() throws Exception;
    }

    /** What action prints on System.out. */
    public static String stdout(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** A new directory of three tagged mp3s of one album, one of them in a subdirectory. */
    public static File album() throws IOException {
        File dir = tempDir();
        mp3(dir, "one.mp3", "The Band", "First Album", "Song One");
        mp3(dir, "two.mp3", "The Band", "First Album", "Song Two");
        mp3(new File(dir, "sub"), "three.mp3", "The Band", "First Album", "Song #3");
        return dir;
    }
}
