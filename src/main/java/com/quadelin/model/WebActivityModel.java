/*
 * Pairs a URL with an activity object held only as Object, so callers must cast it back; it has no
 * behaviour beyond getters and setters.
 */
package com.quadelin.model;

public class WebActivityModel {
    private String mUrl;
    private Object mActivity;


    public WebActivityModel(String url, Object activity) {
        this.mUrl = url;
        this.mActivity = activity;
    }

    public Object getmActivity() {
        return mActivity;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmActivity(Object mActivity) {
        this.mActivity = mActivity;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }
}
