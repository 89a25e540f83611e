package com.velvinix.model.http;

/**
 * Account request (login, password reset): the shared HttpModel fields only. The app name goes
 * in HttpModel's appName, sent under the key "appName".
 */
public class User extends HttpModel {

    public void setAppname(String appname) {
        setAppName(appname);
    }
}
