/*
 * Accumulates file parts in one multipart body as addFile is called; build then appends the params
 * as fields and wraps the POST in an UploadRequest, whose timeouts can still be set.
 */
package com.velvinix.http.builder;

import com.velvinix.http.request.UploadRequest;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds a multipart form POST to the url: each added file as a file part, and the params as form
 * fields.
 */
public class UploadRequestBuilder {
    private String url;
    private Map<String, String> params;
    private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

    public void url(String url) {
        this.url = url;
    }

    public void params(Map<String, String> params) {
        this.params = params;
    }

    public void addFile(String name, String fileName, File file) {
        // Each file goes as raw bytes with no type taken from its name; the body refers to the
        // File, which is read when the request is written.
        body.addFormDataPart(name, fileName, RequestBody.create(MediaType.get("application/octet-stream"), file));
    }

    public UploadRequest build() {
        // Fields are appended after the files, so the parts come as the files in addFile order,
        // then the params.
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.addFormDataPart(param.getKey(), param.getValue());
        }
        return new UploadRequest(new Request.Builder().url(url).post(body.build()).build());
    }
}
