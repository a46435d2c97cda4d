package com.qiyukf.unicorn.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the Qiyu customer service SDK's service screen (the SDK is not served here): a
 * plain screen that shows its title. Unicorn.openServiceActivity starts it; it must be declared
 * in the app's manifest.
 */
public class ServiceMessageActivity extends Activity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SOURCE_URI = "source_uri";
    public static final String EXTRA_SOURCE_TITLE = "source_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        TextView text = new TextView(this);
        text.setText(title != null ? title : "");
        setContentView(text);
    }
}
