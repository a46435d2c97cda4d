/*
 * Floating panel that the user can drag up and down along the bottom-start edge, holding an open
 * button and a close button. Its position is the layout bottom margin, saved in the static
 * MyApplication.backXHSRawY, restored after layout, and reset to -1 by either button. The panel's
 * touch listener handles all input. It tells drags from taps using the system touch slop. On a
 * tap, it hit-tests the buttons in screen coordinates and calls performClick, because the buttons
 * themselves are non-clickable.
 */
package com.quadelin.share;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quadelin.shiji.MyApplication;
import com.quadelin.shiji.R;

@Instrumented
public class FloatingFragment extends Fragment {
    private View floatingWindow;
    private View btnOpenXhs;
    private View btnClose;

    // 拖动相关变量
    private float startX;
    private float startY;
    private int initialY;
    /**
     * Largest allowed bottom margin. It is set once after layout so the panel cannot be dragged
     * past the top of the display, and it stays 0 until then.
     */
    private int maxYPosition;
    private float initialTouchY;
    private boolean isDragging = false;
    private int touchSlop;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_floating, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化视图组件
        floatingWindow = view.findViewById(R.id.floating_window);
        btnOpenXhs = view.findViewById(R.id.btn_open_xhs);
        btnClose = view.findViewById(R.id.btn_close);

        // 获取系统标准触摸阈值
        touchSlop = ViewConfiguration.get(view.getContext())
                .getScaledTouchSlop();

        setupDragListener(view);
        setupButtons(view);
    }

    private void setupDragListener(View view) {
        // 在视图布局完成后进行初始化
        view.post(() -> {
            // 动态获取屏幕和窗口高度
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Measured inside post so the panel already has a height. For example, a 2000 px
            // display and a 200 px panel give 1800.
            maxYPosition = dm.heightPixels - floatingWindow.getHeight();

            int m =MyApplication.backXHSRawY;
            // -1 means no saved position. A saved value above the limit is clamped, so 2500
            // against a limit of 1800 gives 1800.
            if(m!=-1){
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatingWindow.getLayoutParams();
                params.bottomMargin = Math.min(m, maxYPosition);
                floatingWindow.setLayoutParams(params);
            }
        });

        floatingWindow.setOnTouchListener((v, event) -> {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    v.getLayoutParams();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 记录初始位置
                    initialY = params.bottomMargin;
                    initialTouchY = event.getRawY();
                    startX = event.getRawX();
                    startY = event.getRawY();
                    isDragging = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // 计算移动距离
                    float dx = Math.abs(event.getRawX() - startX);
                    float dy = Math.abs(event.getRawY() - startY);

                    // 超过系统阈值才触发拖动
                    if (dx > touchSlop || dy > touchSlop) {
                        // Once either axis passes the slop, the gesture stays a drag until UP.
                        // Horizontal movement counts toward the slop but never moves the panel.
                        isDragging = true;
                    }

                    if (isDragging) {
                        // 计算Y轴偏移量（向上为正）
                        float deltaY = initialTouchY - event.getRawY();
                        // Example: margin 300 at DOWN and the finger moving from raw Y 1500 to
                        // 1400 give deltaY 100 and a new margin of 400. The result is then clamped
                        // to the range from 0 to maxYPosition.
                        int newMargin = (int) (initialY + deltaY);

                        // 限制边界：最小0，最大动态计算的最大值
                        newMargin = Math.max(0, Math.min(newMargin, maxYPosition));

                        // 更新布局参数
                        params.gravity = Gravity.START | Gravity.BOTTOM;
                        // Gravity is forced to bottom-start so bottomMargin is measured from the
                        // bottom edge.
                        params.bottomMargin = newMargin;
                        v.setLayoutParams(params);
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    // 判定是否为点击事件
                    if (!isDragging) {
                        // A tap is routed by where the finger was lifted. A drag instead saves its
                        // final margin in the static, so the next panel starts there.
                        checkAndPerformClick(event.getRawX(), event.getRawY());
                    }else {
                        // 记录最终位置
                        MyApplication.backXHSRawY = params.bottomMargin;
                    }
                    isDragging = false;
                    return true;
            }
            // Actions not handled above, such as ACTION_CANCEL, are not consumed, and isDragging
            // keeps its value until the next DOWN.
            return false;
        });
    }

    /**
     * 检测触摸位置是否在按钮区域内
     */
    private void checkAndPerformClick(float x, float y) {
        // 检查是否点击打开按钮
        if (isPointInsideView(btnOpenXhs, x, y)) {
            // The open button is checked first, so it wins wherever the two button rectangles
            // overlap.
            btnOpenXhs.performClick();
        }
        // 检查是否点击关闭按钮
        else if (isPointInsideView(btnClose, x, y)) {
            btnClose.performClick();
        }
    }

    /**
     * 判断坐标点是否在视图区域内
     */
    private boolean isPointInsideView(View view, float rawX, float rawY) {
        // 获取视图的屏幕坐标
        int[] location = new int[2];
        // On-screen coordinates match getRawX and getRawY. Rect.contains excludes the right and
        // bottom edges.
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        // 判断触摸点是否在区域内
        return new Rect(left, top, right, bottom).contains((int) rawX, (int) rawY);
    }

    /**
     * 初始化按钮点击事件
     */
    private void setupButtons(View view) {
        // 打开小红书
        btnOpenXhs.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            try {
                // Starts the app with this package name when a launch intent exists. Otherwise it
                // fires ACTION_VIEW on the URI below.
                Intent intent = view.getContext().getPackageManager()
                        .getLaunchIntentForPackage("com.xingin.xhs");
                if (intent != null) {
                    startActivity(intent);
                } else {
                    // 未安装应用时跳转到协议页面
                    Intent scheme = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("xhsdiscover%3A%2F%2Fcallback"));
                    // If no activity handles the URI, startActivity throws and the exception is
                    // only printed, so the statics below are not reset.
                    startActivity(scheme);
                }
                MyApplication.backXHS = "";
                MyApplication.backXHSRawY = -1;

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // 关闭窗口
        btnClose.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // Close removes this fragment from its manager and clears the same statics as the open
            // button.
            getFragmentManager().beginTransaction()
                    .remove(this)
                    .commit();
            MyApplication.backXHS = "";
            MyApplication.backXHSRawY = -1;
        });

        // 禁用原生点击事件
        btnOpenXhs.setClickable(false);
        // This must come after setOnClickListener, which makes a view clickable again.
        // performClick still runs the listeners set above.
        btnClose.setClickable(false);


    }

    @Override
    public void onPause() {
        super.onPause();
        // These overrides forward lifecycle and visibility changes to GrowingIO VdsAgent after the
        // framework call.
        VdsAgent.onFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        VdsAgent.onFragmentResume(this);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
    }

}
