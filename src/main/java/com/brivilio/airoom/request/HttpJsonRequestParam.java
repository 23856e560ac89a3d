/*
 * An OkHttp request body holding named parameters in insertion order, sent either as a JSON body
 * produced by JsonHelper or as a URL-encoded query string from buildParam; put returns the same
 * object so calls chain.
 */
package com.brivilio.airoom.request;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class HttpJsonRequestParam extends RequestBody {
    protected MediaType mMediaType = MediaType.parse("application/json");
    protected Map<String, Object> params = new LinkedHashMap<>();

    public HttpJsonRequestParam() {

    }

    /**
     * Copies the entries into this object's own map, so later puts on either object do not affect
     * the other, though the values themselves are shared.
     */
    public HttpJsonRequestParam(HttpJsonRequestParam other) {
        for( Map.Entry<String, Object> entry : other.params.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public MediaType contentType() {
        return mMediaType;
    }

    @Override
    public void writeTo( BufferedSink sink) throws IOException {

        sink.writeUtf8(JsonHelper.toJSON(params));
    }

    public HttpJsonRequestParam put( String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * Keys go in unencoded and values through toString and URLEncoder, so a null value fails here;
     * a=1 and b="x y" give a=1&b=x+y.
     */
    public String buildParam() {
        StringBuilder sb = new StringBuilder();
        for( Map.Entry<String, Object> entry : params.entrySet()) {
            if( sb.length() != 0) {
                sb.append('&');
            }

            sb.append(entry.getKey());
            sb.append('=');
            sb.append(URLEncoder.encode(entry.getValue().toString()));
        }

        return sb.toString();
    }

    @Override
    public String toString() {

        return JsonHelper.toJSON(params);
    }

    public boolean hasKey(String key) {

        return params.containsKey(key);
    }
}
