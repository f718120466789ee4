/*
 * Turns org.json values into React Native bridge maps and arrays so that native results can be
 * handed to JavaScript. convertJsonObject and convertJsonArray call each other for nested objects
 * and arrays. Boolean, Integer, Double and String values go to the matching typed put or push
 * call. Any other value is written as its toString() text.
 */
package com.bravelin.client.rn;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter
{
    /**
     * Returns null for a null object. If a JSONException is thrown while walking the keys, the
     * walk stops and an "error" string entry is added next to the keys already copied, so the
     * caller gets a partial map instead of an exception.
     */
    public static WritableMap convertJsonObject(final JSONObject obj) {
        if (obj == null) {
            return null;
        }
        final WritableMap ret = new WritableNativeMap();
        try {
            final Iterator<String> itKeys = obj.keys();
            while (itKeys.hasNext()) {
                final String key = itKeys.next();
                // Keys are copied in the order obj.keys() yields them, and each value is sorted by
                // its runtime type in the chain below.
                final Object value = obj.get(key);
                if (value instanceof JSONObject) {
                    ret.putMap(key, convertJsonObject((JSONObject)value));
                }
                else if (value instanceof JSONArray) {
                    ret.putArray(key, convertJsonArray((JSONArray)value));
                }
                else if (value instanceof Boolean) {
                    ret.putBoolean(key, (Boolean)value);
                }
                else if (value instanceof Integer) {
                    ret.putInt(key, (Integer)value);
                }
                else if (value instanceof Double) {
                    ret.putDouble(key, (Double)value);
                }
                else if (value instanceof String) {
                    ret.putString(key, (String)value);
                }
                else {
                    // Longs, JSONObject.NULL and any other type land here as text; for example, a
                    // Long 1234567890123 arrives in JavaScript as the string "1234567890123".
                    ret.putString(key, value.toString());
                }
            }
        }
        catch (JSONException e) {
            ret.putString("error", "Failed to convert JSONObject to WriteableMap: " + e.getMessage());
        }
        return ret;
    }
    
    /**
     * Elements keep their index order. A JSONException is not caught here and propagates to the
     * enclosing convertJsonObject, whose catch records it as an "error" entry in that map.
     */
    protected static WritableArray convertJsonArray(final JSONArray array) throws JSONException {
        final WritableArray ret = new WritableNativeArray();
        for (int i = 0; i < array.length(); ++i) {
            final Object value = array.get(i);
            if (value instanceof JSONObject) {
                ret.pushMap(convertJsonObject((JSONObject)value));
            }
            else if (value instanceof JSONArray) {
                ret.pushArray(convertJsonArray((JSONArray)value));
            }
            else if (value instanceof Boolean) {
                ret.pushBoolean((Boolean)value);
            }
            else if (value instanceof Integer) {
                ret.pushInt((Integer)value);
            }
            else if (value instanceof Double) {
                ret.pushDouble((Double)value);
            }
            else if (value instanceof String) {
                ret.pushString((String)value);
            }
            else {
                ret.pushString(value.toString());
            }
        }
        return ret;
    }
}
