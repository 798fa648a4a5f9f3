package relentless.gj.util;

import Freenet.client.FreenetURI;

import de.ueberdosis.mp3info.ID3Reader;
import de.ueberdosis.mp3info.ID3Tag;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * <strong>Mp3FileUtils</strong> is a collection of useful methods and
 * constants used in the process of importing the contents of mp3
 * compact disks into Freenet.
 */
public class Mp3FileUtils
{
    /**
     * This method creates a path-agnostic file name for a normalized
     * ID3Tag so that all such ID3Tags created for use in the Freenet import
     * utility will follow the same conventions.
     *
     * @param id3Tag The ID3Tag to be normalized into a file name.
     * @param strSep The separator placed between the name parts.
     *
     * @return The normalized file name.
     */
    public static final String makeMp3Name(ID3Tag id3Tag, String strSep)
    {
        // Returns null when artist, album and title are all missing or blank.
        return makeMp3Name(id3Tag.getArtist(),
                           id3Tag.getAlbum(),
                           id3Tag.getTitle(), strSep);
    }

    /**
     * Each part is cleaned and joined with strSep. For example, ("The Band", null, "Song #1", "-")
     * gives "The_Band-Album_Unknown-Song__1".
     */
    public static final String makeMp3Name(String strArtist,
                                           String strAlbum,
                                           String strTitle,
                                           String strSep)
    {
        // Artist-Album-Song name serve as the mp3's file name.
        String sRet = cleanName(strArtist, "Artist_Unknown")
            + strSep + cleanName(strAlbum, "Album_Unknown")
            + strSep + cleanName(strTitle, "Title_Unknown");
        // When all three parts are missing or blank, the name is null. getMp3s reports such files
        // on vecBadNameFiles.
        if(sRet.equals("Artist_Unknown" + strSep + "Album_Unknown" + strSep + "Title_Unknown"))
        {
            return null;
        }
        return sRet;
    }

    /**
     * Filters zero length directory entries.
     */
    public static final FilenameFilter FILTER_ANY_FILE = new FilenameFilter(){
        // Accepts any regular file longer than zero bytes, whatever its extension. getMp3s uses
        // this filter when none is given.
        public boolean accept(File dir, String name)
        {
            File fileSubEntry = new File(dir, name);
            if(!fileSubEntry.isFile())
            {
                return false;
            }
            if(fileSubEntry.length() <= 0)
            {
                return false;
            }
            return true;
        }
    };

    /**
     * String extension used for normalized mp3 file names.
     */
    public static final String EXTENSION_MP3 = ".mp3";
    
