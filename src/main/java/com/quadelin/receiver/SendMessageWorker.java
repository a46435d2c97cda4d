/*
 * WorkManager job whose doWork writes a debug log line and returns success. The Context kept from
 * the constructor is stored in a field, but nothing in this class reads it.
 */
package com.quadelin.receiver;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quadelin.utils.LogUtil;

public class SendMessageWorker extends Worker {
    Context context;

    public SendMessageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        LogUtil.d("收到定位消息------------");
        Intent intent = new Intent();
        return Result.success();
    }
}
