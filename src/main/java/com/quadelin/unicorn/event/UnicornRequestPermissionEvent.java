/*
 * Supplies the customer-service SDK with permission prompts. onEvent runs before the system
 * request: it skips finishing Activities and one scene type, and otherwise shows a custom dialog
 * naming the device resource and the feature. It resumes or stops the SDK flow through
 * eventCallback only when one of the dialog's two buttons is tapped. onDenyEvent runs after a
 * denial and offers to open this app's system settings page. Both build their permission wording
 * through transToPermissionStr, which turns Android permission strings into Chinese labels from
 * the map filled in the constructor.
 */
package com.quadelin.unicorn.event;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quadelin.aliyun.aliyunsls.AliyunLogHelper;
import com.quadelin.shiji.R;
import com.quadelin.utils.LogUtil;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestPermissionEventEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Description:权限请求回调
 */
public class UnicornRequestPermissionEvent implements UnicornEventBase<RequestPermissionEventEntry> {

    private Context mApplicationContext;
    /**
     * Holds one label per Android permission. Several permissions share a label; for example, both
     * external-storage permissions map to the same text, which transToPermissionStr later shows
     * only once.
     */
    private Map<String, String> h5MessageHandlerMap = new HashMap<>();
    public UnicornRequestPermissionEvent(Context applicationContext) {
        h5MessageHandlerMap.put(Manifest.permission.RECORD_AUDIO, "麦克风");
        h5MessageHandlerMap.put(Manifest.permission.CAMERA, "相机");
        h5MessageHandlerMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, "存储");
        h5MessageHandlerMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储");
        //add for aOS13
        h5MessageHandlerMap.put(Manifest.permission.READ_MEDIA_AUDIO, "多媒体文件");
        h5MessageHandlerMap.put(Manifest.permission.READ_MEDIA_IMAGES, "多媒体文件");
        h5MessageHandlerMap.put(Manifest.permission.READ_MEDIA_VIDEO, "多媒体文件");
        h5MessageHandlerMap.put(Manifest.permission.POST_NOTIFICATIONS, "通知栏权限");


