package com.talsadex.mp3.freedown.model;

/**
 * One file of a search answer. isPlaying is the row's player state (0 stop, 1 playing, 2 pause)
 * and does not come from the service.
 */
public class Item {
    private String id;
    private String name;
    private Long size;
    private Id3 id3;
    private transient int isPlaying;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * In bytes.
     */
    public Long getSize() {
        return size;
    }

    public Id3 getId3() {
        return id3;
    }

    public int getIsPlaying() {
        return isPlaying;
    }

    public void setIsPlaying(int isPlaying) {
        this.isPlaying = isPlaying;
    }
}
