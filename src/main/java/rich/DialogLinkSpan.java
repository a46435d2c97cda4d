/*
 * Styles clickable text with no underline in the theme's primary color and, on click, shows the
 * PopupDialog stored at index 3 of the shared dialog list unless it is already showing.
 */
package rich;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public final class DialogLinkSpan extends ClickableSpan {
    public final Context context;
    public final ArrayList dialogs;

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        try {
            // Any exception while reading the theme goes to the catch block, which uses a fixed
            // color.
            ds.setColor(AppThemeProvider.getTheme(this.context).getThemeConfig().primaryColor);
        } catch (Exception e) {
            // Fall back to a fixed link color when the theme cannot be read
            ds.setColor(-16007674);
        }

    }

    public DialogLinkSpan(Context context, ArrayList dialogs) {
        this.context = context;
        this.dialogs = dialogs;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The list needs at least four elements or get throws. A null entry is skipped, and a
        // dialog already showing is not shown again.
        if (this.dialogs.get(3) != null && !((PopupDialog)this.dialogs.get(3)).isShowing()) {
            ((PopupDialog)this.dialogs.get(3)).show();
        }

    }
}
