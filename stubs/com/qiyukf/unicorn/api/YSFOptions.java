package com.qiyukf.unicorn.api;

import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachment;
import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.qiyukf.unicorn.api.customization.msg_list.baseviewholder.UnicornMessageViewHolder;
import com.qiyukf.unicorn.api.event.UnicornEventBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Qiyu customer service SDK's YSFOptions (not served here): the options given to
 * Unicorn.init. The stand-in reads only the app's registrations: its event handlers, its custom
 * message parser and the view holders of its custom messages (the service screen uses them).
 */
public class YSFOptions {

    /** Event types of sdkEvents. */
    public static final int EVENT_REQUEST_STAFF = 1;
    public static final int EVENT_CONNECTION_RESULT = 2;
    public static final int EVENT_REQUEST_PERMISSION = 3;
    public static final int EVENT_LEAVE_ACTIVITY = 4;

    /** The app's handler of each event type; an event without one goes on. */
    public final Map<Integer, UnicornEventBase<?>> sdkEvents = new HashMap<>();

    /** Reads a custom message back from its JSON text; null keeps the attachment as sent. */
    public MsgAttachmentParser attachmentParser;

    /** The view holder that shows each custom attachment class. */
    public final Map<Class<? extends MsgAttachment>, Class<? extends UnicornMessageViewHolder>> viewHolders = new HashMap<>();
}
