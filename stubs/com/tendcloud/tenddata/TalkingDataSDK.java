package com.tendcloud.tenddata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for TalkingData's TalkingDataSDK (the SDK is not served here). Nothing is sent to an
 * analytics server: the events (onLogin, onRegister, onPlaceOrder, onOrderPaySucc,
 * onAddItemToShoppingCart) are recorded, in order, and a run reads them with getEvents(). The
 * device id is made on this device once and kept in SharedPreferences.
 */
public final class TalkingDataSDK {

    /** One recorded event. */
    public static final class Event {
        /** The method's name, e.g. "onOrderPaySucc". */
        public final String name;
        /** The arguments, as text. */
        public final String detail;

        Event(String name, String detail) {
            this.name = name;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return name + "(" + detail + ")";
        }
    }

    private static final String PREFS = "talkingdata_standin";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final List<Event> EVENTS = new ArrayList<>();

    private TalkingDataSDK() {
    }

    public static void initSDK(Context context, String appId, String channelId, String custom) {
    }

    public static void setConfig(TalkingDataSDKConfig config) {
    }

    public static void startA(Context context) {
    }

    public static void onLogin(String profileId, TalkingDataProfile profile) {
        record("onLogin", "profileId=" + profileId + ", " + profile);
    }

    public static void onRegister(String profileId, TalkingDataProfile profile, String invitationCode) {
        record("onRegister", "profileId=" + profileId + ", " + profile + ", invitationCode=" + invitationCode);
    }

    public static void onPlaceOrder(TalkingDataOrder order, String profileId) {
        record("onPlaceOrder", order + ", profileId=" + profileId);
    }

    public static void onOrderPaySucc(TalkingDataOrder order, String paymentType, String profileId) {
        record("onOrderPaySucc", order + ", paymentType=" + paymentType + ", profileId=" + profileId);
    }

    public static void onAddItemToShoppingCart(String itemId, String category, String name, int unitPrice, int amount) {
        record("onAddItemToShoppingCart", "itemId=" + itemId + ", category=" + category + ", name=" + name
                + ", unitPrice=" + unitPrice + ", amount=" + amount);
    }

    /** This device's id: made on first use, the same on every later call. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /** A copy of the events recorded so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    private static void record(String name, String detail) {
        synchronized (EVENTS) {
            EVENTS.add(new Event(name, detail));
        }
    }
}
