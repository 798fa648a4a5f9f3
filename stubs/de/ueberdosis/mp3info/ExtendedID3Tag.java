/* Stand-in for the ID3 library's ExtendedID3Tag: the tag that ID3Reader reads. */
package de.ueberdosis.mp3info;

public class ExtendedID3Tag extends ID3Tag {
    ExtendedID3Tag(String artist, String album, String title) {
        super(artist, album, title);
    }
}
