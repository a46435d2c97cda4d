package com.quadelin.unicorn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.MyApplication;
import com.quadelin.unicorn.custom.QiyuCustomMsgOrderAttachment;
import com.quadelin.unicorn.custom.QiyuCustomMsgOrderHolder;
import com.quadelin.unicorn.custom.QiyuCustomOrderAttachment;
import com.quadelin.unicorn.custom.QiyuCustomOrderHolder;
import com.quadelin.unicorn.custom.QiyuCustomProductAttachment;
import com.quadelin.unicorn.custom.QiyuCustomProductionHolder;
import com.quadelin.unicorn.custom.QiyuMsgParser;
import com.quadelin.unicorn.custom.QiyuProduct;
import com.quadelin.unicorn.enums.PageSourceEnum;
import com.quadelin.unicorn.event.UnicornConnectionResultEvent;
import com.quadelin.unicorn.event.UnicornLeaveActivityEvent;
import com.quadelin.unicorn.event.UnicornRequestPermissionEvent;
import com.quadelin.unicorn.event.UnicornRequestStaffEvent;
import com.quadelin.utils.LogUtil;
import com.qiyukf.nimlib.sdk.msg.MessageBuilder;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.qiyukf.unicorn.api.msg.attachment.UnicornAttachmentBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Glue between the app and the Qiyu customer service SDK: starts the SDK, tells it who the user
 * is, opens the service screen with the product or order the page came from, and sends that
 * product or order as a card once a staff member is connected (mHandler, 7001 / 7002).
 */
public class UnicornHelper {

    private static final String TAG = "UnicornHelper";

    /** Placeholder like the app's other SDK keys; the real key is set at release. */
    private static final String QIYU_APP_KEY = "YOUR_QIYU_APP_KEY";

    /** Title of the service screen. */
    private static final String SERVICE_TITLE = "识季客服";

    /** Name of an order card in the card carousel; QiyuCardAdapter tells order cards by it. */
    public static final String ORDER_CARD_NAME = "您可能想咨询该订单";

    /** Card paths are H5 routes; the holders open them under this page. */
    private static final String PAGE_URL_PREFIX = "external://feature/homePage/homePage.html#/";

    /** mHandler: send the JSONObject in obj as a product card. */
    public static final int MSG_SEND_PRODUCT = 7001;
    /** mHandler: send the JSONObject in obj as an order card. */
    public static final int MSG_SEND_ORDER = 7002;

    /** Card types of ProductDetail / QiyuMsgParser: 0 product, 1 message order, others order. */
    private static final int CARD_TYPE_PRODUCT = 0;
    private static final int CARD_TYPE_ORDER = 2;

    private static volatile UnicornHelper instance;

    /** True once a signed-in user was given to the SDK (onLogin); logout checks it. */
    public volatile boolean isLogin;

    /**
     * The cards (product or order) offered on the service screen now open; null when none. The
     * leave event clears it. Mutable, since the carousel removes the cards it sends.
     */
    public volatile List<QiyuProduct> orderList;

    /** Session of the staff member connected last; travels with the cards sent. */
    private volatile long crtSessionId;

    /**
     * Id (spu id or order number) of the card already sent on the service screen now open, so a
     * reconnect does not send it twice; "" when none. The leave event clears it.
     */
    private volatile String popupNumber = "";

    // The app's registrations with the SDK (initSdk).
    private final UnicornRequestStaffEvent requestStaffEvent = new UnicornRequestStaffEvent();
    private final UnicornConnectionResultEvent connectionResultEvent = new UnicornConnectionResultEvent();
    private final UnicornLeaveActivityEvent leaveActivityEvent = new UnicornLeaveActivityEvent();
    private UnicornRequestPermissionEvent requestPermissionEvent;
    private final QiyuMsgParser msgParser = QiyuMsgParser.getInstance();

