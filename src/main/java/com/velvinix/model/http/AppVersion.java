/*
 * Carries an app name and its Android and iOS version strings on top of the shared HttpModel
 * fields, with plain accessors; the three fields are marked @Expose, so a Gson instance that
 * requires the annotation reads and writes them.
 */
package com.velvinix.model.http;

import com.google.gson.annotations.Expose;

public class AppVersion  extends HttpModel {
    @Expose
    private String androidver;
    @Expose
    private String appname;
    @Expose
    private String iosver;

    public String getAndroidver() {
        return androidver;
    }

    public void setAndroidver(String androidver) {
        this.androidver = androidver;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getIosver() {
        return iosver;
    }

    public void setIosver(String iosver) {
        this.iosver = iosver;
    }
}
