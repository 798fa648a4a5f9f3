package relentless.gj.cli;

/**
 * Contains the properties of a single file entry in the manifest file of a
 * collection of inserted files.
 */
public
class ManifestFileRecord
{
  /**
   * The mime type is fixed at construction; only the URI and file name can be changed later.
   */
  public ManifestFileRecord(String freenetURI, String fileName, String mimeType)
  {
    this.freenetURI = freenetURI;
    this.fileName = fileName;
    this.mimeType = mimeType;
  }

  public final String getFreenetURI()
  {
    return freenetURI;
  }

  public final void setFreenetURI(String val)
  {
    freenetURI = val;
  }

  public final String getFileName()
  {
    return fileName;
  }

  public final void setFileName(String val)
  {
    fileName = val;
  }

  public final String getMimeType()
  {
    return mimeType;
  }

  private String freenetURI = null;
  private String fileName = null;
  private String mimeType = null;
}
/* vim: set syntax=java softtabstop=3 shiftwidth=3 autoindent smartindent cin: */
