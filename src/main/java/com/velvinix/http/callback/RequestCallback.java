/*
 * Base for request callbacks: a subclass turns the raw Response into an object and then receives
 * either that object or the failure. onAfter is optional and empty here.
 */
package com.velvinix.http.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Result of an asynchronous request, as HttpClientManager.execute delivers it on the main thread:
 * parseNetworkResponse on the network thread, then onError or onResponse, then onAfter.
 */
public abstract class RequestCallback {
    /**
     * Ignores the result.
     */
    public static final RequestCallback DEFAULT = new RequestCallback() {
        @Override
        public Object parseNetworkResponse(Response response) {
            return null;
        }

        @Override
        public void onError(Call call, Exception e) {
        }

        @Override
        public void onResponse(Object response) {
        }
    };

    public abstract Object parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(Object response);

    public void onAfter() {
    }
}
