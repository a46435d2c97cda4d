/*
 * Catches any uncaught exception in the process once init has been called, turns its stack trace
 * and cause chain into one string, and hands that string to a background HandlerThread that logs
 * it and uploads it through AliyunLogHelper. After posting that work it sleeps 3000 ms and then
 * kills its own process. The handler that was the default before init is kept and is used only
 * when the throwable is null. The single instance is shared through getInstance, and only init
 * installs it.
 */
package com.quadelin.shiji.exception;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.utils.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * function: 全局异常捕获类
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {


    // 获取当前的上下文
    private Context mContext;
    // 获取 JVM 默认的 UncaughtException 处理器
    private Thread.UncaughtExceptionHandler mDefaultException;
    /**
     * Both are created lazily in handlerException and created again whenever the thread is no
     * longer alive; handler always posts to this thread's looper.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile GlobalExceptionHandler mInstance;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from each creating one.
     */
    public static GlobalExceptionHandler getInstance() {
        if (null == mInstance) {
            synchronized (GlobalExceptionHandler.class) {
                if (null == mInstance) {
                    mInstance = new GlobalExceptionHandler();
                }
            }
        }
        return mInstance;
    }

    private GlobalExceptionHandler() {
    }

    /**
     * 自定义异常处理
     *
     * @param e Throwable
     * @return true 为已处理异常
     */
    private boolean handlerException(final Throwable e) {
        // 异常为空返回 false
        if (null == e) {
            // Returning false makes uncaughtException delegate to the saved default handler, if
            // there is one.
            LogUtil.w("GlobalExceptionHandler", "handlerException: 异常对象为 null");
            return false;
        }
        // 针对异常单独处理，本 Demo 直接获取异常对应的信息
        final String info =  obtainExceptionInfo(e);
        //使用 HandlerThread 使其在子线程中执行
        if (handlerThread == null || !handlerThread.isAlive()){
            // The thread must be started first, because getLooper waits for the started thread to
            // prepare its looper.
            handlerThread = new HandlerThread("ExceptionHandlerThread");
            handlerThread.start();
            // 获取 handlerThread 的 Looper
            handler = new Handler(handlerThread.getLooper());
        }
        // The post returns at once and the task runs later on the background thread, so the 3000
        // ms sleep in uncaughtException is what gives it time to log and upload.
        handler.post(()->{
            // 这里获取到异常信息，自己实现后续逻辑，记录日志，或者其他比如 Toast 提示用户
            LogUtil.d("GlobalExceptionHandler", "全局异常: " + info);
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(AliyunLogHelper.Companion.getLogInstance().getMSG_TYPE_EXCEPTION(), "全局异常: " + info);
        });

        return true;
    }

    /**
     * 获取异常栈
     *
     * @return 异常栈轨迹字符串
     */
    private String obtainExceptionInfo(Throwable throwable) {
        StringWriter mStringWriter = new StringWriter();
        PrintWriter mPrintWriter = new PrintWriter(mStringWriter);
        // The top-level trace is written first, and then the loop appends the trace of each cause
        // in turn, down to the last non-null getCause().
        throwable.printStackTrace(mPrintWriter);
        Throwable mThrowable = throwable.getCause();

        // 迭代栈队列把所有的异常信息写入 writer 中
        while (mThrowable != null) {
            mThrowable.printStackTrace(mPrintWriter);
            mThrowable = mThrowable.getCause();
        }

        // 记得关闭
        mPrintWriter.close();

        return mStringWriter.toString();
    }

    /**
     * Must be called before any crash for this handler to take effect; the previous default is
     * stored first so it is not lost when this instance replaces it.
     */
    public void init(Context context) {
        // 获取 Context，方便内部使用
        mContext = context;
        // 获取系统默认的 UncaughtException 处理器
        mDefaultException = Thread.getDefaultUncaughtExceptionHandler();
        // 将当前实例设为系统默认的异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }



    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        //判断异常是否已经自定义处理
        boolean handled = handlerException(e);

        // 未自定义处理时交给系统默认的处理器
        if (!handled && null != mDefaultException) {
            // Returning here skips the sleep and the kill, so the default handler alone decides
            // how the process ends.
            mDefaultException.uncaughtException(t, e);
            return;
        }

        // 避免出现应用闪退，这里使子线程来休眠 3000 毫秒，然后再自动退出应用
        try {
            // Keeps the crashing thread alive long enough for the posted log and upload task to
            // run; an interruption ends the wait early.
            Thread.sleep(3000);
        } catch (InterruptedException se) {
            LogUtil.d("GlobalExceptionHandler", "uncaughtException: " + se.getMessage());
        } catch (Exception le) {
            LogUtil.d("GlobalExceptionHandler", "Exception: " + le.getMessage());
        }

        //执行杀掉自己方法
        android.os.Process.killProcess(android.os.Process.myPid());
        // Exit status 10, reached only if the process is still running after killProcess.
        System.exit(10);
    }
}
