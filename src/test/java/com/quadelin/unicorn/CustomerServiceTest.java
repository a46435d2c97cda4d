/*
 * Exercises the customer-service flow under Robolectric against a local Backend that is started
 * before and stopped after each test. Web and React Native pages ask to contact service with a
 * product or an order. screenFrom then walks the started intents to build the
 * ServiceMessageActivity, and staffAnswers fakes a staff connection so the pending card is sent
 * and rendered. Other tests open the screen from a notification intent, check the permission
 * explainer dialog shown before a system request, tap the answer buttons of a custom order
 * message, and bind the card carousel adapter directly. Rendered views are read with texts and
 * captured with show from AppStart.
 */
package com.quadelin.unicorn;

import static com.quadelin.shiji.AppStart.launch;
import static com.quadelin.shiji.AppStart.runUntilDialog;
import static com.quadelin.shiji.AppStart.runUntilMain;
import static com.quadelin.shiji.AppStart.show;
import static com.quadelin.shiji.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.quadelin.shiji.MainActivity;
import com.quadelin.shiji.R;
import com.quadelin.shiji.react.module.NativeExecutorModule;
import com.quadelin.unicorn.custom.QiyuMsgParser;
import com.quadelin.unicorn.custom.QiyuProduct;
import com.quadelin.unicorn.widget.CustomItemAnimator;
import com.quadelin.unicorn.widget.HorizontalSpaceItemDecoration;
import com.quadelin.unicorn.widget.QiyuCardAdapter;
import com.qiyukf.nimlib.sdk.msg.MessageBuilder;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.event.entry.ConnectionStaffResultEntry;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;
import com.qiyukf.unicorn.ui.activity.ServiceMessageActivity;

