/*
 * Groups a URL, a name and an object of any type in one mutable record with no logic.
 */
package com.quadelin.model;

public class ActivityModel {
    private String mUrl;
    private String activityName;
    /**
     * Typed as Object, so readers must cast it to whatever type the caller stored.
     */
    private Object mActivity;

    public ActivityModel(String mUrl, String activityName, Object mActivity) {
        this.mUrl = mUrl;
        this.activityName = activityName;
        this.mActivity = mActivity;
    }

    public String getActivityName() {
        return activityName;
    }

    public Object getmActivity() {
        return mActivity;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setmActivity(Object mActivity) {
        this.mActivity = mActivity;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }
}
