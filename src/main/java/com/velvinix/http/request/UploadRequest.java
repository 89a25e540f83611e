/*
 * Wraps the built request in a RequestCall, passing the timeout setters straight through to it;
 * execute hands that call and the UploadCallback to HttpClientManager.
 */
package com.velvinix.http.request;

import com.velvinix.http.HttpClientManager;
import com.velvinix.http.callback.UploadCallback;

import okhttp3.Request;

/**
 * One upload, sent in the background; the callback runs on the main thread. Timeouts are in
 * milliseconds.
 */
public class UploadRequest {
    private final RequestCall call;

    public UploadRequest(Request request) {
        call = new RequestCall(request);
    }

    public void setReadTimeout(long readTimeout) {
        call.readTimeOut(readTimeout);
    }

    public void setWriteTimeout(long writeTimeout) {
        call.writeTimeOut(writeTimeout);
    }

    public void execute(UploadCallback callback) {
        HttpClientManager.getInstance().execute(call, callback);
    }
}
