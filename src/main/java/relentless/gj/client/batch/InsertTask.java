package relentless.gj.client.batch;

/**
 * One insert for a BatchInserter: what to insert, where, and how.
 *
 * The source types of the data and the metadata:
 * 1, none (the source is null);
 * 2, the path of a file to insert, which is left as it is;
 * 4, the text itself, written to a temp file that is freed afterwards.
 */
public interface InsertTask {

    public String getSourceData();

    public String getSourceMetaData();

    /** The URI to insert to, for example "freenet:CHK@" or "freenet:SSK@<private key>/name". */
    public String getURI();

    public int getSourceDataType();

    public int getSourceMetaDataType();

    public int getHtl();

    /** How many times a failed insert is tried again. */
    public int getRetries();

    /** Redirect non-CHK inserts through a CHK. */
    public boolean getAutoRedirect();
}
