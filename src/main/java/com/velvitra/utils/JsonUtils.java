/*
 * Static helpers around one shared Gson instance: mapping objects to and from JSON, plus tree
 * parsing and key reads that turn bad input into null or a default instead of an exception, so
 * callers test the result rather than catch.
 */
package com.velvitra.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

public class JsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Returns null for empty or malformed JSON.
     */
    public static Object fromJson(String json, Type type) {
        // Any exception from Gson, including a type mismatch such as text where a number is
        // expected, is swallowed and reported as null.
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Returns null unless the text is a JSON object.
     */
    public static JsonObject parseJsonObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonElement element = new JsonParser().parse(json);
            // Valid JSON that is an array or a primitive, e.g. "[1]" or "5", also gives null.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getString(JsonObject object, String key, String defValue) {
        // A missing key, a JSON null, or a nested object or array all give defValue; numbers and
        // booleans come back as their text, e.g. 5 gives "5". The object itself must not be null.
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return defValue;
        }
        return element.getAsString();
    }
}
