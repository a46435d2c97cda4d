/*
 * Uses Robolectric to check that WXShareHelper's web page, image and mini-program shares reach
 * WeChat as SendMessageToWX requests when a package signed with WeChat's certificate is installed.
 * It also checks that, without that package, each share shows the not-installed toast and starts
 * nothing. Each request is read back from the next activity intent the application shadow
 * recorded. A Toast shadow, registered for the whole class through @Config, lets a toast be
 * created with null text.
 */
package com.quadelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.Toast;

import com.quadelin.shiji.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** WXShareHelper's shares through the served WeChat SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WXShareHelperTest.ToastTextSetLater.class)
public class WXShareHelperTest {
    /** ToastUtil makes its toast without text and sets the text after, which Android allows. */
    @Implements(Toast.class)
    public static class ToastTextSetLater extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Only null is turned into an empty string; any other text passes through unchanged,
            // and the text set later is what getTextOfLatestToast reads.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    /** WeChat's signing certificate (public): the SDK accepts an installed WeChat only with it. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    /**
     * The Robolectric application; its shadow records started activities, and its package manager
     * is where the WeChat package is installed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** WeChat's side: the share request the SDK started WeChat with. */
    private SendMessageToWX.Req sentToWeChat() {
        // Each call removes the intent it returns, so every share needs its own call, in start
        // order; with nothing started it returns null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        // The Bundle constructor reads back the fields the SDK wrote into the extras, so scene,
        // message and media object can be compared.
        return new SendMessageToWX.Req(intent.getExtras());
    }

    @Test
    public void withWeChatThePageImageAndMiniProgramGoOut() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Signature(String) takes the certificate as hex characters.
        wechat.signatures = new Signature[] {new Signature(WECHAT_CERT)};
        // From here on, package lookups in this test see com.tencent.mm as installed with that
        // signature.
        shadowOf(app.getPackageManager()).installPackage(wechat);

        // The last argument is 1 here and 0 in the other test; the assertion below expects 1 to
        // come out as the timeline scene.
        WXShareHelper.shareWeb("YOUR_WX_APP_ID", "https://www.mall.example/p/S1003", "Cashmere cardigan", "Knitwear", null, 1);
        SendMessageToWX.Req page = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, page.scene);
        assertEquals("Cashmere cardigan", page.message.title);
        assertEquals("https://www.mall.example/p/S1003", ((WXWebpageObject) page.message.mediaObject).webpageUrl);

        // The image share needs a real file, so a bundled asset is copied into the app's cache
        // directory first.
        File photo = new File(app.getCacheDir(), "look.png");
        try (InputStream in = app.getAssets().open("img/placeholder.png")) {
            Files.copy(in, photo.toPath());
        }
        WXShareHelper.imageShare("YOUR_WX_APP_ID", photo.getPath(), SendMessageToWX.Req.WXSceneSession);
        SendMessageToWX.Req image = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, image.scene);
        assertEquals(photo.getPath(), ((WXImageObject) image.message.mediaObject).imagePath);
        // A non-empty thumbData shows a thumbnail was built from the file's bytes.
        assertTrue(image.message.thumbData.length > 0);

        WXShareHelper.shareMiniProgram(0, "https://www.mall.example/", "pages/detail?spuId=S1003", true, "gh_shiji", "Cardigan", null);
        WXMiniProgramObject mini = (WXMiniProgramObject) sentToWeChat().message.mediaObject;
        assertEquals("https://www.mall.example/", mini.webpageUrl);
        // The message argument prints the actual path when the assertion fails; only the prefix is
        // fixed.
        assertTrue(mini.path, mini.path.startsWith("pages/detail"));
    }

    @Test
    public void withoutWeChatTheNotInstalledMessageShows() {
        // No package was installed in this test, so WeChat counts as absent.
        WXShareHelper.shareWeb("YOUR_WX_APP_ID", "https://www.mall.example/p/S1003", "Cashmere cardigan", "Knitwear", null, 0);
        // Runs the work queued on the main looper, so a toast posted there is shown before its
        // text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        WXShareHelper.shareMiniProgram(0, "https://www.mall.example/", "pages/detail", true, "gh_shiji", "Cardigan", null);
        ShadowLooper.idleMainLooper();
        // This checks the mini-program message against the string resource, while the web share
        // above is checked against literal text.
        assertEquals(app.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());
        // Neither share started an activity, so no request left for WeChat.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
