/*
 * Sends a model object as request parameters to the configured server and reports the parsed reply
 * through ResultCallback on the main thread. doRequest does the network call and the parsing on a
 * new thread. Every outcome is then delivered by postSuccess or postErrorCode through a
 * main-looper Handler. The error codes are -404 for an I/O failure, -100 for an unparsable reply
 * or a missing node, and the server's msgcode when success is false.
 */
package com.velvinix.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import com.core.net.NetConfig;
import com.velvinix.MyApplication;
import com.velvinix.common.AppConfig;
import com.velvinix.http.builder.RequestBuilder;
import com.velvinix.http.request.RequestCall;
import com.velvinix.model.http.HttpModel;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.io.IOException;
import java.util.Map;

public class HttpRequestHelper {
    private static Gson gson;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        gson = builder.create();
    }

    /**
     * 回调接口
     */
    public interface ResultCallback {
        void onError(int errCode);

        void onSuccess(Object result, HttpModel model);

    }

    private static void postErrorCode(Handler handler, final int errorCode, final ResultCallback resultCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The -404 code, used for I/O failures, also shows a network toast before the
                // callback runs.
                if (errorCode == -404) {
                    AppUtils.showToast(MyApplication.appContext, MyApplication.appContext.getString(R.string.TS_请检查手机网络));
                }
                resultCallback.onError(errorCode);
            }
        });
    }

    /**
     * @param targetUrl      相对路径
     * @param httpModel      service实体 继承自 HttpModel
     * @param typeResultSet  返回数据的类型
     * @param resultCallback 回调接口
     */
    public static void request(String targetUrl, Object httpModel, TypeToken typeResultSet, ResultCallback resultCallback) {
        // Parses the whole reply into typeResultSet, or passes the raw JsonObject when
        // typeResultSet is null, with timeouts of 10000L.
        doRequest(targetUrl, httpModel, typeResultSet, null, resultCallback, 10000L);
    }


    /**
     * @param targetUrl      相对路径
     * @param httpModel      service实体 继承自 HttpModel
     * @param typeResultSet  json 字符串具体节点的 类型
     * @param nodeName       json 具体节点名称
     * @param resultCallback 回调接口
     */
    public static void requestField(String targetUrl, Object httpModel, TypeToken typeResultSet, String nodeName, ResultCallback resultCallback) {
        // Works like request but parses only the named top-level node; an empty or null name falls
        // back to parsing the whole reply.
        doRequest(targetUrl, httpModel, typeResultSet, nodeName, resultCallback, 10000L);
    }


    public static void doRequest(final String targetUrl, final Object httpModel, final TypeToken typeResultSet, final String nodeName, final ResultCallback resultCallback, final long timeOut) {
        Handler handler = new Handler(Looper.getMainLooper());

        // The runnable does blocking I/O, so it runs on a new thread, and the Handler created
        // above carries results back to the main looper.
        Runnable runnable = new Runnable() {
            @Override
                public void run() {
                ((HttpModel)httpModel).setCompanyCode(AppUtils.bytesToHex(BitUtil.stringToBytes(NetConfig.getConfig().companyCode),""));

                // The model is first cast to HttpModel to receive the hex company code. It is then
                // turned into JSON and back into a String map, so its exposed fields become the
                // request parameters.
                String json = gson.toJson(httpModel);
                System.out.println("发送 = " + json);
                Map<String, String> params = gson.fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());
                // The relative targetUrl is appended directly to the configured server base.
                String fullUrl = AppConfig.getServer().server + targetUrl;
                String response;

                try {
                    RequestBuilder requestBuilder = HttpClientManager.newRequestBuilder();
                    requestBuilder.params(params);
                    requestBuilder.url(fullUrl);
                    RequestCall request = requestBuilder.build();
                    request.readTimeOut(timeOut);
                    request.writeTimeOut(timeOut);
                    // execute blocks this thread; any IOException here ends the request with -404
                    // before any parsing happens.
                    response = request.execute().body().string();
                    System.out.println(response);

                } catch (IOException e) {
                    postErrorCode(handler,-404,resultCallback);
                    return;
                }

                try {
                    System.out.println("得到数据 = " + response);
                    JsonElement jsonElement = JsonParser.parseString(response);
                    // 首先检测是否成功
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    HttpModel responseModel = new HttpModel();
                    // A reply that is not a JSON object, or that has no success field, throws and
                    // lands in the final catch as -100.
                    boolean success = jsonObject.get("success").getAsBoolean();
                    responseModel.setSuccess(success);
                    System.out.println(responseModel.isSuccess());
                    if (!responseModel.isSuccess()) {
                        // When success is false, the server's msgcode becomes the error code; it
                        // is stored on the model and then passed on.
                        int msgCode = jsonObject.get("msgcode").getAsInt();
                        responseModel.setMsg(msgCode);
                        postErrorCode(handler,responseModel.getMsg(),resultCallback);
                        return;
                    }
                    // 未指定类型时直接返回 JSON 对象
                    if (typeResultSet == null) {
                        postSuccess(handler,jsonObject,responseModel,resultCallback);
                        return;
                    }
                    if (nodeName != null && !"".equals(nodeName)) {
                        // A named node that is absent gives -100; a node that is present is parsed
                        // on its own into typeResultSet.
                        jsonElement = jsonObject.get(nodeName);
                        if (jsonElement == null) {
                            postErrorCode(handler, -100, resultCallback);
                            return;
                        }
                        Object result = gson.fromJson(jsonElement, typeResultSet.getType());
                        postSuccess(handler,result,responseModel,resultCallback);
                        return;
                    }
                    // 解析整个响应
                    Object result = gson.fromJson(jsonElement, typeResultSet.getType());
                    postSuccess(handler,result,responseModel,resultCallback);
                } catch (Exception e) {
                    postErrorCode(handler,-100,resultCallback);
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Runs onSuccess on the main looper with the parsed data and a model that holds only the
     * success flag.
     */
    private static void postSuccess(Handler handler, final Object data, final HttpModel model, final ResultCallback callback){
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(data, model);
            }
        });
    }
}
