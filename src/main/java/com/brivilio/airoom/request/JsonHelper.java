package com.brivilio.airoom.request;

import java.util.Map;

import org.json.JSONObject;

public class JsonHelper {

    /**
     * The map as a JSON object. org.json keeps the keys in the order the map gives them, and writes
     * numbers, booleans and strings as JSON values.
     */
    public static String toJSON(Map<String, Object> params) {
        // Entries with a null value are dropped, so their keys are absent from the output.
        return new JSONObject(params).toString();
    }
}
