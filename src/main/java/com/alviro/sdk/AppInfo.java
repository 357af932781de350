/*
 * Holds the app's name, version, user agent and the udidMd5 and udidSha1 strings, set once in the
 * constructor and exposed only through getters; none are checked, so any may be null.
 */
package com.alviro.sdk;

class AppInfo {

    private String appName;
    private String appVersion;
    private String userAgent;
    private String udidMd5;
    private String udidSha1;

    public AppInfo(String appName, String appVersion, String userAgent, String udidMd5, String udidSha1) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.userAgent = userAgent;
        this.udidMd5 = udidMd5;
        this.udidSha1 = udidSha1;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getUdidMd5() {
        return udidMd5;
    }

    public String getUdidSha1() {
        return udidSha1;
    }

}
