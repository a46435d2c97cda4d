/*
 * Resizes an activity's root content view so the soft keyboard does not cover it. A global layout
 * listener compares the visible window height with the root view height on each pass; when more
 * than a quarter of the screen is hidden it shrinks the content to the visible height, and
 * otherwise it restores the full height.
 */
package com.quadelin.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class SoftKeyboardAdapter {
    /**
     * Starts at 0, so the first layout pass always runs the resize.
     */
    private int usableHeightPre;
    private View childOfContent;
    private FrameLayout.LayoutParams lp;

    /**
     * 修复安卓全面屏软键盘挡住Edittext问题
     */
    public SoftKeyboardAdapter(Activity activity) {
        // Takes the first child of the content frame, the view set with setContentView, and
        // assumes its layout params are FrameLayout params.
        this.childOfContent = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The listener stays attached, which keeps this instance alive; that is why
        // adaptiveSoftKeyboard can discard the object it creates.
        this.childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeChild);
        this.lp = (FrameLayout.LayoutParams) this.childOfContent.getLayoutParams();
    }

    public static void adaptiveSoftKeyboard(Activity activity) {
        new SoftKeyboardAdapter(activity);
    }


    private int computeUsableHeight() {
        Rect rect = new Rect();
        this.childOfContent.getWindowVisibleDisplayFrame(rect);
        return (rect.bottom - rect.top);
    }

    private void resizeChild() {
        int usableHeightCurrent = computeUsableHeight();
        if (usableHeightCurrent != usableHeightPre) {
            int usableHeightFull = this.childOfContent.getRootView().getHeight();
            int heightArea = usableHeightFull - usableHeightCurrent;
            // Example: a root height of 2000 and a visible height of 1200 give a hidden area of
            // 800, which is more than 500, so the height becomes 1200; a hidden area of 100 keeps
            // the full 2000.
            if (heightArea > (usableHeightFull / 4)) {  // 对比标准为屏幕高度的 1/4
                this.lp.height = usableHeightFull - heightArea;
            } else {
                this.lp.height = usableHeightFull;
            }
            this.childOfContent.requestLayout();
            // Remembering the height makes later passes with an unchanged frame do nothing, so
            // requestLayout does not trigger itself again.
            usableHeightPre = usableHeightCurrent;
        }
    }

}
