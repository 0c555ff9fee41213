package com.talsadex.mp3.freedown.model;

import java.util.List;

/**
 * One page of the file service's search answer.
 */
public class ItemList {
    private List<Item> files;

    public List<Item> getFiles() {
        return files;
    }
}
