/*
 * Sends HTTP requests through one shared OkHttp client and reports each result to an
 * OnResultListener as a parsed JSONObject or an HttpRequestError. getJson puts the parameters in
 * the query string, postJson sends them as a JSON body, and action posts them to the configured
 * action URL with the action name attached; all three hand off to requestJson. Each handled
 * outcome calls onSuccess or onFail and then onComplete, on an OkHttp worker thread rather than
 * the caller's.
 */
package com.brivilio.airoom.request;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HttpRequest instance;
    // The system property airoom.action_url points the app at another backend, such as a stand-in.
    private String mActionUrl = System.getProperty("airoom.action_url", "http://service.example/service/airoom/android/a.php");


    public static abstract class OnResultListener {

        public abstract void onSuccess( JSONObject jobj, Response response);
        public abstract void onFail( HttpRequestError error);
        public void onComplete() {}
    }

    OkHttpClient mClient = null;
    private HttpRequest() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Keeps up to 10 idle connections, each for up to 5 minutes, for reuse.
        builder.connectionPool( new ConnectionPool(10, 5, TimeUnit.MINUTES));
        mClient = builder.build();
    }

    public static HttpRequest getInstance() {
        if (instance == null) {
            synchronized (HttpRequest.class) {
                if (instance == null) {
                    instance = new HttpRequest();
                }
            }
        }
        return instance;
    }

    private void requestJson(Request request, final OnResultListener listener) {
        Log.d("Http", "onRequest: " + request.url());
        // enqueue returns at once; the listener is called later from OkHttp's dispatcher thread,
        // so any UI work must be posted back by the listener.
        mClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                HttpRequestError error = new HttpRequestError(HttpRequestError.IOERROR, "io error", e);
                listener.onFail(error);
                listener.onComplete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // The body is never read on this path, so closing releases the connection;
                    // code() stays readable after close.
                    response.close();
                    HttpRequestError error = new HttpRequestError(HttpRequestError.HTTPERROR, "http error " + response.code());
                    listener.onFail(error);
                    listener.onComplete();

                } else {
                    try {
                        // string() reads the whole body and closes it; a body that is not a JSON
                        // object, such as an array or HTML, throws JSONException and is reported
                        // as CONTENTERROR.
                        String bodyText = response.body().string();
                        JSONObject jobj = new JSONObject(bodyText);
                        listener.onSuccess(jobj, response);
                        listener.onComplete();

                    } catch (JSONException e) {
                        HttpRequestError error = new HttpRequestError(HttpRequestError.CONTENTERROR, "json parse error", e);
                        listener.onFail(error);
                        listener.onComplete();
                    }
                }
            }
        });
    }

    public  void getJson(String actionUrl, HttpJsonRequestParam param, final OnResultListener listener) {
        StringBuilder sb = new StringBuilder(actionUrl);
        String p = param.buildParam();
        if( actionUrl.indexOf("?") >= 0) {
            sb.append('&');

        } else {
            sb.append('?');
        }
        sb.append(p);

        Request request = new Request.Builder()
                .url(sb.toString())
                .build();
        requestJson(request, listener);
    }

    public void postJson(String actionUrl, HttpJsonRequestParam param, final OnResultListener listener) {
        Request request = new Request.Builder()
                .url(actionUrl)
                .post( param)
                .build();
        requestJson(request, listener);
    }

    public void action(String actionType, HttpJsonRequestParam param, final OnResultListener listener) {
        String actionUrl;
        // Adds type to the caller's param object itself, so it stays there if that object is
        // reused.
        param.put("type", actionType);
        // The action name is appended unencoded as the whole query, so login gives ...a.php?login,
        // and it is also sent as type in the JSON body.
        actionUrl = mActionUrl + "?" + actionType;
        Request request = new Request.Builder()
                .url(actionUrl)
                .post( param)
                .build();
        requestJson(request, listener);
    }

}
