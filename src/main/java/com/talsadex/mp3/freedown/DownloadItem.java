/*
 * Carries one download's metadata and progress as a mutable bean that Android can pass between
 * components as a Parcel. A Parcel stores no field names, so writeToParcel and the Parcel
 * constructor must keep the same fields in the same order with the same types. CREATOR is the
 * static field the Parcelable contract looks up to rebuild an instance, and it does so through the
 * Parcel constructor.
 */
package com.talsadex.mp3.freedown;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadItem implements Parcelable {
    /**
     * createFromParcel hands off to the Parcel constructor, and newArray returns an array whose
     * slots are all null.
     */
    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }

        @Override
        public DownloadItem createFromParcel(Parcel source) {
            return new DownloadItem(source);
        }
    };
    private int status;
    private String id;
    private String title;
    private String downloadUrl;
    private String filename;
    private String imageUrl;
    private String artist;
    private String album;
    private String genre;
    private int track;
    private int year;
    /**
     * Both sizes are ints, so a value past Integer.MAX_VALUE (2147483647 bytes, about 2 GiB)
     * cannot be held or parcelled.
     */
    private int currentFileSize;
    private int totalFileSize;

    /**
     * Leaves every string null and every int 0. A null string still survives a parcel round trip,
     * because writeString and readString both carry null.
     */
    public DownloadItem() {
    }

    public DownloadItem(int status, String id, String title, String downloadUrl, String filename, String imageUrl,
            String artist, String album, String genre, int track, int year, int currentFileSize, int totalFileSize) {
        this.status = status;
        this.id = id;
        this.title = title;
        this.downloadUrl = downloadUrl;
        this.filename = filename;
        this.imageUrl = imageUrl;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.track = track;
        this.year = year;
        this.currentFileSize = currentFileSize;
        this.totalFileSize = totalFileSize;
    }

    /**
     * Reads in exactly the order writeToParcel writes: status, then eight strings from id to
     * genre, then track, year, currentFileSize and totalFileSize. Moving one read or write shifts
     * every later field, so a string can end up in the wrong property.
     */
    public DownloadItem(Parcel source) {
        this.status = source.readInt();
        this.id = source.readString();
        this.title = source.readString();
        this.downloadUrl = source.readString();
        this.filename = source.readString();
        this.imageUrl = source.readString();
        this.artist = source.readString();
        this.album = source.readString();
        this.genre = source.readString();
        this.track = source.readInt();
        this.year = source.readInt();
        this.currentFileSize = source.readInt();
        this.totalFileSize = source.readInt();
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getAlbum() {
        return album;
    }


    public String getArtist() {
        return artist;
    }

    public int getCurrentFileSize() {
        return currentFileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFilename() {
        return filename;
    }

    public String getGenre() {
        return genre;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalFileSize() {
        return totalFileSize;
    }

    public int getTrack() {
        return track;
    }

    public int getYear() {
        return year;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * flags is not consulted, since every field is a primitive or a String. Keep this order in
     * step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.filename);
        dest.writeString(this.imageUrl);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.genre);
        dest.writeInt(this.track);
        dest.writeInt(this.year);
        dest.writeInt(this.currentFileSize);
        dest.writeInt(this.totalFileSize);
    }

}
