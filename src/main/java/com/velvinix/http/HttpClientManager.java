/*
 * Wraps an OkHttpClient and delivers asynchronous call results on the main thread. execute
 * enqueues the prebuilt call, and OkHttp's background callback either treats the response as a
 * failure or has the RequestCallback parse it. notifyFailure or notifySuccess then posts the
 * outcome through a Handler on the main looper, with onAfter always following onError or
 * onResponse.
 */
package com.velvinix.http;

import android.os.Handler;
import android.os.Looper;

import com.velvinix.http.builder.RequestBuilder;
import com.velvinix.http.callback.RequestCallback;
import com.velvinix.http.request.RequestCall;
import com.velvinix.http.ssl.SslSocketFactoryImpl;
import com.velvinix.http.ssl.trust.X509TrustManagerImpl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.IOException;

public class HttpClientManager {
    private Handler handler;
    private OkHttpClient client;
    private static HttpClientManager instance;

    public HttpClientManager(OkHttpClient client) {
        // Without a supplied client, a default one is built with SslSocketFactoryImpl wrapping
        // X509TrustManagerImpl, and the same trust manager is passed as the second argument.
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            X509TrustManagerImpl trustManager = new X509TrustManagerImpl();
            builder.sslSocketFactory(new SslSocketFactoryImpl(trustManager), trustManager);
            this.client = builder.build();
        } else {
            this.client = client;
        }
        initHandler();
    }

    public static HttpClientManager getInstance(){
        // Creation is double-checked under the class lock, so concurrent first calls share one
        // manager built with the default client.
        if (instance == null){
            synchronized (HttpClientManager.class){
                if (instance == null){
                    instance = new HttpClientManager(null);
                }
            }
        }
        return instance;
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static RequestBuilder newRequestBuilder(){
        return new RequestBuilder();
    }

    public void execute(final RequestCall request, final RequestCallback commonCallback) {
        // A null callback is swapped for RequestCallback.DEFAULT, so the parse and notify steps
        // always have a target.
        final RequestCallback schedulerCallback = (commonCallback == null) ? RequestCallback.DEFAULT : commonCallback;
        request.getCall().enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException ie) {
                notifyFailure(call, ie, schedulerCallback);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                // A status from 400 to 599 becomes a failure whose RuntimeException message is the
                // response body text; if reading the body fails, that IOException is reported
                // instead.
                if (response.code() >= 400 && response.code() <= 599) {
                    try {
                        notifyFailure(call, new RuntimeException(response.body().string()), schedulerCallback);
                    } catch (IOException e) {
                        notifyFailure(call, e, schedulerCallback);
                    }
                    return;
                }
                try {
                    // Whatever parseNetworkResponse returns is passed to onResponse; any exception
                    // thrown while parsing is routed to onError.
                    Object data = schedulerCallback.parseNetworkResponse(response);
                    notifySuccess(data,schedulerCallback);
                } catch (Exception ie) {
                    notifyFailure(call, ie, schedulerCallback);
                }
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void notifyFailure(final Call call, final Exception exception, final RequestCallback callback){
        if (callback == null) return;
        // Posting moves the callbacks off OkHttp's worker thread, and onAfter runs right after
        // onError within the same posted task.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, exception);
                callback.onAfter();
            }
        });
    }

    public void notifySuccess(final Object result, final RequestCallback callback){
        if (callback == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result);
                callback.onAfter();
            }
        });
    }

}
