// Stands in for org.apache.cordova.Config of the served framework 10.1.1: the same class with the
// field parser public, as in the app's modified Cordova (CommonCordovaActivity.loadConfig sets
// Config.parser; the served field is package-private). This file's class replaces the served one
// in target/classes.
package org.apache.cordova;

import android.app.Activity;

import java.util.List;

@Deprecated // Use ConfigXmlParser (as CordovaActivity does) instead.
public class Config {
    private static final String TAG = "Config";

    public static ConfigXmlParser parser;

    private Config() {
    }

    public static void init(Activity action) {
        parser = new ConfigXmlParser();
        parser.parse(action);
        parser.getPreferences().setPreferencesBundle(action.getIntent().getExtras());
    }

    // Intended to be used for testing only; creates an empty configuration.
    public static void init() {
        if (parser == null) {
            parser = new ConfigXmlParser();
        }
    }

    public static String getStartUrl() {
        if (parser == null) {
            return "file:///android_asset/www/index.html";
        }
        return parser.getLaunchUrl();
    }

    public static String getErrorUrl() {
        return parser.getPreferences().getString("errorurl", null);
    }

    public static List<PluginEntry> getPluginEntries() {
        return parser.getPluginEntries();
    }

    public static CordovaPreferences getPreferences() {
        return parser.getPreferences();
    }

    public static boolean isInitialized() {
        return parser != null;
    }
}
