/*
 * Holds one video's media-store fields, with Lombok's @Data generating accessors, equals, hashCode
 * and toString.
 */
package com.quadelin.shiji.imagesearch.entry;

import lombok.Data;

@Data
public class Video {
    private long id;
    private String name;
    private String path;
    private long dateAdded;
    private long duration;
    private long size;
    private String mimeType;
    /**
     * The constructor never sets this field, so every new Video starts at -1.
     */
    private int selectIndex = -1;

    public Video(long id, String name, String path, long dateAdded, long duration, long size, String mimeType) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.dateAdded = dateAdded;
        this.duration = duration;
        this.size = size;
        this.mimeType = mimeType;
    }

}
