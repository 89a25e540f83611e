/*
 * Carries one feedback submission as Gson-annotated fields; it does not extend HttpModel, so it
 * has none of that class's access key, company code or version fields. Three fields get values at
 * construction: the app type defaults to "android", the level to 0, and the phone MAC is read from
 * the device once per instance. All other fields stay null until their setters are called.
 */
package com.velvinix.model.http;

import com.google.gson.annotations.Expose;

import com.velvinix.util.AppUtils;

/**
 * 入参数据
 */

public class Feedback {

    @Expose
    private String feedback_app;
    @Expose
    private String feedback_app_type = "android";
    @Expose
    private String feedback_app_version;
    @Expose
    private String feedback_content;
    @Expose
    private String feedback_email;
    @Expose
    private String feedback_time;
    @Expose
    private String password;
    @Expose
    private String usr_email;
    /**
     * Primitive int, so it is never null and always has a value to serialize, 0 unless changed.
     */
    @Expose
    private int feedback_level = 0;
    /**
     * Colons are stripped from the device MAC, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; this
     * runs on every construction.
     */
    @Expose
    private String phonemac = AppUtils.getMacAddress().replace(":","");

    public String getFeedback_app() {
        return feedback_app;
    }

    public void setFeedback_app(String feedback_app) {
        this.feedback_app = feedback_app;
    }

    public String getFeedback_app_type() {
        return feedback_app_type;
    }

    public void setFeedback_app_type(String feedback_app_type) {
        this.feedback_app_type = feedback_app_type;
    }

    public String getFeedback_app_version() {
        return feedback_app_version;
    }

    public void setFeedback_app_version(String feedback_app_version) {
        this.feedback_app_version = feedback_app_version;
    }

    public String getFeedback_content() {
        return feedback_content;
    }

    public void setFeedback_content(String feedback_content) {
        this.feedback_content = feedback_content;
    }

    public String getFeedback_email() {
        return feedback_email;
    }

    public void setFeedback_email(String feedback_email) {
        this.feedback_email = feedback_email;
    }

    public int getFeedback_level() {
        return feedback_level;
    }

    public void setFeedback_level(int feedback_level) {
        this.feedback_level = feedback_level;
    }

    public String getFeedback_time() {
        return feedback_time;
    }

    public void setFeedback_time(String feedback_time) {
        this.feedback_time = feedback_time;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhonemac() {
        return phonemac;
    }

    /**
     * Stores the value as given; no colon stripping is applied, unlike the initial value.
     */
    public void setPhonemac(String phonemac) {
        this.phonemac = phonemac;
    }

    public String getUsr_email() {
        return usr_email;
    }

    public void setUsr_email(String usr_email) {
        this.usr_email = usr_email;
    }
}