import org.apache.cordova.storage.CommonLocalStorage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/** Customer service: contacting it, the staff events, the custom cards, the carousel, notifications. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerServiceTest {
    /**
     * Started fresh for each test by startBackend; routeApp sends the app's requests to it.
     */
    private Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start().routeApp();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs the real start path: the first dialog is confirmed with its OK button before
     * MainActivity appears. userId and telephone are then written into the web view's
     * SecureLocalStorage plugin, and the contact tests later expect these back as the Unicorn
     * user's id and data.
     */
    private static MainActivity signedInMain() throws Exception {
        Activity flash = launch().get();
        runUntilDialog().findViewById(R.id.btn_ok).performClick();
        MainActivity main = runUntilMain(flash).get();
        CommonLocalStorage storage = (CommonLocalStorage) main.getWebView().getPluginManager().getPlugin("SecureLocalStorage");
        storage.setItem(main, "userId", "1001");
        storage.setItem(main, "telephone", "+86-13800000000|1001");
        return main;
    }

    /** The service screen the activity started. */
    private static ServiceMessageActivity screenFrom(Activity from) {
        Intent next;
        // Drains the activity's started intents in order, skipping any that are not the service
        // screen. When the queue runs out, getNextStartedActivity returns null, the loop ends and
        // the AssertionError is thrown.
        while ((next = Shadows.shadowOf(from).getNextStartedActivity()) != null) {
            if (ServiceMessageActivity.class.getName().equals(next.getComponent().getClassName())) {
                // Checked here so every caller also verifies the screen title extra.
                assertEquals("识季客服", next.getStringExtra(ServiceMessageActivity.EXTRA_TITLE));
                return Robolectric.buildActivity(ServiceMessageActivity.class, next).setup().get();
            }
        }
        throw new AssertionError("no service screen started");
    }

    /**
     * Unicorn.getSentMessages must not be empty here, or get(-1) throws; the newest message is the
     * last element.
     */
    private static IMMessage lastSent() {
        List<IMMessage> sent = Unicorn.getSentMessages();
        return sent.get(sent.size() - 1);
    }

    /**
     * Dispatches a staff connection result with code 200 for the given session id, then advances
     * the main looper by 600 ms. This lets work the screen delays after a connection run before
     * the caller checks what was sent.
     */
    private static void staffAnswers(ServiceMessageActivity screen, long sessionId) {
        screen.dispatchEvent(YSFOptions.EVENT_CONNECTION_RESULT,
                new ConnectionStaffResultEntry(200, sessionId, "小识", "s1"));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    /**
     * pageSource 1 with product info gives the product-detail source title, and the note ¥1299 is
     * formatted with a thousands separator as ¥1,299. On the first connection, session 42, the
     * card goes out carrying that session id and spuId S1 as goodsId. A second connection, session
     * 43, sends nothing new. After back is pressed orderList is null, and a connection for session
     * 44 adds exactly one more message.
     */
    @Test
    public void webPageContactsServiceAndTheProductGoesAsACardOncePerVisit() throws Exception {
        MainActivity main = signedInMain();
        main.getWebView().getPluginManager().exec("CDVCallPlugin", "contactCustomerService", "cb1",
                "[{\"pageSource\":1,\"name\":\"羊毛大衣\",\"productInfo\":{\"spuId\":\"S1\",\"spuName\":\"双面羊毛大衣\"},"
                        + "\"pictureUrlString\":\"https://img.example/coat.png\",\"note\":\"¥1299\",\"pagePath\":\"productDetail?spuId=S1\"}]");
        ServiceMessageActivity screen = screenFrom(main);
        assertEquals("商品详情页", screen.getIntent().getStringExtra(ServiceMessageActivity.EXTRA_SOURCE_TITLE));
        assertEquals("1001", Unicorn.getUserInfo().userId);
        assertTrue(Unicorn.getUserInfo().data.contains("+86-13800000000"));
        assertEquals("¥1,299", UnicornHelper.getInstance().orderList.get(0).getPrice());

        int before = Unicorn.getSentMessages().size();
        staffAnswers(screen, 42);
        JSONObject card = new JSONObject(lastSent().getAttachment().toJson(true));
        assertEquals(42, card.getLong("sessionid"));
        assertEquals("S1", card.getString("goodsId"));
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("羊毛大衣", "双面羊毛大衣", "¥1,299")));
        show("qiyu-product-card", screen.getWindow().getDecorView());

        staffAnswers(screen, 43);
        assertEquals(before + 1, Unicorn.getSentMessages().size());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(UnicornHelper.getInstance().orderList);
        staffAnswers(screen, 44);
        assertEquals(before + 2, Unicorn.getSentMessages().size());

        // Asking the web layer for the unread count must broadcast a badge update; the newest
        // broadcast has to carry 0, and the -1 default would show only if the extra were missing.
        main.getWebView().getPluginManager().exec("SharePlugin", "obtainData", "cb2", "[{\"type\":\"allUnreadCount\"}]");
        List<Intent> broadcasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
    }

    /**
     * pageSource 2 from the React Native module gives the order-detail source title. The sent card
     * contains sale order SO9, and the screen shows the fee 12345.5 in HKD as HK$12,345.5 and the
     * moCreateTime millisecond stamp 1700000000000 as a date in 2023.
     */
    @Test
    public void rnPageContactsServiceAndTheOrderGoesAsACard() throws Exception {
        MainActivity main = signedInMain();
        NativeExecutorModule module = main.getMainPageReactInstanceManager().getCurrentReactContext()
                .getNativeModule(NativeExecutorModule.class);
        JavaOnlyMap order = JavaOnlyMap.of("pageSource", 2, "orderId", "O9", "orderNo", "MO9", "currency", "HKD",
                "moCreateTime", "1700000000000", "pagePath", "orderDetail?orderId=O9",
                "orderItem", JavaOnlyMap.of("saleOrderNo", "SO9", "spuCoverImg", "https://img.example/o.png", "saleOrderPayFee", "12345.5"));
        module.execute("customerService", order, null);
        ServiceMessageActivity screen = screenFrom(main);
        assertEquals("订单详情", screen.getIntent().getStringExtra(ServiceMessageActivity.EXTRA_SOURCE_TITLE));

        staffAnswers(screen, 7);
        assertTrue(lastSent().getAttachment().toJson(true).contains("SO9"));
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("订单号: SO9", "订单金额: HK$12,345.5")));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("订单日期: 2023")));
        show("qiyu-order-card", screen.getWindow().getDecorView());
    }

    /**
     * With the NOTIFY_CONTENT extra, UnicornEntryActivity finishes and starts the service screen,
     * while EntryActivity without it finishes and starts nothing. A camera permission event first
     * shows the explainer: cancel leaves no permission requested, and OK requests CAMERA. A
     * POST_NOTIFICATIONS event creates no new dialog.
     */
    @Test
    public void notificationOpensTheServiceScreenAndThePermissionExplainerGoesFirst() throws Exception {
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), UnicornEntryActivity.class)
                .putExtra("com.qiyukf.nim.EXTRA.NOTIFY_CONTENT", "1");
        UnicornEntryActivity entry = Robolectric.buildActivity(UnicornEntryActivity.class, notification).setup().get();
        assertTrue(entry.isFinishing());
        ServiceMessageActivity screen = screenFrom(entry);
        EntryActivity plain = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertTrue(plain.isFinishing());
        assertNull(Shadows.shadowOf(plain).getNextStartedActivity());

        RequestPermissionEventEntry camera = new RequestPermissionEventEntry(Arrays.asList(Manifest.permission.CAMERA), 7);
        screen.dispatchEvent(YSFOptions.EVENT_REQUEST_PERMISSION, camera);
        Dialog explainer = ShadowDialog.getLatestDialog();
        assertTrue(texts(explainer.getWindow().getDecorView()).contains("\"识季\"想访问摄像头"));
        show("qiyu-permission", explainer.getWindow().getDecorView());
        explainer.findViewById(R.id.btn_cancel).performClick();
        assertNull(Shadows.shadowOf(screen).getLastRequestedPermission());

        screen.dispatchEvent(YSFOptions.EVENT_REQUEST_PERMISSION, camera);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        Dialog last = ShadowDialog.getLatestDialog();
        screen.dispatchEvent(YSFOptions.EVENT_REQUEST_PERMISSION,
                new RequestPermissionEventEntry(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), 10));
        // Identity comparison: the latest dialog must be the very same object as before, so no
        // dialog was created for this event.
        assertTrue(ShadowDialog.getLatestDialog() == last);
    }

    /**
     * Each call builds a new EntryActivity and, through screenFrom, a new service screen showing
     * the same message history.
     */
    private static ServiceMessageActivity screenFromNotification() {
        return screenFrom(Robolectric.buildActivity(EntryActivity.class,
                new Intent().putExtra("com.qiyukf.nim.EXTRA.NOTIFY_CONTENT", "1")).setup().get());
    }

    /** The views with this id on the screen, the newest message's last. */
    private static List<View> all(Activity screen, int id) {
        List<View> out = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), id, out);
        return out;
    }

    /**
     * A custom message with cardType 1 and order fields renders as an order card with its title,
     * brand and order-number line. Tapping the right-answer button of the newest card sends that
     * button's label as one text message. A new screen opened from a notification then shows that
     * card's wrong-answer button disabled.
     */
    @Test
    public void msgOrderCardSendsTheTappedAnswerOnce() throws Exception {
        ServiceMessageActivity screen = screenFromNotification();
        String fields = new JSONObject().put("cardTitle", "请确认您要咨询的订单").put("brandName", "识季")
                .put("spuName", "羊毛大衣").put("saleOrderNo", "SO5").put("soCreateTime", "1700000000000").toString();
        Unicorn.sendMessage(MessageBuilder.createCustomMessage(QiyuMsgParser.getInstance().parseCustomProduct(
                new JSONObject().put("cardType", 1).put("productCustomField", fields).toString())));
        View root = screen.getWindow().getDecorView();
        assertTrue(texts(root).toString(), texts(root).containsAll(Arrays.asList("请确认您要咨询的订单", "识季", "订单编号：SO5")));
        show("qiyu-msg-order-card", root);

        // all collects views in tree order, so the last match belongs to the newest message, the
        // one just sent.
        List<View> rights = all(screen, R.id.msg_order_right_button);
        Button right = (Button) rights.get(rights.size() - 1);
        int before = Unicorn.getSentMessages().size();
        right.performClick();
        assertEquals(before + 1, Unicorn.getSentMessages().size());
        assertEquals(right.getText().toString(), lastSent().getContent());
        List<View> wrongs = all(screenFromNotification(), R.id.msg_order_wrong_button);
        assertFalse(wrongs.get(wrongs.size() - 1).isEnabled());
    }

    /**
     * Depth-first walk that adds a view before its children, so matches come out in layout order.
     * Non-group views end the recursion.
     */
    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /**
     * Binds QiyuCardAdapter straight into a horizontal RecyclerView, with no service screen. A
     * card named ORDER_CARD_NAME is bound with the order layout and its send-order label. The
     * other card shows name, subtitle, price and an ask button.
     */
    @Test
    public void carouselBindsEachCardByItsOwnType() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<QiyuProduct> cards = new ArrayList<>(Arrays.asList(
                new QiyuProduct("羊毛大衣", "¥1,299", "双面羊毛大衣", ""),
                new QiyuProduct(UnicornHelper.ORDER_CARD_NAME, "", "订单号: SO9", "")));
        QiyuCardAdapter adapter = new QiyuCardAdapter(cards);
        List<String> clicks = new ArrayList<>();
        adapter.setOnCardItemClickListener(new QiyuCardAdapter.OnCardItemClickListener() {
            @Override
            public void OnItemClick(int position) {
                clicks.add("item " + position);
            }

            @Override
            public void OnButtonClick(int position, boolean isEmptyList) {
                clicks.add("send " + position + " " + isEmptyList);
            }

            @Override
            public void OnCloseClick(int position, boolean isEmptyList) {
                clicks.add("close " + position + " " + isEmptyList);
            }
        });
        RecyclerView carousel = new RecyclerView(host);
        carousel.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false));
        carousel.setAdapter(adapter);
        carousel.addItemDecoration(new HorizontalSpaceItemDecoration(10));
        carousel.setItemAnimator(new CustomItemAnimator());
        host.setContentView(carousel, new FrameLayout.LayoutParams(2000, 600));
        ShadowLooper.idleMainLooper();
        // Measures and lays out explicitly at 2000 by 600 so both view holders exist; without a
        // layout pass, findViewHolderForAdapterPosition would return null.
        carousel.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        carousel.layout(0, 0, 2000, 600);
        show("qiyu-card-carousel", carousel);

        RecyclerView.ViewHolder product = carousel.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder order = carousel.findViewHolderForAdapterPosition(1);
        assertEquals(Arrays.asList("羊毛大衣", "双面羊毛大衣", "¥1,299", "发给客服"), texts(product.itemView));
        assertEquals(Arrays.asList(UnicornHelper.ORDER_CARD_NAME, "订单号: SO9", "发送订单"), texts(order.itemView));

        product.itemView.findViewById(R.id.qiyu_card_close).performClick();
        order.itemView.findViewById(R.id.qiyu_card_close).performClick();
        product.itemView.findViewById(R.id.qiyu_card_ask).performClick();
        // The listener receives each click with the position and empty flag the adapter reports:
        // closing product 0 gives true, closing order 1 gives false, and asking on product 0 gives
        // true. The list passed to the adapter ends up empty.
        assertEquals(Arrays.asList("close 0 true", "close 1 false", "send 0 true"), clicks);
        assertTrue(cards.isEmpty());
    }
}
