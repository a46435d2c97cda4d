/*
 * Reads rows from the MediaStore external images table through a ContentResolver and turns them
 * into Image lists or Folder groups. getAlbum and getRecentAlbums query on the caller's thread,
 * sort ascending by date added and walk the cursor backwards, so results come out newest first;
 * they keep only rows over 1024 bytes. getAlbums counts images per bucket behind a leading
 * recent-photos folder. loadImageForSDCard queries on a new thread and drops in-progress downloads
 * and missing files. It then reverses the list to newest first, groups it by parent directory
 * through splitFolder and getFolder, and hands the result to DataCallback.
 */
package com.quadelin.shiji.imagesearch.model;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quadelin.shiji.imagesearch.entry.Folder;
import com.quadelin.shiji.imagesearch.entry.Image;
import com.quadelin.shiji.imagesearch.utils.StringUtils;
import com.quadelin.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageModel {


    /**
     * Returns the images whose bucket display name equals albumName, newest first. The name is
     * bound as a selection argument, and a row of exactly 1024 bytes is skipped.
     */
    @SuppressLint("Range")
    public static List<Image> getAlbum(Context context, String albumName) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.SIZE
                },
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
                new String[]{
                        albumName
                },
                MediaStore.Images.ImageColumns.DATE_ADDED);
        List<Image> list = new ArrayList<>();
        if (cursor != null) {
            // moveToNext only tests that a row exists; moveToLast then jumps to the end so the
            // do-while visits every row backwards, first row included. With rows dated 1, 2, 3 the
            // list comes out as 3, 2, 1.
            if (cursor.moveToNext()) {
                cursor.moveToLast();
                do {
                    if (cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)) > 1024) {
                        Image image = new Image();
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        image.setPath(path);
                        list.add(image);
                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns a leading recent-photos folder followed by one Folder per bucket display name,
     * counting images of at least 1024 bytes. No sort order is requested, so the backward walk
     * follows whatever order the provider returns.
     */
    @SuppressLint("Range")
    public static List<Folder> getAlbums(Context context) {
        ContentResolver mContentResolver = context.getContentResolver();

        List<Folder> albumList = new ArrayList<>();

        Map<String, Folder> buckets = new HashMap<>();

        Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.SIZE
                },
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                //movetolast最后一张图片开始插入
                cursor.moveToLast();
                // The leading folder starts at zero and takes the last row's path as its cover,
                // even when that row falls below the size limit and is never counted.
                Folder firstImagesAlbum = new Folder("最近照片", 0,
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)), true);
                albumList.add(firstImagesAlbum);
                do {
                    int imageSize = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    // Unlike getAlbum, exactly 1024 bytes passes here. Every counted row also
                    // bumps the leading folder, so its count equals the sum of the bucket counts.
                    if (imageSize >= 1024) {
                        firstImagesAlbum.increaseCount();
                        String albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        // buckets maps a name to its Folder, so repeat rows only raise the count.
                        // The first row seen supplies the cover, and albumList keeps buckets in
                        // first-seen order.
                        if (buckets.keySet().contains(albumName)) {
                            buckets.get(albumName).increaseCount();
                        } else {
                            Folder images = new Folder(albumName,1,cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                            LogUtil.d("albumNmae----"+albumName);
                            buckets.put(albumName, images);
                            albumList.add(images);
                        }
                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        return albumList;

    }
    /**
     * Same backward walk as getAlbum but over every bucket, so it returns all images over 1024
     * bytes, newest first.
     */
    @SuppressLint("Range")
    public static List<Image> getRecentAlbums(Context context,  DataCallback callback) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.SIZE
                },
                null,
                null,
                MediaStore.Images.ImageColumns.DATE_ADDED);
        List<Image> list = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToNext()) {
                cursor.moveToLast();
                do {
                    if (cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)) > 1024) {
                        Image image = new Image();
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        image.setPath(path);
                        list.add(image);
                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns at once; the query runs on a new thread and onSuccess is invoked on that thread, not
     * the caller's. If no cursor comes back, the callback still gets a list holding only the
     * all-images folder, with no images in it.
     */
    public static void loadImageForSDCard(final Context context, final DataCallback callback) {
        new Thread(new Runnable() {
            @SuppressLint("Range")
            @Override
            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Cursor mCursor = context.getContentResolver().query(mImageUri, new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.ImageColumns.DATA,
                                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.DATE_ADDED,
                                MediaStore.Images.ImageColumns._ID,
                                MediaStore.Images.ImageColumns.MIME_TYPE,
                                MediaStore.Images.Media.SIZE,
                        }, null, null,
                        MediaStore.Images.Media.DATE_ADDED);
                ArrayList<Image> allImages = new ArrayList<>();
                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        String imagePath = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        long dateTime = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                        String mimeType = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                        long _id = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                        long size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                        // For /x/a.jpg.downloading the suffix is downloading, so that row is
                        // skipped.
                        String suffix = getExtensionName(imagePath);
                        //过滤正在下载的过程图片
                        if (!"downloading".equals(suffix)) {

                            // Rows whose file is gone from disk are dropped, so the result can be
                            // shorter than the cursor.
                            if (checkImgExists(imagePath)) {
                                Image image4Test = new Image(_id, imagePath, dateTime, name, mimeType, mImageUri.toString(), size);
                                allImages.add(image4Test);
                            }
                        }
                    }
                    mCursor.close();
                }
                // The query sorted ascending by date added, so reversing yields newest first, and
                // splitFolder keeps that order inside every folder.
                Collections.reverse(allImages);
                callback.onSuccess(splitFolder(allImages));
            }
        }).start();
    }

    /**
     * Returns the text after the last dot, or an empty string for null, empty, no dot or a
     * trailing dot: a.jpg gives jpg and a. gives empty. The dot is searched over the whole path,
     * so /d.v2/file gives v2/file.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }

    private static boolean checkImgExists(String imgAbsolutePath) {
        File imgFile = new File(imgAbsolutePath);
        return imgFile.exists();
    }

    /**
     * Returns the next-to-last path segment, which is the parent directory, so
     * /sdcard/Pictures/a.jpg gives Pictures. A path with a single segment gives an empty string.
     */
    private static String getFolderName(String imgPath) {
        if (StringUtils.isNotEmptyString(imgPath)) {
            /*imgPah    /storage/emulated/0/DCIM/Camera/IMG_20180425_190804.jpg*/
            String[] pathContent = imgPath.split(File.separator);
            //正常数组长度肯定 >=2
            if (pathContent.length >= 2) {
                return pathContent[pathContent.length - 2];
            }

        }
        return "";
    }

    /**
     * Entry 0 is an all-images folder built from the whole list. Each image is then appended to
     * the folder named after its parent directory, which is created on first use. Folders match by
     * directory name alone, so /a/Camera and /b/Camera merge into one folder. A null list yields
     * only entry 0.
     */
    private static ArrayList<Folder> splitFolder(ArrayList<Image> imgs) {
        ArrayList<Folder> result = new ArrayList<>();
        result.add(new Folder("全部图片", imgs));
        if (null != imgs) {
            Folder folder;
            String imgPath;
            int len = imgs.size();
            for (int i = 0; i < len; i++) {
                imgPath = getFolderName(imgs.get(i).getPath());
                if (StringUtils.isNotEmptyString(imgPath)) {
                    folder = getFolder(imgPath, result);
                    folder.addImage(imgs.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Linear search by name over the whole list, entry 0 included. On a miss, a new Folder is
     * appended to the caller's list and returned, so the list grows as a side effect.
     */
    private static Folder getFolder(String folderName, List<Folder> folders) {
        if (!folders.isEmpty()) {
            int size = folders.size();
            for (int i = 0; i < size; i++) {
                Folder folder = folders.get(i);
                if (folderName.equals(folder.getName())) {
                    return folder;
                }
            }
        }
        Folder newFolder = new Folder(folderName);
        folders.add(newFolder);
        return newFolder;
    }

    /**
     * Receives the finished folder list on the loader's background thread.
     */
    public interface DataCallback {
        void onSuccess(ArrayList<Folder> imgFolders);
    }
}
