package com.quadelin.utils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Size of a file, or of a folder with everything under it, in the unit picked by sizeType.
 */
public class FileSizeUtil {

    public static final int SIZETYPE_B = 1;
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    /**
     * @param sizeType one of SIZETYPE_B (1), SIZETYPE_KB (2), SIZETYPE_MB (3), SIZETYPE_GB (4);
     *                 any other value gives bytes
     * @return the size rounded to two decimals; 0 for a null or missing path
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        if (filePath == null || filePath.isEmpty()) {
            return 0;
        }
        return getFileOrFilesSize(new File(filePath), sizeType);
    }

    public static double getFileOrFilesSize(File file, int sizeType) {
        long bytes = 0;
        if (file != null && file.exists()) {
            bytes = file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return formatFileSize(bytes, sizeType);
    }

    /**
     * Sum of the lengths of all files under the folder.
     */
    public static long getFolderSize(File folder) {
        long size = 0;
        File[] children = folder.listFiles();
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            size += child.isDirectory() ? getFolderSize(child) : child.length();
        }
        return size;
    }

    public static double formatFileSize(long bytes, int sizeType) {
        double value;
        switch (sizeType) {
            case SIZETYPE_KB:
                value = bytes / 1024d;
                break;
            case SIZETYPE_MB:
                value = bytes / (1024d * 1024d);
                break;
            case SIZETYPE_GB:
                value = bytes / (1024d * 1024d * 1024d);
                break;
            case SIZETYPE_B:
            default:
                value = bytes;
                break;
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
