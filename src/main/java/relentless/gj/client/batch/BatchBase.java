package relentless.gj.client.batch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps the temp directory where the inserts put their temporary files
 * (relentless.gj.client.SlaveBase.makeTempFile()).
 */
public class BatchBase {

    /**
     * Makes a new temp directory inside dirName. Call it before any temp file is made.
     */
    public static synchronized void createTmpDir(String dirName) throws IOException {
        tmpDir = Files.createTempDirectory(new File(dirName).toPath(), "tmp").toFile();
    }

    /**
     * Removes the temp directory with any files left in it.
     */
    public static synchronized void removeTmpDir() throws IOException {
        if (tmpDir == null) {
            return;
        }

        File[] files = tmpDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }

        if (!tmpDir.delete()) {
            throw new IOException("Couldn't remove tmp dir: " + tmpDir.getAbsolutePath());
        }
        tmpDir = null;
    }

    /** The temp directory, or null before createTmpDir. */
    public static synchronized File getTmpDir() {
        return tmpDir;
    }

    private static File tmpDir = null;
}
