/*
 * Opens the service activity through UnicornHelper when launched with the notification-content
 * extra, then finishes at once in every case.
 */
package com.quadelin.unicorn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class EntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("com.qiyukf.nim.EXTRA.NOTIFY_CONTENT")) {
            UnicornHelper.getInstance().openServiceActivity(this, null, 0);
            // Swaps in an empty intent so the extra is not acted on again if the intent is read
            // later.
            setIntent(new Intent());
        }
        finish();
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }
}
