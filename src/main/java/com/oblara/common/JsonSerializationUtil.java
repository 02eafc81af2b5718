/*
 * Converts objects to JSON text with Gson and back, using a new Gson for each call and turning
 * Gson parse errors into JSONException.
 */
package com.oblara.common;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;

/**
 * 用 Gson 把对象转成 JSON 文本，再转回来
 */
public class JsonSerializationUtil {

    public static String toJSON(Object object) {
        return new Gson().toJson(object);
    }

    /**
     * 空串得到 null
     */
    public static <T> T parseObject(String json, Class<T> clazz) throws JSONException {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (JsonParseException e) {
            // Only the message is kept; the Gson exception itself is not attached.
            throw new JSONException(e.getMessage());
        }
    }
}