    /**
     * Loads *.mp3 files from the specified directory into
     * <code>vecTags</code>.
     *
     * @param fileDir The directory to load *.mp3 files from.
     * @param filter The filter for the files being read
     * @param recurse Recurse into subdirectories for mp3s?
     * @param vecTags On return this vector will be filled with the
     *    <code>ID3Tag</code>'s for the mp3s read in. ID3Tags appear
     *    in the same order as they do in <code>vecFiles</code>.
     * @param vecFiles On return this vector will be filled with the mp3
     *    <code>File</code>'s found in <code>fileDir</code>. Files appear
     *    in the same order as their ID3Tags in vecTags.
     * @param vecBadFiles On return this vector will be filled with files
     *    that caused ID3 errors on input.
     * @param vecBadNameFiles On return this vector will be filled with
     *    files that contained insufficient ID3 data to form a valid name from.
     *
     * @throws InterruptedException If Thread.interrupted() becomes set during
     *     the execution of this method.
     */
    public static final void getMp3s(File fileDir,
                                     FilenameFilter filter,
                                     boolean recurse,
                                     Vector vecTags,
                                     Vector vecFiles,
                                     Vector vecBadFiles,
                                     Vector vecBadNameFiles)
        throws InterruptedException
    {
        // Crack open *.mp3 data files
        if(filter == null)
        {
            filter = FILTER_ANY_FILE;
        }
        
        // list returns null when fileDir is not a readable directory. Then no files are read, and
        // the recursion step below finds nothing either.
        String[] arrsFiles = fileDir.list(filter);
        if(arrsFiles != null)
        {
            for(int i=0;i<arrsFiles.length;i++)
            {
                // Read in mp3 data
                File fileCur = new File(fileDir, arrsFiles[i]);
                ID3Tag id3Tag = null;
                String strFileName = null;
                try
                {
                    // Checked once per file, so an interrupt stops the scan between files.
                    // interrupted() clears the flag. Entries already added to the vectors are
                    // kept.
                    Thread.sleep(0);
                    if(Thread.interrupted())
                    {
                        throw new InterruptedException();
                    }
                    ID3Reader id3Reader =
                        new ID3Reader(fileCur.getAbsolutePath());
                    id3Tag = id3Reader.getExtendedID3Tag();
                    strFileName = Mp3FileUtils.makeMp3Name(id3Tag.getArtist(),
                                                           id3Tag.getAlbum(),
                                                           id3Tag.getTitle(),
                                                           SEPARATOR_DEFAULT);
                }
                catch(InterruptedException e)
                {
                    // Rethrown here because the generic handler below would otherwise record the
                    // file as bad and keep scanning.
                    throw e;
                }
                catch(Exception e)
                {
                    // Any other failure while reading the tag puts the file on vecBadFiles, when
                    // that vector is given, and skips it.
                    System.err.println("IGNORED: " + fileCur.getAbsolutePath());
                    // ignore if the file could not be opened correctly
                    if(vecBadFiles != null)
                    {
                        vecBadFiles.addElement(fileCur);
                    }
                    continue;
                }
                
                // vecTags and vecFiles must be non-null. Only the two bad-file vectors are
                // optional.
                if(strFileName != null)
                {
                    // Tag and file are added together, keeping both vectors index-aligned.
                    vecTags.addElement(id3Tag);
                    vecFiles.addElement(fileCur);
                }
                else
                {
                    System.err.println("IGNORED BAD MP3 Name:" + fileCur.getAbsolutePath());
                    if(vecBadNameFiles != null)
                    {
                        vecBadNameFiles.addElement(fileCur);
                    }
                }
            } // end for loop
        }
        if(!recurse)
        {
            // all done
            return;
        }
        // The caller's filter applies only to files. Subdirectories are always listed and
        // descended into.
        String[] arrsSubDirectories = fileDir.list(new FilenameFilter(){
            public boolean accept(File dir, String name)
            {
                File fileSubDir = new File(dir, name);
                System.err.println("examined: " + fileSubDir.getAbsolutePath());
                return fileSubDir.isDirectory();
            }
        });
        if(arrsSubDirectories == null)
        {
            // all done
            return;
        }
        for(int i=0;i<arrsSubDirectories.length;i++)
        {
            // Depth-first: this directory's files come first in the vectors, then each
            // subdirectory's results in listing order.
            Mp3FileUtils.getMp3s
                (new File(fileDir, arrsSubDirectories[i]), filter,
                 true, vecTags, vecFiles, vecBadFiles, vecBadNameFiles);
        }       
    }

    /**
     *
     * Creates an m3u playlist containing the files referenced in
     * <code>strNames</code>.<br>
     *
     * @param strNames The Freenet URLs to be saved in this playlist as http URLs.
     * @param iFProxyPort The port proxy being used to deliver the playlist contents.
     * @param pathPlayList The path of the playlist file to be generated.
     *
     * @return <code>File</code> handle of the created playlist file.  The file should
     *     be deleted after use.
     */
    public static final File makeMp3PlayList
        (String[] strNames, int iFProxyPort, String pathPlayList)
        throws IOException
    {
        File filePlayList = null;
        PrintWriter pwFileOut = null;
        try
        {
            filePlayList = new File(pathPlayList);
            pwFileOut = new PrintWriter(new FileWriter(filePlayList));
            for(int i=0;i<strNames.length;i++)
            {
                FreenetURI urlTmp = new FreenetURI(strNames[i]);
                String strUri = urlTmp.toURI();

                pwFileOut.println("http://localhost:" +
                                  iFProxyPort + "/" + strUri);
            }
            pwFileOut.close();
            pwFileOut = null;
            return filePlayList;
        }
        catch(IOException e)
        {
            if(pwFileOut != null)
            {
                pwFileOut.close();
                pwFileOut = null;
            }
            if(filePlayList != null)
            {
                filePlayList.delete();
            }
            throw e;
        }
    }

    /**
     * Each tag becomes a path of artist, album and title tokens. When sorting, the children of
     * every node are ordered by their token strings.
     */
    public static final TokenTree makeID3TagTree(Vector vecTags, boolean bSort)
    {
        TokenTree treeTags = new TokenTree();
        for(int i=0;i<vecTags.size();i++)
        {
            treeTags.insert(new ID3Name((ID3Tag)vecTags.elementAt(i)));
        }

        if(bSort)
        {
            treeTags.traverse(new FieldSorter());
        }

        return treeTags;
    }
    
