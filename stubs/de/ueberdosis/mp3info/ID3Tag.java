/*
 * Stand-in for the ID3 library's ID3Tag: an mp3's artist, album and title, each null when the
 * tag lacks it. Tags keep identity equality: two tracks with the same names are two tags.
 */
package de.ueberdosis.mp3info;

public class ID3Tag {
    ID3Tag(String artist, String album, String title) {
        this.artist = artist;
        this.album = album;
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    private final String artist;
    private final String album;
    private final String title;
}
