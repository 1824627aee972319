package com.zenrevo.it.util;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Convert and iterate JSON object and convert it into HashMap
     * Warning! Hash map does not protect against name collisions (if the previous key in an entity set that is being
     * converted into the HashMap has the same name as the next one it will replace its value)
     *
     * @param jo JSON Object to convert
     * @return HashMap
     */
    @SuppressWarnings("WeakerAccess")
    public static HashMap<String, String> joToHashmap(JSONObject jo){
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys;
        // A null object yields an empty map. Keys whose value getString cannot read are skipped.
        if(null != jo) {
            keys = jo.keys();

            while( keys.hasNext() ){
                try {
                    String key = keys.next();
                    String value = jo.getString(key);
                    map.put(key, value);
                } catch (Exception ignored) {}
            }
        }
        return map;
    }

    /**
     * Check whether the String given as parameter might be a valid JSON
     *
     * @param jsonString a String to test
     * @return is it a valid JSON?
     */
    public static boolean checkJsonString(final String jsonString) {
        // Null and empty strings count as valid.
        if (jsonString == null || jsonString.isEmpty()) {
            return true;
        }

        // try and parse as JsonObject
        boolean validJSON = false;
        // Tried as an object first, then as an array, so "[1,2]" passes and "abc" fails.
        try
        {
            new JSONObject(jsonString);
            validJSON = true;
        }
        catch (Exception ignored)
        {
        }

        if (validJSON)
        {
            return true;
        }

        // try and parse as JsonArray
        validJSON = true;
        try
        {
            new JSONArray(jsonString);
        }
        catch (Exception ex)
        {
            validJSON = false;
        }

        //noinspection RedundantIfStatement
        if (validJSON)
        {
            return true;
        }

        return false;
    }

    /**
     * Method for finding a specific value inside a JSON string
     *
     * @param jsonString JSON to search
     * @param key JSON key to find
     * @param value JSON value to find
     * @param shouldMatchValue whether the value must match exactly instead of being contained
     * @return was it found?
     */
    public static boolean findKeyValueInJsonString(final String jsonString,
                                                   final String key,
                                                   String value, boolean shouldMatchValue) {
        JSONObject json;
        // Input that is null or not a JSON object gives false.
        try {
            json = new JSONObject(jsonString);
        } catch (Exception ex) {
            return false;
        }

        // Only top-level keys are searched. The first key equal to key, ignoring case, decides the
        // result.
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String jsonKey = keys.next();

            // keys are compared case-insensitively
            if (jsonKey.equalsIgnoreCase(key)) {
                String jsonValue = json.optString(jsonKey, "");

                if (shouldMatchValue) {
                    // Exact mode ignores case, and a null value gives false.
                    return jsonValue.equalsIgnoreCase(value);
                }

                // Contains mode lowercases both sides and needs a non-null value. For example,
                // "Living Room" contains "room".
                jsonValue = jsonValue.toLowerCase();
                value = value.toLowerCase();
                return jsonValue.contains(value);
            }
        }

        return false;
    }
}
