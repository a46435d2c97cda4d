/*
 * Gathers the login page settings into an immutable value: build copies the builder's content view
 * and auto-close flag, so setter calls made after build change only later builds. Auto-close
 * starts on, so RichAuth.login (after handing back the token) and pressBack close the page unless
 * setAutoClosAuthPage(false) was called. A content view never set stays null, and
 * RichAuth.getAuthContentView then gives null even while a page is open.
 */
package com.rich.oauth.core;

import android.view.View;

/**
 * Stand-in for the RichAuth SDK's UIConfigBuild (not served here): the look of the one-click
 * login page. RichAuth reads the auth content view and the auto-close flag from it.
 */
public class UIConfigBuild {
    private final View authContentView;
    private final boolean autoClosAuthPage;

    private UIConfigBuild(Builder builder) {
        this.authContentView = builder.authContentView;
        this.autoClosAuthPage = builder.autoClosAuthPage;
    }

    public View getAuthContentView() {
        return authContentView;
    }

    public boolean isAutoClosAuthPage() {
        return autoClosAuthPage;
    }

    /**
     * Stand-in for UIConfigBuild.Builder. The auth content view and the auto-close flag are kept;
     * every other setter only accepts its value (there is no carrier page here to lay out) and
     * returns this builder.
     */
    public static class Builder {
        private View authContentView;
        private boolean autoClosAuthPage = true;

        public Builder() {
        }

        public Builder setAuthContentView(View view) {
            this.authContentView = view;
            return this;
        }

        public Builder setAutoClosAuthPage(boolean autoClose) {
            this.autoClosAuthPage = autoClose;
            return this;
        }

        public Builder setAuthPageWindowMode(boolean windowMode) {
            return this;
        }

        public Builder setProtocolSelected(boolean value) {
            return this;
        }

        public Builder setIsGravityCenter(boolean value) {
            return this;
        }

        public Builder setStatusBar(int value, boolean flag) {
            return this;
        }

        public Builder setNumberSize(int value, boolean flag) {
            return this;
        }

        public Builder setLoginBtnText(String text) {
            return this;
        }

        public Builder setPrivacyContentText(String text) {
            return this;
        }

        public Builder setProtocol(String first, String second) {
            return this;
        }

        public Builder setSecondProtocol(String first, String second) {
            return this;
        }

        public Builder setAuthPageActIn(String first, String second) {
            return this;
        }

        public Builder setAuthPageActOut(String first, String second) {
            return this;
        }

        public Builder setPrivacyColor(int baseColor, int color) {
            return this;
        }

        public Builder setNumberColor(int value) {
            return this;
        }

        public Builder setNumberOffsetX(int value) {
            return this;
        }

        public Builder setNumFieldOffsetY(int value) {
            return this;
        }

        public Builder setLoginBtnBg(int value) {
            return this;
        }

        public Builder setLoginBtnTextSize(int value) {
            return this;
        }

        public Builder setLoginBtnWidth(int value) {
            return this;
        }

        public Builder setLoginBtnHight(int value) {
            return this;
        }

        public Builder setLogBtnMarginLeft(int value) {
            return this;
        }

        public Builder setLogBtnMarginRight(int value) {
            return this;
        }

        public Builder setLoginBtnTextColor(int value) {
            return this;
        }

        public Builder setLogBtnOffsetY(int value) {
            return this;
        }

        public Builder setCheckBoxLocation(int value) {
            return this;
        }

        public Builder setCheckBoxImageWidth(int value) {
            return this;
        }

        public Builder setCheckBoxImageheight(int value) {
            return this;
        }

        public Builder setPrivacyOffsetY_B(int value) {
            return this;
        }

        public Builder setPrivacyMarginLeft(int value) {
            return this;
        }

        public Builder setPrivacyMarginRight(int value) {
            return this;
        }

        public Builder setPrivacyTextSize(int value) {
            return this;
        }

        public Builder setClauseBaseColor(int value) {
            return this;
        }

        public Builder setClauseColor(int value) {
            return this;
        }

        public Builder setPrivacyNavBgColor(int value) {
            return this;
        }

        public Builder setPrivacyNavTextColor(int value) {
            return this;
        }

        public Builder setPrivacyNavTextSize(int value) {
            return this;
        }

        public Builder setPrivacyNavReturnBackClauseLayoutResID(int value) {
            return this;
        }

        public Builder setAuthPageWindowWith(int value) {
            return this;
        }

        public Builder setAuthPageWindowHight(int value) {
            return this;
        }

        public Builder setAuthPageWindowOffsetX(int value) {
            return this;
        }

        public Builder setAuthPageWindowOffsetY(int value) {
            return this;
        }

        public Builder setAuthPageWindowThemeId(int value) {
            return this;
        }

        public Builder setAuthPageWindowBottom(int value) {
            return this;
        }

        public UIConfigBuild build() {
            return new UIConfigBuild(this);
        }
    }
}
