/*
 * Adapts RequestCallback for uploads by routing the parse step to parseResponse; errors and
 * results arrive the same way as for other requests.
 */
package com.velvinix.http.callback;

import okhttp3.Response;

/**
 * Result of an upload: parseResponse turns the reply into the object onResponse gets.
 */
public abstract class UploadCallback extends RequestCallback {
    public abstract Object parseResponse(Response response) throws Exception;

    @Override
    public Object parseNetworkResponse(Response response) throws Exception {
        return parseResponse(response);
    }
}
