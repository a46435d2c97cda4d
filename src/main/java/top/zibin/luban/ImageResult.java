/*
 * Pairs a File with the path it came from. Both fields are filled by setters, and getFile returns
 * null until setFile is called.
 */
package top.zibin.luban;

import java.io.File;

public class ImageResult {

    File a;

    String b = "";

    public File getFile() {
        return a;
    }

    public void setFile(File file) {
        this.a = file;
    }

    public String getOriginFilePath() {
        return b;
    }

    public void setOriginFilePath(String originFilePath) {
        this.b = originFilePath;
    }
}
