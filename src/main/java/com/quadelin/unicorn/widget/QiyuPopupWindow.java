/*
 * An empty PopupWindow subclass that adds no behaviour.
 */
package com.quadelin.unicorn.widget;

import android.widget.PopupWindow;

public class QiyuPopupWindow extends PopupWindow {
}