        mApplicationContext = applicationContext;
    }

    /**
     * Returns "" for null or empty input, or when no permission has a label; otherwise it returns
     * the distinct labels joined by "、". For example, RECORD_AUDIO, READ_EXTERNAL_STORAGE and
     * WRITE_EXTERNAL_STORAGE give two labels with one separator, ordered by HashSet iteration and
     * not by input order.
     */
    private String transToPermissionStr(List<String> permissions) {
        if (permissions == null || permissions.size() == 0) {
            return "";
        }
        HashSet<String> permissionSets = new HashSet<>();
        for (int i = 0; i < permissions.size(); i++) {
            // Permissions missing from the map look up null and are skipped, so unmapped
            // permissions never appear in the text.
            if (!TextUtils.isEmpty(h5MessageHandlerMap.get(permissions.get(i)))) {
                permissionSets.add(h5MessageHandlerMap.get(permissions.get(i)));
            }
        }
        if (permissionSets.isEmpty()) {
            return "";
        }
        StringBuilder permissionStr = new StringBuilder();
        for (String permission : permissionSets) {
            permissionStr.append(permission);
            permissionStr.append("、");
        }
        // Removes the trailing separator left by the loop; the set is non-empty here, so the
        // builder holds at least one label plus its separator.
        if (permissionStr.length() > 0) {
            permissionStr.deleteCharAt(permissionStr.length() - 1);
        }
        return permissionStr.toString();
    }

    /**
     * 启动应用的设置
     *
     * @param context
     */
    public void startAppSettings(Context context) {
        // Opens this app's details screen in system settings, identified by a package: URI built
        // from the given context.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * 权限被拒绝时触发，提示用户前往设置开启权限。
     *
     * @param context                 上下文对象
     * @param requestPermissionEntry  请求的权限
     */
    @Override
    public boolean onDenyEvent(final Context context, final RequestPermissionEventEntry requestPermissionEntry) {
        // 提示用户开启权限
        String permissionStr = transToPermissionStr(requestPermissionEntry.getPermissionList());
        AlertDialog dialog = null;
        // Falls back to a generic word when no requested permission has a label, so the sentence
        // still reads correctly.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context).setMessage("您没有：" + (TextUtils.isEmpty(permissionStr) ? "相关" : permissionStr)
            + "权限，\n是否进行其他设置").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAppSettings(context);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog = alertBuilder.create();
        dialog.show();
        return true;
    }


    @Override
    //授权之前，显示授权弹窗
    public void onEvent(RequestPermissionEventEntry requestPermissionEventEntry, Context context,
                        EventCallback<RequestPermissionEventEntry> eventCallback) {
        // activity 已经结束时不显示
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            if (act.isFinishing()) {
                return;
            }
        } else if (context instanceof ContextWrapper) {
            // This branch also covers wrappers around an Activity; an early return here leaves
            // eventCallback uncalled, so the SDK gets no answer for this request.
            ContextWrapper wContext = (ContextWrapper) context;
            if (wContext.getBaseContext() instanceof Activity && ((Activity) wContext.getBaseContext()).isFinishing()){
                return;
            }
        }

        int source = requestPermissionEventEntry.getScenesType();
        // Scene type 10 is only logged, and the method returns before any dialog is shown or any
        // callback is made.
        if (source == 10){
            //适配Android13,没有通知栏权限,需要给通知栏权限
            AliyunLogHelper.Companion.getLogInstance().asyncUploadLog(1,"适配Android13,没有通知栏权限,需要给通知栏权限");
            return;
        }

        // 提示用户开启权限
        String permissionStr = transToPermissionStr(requestPermissionEventEntry.getPermissionList());
        // The scene type selects both texts. For example, 7 gives the camera title and the
        // photo-taking feature, while unlisted types give empty strings.
        final String scenesTypStr = getSceneContentByType(source);
        try {
            // The NoBorderAlertDialog style and a custom layout replace the stock dialog chrome;
            // the layout's own buttons decide the outcome.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.NoBorderAlertDialog);
            // Any failure while building or showing the dialog is only logged and leaves the
            // callback uncalled.
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.view_permission_desc, null);
            TextView tvTitle = view.findViewById(R.id.alert_title);
            tvTitle.setText("\"识季\"" + "想访问" + getSceneTitleByType(source));
            TextView tvDesc = view.findViewById(R.id.alert_text);
            Button btnCancel = view.findViewById(R.id.btn_cancel);
            Button btnOK = view.findViewById(R.id.btn_ok);
            tvDesc.append("为保证您" + scenesTypStr + "功能的正常使用，需要使用您的：" + (TextUtils.isEmpty(permissionStr) ? "相关" : permissionStr) + "权限，\n拒绝或取消不影响使用其他服务");
            // Clears the builder's title and gives its buttons empty text and no listener, which
            // leaves only the inflated view's controls.
            builder.setTitle(null);
            builder.setPositiveButton("", null);
            builder.setNegativeButton("", null);
            builder.setView(view);
            final AlertDialog alertDialog = builder.create();
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // Confirm reports success for this entry to the SDK; cancel calls
                    // onInterceptEvent instead. Each button dismisses the dialog first.
                    eventCallback.onProcessEventSuccess(requestPermissionEventEntry);
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    eventCallback.onInterceptEvent();
                }
            });
            // The dialog is not cancelable, so back or outside taps cannot close it without one of
            // the two callbacks being made.
            alertDialog.setCancelable(false);
            alertDialog.show();
            // The width is changed after show() to 80% of the screen width; for example, 1080 px
            // becomes 864.
            WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
            lp.copyFrom(alertDialog.getWindow().getAttributes());
            // 设置屏幕宽度的百分比大小
            lp.width = (int) ((context.getResources().getDisplayMetrics().widthPixels) * 0.8);
            alertDialog.getWindow().setAttributes(lp);
        } catch (Exception e) {
            LogUtil.d("dialog error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gives the feature description for scene types 1 to 9 in the dialog body; any other type
     * returns "", which leaves a blank in the sentence.
     */
    private String getSceneContentByType(int source) {
        switch (source) {
            case 1:
                return "拍摄视频场景";
            case 2:
                return "保存图片到本地";
            case 3:
                return "保存视频到本地";
            case 4:
                return "选择本地视频";
            case 5:
                return "选择本地文件";
            case 6:
                return "选择本地图片";
            case 7:
                return "拍照";
            case 8:
                return "录音";
            case 9:
                return "视频客服";
        }
        return "";
    }

    /**
     * Groups scene types by device resource for the dialog title: 1, 7 and 9 give camera, 2 to 6
     * give multimedia files and 8 gives microphone; any other type returns "".
     */
    private String getSceneTitleByType(int source) {
        switch (source) {
            case 9:
            case 1:
            case 7:
                return "摄像头";
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return "多媒体文件";
            case 8:
                return "麦克风";
        }
        return "";
    }

}
