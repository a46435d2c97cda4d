/*
 * Builds WeChat share and mini-program launch requests with the Tencent OpenSDK, and also has an
 * Android intent path that hands local image files straight to WeChat's share screens. Every share
 * or launch method except imageShare first checks that WeChat is installed, then shows a toast and
 * returns if it is not. Image shares use a file already on disk, or download it first and go on
 * inside the download callback. share2WX ends in startShare, which turns files into URIs and
 * starts an intent. The other senders build a WXMediaMessage and send a SendMessageToWX.Req, and
 * both launchMini overloads end in a WXLaunchMiniProgram request.
 */
package com.quadelin.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WXShareHelper {

    /**
     * Width and height in pixels of the square thumbnails built for image shares; the source is
     * stretched to 150x150 without keeping its aspect ratio.
     */
    private static final int THUMB_SIZE = 150;


    /**
     * Encodes the bitmap as PNG, where the quality value of 100 has no effect, and returns the
     * bytes. When needRecycle is true the bitmap is recycled right after encoding, so the caller
     * must not touch it again.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Appends the current millis to the type, so "img" at millis 12345 gives "img12345"; a null
     * type gives only "12345".
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Returns the package's versionCode, or 0 when it is not installed or the lookup throws. A
     * missing WeChat therefore counts as older than the threshold checked in startShare.
     */
    private static int getVersionCode(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Shares a local image file through the SDK instance for appId. There is no installed check
     * here; a missing file only shows a toast.
     */
    public static void imageShare(String appId, String imgPath, int type) {
        IWXAPI api = MyApplication.getIWXAPI(appId);
        File file = new File(imgPath);
        if (!file.exists()) {
            ToastUtil.show("图片不存在");
            return;
        }
        // Construct the picture object
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(imgPath);

        // Construct the WXMediaMessage object
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The full-size bitmap is decoded only to build the 150x150 thumbnail set on the message
        // just below.
        Bitmap bmp = BitmapFactory.decodeFile(imgPath);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        msg.setThumbImage(thumbBmp);
        msg.description = "stest";
        bmp.recycle();

        // Construct the Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Any type other than WXSceneSession, including unknown values, sends the image to the
        // timeline.
        req.scene = (type == SendMessageToWX.Req.WXSceneSession)
                ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        // Send the request object
        api.sendReq(req);
    }

    /**
     * Values are joined without URL-encoding, so none of them may contain '&', '=' or '?'. For
     * example, path "p", orderId "7" and amount "9.9" give
     * "p?orderId=7&token=…&paymentType=…&amount=9.9&orderNo=…&timestamp=<millis>".
     */
    public static void launchMini(Context context, String orderId, String orderNo, int paymentType, String amount,
            String userName, String appId, String path, String access_token) {
        // The access token goes into the mini-program path as a plain query parameter. The
        // timestamp is the call-time millis.
        String URLparams = path + "?" + "orderId=" + orderId + "&token=" + access_token + "&paymentType=" + paymentType
                + "&amount=" + amount + "&orderNo=" + orderNo + "&timestamp=" + System.currentTimeMillis();
        // Delegates to the four-argument overload, which runs the installed check, so nothing is
        // sent when WeChat is missing.
        launchMini(context, userName, appId, URLparams);
    }

    /**
     * Share to WeChat
     *
     * @param scene type
     */
    public static void share2WX(final int scene, String img) {
        if (!MyApplication.getIWXAPI().isWXAppInstalled()) {
            ToastUtil.show(R.string.wx_not_installed);
            return;
        }
        // Passing null to startShare makes it return at once, so an empty img shares nothing.
        if (TextUtils.isEmpty(img)) {
            startShare(scene, null);
            return;
        }
        // The local file name comes from the first comma-separated part that starts with "image_".
        // For example, "a,image_42,b" gives "image_42.png". Without such a part the name is built
        // from a hash of img, e.g. "tmp_1a2b3c.png".
        String imgName = "tmp_" + Integer.toHexString(img.hashCode()) + ".png";
        String[] imgArr = img.split(",");
        for (int i = 0; i < imgArr.length; i++) {
            if (imgArr[i].startsWith("image_")) {
                imgName = imgArr[i] + ".png";
                break;
            }
        }
        // Images are kept under <external storage>/com.quadelin.shiji/images. A name already
        // present there is shared again without a new download.
        final File saveFile =
                new File(Environment.getExternalStorageDirectory() + "/com.quadelin.shiji/images" + "/");
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        final File file = new File(saveFile, imgName);
        if (file.exists()) {
            List<File> files = new ArrayList<>();
            files.add(file);
            startShare(scene, files);
        } else {
            // Get the Bitmap from the Server
            ImageUtils.getInstance(MyApplication.getAppContext())
                    .downloadImage(img, new ImageUtils.Callback() {
                        @Override
                        public void onScucess(String where, Bitmap bitmap) {
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            List<File> files = new ArrayList<>();
                            files.add(file);
                            startShare(scene, files);
                            return;
                        }

                        // A failed download ends here, with no share and no message to the user.
                        @Override
                        public void onError(int which, String errorMsg) {

                        }
                    });
        }
    }



    /**
     * Share miniprogram to WeChat
     *
     * @param miniprogramType type
     * @param webpageUrl    url address of H5
     * @param path   path of miniprogram
     * @param withShareTicket Whether to share
     * @param userName  Username
     * @param title Title
     * @param bitmap bitmap
     */
    public static void shareMiniProgram(int miniprogramType, String webpageUrl, String path, boolean withShareTicket,
            String userName, String title, Bitmap bitmap) {
        if (!MyApplication.getIWXAPI().isWXAppInstalled()) {
            ToastUtil.show(R.string.wx_not_installed);
            return;
        }
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.miniprogramType = miniprogramType;
        miniProgramObj.webpageUrl = webpageUrl;
        miniProgramObj.path = path;
        miniProgramObj.withShareTicket = withShareTicket;
        miniProgramObj.userName = userName;
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;
        // The launcher icon is the fallback thumbnail used only when no bitmap is passed in.
        Bitmap bmp = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                R.drawable.ic_launcher);
        if (bitmap == null) {
            msg.setThumbImage(bmp);
        } else {
            msg.setThumbImage(bitmap);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // The scene is fixed to the chat session; this method never shares to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        MyApplication.getIWXAPI().sendReq(req);
    }

    /**
     * Share to WeChat
     *
     * @param scene type
     */
    public static void shareNew2WX(final int scene, final String img) {
        if (!MyApplication.getIWXAPI().isWXAppInstalled()) {
            ToastUtil.show(R.string.wx_not_installed);
            return;
        }
        // The image is cached under cacheDir/files/<file_path>/test<hash of img>. Once that file
        // exists, the cached file is shared.
        final File saveFile = new File(MyApplication.getAppContext().getCacheDir(), "files/"
                + MyApplication.getAppContext().getString(R.string.file_path));
        // String.valueOf turns a null img into "null", so hashing cannot throw. The same img
        // always maps to the same cache file name.
        final File file = new File(saveFile, "test" + Integer.toHexString(String.valueOf(img).hashCode()));
        if (file.exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            // thumbData holds the PNG bytes of the 150x150 thumbnail; bmpToByteArray also recycles
            // thumbBmp.
            msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            // A scene of 0 selects the chat session, and any other value selects the timeline.
            req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            MyApplication.getIWXAPI().sendReq(req);
        } else {
            // Get the Bitmap from the Server
            NetUtils.getInstance().downLoad(img, file.getAbsolutePath(), null,
                    new NetUtils.Callback() {
                        @Override
                        public void onScucess(String where) {
                            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                            WXImageObject imgObj = new WXImageObject(bmp);

                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;

                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                            bmp.recycle();
                            msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransaction("img");
                            req.message = msg;
                            req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                            MyApplication.getIWXAPI().sendReq(req);
                        }

                        // Neither a server error nor a network error sends anything or tells the
                        // user.
                        @Override
                        public void onError(int code, String errorMsg) {
                        }

                        @Override
                        public void onNetError(int code, String errorMsg) {
                        }
                    }, null);
        }
    }

    /**
     * Shares a web link with title and description through the SDK instance for appId. The
     * share_default drawable is used when no thumb is given. A scene of 0 selects the chat
     * session, and any other value selects the timeline.
     */
    public static void shareWeb(String appId, String url, String title, String describe, Bitmap thumb, int scene) {
        IWXAPI api = MyApplication.getIWXAPI(appId);
        if (!api.isWXAppInstalled()) {
            ToastUtil.show("您还没有安装微信");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = describe;

        if (thumb == null) {
            Bitmap bmp = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                    R.drawable.share_default);
            msg.setThumbImage(bmp);
        } else {
            msg.setThumbImage(thumb);
        }
        // Fall back to the default thumbnail when the given one exceeds 32 KB
        if (msg.getType() != 36) {
            // The bytes checked are those that setThumbImage just encoded, so the limit applies to
            // the encoded thumbnail and not to the bitmap's pixel size.
            byte[] arr = msg.thumbData;
            if (arr != null && arr.length > 32 * 1024) {
                LogUtil.d("invid args");
                Bitmap bmp1 = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.share_default);
                msg.setThumbImage(bmp1);
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * Share images to WeChat
     *
     * @param t     Share type
     * @param paths file list
     */
    private static void startShare(int t, List<File> paths) {
        // A null or empty list starts nothing.
        if (paths == null || paths.size() == 0) {
            return;
        }
        ArrayList<Uri> imageUris = new ArrayList<>();
        ComponentName comp = null;
        Uri uri = null;
        for (File f : paths) {
            if (MyApplication.getAppContext().getApplicationInfo().targetSdkVersion >= 24
                    && Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                try {
                    uri = Uri.parse(MediaStore.Images.Media.insertImage(MyApplication.getAppContext().getContentResolver(),
                            f.getAbsolutePath(), "tmp", "description"));
                    imageUris.add(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    ToastUtil.show(R.string.share_fail);
                }
            } else {
                uri = Uri.fromFile(f);
                imageUris.add(uri);
            }
        }

        // If no URI was collected, for example because every insert failed, no intent is started.
        if (imageUris.size() == 0) {
            Log.d("imageee6=", "");
            return;
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When WeChat's versionCode is below 1380, or it is missing and returns 0, all URIs are
        // sent with ACTION_SEND_MULTIPLE. Otherwise ACTION_SEND carries only uri, which was set by
        // the last loop pass that succeeded.
        if (getVersionCode(MyApplication.getAppContext(), "com.tencent.mm") < 1380) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // t 1 opens ShareToTimeLineUI with an empty Kdescription, and t 0 opens ShareImgUI. Any
        // other t leaves the component null, so the system resolves the intent by its action and
        // type.
        if (t == 1) {
            intent.putExtra("Kdescription", "");
            comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        } else if (t == 0) {
            comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        }
        intent.setComponent(comp);
        // NEW_TASK is required because the activity is started from the application context and
        // not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getAppContext().startActivity(intent);
    }

    /**
     * The installed check uses the shared IWXAPI, but the request goes through a new instance
     * created for appId with the given context. The release mini-program type is always used, and
     * a fixed build-config line is uploaded to the Aliyun log before the request is sent.
     */
    public static void launchMini(Context context, String username, String appId, String path) {
        if (!MyApplication.getIWXAPI().isWXAppInstalled()) {
            ToastUtil.show(R.string.wx_not_installed);
            return;
        }
        IWXAPI mWxApi = WXAPIFactory.createWXAPI(context, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = username;
        req.path = path;
        LogUtil.d("URLparams---" + req.path);
        AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1, "build config:false-MINIPTOGRAM_TYPE_RELEASE");
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        mWxApi.sendReq(req);
    }
}
