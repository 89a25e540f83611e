package com.velvinix.http;

import android.os.Handler;
import android.os.Looper;

import com.velvinix.http.builder.RequestBuilder;
import com.velvinix.http.callback.RequestCallback;
import com.velvinix.http.request.RequestCall;
import com.velvinix.http.ssl.SslSocketFactoryImpl;
import com.velvinix.http.ssl.trust.X509TrustManagerImpl;

import f.c0;
import f.e_2;
import f.f_2;
import f.x;

import java.io.IOException;

public class HttpClientManager {
    private Handler handler;
    private x client;
    private static HttpClientManager instance;

    public HttpClientManager(x client) {
        if (client == null) {
            x.b_2 builder = new x.b_2();
            builder.c(new SslSocketFactoryImpl(new X509TrustManagerImpl()));
            this.client = builder.a();
        } else {
            this.client = client;
        }
        initHandler();
    }

    public static HttpClientManager getInstance(){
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
        final RequestCallback schedulerCallback = (commonCallback == null) ? RequestCallback.DEFAULT : commonCallback;
        request.getCall().b(new f_2() {
            @Override
            public void b(final e_2 call, final IOException ie) {
                notifyFailure(call, ie, schedulerCallback);
            }

            @Override
            public void a(final e_2 call, final c0 response) {
                if (response.c() >= 400 && response.c() <= 599) {
                    try {
                        notifyFailure(call, new RuntimeException(response.a().x()), schedulerCallback);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                try {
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

    public x getClient() {
        return client;
    }

    public void notifyFailure(final e_2 call, final Exception exception, final RequestCallback callback){
        if (callback == null) return;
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
