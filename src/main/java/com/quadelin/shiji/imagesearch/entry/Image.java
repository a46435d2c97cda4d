package com.quadelin.shiji.imagesearch.entry;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One image from the device's media store. Two Images are equal when they have the same path, so
 * a selection survives reloading the albums (which creates new Image objects).
 */
@Getter
@Setter
@ToString
public class Image {
    /**
     * MediaStore _ID; 0 when the image was built from a path only.
     */
    private long id;
    private String path;
    /**
     * DATE_ADDED, in seconds since the epoch.
     */
    private long time;
    private String name;
    private String mimeType;
    /**
     * The content URI of the collection the image was read from.
     */
    private String uri;
    /**
     * File size in bytes.
     */
    private long size;
    /**
     * 1-based order in the current selection, -1 while not selected; kept by ImageAdapter.
     */
    private int selectIndex = -1;

    public Image() {
    }

    public Image(long id, String path, long time, String name, String mimeType, String uri, long size) {
        this.id = id;
        this.path = path;
        this.time = time;
        this.name = name;
        this.mimeType = mimeType;
        this.uri = uri;
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Image)) {
            return false;
        }
        Image other = (Image) o;
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
