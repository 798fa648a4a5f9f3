package relentless.gj.cli;

import java.io.File;

/**
 * The manifest of a collection of inserted files: one record for each file.
 */
public
class ManifestFile
{
  /**
   * The title, description and default file name are not used by the command line tools,
   * which pass null.
   */
  public ManifestFile(ManifestFileRecord[] records, String title, String description, String defaultFileName)
  {
    this.records = records;
  }

  public final ManifestFileRecord[] getRecords()
  {
    return records;
  }

  /**
   * The path of file below dir. For example, dir "/music" and file "/music/a/b.mp3" give
   * "a/b.mp3".
   */
  public static String getRelativeName(File dir, File file)
  {
    return dir.getAbsoluteFile().toPath().normalize()
      .relativize(file.getAbsoluteFile().toPath().normalize()).toString();
  }

  /**
   * Prints each record: file name, mime type and URI.
   */
  public static void dumpManifest(ManifestFileRecord[] records)
  {
    for(int i = 0; i < records.length; ++i)
    {
      System.out.println(records[i].getFileName() + "  " + records[i].getMimeType() + "  "
                         + records[i].getFreenetURI());
    }
  }

  private ManifestFileRecord[] records = null;
}
/* vim: set syntax=java softtabstop=3 shiftwidth=3 autoindent smartindent cin: */
