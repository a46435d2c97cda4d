package com.quadelin.shiji.imagesearch.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * An album of the media pickers: a name with the images or videos in it. Folders built by the
 * loaders hold their items; the counting constructors (name, count, cover) describe an album by
 * its size and cover only. A folder with useCamera set puts a camera cell in front of its grid.
 */
public class Folder {

    private String name;
    private ArrayList<Image> images = new ArrayList<>();
    private ArrayList<Video> videos = new ArrayList<>();
    /**
     * Item count given to or counted by the counting constructors and increaseCount.
     */
    private int count;
    private String coverPath;
    private boolean useCamera;

    public Folder(String name) {
        this.name = name;
    }

    /**
     * A folder holding the given items, copied in order. Image and Video items are filed into
     * getImages() and getVideos(); anything else is ignored. ImageModel passes its images here and
     * VideoModel its videos.
     */
    public Folder(String name, List<?> items) {
        this.name = name;
        if (items != null) {
            for (Object item : items) {
                if (item instanceof Image) {
                    images.add((Image) item);
                } else if (item instanceof Video) {
                    videos.add((Video) item);
                }
            }
        }
    }

    public Folder(String name, int count, String coverPath) {
        this(name, count, coverPath, false);
    }

    public Folder(String name, int count, String coverPath, boolean useCamera) {
        this.name = name;
        this.count = count;
        this.coverPath = coverPath;
        this.useCamera = useCamera;
    }

    public String getName() {
        return name;
    }

    /**
     * The folder's own list; adapters show it as is.
     */
    public ArrayList<Image> getImages() {
        return images;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public boolean isUseCamera() {
        return useCamera;
    }

    public void addImage(Image image) {
        if (image != null) {
            images.add(image);
        }
    }

    public void addVideo(Video video) {
        if (video != null) {
            videos.add(video);
        }
    }

    /**
     * Counts one more item for a folder described by its size only.
     */
    public void increaseCount() {
        count++;
    }

    /**
     * The number of items to show for the folder: the items it holds, or the counted size when
     * that is larger (folders built by the counting constructors hold no items).
     */
    public int getCount() {
        return Math.max(count, images.size() + videos.size());
    }

    /**
     * The cover given to the constructor, else the path of the first image, else of the first
     * video; null for an empty folder.
     */
    public String getCoverPath() {
        if (coverPath != null && !coverPath.isEmpty()) {
            return coverPath;
        }
        if (!images.isEmpty()) {
            return images.get(0).getPath();
        }
        if (!videos.isEmpty()) {
            return videos.get(0).getPath();
        }
        return null;
    }
}