    /**
     *
     * Creates an html index file for the mp3 Freenet collection.<br>
     *
     * @param treeTags Tree with leaves describing
     *    the collection based on ID3Tag's.
     * @param strCollTitle The title for this collection
     * @param bMakePlayList True to create an m3u play list
     * @param iFProxyPort The port number fproxy is running on
     * @param pathHTMLIndex The absolute path to the index.html file
     *    to be generated.
     * @param vecFileNames On return this vector will be filled with
     *    file names that appear on the http index.
     * @param vecFileTags On return this vector will be filled with
     *    ID3 tags describing the mp3s represented by files
     *    named in <code>vecFileNames</code>.  The ID3Tag's will appear
     *    in the same positions as their corresponding file names.
     *
     * @return <code>File</code> handle of created index file.  The file should be
     *    deleted after use.
     */
    public static final File makeHTMLIndex
        (TokenTree treeTags, String strCollTitle, boolean bMakePlayList,
         int iFProxyPort, String pathHTMLIndex, Vector vecFileNames,
         Vector vecFileTags)
        throws IOException
    {
        // reset input vectors
        vecFileNames.removeAllElements();
        // The output vectors are cleared, so they describe only this index, even when reused
        // across calls.
        vecFileTags.removeAllElements();

        File fileIndex = null;
        PrintWriter pwFileOut = null;

        try
        {
            fileIndex = new File(pathHTMLIndex);
            pwFileOut = new PrintWriter(new FileWriter(fileIndex));

            String strTitle = strCollTitle;
            // A null title falls back to a fixed default. A non-null blank title is written as
            // given.
            if(strTitle == null)
            {
                strTitle = "Untitled mp3 Collection";
            }
            pwFileOut.println("<html>");
            pwFileOut.println("<head>");
            pwFileOut.println("<title>");
            pwFileOut.println(Mp3FileUtils.htmlEscape(strTitle));
            pwFileOut.println("</title>");
            pwFileOut.println("</head>");
            pwFileOut.println("<body bgcolor=\"#ffffff\">");
            pwFileOut.println("<h1>");
            pwFileOut.println(Mp3FileUtils.htmlEscape(strTitle));
            pwFileOut.println("</h1>");
            // Assumes the three-level shape built by ID3Name, with artist nodes, then album nodes,
            // then title nodes whose leaves are the ID3Tags. Several leaves under one title are
            // tracks with identical artist, album and title.
            TokenTree.TokenTreeNode[] nodes = treeTags.getRoot().children;
            pwFileOut.println("<ul>");
            TokenTree.TokenTreeNode nodeArtist, nodeAlbum, nodeTitle;
            for(int i=0;i<nodes.length;i++)
            {
                nodeArtist = nodes[i];
                pwFileOut.println("   <li> " + Mp3FileUtils.htmlEscape((String)nodeArtist.token));
                pwFileOut.println("      <ul>");
                for(int j=0;j<nodeArtist.children.length;j++)
                {
                    nodeAlbum = nodeArtist.children[j];
                    pwFileOut.println("         <li> " + Mp3FileUtils.htmlEscape((String)nodeAlbum.token));
                    pwFileOut.println("             <ul>");
                    for(int k=0;k<nodeAlbum.children.length;k++)
                    {
                        nodeTitle = nodeAlbum.children[k];
                        for(int l=0;l<nodeTitle.leaves.length;l++)
                        {
                            // foreach track
                            ID3Tag id3Tag = (ID3Tag)nodeTitle.leaves[l];
                            // The same ID3Tag reached twice in the tree aborts the index with
                            // IllegalArgumentException. Distinct tags with equal fields are still
                            // allowed.
                            if(vecFileTags.contains(id3Tag))
                            {
                                throw new IllegalArgumentException
                                    ("Duplicate ID3Tag values not allowed!");
                            }

                            String strFile = "";
                            if(l != 0)
                            {
                                // Later tracks sharing a title get a
                                // numeric suffix.
                                strFile = "_" + l;
                            }
                            strFile = Mp3FileUtils.makeMp3Name(id3Tag, SEPARATOR_DEFAULT)
                                + strFile + Mp3FileUtils.EXTENSION_MP3;
                            
                            // the last term serves as a counter in finding a file name
                            // that has not already been used in this index.
                            int iLast = l;
                            // Resolves clashes between tracks whose cleaned names match. For
                            // example, titles "Song 1" and "Song_1" both clean to "A-B-Song_1".
                            // The first gets "A-B-Song_1.mp3", and the second, also at l == 0,
                            // moves on to "A-B-Song_1_1.mp3". The counter starts at l, so a suffix
                            // is never reused.
                            while(vecFileNames.contains(strFile))
                            {
                                strFile = Mp3FileUtils.makeMp3Name(id3Tag, SEPARATOR_DEFAULT)
                                    + "_" + (++iLast) + Mp3FileUtils.EXTENSION_MP3;
                            }                       
                            // The href needs no escaping, because cleanName leaves only letters,
                            // digits and underscores, plus the "-" separator and the ".mp3"
                            // extension.
                            String strLink = "<a href=\"" + strFile + "\"> "
                                + Mp3FileUtils.htmlEscape((String)nodeTitle.token)
                                + " </a><br>";
                            pwFileOut.println("               <li> " + strLink);
                            // Both vectors grow together, so index i of vecFileNames always names
                            // the file for index i of vecFileTags.
                            vecFileNames.addElement(strFile);
                            vecFileTags.addElement(id3Tag);
                        }
                    }
                    pwFileOut.println("             <p>");
                    pwFileOut.println("             </ul>");
                }
                pwFileOut.println("    </ul>");
            }
            pwFileOut.println("</ul>");
            
            if(bMakePlayList)
            {
                pwFileOut.println("<p>");
                pwFileOut.println("<hr>");
                // The link points to playlist.m3u beside the index. This method does not create
                // that file.
                pwFileOut.println("<a href=\"playlist.m3u\">" +
                                  "m3u playlist</a>");
                pwFileOut.println("to play these files directly out of Freenet. <p>");
                pwFileOut.println("<em>Note: This list hard codes fproxy to " +
                                  iFProxyPort + ".</em>");
                pwFileOut.println("<hr>");
            }
            pwFileOut.println("</body>");
            pwFileOut.println("</html>");

            pwFileOut.close();
            pwFileOut = null;
            return fileIndex;
        }
        catch(IOException e)
        {
            if(pwFileOut != null)
            {
                pwFileOut.close();
                pwFileOut = null;
            }
            if(fileIndex != null)
            {
                fileIndex.delete();
            }
            throw e;
        }
    }

