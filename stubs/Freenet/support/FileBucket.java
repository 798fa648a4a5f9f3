/* Stand-in for the Freenet client library's FileBucket: a Bucket kept in a file. */
package Freenet.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileBucket implements Bucket {
    public FileBucket(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public long size() {
        return file.length();
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public void resetWrite() throws IOException {
        getOutputStream().close();
    }

    private final File file;
}
