/*
 * Checks and requests Android runtime permissions and shows permission dialogs. The check helpers
 * read the platform grant state for the first name they are given. The storage and phone-state
 * helpers return false at once when that permission is missing and start an AndPermission request,
 * whose grant later runs the caller's action. On denial the request shows a toast, or, for a
 * permanent refusal, an alert leading to the app's settings. A separate custom dialog explains a
 * permission and reports the user's choice through OnPermissionDialogCallback.
 */
package com.quadelin.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.PermissionChecker;

import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.SettingService;

import java.lang.ref.WeakReference;
import java.util.List;

public class PermissionUtil {
    /**
     * veryfiy permissions all granted
     * @param permissions
     * @return
     */
    public static boolean checkPermissionGroupGranted(String...permissions) {
        // A null or empty array counts as granted. Otherwise each name is checked on its own
        // against the application context, and the first missing one gives false.
        if (permissions != null) {
            for(String permission : permissions){
                if(!checkPermissions(MyApplication.getAppContext(),permission)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查权限（仅检查列表中的第一个权限）
     *
     * @param context     context
     * @param permissions 权限列表
     * @return true 已授权或列表为空  false 未授权
     */
    @SuppressLint("WrongConstant")
    public static boolean checkPermissions(Context context, String... permissions) {
        if (permissions != null && permissions.length > 0) {
            // Only this first name is read and later names are ignored, so checking several means
            // looping as checkPermissionGroupGranted does.
            String permission = permissions[0];
            // Before Android 6 permissions are granted at install time, so true is returned
            // without a check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
            // Apps targeting below Android 6 go through PermissionChecker with the calling pid and
            // uid, which also consults app-op state. Newer targets use checkSelfPermission.
            if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
                return PermissionChecker.checkPermission(context, permission, Binder.getCallingPid(),
                        Binder.getCallingUid(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            }
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * 检查电话状态读取权限申请权限
     */
    public static boolean checkPhoneStatePemission(Activity activity, Action onGrantAction) {
        // A false return means the request has only been started. It completes asynchronously, and
        // onGrantAction runs if the user grants.
        if (!checkPermissions(activity, Permission.READ_PHONE_STATE)) {
            requestPermission(activity, null,
                    activity.getString(R.string.permission_successfully),
                    activity.getString(R.string.permission_failure),
                    true,
                    activity.getString(R.string.tips),
                    activity.getString(R.string.permission_tips_denied_msg),
                    onGrantAction,Permission.READ_PHONE_STATE);
            return false;
        }
        return true;
    }

    /**
     * 检查存储读写权限申请权限
     */
    public static boolean checkStoragePemission(Activity activity, Action onGrantAction) {
        // From Android 13 WRITE_EXTERNAL_STORAGE is never granted: saved images take
        // READ_MEDIA_IMAGES there, as ImageDownLoadUtil checks.
        String storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? "android.permission.READ_MEDIA_IMAGES" : Permission.WRITE_EXTERNAL_STORAGE;
        // Same flow as the phone-state helper; the version-chosen permission is passed to both the
        // check and the request.
        if (!checkPermissions(activity, storage)) {
            requestPermission(activity, null,
                    activity.getString(R.string.permission_successfully),
                    activity.getString(R.string.permission_failure),
                    true,
                    activity.getString(R.string.tips),
                    activity.getString(R.string.permission_tips_denied_msg),
                    onGrantAction,
                    storage);
            return false;
        }
        return true;
    }

    /**
     *
     * @param activity
     * @param rationale
     * @param successMessage
     * @param failureMessage
     * @param showSettingDialog 是否显示
     * @param settingTitle
     * @param settingMessage
     * @param onGrantAction
     * @param permission
     */
    private static void requestPermission(Activity activity, Rationale rationale, String successMessage, String failureMessage, boolean showSettingDialog, String settingTitle, String settingMessage, Action onGrantAction, String... permission) {
        // The weak reference lets the denial callback skip its dialog and toast once the activity
        // has been collected or is finishing.
        final WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);
        // showSettingDialog decides whether a denial can lead to the settings dialog at all; the
        // rationale goes to the library as given.
        AndPermission.with(activityWeakReference.get())
                .permission(permission)
                .rationale(rationale)
                .onGranted(onGrantAction)
                .onDenied(new Action() {
                    @Override
                    public void onAction(@NonNull List<String> permissions) {
                        // Without the settings dialog, a denial always ends in a short
                        // failureMessage toast on the captured activity.
                        if (!showSettingDialog) {
                            Toast.makeText(activity, failureMessage, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Activity currActivity = activityWeakReference.get();
                        if (currActivity != null && !currActivity.isFinishing()) {
                            // Both branches act the same: permissions the user refused permanently
                            // get the settings dialog, and the others get a toast.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || currActivity.isDestroyed()) {
                                if (AndPermission.hasAlwaysDeniedPermission(currActivity, permissions)) {
                                    showDeniedSetting(currActivity, settingTitle, settingMessage, permissions);
                                } else {
                                    Toast.makeText(currActivity, failureMessage, Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                if (AndPermission.hasAlwaysDeniedPermission(currActivity, permissions)) {
                                    showDeniedSetting(currActivity, settingTitle, settingMessage, permissions);
                                } else {
                                    Toast.makeText(currActivity, failureMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                    }
                })
                .start();

    }

    private static void showDeniedSetting(Activity activity, String title, String message, List<String> permission) {
        // message is used as a format pattern. Its single argument is the library's readable names
        // of the denied permissions, joined by newlines.
        String strMsg = String.format(message, TextUtils.join("\n", Permission.transformText(activity, permission)));
        SettingService setting = AndPermission.permissionSetting(activity);
        // Back and outside taps cannot close it. Settings runs the library's setting service, and
        // Cancel tells that service the user declined.
        android.app.AlertDialog mDialog = new android.app.AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(strMsg)
                .setPositiveButton(R.string.setting, (dialog, which) -> setting.execute())
                .setNegativeButton(R.string.cancel, (dialog, which) -> setting.cancel())
                .create();
        mDialog.show();
    }

    /**
     * callback must be non-null. Each button dismisses the dialog first and then calls it.
     */
    public static void showAndRequestPermissionDialog(Activity activity,String tips,String desc,OnPermissionDialogCallback callback){
        LogUtil.d("showAndRequestPermissionDialog::" + activity.getClass().getSimpleName());
        AlertDialog alertDialog;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        View mView = activity.getLayoutInflater().inflate(R.layout.view_permission_desc, null);
        TextView title = mView.findViewById(R.id.alert_title);
        title.setText(tips);
        TextView content = mView.findViewById(R.id.alert_text);
        Button btn_cancel = mView.findViewById(R.id.btn_cancel);
        Button btn_ok = mView.findViewById(R.id.btn_ok);
        // desc is appended after any text the layout already gives alert_text, rather than
        // replacing it.
        content.append(desc);
        dialog.setView(mView);
        alertDialog = dialog.create();
        if (alertDialog != null) {
            // The existing window attributes are copied first so that only the width changes.
            params.copyFrom(alertDialog.getWindow().getAttributes());
            // 设置宽度
            DisplayMetrics d = activity.getResources().getDisplayMetrics(); // 获取屏幕尺寸
            // On a 1080-pixel-wide screen this gives 864 pixels; the cast drops any fraction.
            params.width = (int) (d.widthPixels * 0.80); // 宽度设置为屏幕的0.8
            alertDialog.getWindow().setAttributes(params);
        }

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                callback.OnConfirmClick();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                callback.OnCancelClick();
            }
        });

        // Back and outside taps do nothing, so the two buttons are the only way to close it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public interface OnPermissionDialogCallback{
        void OnConfirmClick();
        void OnCancelClick();
    }
}
