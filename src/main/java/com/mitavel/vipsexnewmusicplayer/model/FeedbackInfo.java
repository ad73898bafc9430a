package com.mitavel.vipsexnewmusicplayer.model;

import cn.bmob.v3.BmobObject;

/** One feedback entry, saved to the Bmob cloud database. */
public class FeedbackInfo extends BmobObject {
    private String applicationId, deviceType, feedbackText, systemVersion, versionNme;

    public String getApplicationId() { return applicationId; }
    public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public String getFeedbackText() { return feedbackText; }
    public void setFeedbackText(String feedbackText) { this.feedbackText = feedbackText; }
    public String getSystemVersion() { return systemVersion; }
    public void setSystemVersion(String systemVersion) { this.systemVersion = systemVersion; }
    public String getVersionNme() { return versionNme; }
    public void setVersionNme(String versionNme) { this.versionNme = versionNme; }
}
