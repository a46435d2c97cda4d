/*
 * Finds .mp4 and .mkv videos in the MediaStore external video table on a new thread and keeps
 * those whose file still exists. It groups them by parent directory name and passes the folder
 * list to DataCallback. The query sorts newest first, and that order carries into every folder.
 * try-with-resources closes the cursor on every exit path.
 */
package com.quadelin.shiji.imagesearch.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quadelin.shiji.imagesearch.entry.Folder;
import com.quadelin.shiji.imagesearch.entry.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoModel {

    public static void loadVideoForSDCard(final Context context, final DataCallback callback) {
        new Thread(() -> {
            Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[] {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.MIME_TYPE
            };
            // Both patterns are bound as arguments; the leading % matches any prefix, so only
            // paths ending in .mp4 or .mkv are returned.
            String selection = MediaStore.Video.Media.DATA + " LIKE ? OR " + MediaStore.Video.Media.DATA + " LIKE ?";
            String[] selectionArgs = new String[] {
                    "%.mp4", "%.mkv"
            };
            String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
            
            try (Cursor mCursor = context.getContentResolver().query(mVideoUri, 
                    projection, selection, selectionArgs, sortOrder)) {
                ArrayList<Video> allVideos = new ArrayList<>();
                if (mCursor != null) {
                    // Column indices are looked up once, before the loop, instead of on every row.
                    int dataIndex = mCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    int nameIndex = mCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                    int dateIndex = mCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                    int durationIndex = mCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    int sizeIndex = mCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                    int idIndex = mCursor.getColumnIndex(MediaStore.Video.Media._ID);
                    int mimeIndex = mCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
                    
                    while (mCursor.moveToNext()) {
                        String videoPath = mCursor.getString(dataIndex);
                        String videoName = mCursor.getString(nameIndex);
                        long dateAdded = mCursor.getLong(dateIndex);
                        long duration = mCursor.getLong(durationIndex);
                        long size = mCursor.getLong(sizeIndex);
                        long id = mCursor.getLong(idIndex);
                        String mimeType = mCursor.getString(mimeIndex);
                        
                        File videoFile = new File(videoPath);
                        // Rows whose file is gone from disk are dropped.
                        if (videoFile.exists()) {
                            Video video = new Video(id, videoName, videoPath, dateAdded, duration, size, mimeType);
                            allVideos.add(video);
                        }
                    }
                }
                // Runs on the worker thread; a null cursor still produces a list holding only the
                // all-videos folder.
                callback.onSuccess(splitFolder(allVideos));
            } catch (SecurityException e) {
                // without media permission no callback is made
            }
        }).start();
    }

    /**
     * Each video is appended to the folder named after its parent directory, which is created on
     * first use. Folders match by name alone, so /a/Movies and /b/Movies merge into one.
     */
    private static List<Folder> splitFolder(List<Video> videos) {
        ArrayList<Folder> result = new ArrayList<>();
        // Entry 0 always holds every video.
        result.add(new Folder("全部视频", videos));
        
        if (videos != null && !videos.isEmpty()) {
            for (Video video : videos) {
                String videoPath = video.getPath();
                String folderName = getFolderName(videoPath);
                if (!folderName.isEmpty()) {
                    Folder folder = getFolder(folderName, result);
                    folder.addVideo(video);
                }
            }
        }
        return result;
    }

    /**
     * Returns the next-to-last path segment, e.g. Movies for /sdcard/Movies/a.mp4. A null, empty
     * or single-segment path gives an empty string.
     */
    private static String getFolderName(String videoPath) {
        if (videoPath != null && !videoPath.isEmpty()) {
            String[] pathContent = videoPath.split(File.separator);
            if (pathContent.length >= 2) {
                return pathContent[pathContent.length - 2];
            }
        }
        return "";
    }

    /**
     * Linear search by name; on a miss, a new Folder is appended to the caller's list and
     * returned.
     */
    private static Folder getFolder(String folderName, List<Folder> folders) {
        for (Folder folder : folders) {
            if (folderName.equals(folder.getName())) {
                return folder;
            }
        }
        Folder newFolder = new Folder(folderName);
        folders.add(newFolder);
        return newFolder;
    }

    /**
     * Called with the folder list on the loader's background thread.
     */
    public interface DataCallback {
        void onSuccess(List<Folder> videoFolders);
    }
}
