/*
 * Drives WXEntryActivity under Robolectric by packing WeChat SDK responses and requests into
 * bundles, sending them with MMessageActV2 to this app's package, and launching the activity from
 * the intent that send started. One test checks that login, share and mini-program replies come
 * back out as a local broadcast, a global broadcast or EventBus messages. The other checks which
 * activity a ShowMessageFromWX request opens, depending on its extInfo. The test instance
 * subscribes to EventBus itself and collects what is posted, so later assertions index into that
 * list.
 */
package com.quadelin.shiji.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quadelin.eventbus.EventBusHelper;
import com.quadelin.eventbus.EventBusMessage;
import com.quadelin.shiji.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WXEntryActivity, started with the intents WeChat sends through the SDK's channel. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by onMessage once the test registers itself with EventBusHelper;
     * assertions read entries by index in the order the replies were sent.
     */
    public final List<EventBusMessage> posted = new ArrayList<>();

    @Subscribe
    public void onMessage(EventBusMessage message) {
        posted.add(message);
    }

    /** WeChat's part: its reply or request, sent to the app's WXEntryActivity; the activity then runs. */
    private WXEntryActivity wechatSends(Bundle payload) {
        payload.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = payload;
        MMessageActV2.send(app, args);
        // MMessageActV2.send starts an activity on the app, and the shadow records that intent
        // instead of launching it. setup() then runs create, start and resume with it, so the
        // activity has handled the payload by the time this returns.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void repliesGoOutAsBroadcastsAndEvents() {
        // A one-slot array lets the anonymous receiver store the intent it gets; if no login
        // broadcast arrives it stays null and the later getStringExtra fails.
        Intent[] login = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                login[0] = intent;
            }
        }, new IntentFilter("action.wx.login.complete"));
        // The login reply's code and state must come back unchanged as extras of the local
        // broadcast, and the activity must be finishing after it handles the reply.
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "wx-code-1";
        auth.state = "mirror-1";
        Bundle b = new Bundle();
        auth.toBundle(b);
        assertTrue(wechatSends(b).isFinishing());
        assertEquals("wx-code-1", login[0].getStringExtra("auth_code"));
        assertEquals("mirror-1", login[0].getStringExtra("state"));

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        b = new Bundle();
        share.toBundle(b);
        wechatSends(b);
        // The login reply went through LocalBroadcastManager, which does not add to the
        // application's recorded broadcasts, so the cancelled share is the first entry there.
        assertEquals("WX_SHARE_FAIL", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Registering only now means the login and share replies above add nothing to posted, so
        // the two mini-program replies land at index 0 and 1.
        EventBusHelper.register(this, true);
        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        mini.extMsg = "{\"payResult\":2}";
        b = new Bundle();
        mini.toBundle(b);
        wechatSends(b);
        // The payResult from the JSON extMsg is posted under tag 19 as a string: extMsg
        // {"payResult":2} yields object "2".
        assertEquals(19, posted.get(0).tag);
        assertEquals("2", posted.get(0).object);
        mini.extMsg = null; // no result from the mini program still ends the payment as failed
        b = new Bundle();
        mini.toBundle(b);
        wechatSends(b);
        assertEquals("0", posted.get(1).object);
    }

    /**
     * Plain text and a productDetail JSON both open MainActivity, the latter with a url ending in
     * the product route built from spuId S1003; the coupon type instead starts the component of
     * the app's own launch intent.
     */
    @Test
    public void requestsOpenMainThePageOrTheApp() {
        assertEquals(MainActivity.class.getName(), shadowOf(wechatSends(request("wechat")))
                .getNextStartedActivity().getComponent().getClassName());
        Intent page = shadowOf(wechatSends(request("{\"type\":\"productDetail\",\"spuId\":\"S1003\"}")))
                .getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("homePage.html#/productDetail/S1003"));
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(wechatSends(request("{\"type\":\"coupon\"}"))).getNextStartedActivity().getComponent());
    }

    /**
     * Builds the payload wechatSends expects: extInfo inside a WXAppExtendObject, wrapped in a
     * ShowMessageFromWX.Req and serialized into a Bundle.
     */
    private static Bundle request(String extInfo) {
        WXAppExtendObject ext = new WXAppExtendObject();
        ext.extInfo = extInfo;
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(ext);
        Bundle b = new Bundle();
        req.toBundle(b);
        return b;
    }
}
