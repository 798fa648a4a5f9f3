/*
 * Holds one table row's state (include flag, ID3 tag, status text and source) and also acts as an
 * InsertTask that describes how that source is inserted. The InsertTask methods report the source
 * as a file, the metadata as fixed text, a CHK URI and auto-redirect. htl, retries and chk are
 * plain storage that other code fills in and reads.
 */
package relentless.gj.gui.share;

import de.ueberdosis.mp3info.ID3Tag;

import java.io.File;

import relentless.gj.client.batch.BatchInserter;
import relentless.gj.client.batch.InsertTask;

class RowData implements InsertTask {

    // data======================================================================
    public RowData(ID3Tag tag, Object source) {
    
      this.tag = tag;
      // Only a String or a File is accepted; anything else throws before the field is set.
      if(!(source instanceof String) && !(source instanceof File)) {
        throw new IllegalArgumentException(
          "source must be of type String or java.io.File.");
      }
      this.source = source;
    }

    // attribute methods=========================================================
    public final Boolean getInclude() {
    
      return include;
    }
    
    public final void setInclude(Boolean include) {
    
      this.include = include;
    }
    
    public final ID3Tag getTag() {
    
      return tag;
    }
    
    public final void setTag(ID3Tag tag) {

      this.tag = tag;
    }
      
    public final String getStatus() {
    
      return status;
    }
    
    public final void setStatus(String status) {
    
      this.status = status;
    }

    public final Object getSource() {
    
      return source;
    }
    
    /**
     * Accepts only a File, unlike the constructor, which also takes a String.
     */
    public final void setSource(File source) {
    
      this.source = source;
    }
    
    public final void setHtl(int htl) {
      this.htl = htl;
    }

    public final int getHtl() {
      return htl;
    }

    public final void setRetries(int retries) {
      this.retries = retries;
    }

    public final int getRetries() {
      return retries;
    }
    
    public final void setCHK(String chk) {
      this.chk = chk;
    }

    public final String getCHK() {
      return chk;
    }

    // InsertTask implementation=================================================
    public final String getSourceData() {
      // Casts the source to File, so by the time this is called the source must be a File, set
      // either in the constructor or through setSource.
      return ((File)source).getAbsolutePath();
    }
    public final String getSourceMetaData() {
      return Share.MIMEMETADATA_MP3;
    }
    public final String getURI() {
      // Every row asks for the same URI, "freenet:CHK@", so the inserted key is not named by this
      // class.
      return "freenet:CHK@";
    }
    public final int getSourceDataType() {
      return BatchInserter.SOURCE_FILE;
    }
    public final int getSourceMetaDataType() {
      return BatchInserter.SOURCE_TEXT;
    }
    public final boolean getAutoRedirect() {
      return true;
    }
    // attributes================================================================
    private Boolean include = Boolean.TRUE;
    private ID3Tag tag = null;
    private String status = "";
    private Object source = null;
    private String chk = null;
    /**
     * htl and retries stay 0 until a setter is called.
     */
    private int htl;
    private int retries;
}
