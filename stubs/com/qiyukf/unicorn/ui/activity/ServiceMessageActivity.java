package com.qiyukf.unicorn.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachment;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.customization.msg_list.baseviewholder.UnicornMessageViewHolder;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;

import java.util.List;

/**
 * Stand-in for the Qiyu customer service SDK's service screen (the SDK is not served here): a
 * plain screen with its title and the messages sent (Unicorn.getSentMessages), a custom message
 * read back through the app's parser and shown by the view holder the app registered for it
 * (YSFOptions). Opening it asks for staff; the back key leaves it. Each of these, and what the
 * service desk and the screen's buttons would do (a staff member answers, a permission is about
 * to be asked), goes through dispatchEvent. Unicorn.openServiceActivity starts it; it must be
 * declared in the app's manifest.
 */
public class ServiceMessageActivity extends Activity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SOURCE_TITLE = "source_title";

    private static final int REQUEST_PERMISSIONS = 1;

    private static ServiceMessageActivity open;

    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(title != null ? title : "");
        list.addView(text);
        for (IMMessage message : Unicorn.getSentMessages()) {
            list.addView(viewOf(message));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        open = this;
        dispatchEvent(YSFOptions.EVENT_REQUEST_STAFF, new RequestStaffEntry(0, null));
    }

    @Override
    protected void onDestroy() {
        if (open == this) {
            open = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        dispatchEvent(YSFOptions.EVENT_LEAVE_ACTIVITY, getClass().getName());
    }

    /** Called by Unicorn.sendMessage: the open screen adds the message. */
    public static void onMessageSent(IMMessage message) {
        if (open != null) {
            open.list.addView(open.viewOf(message));
        }
    }

    /**
     * An event of this screen (YSFOptions.EVENT_*) goes to the app's handler for its type, with
     * this screen as context; without one, or when the handler goes on, the screen goes on: a
     * permission request (RequestPermissionEventEntry) asks for the permissions, leaving finishes
     * the screen, the others need nothing more here.
     */
    @SuppressWarnings("unchecked")
    public <T> void dispatchEvent(int type, T entry) {
        YSFOptions options = Unicorn.getOptions();
        UnicornEventBase<T> handler = options == null ? null : (UnicornEventBase<T>) options.sdkEvents.get(type);
        if (handler == null) {
            goOn(type, entry);
            return;
        }
        handler.onEvent(entry, this, new EventCallback<T>() {
            @Override
            public void onProcessEventSuccess(T event) {
                goOn(type, event);
            }

            @Override
            public void onInterceptEvent() {
            }
        });
    }

    private void goOn(int type, Object entry) {
        if (type == YSFOptions.EVENT_REQUEST_PERMISSION) {
            List<String> permissions = ((RequestPermissionEventEntry) entry).getPermissionList();
            requestPermissions(permissions.toArray(new String[0]), REQUEST_PERMISSIONS);
        } else if (type == YSFOptions.EVENT_LEAVE_ACTIVITY) {
            finish();
        }
    }

    private View viewOf(IMMessage message) {
        YSFOptions options = Unicorn.getOptions();
        MsgAttachment sent = message.getAttachment();
        MsgAttachment attachment = sent == null || options == null || options.attachmentParser == null ? sent
                : options.attachmentParser.parse(sent.toJson(false));
        Class<? extends UnicornMessageViewHolder> holderClass = attachment == null || options == null ? null
                : options.viewHolders.get(attachment.getClass());
        if (holderClass == null) {
            TextView text = new TextView(this);
            text.setText(sent == null ? message.getContent() : sent.toJson(false));
            return text;
        }
        try {
            UnicornMessageViewHolder holder = holderClass.getDeclaredConstructor().newInstance();
            View view = holder.inflate(this);
            holder.bind(new IMMessage() {
                @Override
                public String getUuid() {
                    return message.getUuid();
                }

                @Override
                public String getContent() {
                    return message.getContent();
                }

                @Override
                public MsgAttachment getAttachment() {
                    return attachment;
                }
            }, this);
            return view;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
