/*
 * Stand-in for the ID3 library's ID3Reader. com.mpatric:mp3agic reads the file: the ID3v2 tag
 * where there is one, else the ID3v1 tag. A file that is not an mp3 throws.
 */
package de.ueberdosis.mp3info;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

public class ID3Reader {
    public ID3Reader(String path) throws IOException, InvalidDataException, UnsupportedTagException {
        Mp3File mp3 = new Mp3File(path);
        // ID3v2 tags implement ID3v1's getters.
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
        this.tag = tag == null
            ? new ExtendedID3Tag(null, null, null)
            : new ExtendedID3Tag(tag.getArtist(), tag.getAlbum(), tag.getTitle());
    }

    public ExtendedID3Tag getExtendedID3Tag() {
        return tag;
    }

    private final ExtendedID3Tag tag;
}