    /**
     * Flat variant: each name serves as both link target and link text, and both are escaped.
     */
    public static final File makeHTMLIndex
        (String[] strNames, String strCollTitle, boolean bMakePlayList,
         int iFProxyPort, String pathHTMLIndex)
        throws IOException
    {
        File fileIndex = null;
        PrintWriter pwFileOut = null;

        try
        {
            fileIndex = new File(pathHTMLIndex);
            pwFileOut = new PrintWriter(new FileWriter(fileIndex));

            String strTitle = strCollTitle;
            if(strTitle == null)
            {
                strTitle = "Untitled mp3 Collection";
            }
            pwFileOut.println("<html>");
            pwFileOut.println("<head>");
            pwFileOut.println("<title>");
            pwFileOut.println(Mp3FileUtils.htmlEscape(strTitle));
            pwFileOut.println("</title>");
            pwFileOut.println("</head>");
            pwFileOut.println("<body bgcolor=\"#ffffff\">");
            pwFileOut.println("<h1>");
            pwFileOut.println(Mp3FileUtils.htmlEscape(strTitle));
            pwFileOut.println("</h1>");
            for(int i=0; i<strNames.length;i++)
            {
                // foreach track
                pwFileOut.println("<a href = \"" + Mp3FileUtils.htmlEscape(strNames[i]) + "\">");
                pwFileOut.println(" " + Mp3FileUtils.htmlEscape(strNames[i]) + "</a><br>");
            }

            if(bMakePlayList)
            {
                pwFileOut.println("<p>");
                pwFileOut.println("<hr>");
                pwFileOut.println("<a href=\"playlist.m3u\">" +
                                  "m3u playlist</a>");
                pwFileOut.println("to play these files directly out of Freenet. <p>");
                pwFileOut.println("<em>Note: This list hard codes fproxy to " +
                                  iFProxyPort + ".</em>");
                pwFileOut.println("<hr>");
            }
            pwFileOut.println("</body>");
            pwFileOut.println("</html>");

            pwFileOut.close();
            pwFileOut = null;
            return fileIndex;
        }
        catch(IOException e)
        {
            if(pwFileOut != null)
            {
                pwFileOut.close();
                pwFileOut = null;
            }
            if(fileIndex != null)
            {
                fileIndex.delete();
            }
            throw e;
        }
    }
    
