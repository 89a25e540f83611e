/*
 * Holds a ready OkHttp Request and per-call timeouts. Each getCall derives a client from the
 * HttpClientManager client with those timeouts, so the call can run synchronously through execute
 * or be handed to HttpClientManager for asynchronous delivery.
 */
package com.velvinix.http.request;

import com.velvinix.http.HttpClientManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request on the shared client, with its own read and write timeouts in milliseconds (10 s
 * unless set).
 */
public class RequestCall {
    private final Request request;
    private long readTimeOut = 10000L;
    private long writeTimeOut = 10000L;

    public RequestCall(Request request) {
        this.request = request;
    }

    public void readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public void writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
    }

    public Call getCall() {
        // newBuilder keeps every other setting of the shared client and changes only the two
        // timeouts, so calls with different timeouts do not affect each other or the shared
        // client.
        OkHttpClient client = HttpClientManager.getInstance().getClient().newBuilder()
                .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS)
                .build();
        return client.newCall(request);
    }

    public Response execute() throws IOException {
        return getCall().execute();
    }
}
