/*
 * Re-encodes a video into outputFile with the Transcoder library and reports the result through a
 * callback. The quality level picks a target bit rate, and the video track is set to that bit
 * rate, 30 fps and 3-second key frames. Transcoding runs asynchronously, and exactly one of
 * onSuccess or onFailure follows for each completed, cancelled or failed run. When the library
 * decides no re-encode is needed, the original is passed back or copied to the output path.
 */
package com.quadelin.utils;

import android.content.Context;
import android.net.Uri;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompressorUtil {
    public static void compressVideo(Context context, Uri inputUri, File outputFile,
                                     Quality quality, CompressionCallback callback) {
        // A null quality throws NullPointerException from the switch in getBitRate before any
        // transcoding starts.
        int bitRate = getBitRate(quality); // 根据质量级别设置比特率

        // 创建转码请求并执行异步转码任务
        Transcoder.into(outputFile.getAbsolutePath())
                .addDataSource(context, inputUri)
                .setVideoTrackStrategy(
                        new DefaultVideoStrategy.Builder()
                                .bitRate(bitRate)  // 设置比特率
                                .keyFrameInterval(3f)  // 设置关键帧间隔为3秒
                                .frameRate(30)  // 设置帧率为30fps
                                .build()
                ).setListener(new TranscoderListener() {
                    @Override
                    public void onTranscodeProgress(double progress) {
                        // 进度回调，不需要处理
                    }

                    @Override
                    public void onTranscodeCompleted(int successCode) {
                        // SUCCESS_NOT_NEEDED writes no output: a file path source is the result
                        // itself, any other source is copied into outputFile.
                        File result = outputFile;
                        if (successCode == Transcoder.SUCCESS_NOT_NEEDED) {
                            // A null scheme is treated as a plain file path; for example,
                            // "/sdcard/a.mp4" returns that file itself and leaves outputFile
                            // untouched.
                            if (inputUri.getScheme() == null || "file".equals(inputUri.getScheme())) {
                                result = new File(inputUri.getPath());
                            } else {
                                try {
                                    // Other schemes, such as content URIs, are copied through the
                                    // ContentResolver so that the caller gets a real file.
                                    copyToFile(context, inputUri, outputFile);
                                } catch (IOException e) {
                                    callback.onFailure("压缩失败: " + e.getMessage());
                                    // Returning here keeps onSuccess from also being called after
                                    // a failed copy.
                                    return;
                                }
                            }
                        }
                        callback.onSuccess(result); // 转码成功，返回输出文件
                    }

                    @Override
                    public void onTranscodeCanceled() {
                        callback.onFailure("压缩取消"); // 转码取消，返回错误信息
                    }

                    @Override
                    public void onTranscodeFailed(Throwable exception) {
                        callback.onFailure("压缩失败: " + exception.getMessage()); // 转码失败，返回错误信息
                    }
                })
                .transcode();
    }


    private static void copyToFile(Context context, Uri uri, File target) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            FileUtils.copyStream(in, out);
        }
    }

    // 根据质量级别获取比特率
    private static int getBitRate(Quality quality) {
        int bitRate;
        switch (quality) {
            case HIGH:
                // 5 * 1024 * 1000 is 5,120,000 bits per second.
                bitRate = 5 * 1024 * 1000;  // 高质量: 5Mbps
                break;
            case LOW:
                // 800 * 1024 is 819,200 bits per second.
                bitRate = 800 * 1024;  // 低质量: 800Kbps
                break;
            default: // MEDIUM
                // Also covers any value other than HIGH or LOW; 2 * 1024 * 1000 is 2,048,000 bits
                // per second.
                bitRate = 2 * 1024 * 1000;  // 中等质量: 2Mbps
                break;
        }
        return bitRate;
    }

    // 回调接口，用于通知压缩成功或失败
    public interface CompressionCallback {
        void onSuccess(File compressedFile); // 压缩成功时调用

        void onFailure(String errorMessage);  // 压缩失败时调用
    }

    public enum Quality {
        HIGH, MEDIUM, LOW
    }
}
