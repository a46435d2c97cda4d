/*
 * Handles the SDK's leave-chat event: it always clears UnicornHelper's popup number, and only when
 * the context is an Activity does it also set the cached order list to null and finish that
 * Activity; eventCallback is not called.
 */
package com.quadelin.unicorn.event;

import android.app.Activity;
import android.content.Context;

import com.quadelin.unicorn.UnicornHelper;
import com.quadelin.utils.LogUtil;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;

/**
 * Description: 离开客服的 activity
 */
public class UnicornLeaveActivityEvent implements UnicornEventBase<String> {

    @Override
    public void onEvent(String s, Context context, EventCallback<String> eventCallback) {
        LogUtil.d("用户退出客服界面");

        UnicornHelper.getInstance().setPopupNumber("");
        if (context instanceof Activity) {
            UnicornHelper.getInstance().orderList=null;
            ((Activity) context).finish();
        }
    }
}
