/** Small replacement for Luban's OnCompressListener (a fork's API, not served): per-file results on the main thread. */
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    /** file is the compressed copy (or the source itself when left alone); sourcePath is the input path. */
    void onSuccess(File file, String sourcePath);

    void onError(Throwable e);
}
