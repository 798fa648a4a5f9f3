/*
 * Adapts a list of MP3 files and their ID3 tags to a five-column Swing table: an editable Include
 * checkbox, then artist, album and title from each tag, and a status text. Each row is a RowData
 * built from a tag and the source path at the same index. Editing Include marks the model dirty;
 * setDirty and getDirty let other code reset and read that flag, which starts true.
 */
package relentless.gj.gui.share;

import de.ueberdosis.mp3info.ID3Tag;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class Mp3TableModel extends AbstractTableModel {

    // data======================================================================
    public Mp3TableModel() {
    
      // An empty model with no rows.
      rows = new Vector();
    }
    
    /**
     * Pairs the i-th tag with the i-th path; both vectors must have the same size and at least one
     * element, and RowData throws if a path is neither a String nor a File.
     */
    public Mp3TableModel(Vector mp3s, Vector paths) {
    
      if(mp3s.size() != paths.size()) {
        throw new IllegalArgumentException(
          "ID3Tags.size() != origins.size()");
      }
      else if(mp3s.size() == 0) {
        throw new IllegalArgumentException(
          "ID3Tags.size() == 0");
      }
      
      rows = new Vector();
      for(int i = 0; i < mp3s.size(); i++) {
        rows.addElement(new RowData((ID3Tag)mp3s.elementAt(i), paths.elementAt(i)));
      }
    }

    public final void setDirty(boolean dirty) {
      this.dirty = dirty;
      System.err.println("Mp3TableModel.setValueAt -- set dirty:"+this.dirty);
    }

    public final boolean getDirty() {
      return dirty;
    }
    
    // TableModel implementation=================================================
    public int getRowCount() {
    
      return rows.size();
    }

    public int getColumnCount() {
    
      return 5;
    }
    
    public Object getValueAt(int row, int column) {
    
      // Column 0 and column 4 come from the row itself, while columns 1 to 3 go through the
      // helpers that substitute placeholders; any other column throws IllegalArgumentException.
      switch(column) {
      case 0:
        return getRow(row).getInclude();
      case 1:
        return getArtist(row);
      case 2:
        return getAlbum(row);
      case 3:
        return getTitle(row);
      case 4:
        return getRow(row).getStatus();
      default: 
        throw new IllegalArgumentException("Illegal row: "+row);
      }
    }
    
    public void setValueAt(Object value, int row, int column) {
    
      // Status in column 4 can be written by code even though isCellEditable keeps it from the
      // table editor, so the program can post progress there; every other column throws.
      if(column == 0) {
        dirty = true;
        System.err.println("Mp3TableModel.setValueAt -- marked dirty");
        // The value must be a Boolean, which the checkbox editor supplies because getColumnClass
        // reports Boolean for this column.
        getRow(row).setInclude((Boolean)value);
        // Notifying listeners makes the table repaint just this cell.
        fireTableCellUpdated(row, column);
      }
      else if(column == 4) {
        getRow(row).setStatus((String)value);
        fireTableCellUpdated(row, column);
      }
      else {
        throw new RuntimeException(
          "BACK OFF RATFUCKER! That column isn't editable."
        );
      }
    }

    public String getColumnName(int column) {
    
      // Any index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
      return COLUMN_NAMES[column];
    }
    
    public Class getColumnClass(int column) {
    
      // Reporting Boolean makes JTable render and edit column 0 as a checkbox; the other columns
      // fall back to the superclass, which reports Object.
      return (column == 0 ? Boolean.class : super.getColumnClass(column));
    }
    
    public boolean isCellEditable(int row, int column) {
    
      // Only the Include checkbox is edited by the user; the status column is set by the program.
      return column == 0;
    }
    
    // utility===================================================================
    final String getArtist(int row) {
    
      // A null or blank artist becomes the placeholder; for example "  " trims to "" and shows
      // "Artist Unknown". getAlbum and getTitle below follow the same rule.
      String artist = getRow(row).getTag().getArtist();
      if(artist == null) {
        return ARTIST_UNKNOWN;
      }
      else if(artist.trim().equals("")) {
        return ARTIST_UNKNOWN;
      }
      else {
        return artist;
      }
    }
    
    final String getAlbum(int row) {
    
      String album = getRow(row).getTag().getAlbum();
      if(album == null) {
        return ALBUM_UNKNOWN;
      }
      else if(album.trim().equals("")) {
        return ALBUM_UNKNOWN;
      }
      else {
        return album;
      }
    }
    
    final String getTitle(int row) {
    
      String title = getRow(row).getTag().getTitle();
      if(title == null) {
        return TITLE_UNKNOWN;
      }
      else if(title.trim().equals("")) {
        return TITLE_UNKNOWN;
      }
      else {
        return title;
      }
    }

    final RowData getRow(int row) {
    
      // A row index out of range makes Vector throw ArrayIndexOutOfBoundsException.
      return  (RowData)rows.elementAt(row);
    }
    
    // attributes================================================================
    Vector rows = null;
    
    // constants=================================================================
    private static final String ARTIST_UNKNOWN = "Artist Unknown";
    private static final String ALBUM_UNKNOWN  = "Album Unknown";
    private static final String TITLE_UNKNOWN  = "Title Unknown";
    
    private static final String[] COLUMN_NAMES =
      {"Include", "Artist", "Album", "Title", "Status"};

    // attributes================================================================
    private boolean dirty = true;
}
