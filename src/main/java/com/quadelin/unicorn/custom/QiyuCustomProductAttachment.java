/*
 * Message attachment for a product card. Its payload is the productCustomField string inside the
 * attach JSON, which is parsed on first read and cached. The setter can supply the payload
 * directly.
 */
package com.quadelin.unicorn.custom;

import android.text.TextUtils;

import com.quadelin.utils.LogUtil;
import com.qiyukf.unicorn.api.msg.attachment.UnicornAttachmentBase;

import org.json.JSONException;
import org.json.JSONObject;

public class QiyuCustomProductAttachment extends UnicornAttachmentBase {

    private static final String TAG = "QiyuCustomProductAttachment";

    private String customProductString;

    public QiyuCustomProductAttachment(String attach) {
        super(attach);
    }

    public String getContent() {
        return super.getContent();
    }

    public String getCustomProductString() {
        // Parsing runs only while the cache is null or empty. A missing key or malformed JSON
        // leaves the field as it was, so null or empty is returned and parsing is tried again on
        // the next call.
        if (TextUtils.isEmpty(customProductString)) {
            try {
                JSONObject jsonObject = new JSONObject(attach);
                customProductString = jsonObject.getString("productCustomField");
                LogUtil.d(TAG, "getCustomProductString2:" + customProductString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return customProductString;
    }

    public void setCustomProductString(String customProductString) {
        this.customProductString = customProductString;
    }


    @Override
    public String toJson(boolean send) {
        return super.toJson(send);
    }
}
