/*
 * Room type converter from a stored JSON string to a JSONObject; null or unparseable input yields
 * null.
 */
package com.landemex.vodacast.storage;

import androidx.room.TypeConverter;

import org.json.JSONObject;

public class Converters {

    @TypeConverter
    public static JSONObject fromStringToJSONObject(String value) {
        try {
            return new JSONObject(value);
        }
        catch(Exception e){
        }

        return null;
    }

}
