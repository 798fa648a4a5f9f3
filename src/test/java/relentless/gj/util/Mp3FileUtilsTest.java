/*
 * Checks that makeHTMLIndex gives tracks whose titles clash after spaces become "_" file names of
 * their own. Three tracks, "Song 1", "Song_1" and "Song 1" by one artist and album, get
 * artist-album-title.mp3 with _1 and _2 added to later clashes. orderedTags holds one distinct tag
 * per name.
 */
package relentless.gj.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import relentless.gj.TestFiles;

public class Mp3FileUtilsTest {

    @Test
    public void tracksWhoseNamesClashGetFileNamesOfTheirOwn() throws Exception {
        File dir = TestFiles.tempDir();
        TestFiles.mp3(dir, "a.mp3", "A", "B", "Song 1");
        TestFiles.mp3(dir, "b.mp3", "A", "B", "Song_1");
        TestFiles.mp3(dir, "c.mp3", "A", "B", "Song 1");
        Vector tags = new Vector();
        Mp3FileUtils.getMp3s(dir, null, false, tags, new Vector(), null, null);

        Vector names = new Vector();
        Vector orderedTags = new Vector();
        Mp3FileUtils.makeHTMLIndex(Mp3FileUtils.makeID3TagTree(tags, true), "T", false, 8081,
                                   new File(dir, "index.html").getPath(), names, orderedTags);
        assertEquals(Arrays.asList("A-B-Song_1.mp3", "A-B-Song_1_1.mp3", "A-B-Song_1_2.mp3"), names);
        // Song_1 comes third, after both "Song 1" tracks, and so gets the _2 suffix.
        assertEquals("Song_1", ((de.ueberdosis.mp3info.ID3Tag) orderedTags.get(2)).getTitle());
        assertEquals(3, new Vector(orderedTags).stream().distinct().count());
    }
}
