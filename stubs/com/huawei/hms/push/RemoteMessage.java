package com.huawei.hms.push;

import android.os.Bundle;

/**
 * Stand-in for Huawei's RemoteMessage (HMS is not served here): a received push message as plain
 * fields (the app logs it with Gson and reads no member). HmsMessageService builds it from the
 * extras of the Intent it receives; the extra names are listed there.
 */
public class RemoteMessage {
    private final String messageId;
    private final String from;
    private final String to;
    private final String data;
    private final long sentTime;

    private RemoteMessage(String messageId, String from, String to, String data, long sentTime) {
        this.messageId = messageId;
        this.from = from;
        this.to = to;
        this.data = data;
        this.sentTime = sentTime;
    }

    static RemoteMessage fromExtras(Bundle b) {
        return new RemoteMessage(
                b.getString(HmsMessageService.EXTRA_MESSAGE_ID),
                b.getString(HmsMessageService.EXTRA_FROM),
                b.getString(HmsMessageService.EXTRA_TO),
                b.getString(HmsMessageService.EXTRA_DATA),
                b.getLong(HmsMessageService.EXTRA_SENT_TIME));
    }
}
