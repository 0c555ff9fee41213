package com.talsadex.mp3.freedown.model;

/**
 * A file's id3 fields. imageUrl is the signed thumbnail URL the app sets after a search.
 */
public class Id3 {
    private Long length;
    private String artist;
    private String album;
    private String genre;
    private int track;
    private int year;
    private String imageUrl;

    /**
     * In milliseconds.
     */
    public Long getLength() {
        return length;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getGenre() {
        return genre;
    }

    public int getTrack() {
        return track;
    }

    public int getYear() {
        return year;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