    /**
     * Sends the page's product (7001) or order (7002) as a card; the connection result event
     * posts these 500 ms after a staff member answers.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            JSONObject source = (JSONObject) msg.obj;
            switch (msg.what) {
                case MSG_SEND_PRODUCT:
                    sendCard(source, CARD_TYPE_PRODUCT);
                    break;
                case MSG_SEND_ORDER:
                    sendCard(source, CARD_TYPE_ORDER);
                    break;
                default:
                    break;
            }
        }
    };

    private UnicornHelper() {
    }

    public static UnicornHelper getInstance() {
        if (instance == null) {
            synchronized (UnicornHelper.class) {
                if (instance == null) {
                    instance = new UnicornHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the SDK (after the user accepted the privacy terms) with the app's registrations.
     * Does nothing once started.
     */
    public synchronized void initSdk() {
        if (Unicorn.isInit()) {
            return;
        }
        Context context = MyApplication.getAppContext();
        if (context == null) {
            LogUtil.d(TAG, "initSdk: no application context");
            return;
        }
        if (requestPermissionEvent == null) {
            requestPermissionEvent = new UnicornRequestPermissionEvent(context);
        }
        YSFOptions options = new YSFOptions();
        options.sdkEvents.put(YSFOptions.EVENT_REQUEST_STAFF, requestStaffEvent);
        options.sdkEvents.put(YSFOptions.EVENT_CONNECTION_RESULT, connectionResultEvent);
        options.sdkEvents.put(YSFOptions.EVENT_REQUEST_PERMISSION, requestPermissionEvent);
        options.sdkEvents.put(YSFOptions.EVENT_LEAVE_ACTIVITY, leaveActivityEvent);
        options.attachmentParser = msgParser;
        options.viewHolders.put(QiyuCustomProductAttachment.class, QiyuCustomProductionHolder.class);
        options.viewHolders.put(QiyuCustomOrderAttachment.class, QiyuCustomOrderHolder.class);
        options.viewHolders.put(QiyuCustomMsgOrderAttachment.class, QiyuCustomMsgOrderHolder.class);
        QiyuCache.context = context;
        QiyuCache.ysfOptions = options;
        boolean started = Unicorn.init(context, QIYU_APP_KEY, options);
        LogUtil.d(TAG, "initSdk: " + started);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "七鱼客服初始化: " + (started ? "成功" : "失败"));
    }

    /**
     * Sets the user from info (myUserId, telephone; no user id = visitor) and opens the service
     * screen with what the page passed in extra: pageSource (1 product detail, 2 order detail,
     * 3 user centre) and the product (spuId, name, ...) or order (orderId, ...) fields; extra may
     * be null.
     */
    public void onLogin(Activity activity, JSONObject info, JSONObject extra) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        initSdk();
        String userId = text(info, "myUserId");
        String telephone = text(info, "telephone");
        if (TextUtils.isEmpty(userId)) {
            // A visitor must not carry on the session of a user who signed out.
            if (isLogin) {
                Unicorn.logout();
            }
            isLogin = false;
        } else {
            YSFUserInfo userInfo = new YSFUserInfo();
            userInfo.userId = userId;
            userInfo.data = buildUserData(userId, telephone);
            isLogin = Unicorn.setUserInfo(userInfo);
        }

        int pageSource = 0;
        if (extra != null) {
            pageSource = extra.has("pageSource") ? extra.optInt("pageSource") : extra.optInt("page_source");
        }
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "用户进入客服, 登录:" + isLogin
                + ", 来源:" + PageSourceEnum.getBySource(pageSource).getName());
        openServiceActivity(activity, extra, pageSource);
    }

    /**
     * Opens the service screen. productObj is the product or order of the page (null for none,
     * as from a notification) and pageSource its PageSourceEnum code (0 unknown). The staff events
     * report both, and the product or order is shown on the screen and offered as a card.
     */
    public void openServiceActivity(Context context, JSONObject productObj, int pageSource) {
        if (context == null) {
            return;
        }
        initSdk();
        requestStaffEvent.setPageSource(pageSource);
        requestStaffEvent.setProductObj(productObj);
        connectionResultEvent.setPageSource(pageSource);
        connectionResultEvent.setProductObj(productObj);

        PageSourceEnum source = PageSourceEnum.getBySource(pageSource);
        JSONObject card = null;
        if (productObj != null) {
            if (source == PageSourceEnum.SPU_DETAIL) {
                card = buildCard(productObj, CARD_TYPE_PRODUCT);
            } else if (source == PageSourceEnum.ORDER_DETAIL) {
                card = buildCard(productObj, CARD_TYPE_ORDER);
            }
        }

        String sourceUri = card != null && !TextUtils.isEmpty(card.optString("url"))
                ? card.optString("url") : context.getClass().getSimpleName();
        String sourceTitle = source == PageSourceEnum.UNKNOWN ? null : source.getName();
        ConsultSource consultSource = new ConsultSource(sourceUri, sourceTitle,
                productObj == null ? null : productObj.toString());
        if (card != null) {
            consultSource.productDetail = new ProductDetail.Builder()
                    .setTitle(card.optString("title"))
                    .setDesc(card.optString("desc"))
                    .setPicture(card.optString("picture"))
                    .setUrl(card.optString("url"))
                    .setGoodsId(card.optString("goodsId"))
                    .setCardType(card.optInt("cardType"))
                    .setProductCustomField(card.optString("productCustomField"))
                    .setShow(true)
                    // Sent as a message by mHandler once a staff member answers.
                    .setAlwaysSend(false)
                    .build();
            List<QiyuProduct> cards = new ArrayList<>();
            cards.add(new QiyuProduct(card.optString("title"), card.optString("price"),
                    card.optString("desc"), card.optString("picture")));
            orderList = cards;
        } else {
            orderList = null;
        }
        Unicorn.openServiceActivity(context, SERVICE_TITLE, consultSource);
    }

    /** Unread staff messages; 0 before the SDK is started. */
    public int getUnreadCount() {
        if (!Unicorn.isInit()) {
            return 0;
        }
        return Unicorn.getUnreadCount();
    }

    /** Sends text to the service session as if the user typed it. */
    public void sendTextMessage(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (!Unicorn.isInit()) {
            LogUtil.d(TAG, "sendTextMessage: SDK not started");
            return;
        }
        Unicorn.sendMessage(MessageBuilder.createTextMessage(text));
    }

    public void setCrtSessionId(long crtSessionId) {
        this.crtSessionId = crtSessionId;
    }

    public void setPopupNumber(String popupNumber) {
        this.popupNumber = popupNumber == null ? "" : popupNumber;
    }

    /**
     * Sends the product or order as a custom card message, at most once per card while the
     * service screen stays open (popupNumber).
     */
    private void sendCard(JSONObject source, int cardType) {
        if (source == null) {
            LogUtil.d(TAG, "sendCard: nothing to send");
            return;
        }
        if (!Unicorn.isInit()) {
            LogUtil.d(TAG, "sendCard: SDK not started");
            return;
        }
        JSONObject card = buildCard(source, cardType);
        String cardId = card.optString("goodsId");
        if (!TextUtils.isEmpty(cardId) && cardId.equals(popupNumber)) {
            LogUtil.d(TAG, "sendCard: already sent " + cardId);
            return;
        }
        try {
            card.remove("price");
            card.put("sessionid", crtSessionId);
            card.put("showCustomMsg", 1);
            card.put("isOpenCustomProduct", true);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The parser picks the attachment class by cardType, as for received cards.
        UnicornAttachmentBase attachment = msgParser.parseCustomProduct(card.toString());
        if (attachment == null) {
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(2, "客服卡片解析失败: " + card);
            return;
        }
        Unicorn.sendMessage(MessageBuilder.createCustomMessage(attachment));
        popupNumber = cardId;
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,
                (cardType == CARD_TYPE_PRODUCT ? "客服发送商品卡片: " : "客服发送订单卡片: ") + cardId);
    }

    /**
     * The card fields of a product (name, productInfo.spuId / spuName or spuId / spuName,
     * pictureUrlString, note = price, pagePath) or an order (orderItem.saleOrderNo / spuCoverImg,
     * orderNo or orderId, pagePath). The page's object goes along whole as productCustomField,
     * which the card holders read. price is display text for the carousel only.
     */
    private JSONObject buildCard(JSONObject source, int cardType) {
        JSONObject card = new JSONObject();
        try {
            String title;
            String desc;
            String picture;
            String goodsId;
            String price = "";
            if (cardType == CARD_TYPE_PRODUCT) {
                JSONObject productInfo = source.optJSONObject("productInfo");
                goodsId = text(productInfo, "spuId");
                if (goodsId.isEmpty()) {
                    goodsId = text(source, "spuId");
                }
                desc = text(productInfo, "spuName");
                if (desc.isEmpty()) {
                    desc = text(source, "spuName");
                }
                title = text(source, "name");
                if (title.isEmpty()) {
                    title = desc;
                }
                picture = text(source, "pictureUrlString");
                if (!text(source, "note").isEmpty()) {
                    price = QiyuCustomProductionHolder.getProductPrice(text(source, "note"));
                }
            } else {
                JSONObject order = QiyuCustomOrderHolder.getOrderValue(source.toString());
                goodsId = text(order, "saleOrderNo");
                if (goodsId.isEmpty()) {
                    goodsId = text(source, "orderNo");
                }
                if (goodsId.isEmpty()) {
                    goodsId = text(source, "orderId");
                }
                title = ORDER_CARD_NAME;
                desc = goodsId.isEmpty() ? "" : "订单号: " + goodsId;
                picture = text(order, "spuCoverImg");
            }
            String pagePath = text(source, "pagePath");
            card.put("cardType", cardType);
            card.put("title", title);
            card.put("desc", desc);
            card.put("picture", picture);
            card.put("url", pagePath.isEmpty() ? "" : PAGE_URL_PREFIX + pagePath);
            card.put("goodsId", goodsId);
            card.put("price", price);
            card.put("productCustomField", source.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return card;
    }

    /** The user fields shown to staff, in Qiyu's key / value list form. */
    private static String buildUserData(String userId, String telephone) {
        JSONArray data = new JSONArray();
        try {
            // The stored telephone reads "+86-13800000000|userId".
            String mobile = telephone;
            int split = mobile.indexOf('|');
            if (split >= 0) {
                mobile = mobile.substring(0, split);
            }
            if (!mobile.isEmpty()) {
                data.put(new JSONObject().put("key", "mobile_phone").put("value", mobile));
            }
            data.put(new JSONObject().put("index", 0).put("key", "user_id").put("label", "用户ID").put("value", userId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /** A string value, "" when the object or key is missing or JSON null. */
    private static String text(JSONObject object, String key) {
        if (object == null || object.isNull(key)) {
            return "";
        }
        return object.optString(key);
    }
}
