/*
 * When launched with the notification-content extra, opens the service activity through
 * UnicornHelper and replaces the intent with an empty one, then finishes at once whether or not
 * the extra was present.
 */
package com.quadelin.unicorn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class UnicornEntryActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("com.qiyukf.nim.EXTRA.NOTIFY_CONTENT")) {
            UnicornHelper.getInstance().openServiceActivity(this, null, 0);
            setIntent(new Intent());
        }

        finish();
    }
}
