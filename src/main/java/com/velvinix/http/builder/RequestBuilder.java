/*
 * Collects a url and a string map, then build copies every pair into a form-encoded body and wraps
 * the POST in a RequestCall.
 */
package com.velvinix.http.builder;

import com.velvinix.http.request.RequestCall;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Builds a form POST of the params to the url.
 */
public class RequestBuilder {
    private String url;
    private Map<String, String> params;

    public void url(String url) {
        this.url = url;
    }

    public void params(Map<String, String> params) {
        this.params = params;
    }

    public RequestCall build() {
        FormBody.Builder form = new FormBody.Builder();
        // params must be set before build; each pair is added in the map's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        return new RequestCall(new Request.Builder().url(url).post(form.build()).build());
    }
}
