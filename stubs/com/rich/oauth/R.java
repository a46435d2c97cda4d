package com.rich.oauth;

/**
 * Stand-in for the RichAuth SDK's resource class com.rich.oauth.R (the SDK is not served here).
 * The app reads these ids from its own layouts, so each field hands on to the app's resource of
 * the same name; those resources are defined in the app's res/.
 */
public final class R {

    private R() {
    }

    public static final class id {
        public static final int cmcc_ouath_navi_return = com.quadelin.shiji.R.id.cmcc_ouath_navi_return;
        public static final int cmcc_ouath_state_text = com.quadelin.shiji.R.id.cmcc_ouath_state_text;
        public static final int cmcc_ouath_other_way = com.quadelin.shiji.R.id.cmcc_ouath_other_way;

        private id() {
        }
    }

    public static final class style {
        public static final int loginDialog = com.quadelin.shiji.R.style.loginDialog;

        private style() {
        }
    }

    public static final class color {
        public static final int colorAccent = com.quadelin.shiji.R.color.colorAccent;

        private color() {
        }
    }
}
