package com.cmic.gen.sdk.view;

import android.app.Activity;

/**
 * Stand-in for the China Mobile login SDK's GenLoginAuthActivity (not served here): the carrier
 * login page. The app only tests for it (instanceof, simple name) and finishes it.
 */
public class GenLoginAuthActivity extends Activity {
}