    /**
     * This method replaces all bogus characters in the supplied <code>String</code>
     * so it can be used as a simple file name.  All unacceptable characters such as
     * ',$,%,(,),etc. are replaced by underscores.  If <code>str</code> is null or
     * blank, <code>stred</code> is returned instead.<br>
     *
     * @param str The String to clean.
     * @param stred The String to return if all is not kosher.
     *
     * @return kosher version of <code>str</code> or <code>stred</code> on failure.
     */
    public static final String cleanName(String str, String stred)
    {
        // Null or blank input gives stred. Otherwise every character that is not a letter or digit
        // becomes '_'. For example, "  AC/DC  " gives "AC_DC".
        if(str == null)
        {
            return stred;
        }

        str = str.trim();
        if(str.equals(""))
        {
            return stred;
        }

        // Replace non-alphanumerics so only plain characters
        // remain in the mp3 name.
        String strRet = "";
        for(int i=0;i<str.length(); i++)
        {                                              
            char chCur = str.charAt(i);
            if(!Character.isLetter(chCur)
               && !Character.isDigit(chCur))
            {
                chCur = '_';
            }
            strRet += chCur;
        }
        return strRet;
    }
    
    /**
     * Returns a copy of <code>str</code> that has html special 
     * characters replaced for display.<br>
     *
     * @param str The String to clean.
     *
     * @return The html conforming version of <code>str</code>.
     */
    private static final String htmlEscape(String str)
    {
        // str must be non-null. Escapes the five HTML-special characters. For example, "R&B
        // <Live>" gives "R&amp;B &lt;Live&gt;".
        StringBuffer sbRet = new StringBuffer();
        for(int i=0;i<str.length();i++)
        {
            switch(str.charAt(i))
            {
            case '"':
                sbRet.append("&quot;");
                break;
            case '&':
                sbRet.append("&amp;");
                break;
            case '<':
                sbRet.append("&lt;");
                break;
            case '>':
                sbRet.append("&gt;");
                break;
            case '\'':
                sbRet.append("&#39;");
                break;
            default:
                sbRet.append(str.charAt(i));
            }
        }
        return sbRet.toString();
    }

    /**
     * Orders tree nodes by their tokens, which must be Strings.
     */
    static class StringNodeComparator
        implements Sort.Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            TokenTree.TokenTreeNode node1 = (TokenTree.TokenTreeNode)obj1;
            TokenTree.TokenTreeNode node2 = (TokenTree.TokenTreeNode)obj2;

            return Sort.COMPARATOR_STRING.compare((String)node1.token,
                                                  (String)node2.token);
        }
    }

    static class FieldSorter implements TokenTreeNodeTask
    {
        /**
         * Sorts the children of each node visited, one tree level at a time.
         */
        public boolean processNode(TokenTree.TokenTreeNode node)
        {
            Sort.sort(node.children,
                      comparator);
            return true;
        }

        private StringNodeComparator comparator =
            new StringNodeComparator();
    }

    /**
     * Presents a tag as three tokens: artist, album, title. Missing or blank fields become "...
     * Unknown" with a space, unlike the underscore defaults of cleanName. So a null artist, a
     * blank artist, and a literal "Artist Unknown" all group under one node.
     */
    static class ID3Name implements TokenList
    {
        public ID3Name(ID3Tag tag)
        {
            this.tag = tag;
        }

        public int length()
        {
            return 3;
        }

        public Object getToken(int iPos)
        {
            String strRet = null;
            switch(iPos)
            {
            case 0:
                // artist
                strRet = tag.getArtist();
                if(strRet == null)
                {
                    return ARTIST_UNKNOWN;
                }
                if(strRet.trim().equals(""))
                {
                    return ARTIST_UNKNOWN;
                }
                return strRet;
            case 1:
                // album
                strRet = tag.getAlbum();
                if(strRet == null)
                {
                    return ALBUM_UNKNOWN;
                }
                if(strRet.trim().equals(""))
                {
                    return ALBUM_UNKNOWN;
                }
                return strRet;
            case 2:
                // title
                strRet = tag.getTitle();
                if(strRet == null)
                {
                    return TITLE_UNKNOWN;
                }
                if(strRet.trim().equals(""))
                {
                    return TITLE_UNKNOWN;
                }
                return strRet;
            }
            // Only positions 0 to 2 exist, matching length().
            throw new IllegalArgumentException("index == " + iPos);
        }
    
        public Object getModel()
        {
            return tag;
        }

        private ID3Tag tag = null;
    }

    private static final String ARTIST_UNKNOWN = "Artist Unknown";
    private static final String ALBUM_UNKNOWN = "Album Unknown";
    private static final String TITLE_UNKNOWN = "Title Unknown";

    private static final String SEPARATOR_DEFAULT = "-";
}
