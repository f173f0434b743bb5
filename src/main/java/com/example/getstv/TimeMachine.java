package com.example.getstv;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Positions of partly watched videos, keyed by the item's "tmName", held in memory and persisted
 * as one JSON string under "timeMachine". Each entry holds the position in ms (tmCurrentTime), the
 * sourceType and, for a serial, season and episode. initSaver must run before any call that saves.
 */
public class TimeMachine {
    private static JSONObject data = new JSONObject();
    private static SharedPreferences saver;

    public static boolean has(String name) {
        return data.has(name);
    }

    public static void remove(String name) {
        data.remove(name);
        save();
    }

    public static void append(Bundle item, int season, int episode, String sourceType, int ms) {
        try {
            append(item, new JSONObject().put("season", season).put("episode", episode), sourceType, ms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void append(Bundle item, String sourceType, int ms) {
        append(item, new JSONObject(), sourceType, ms);
    }

    private static void append(Bundle item, JSONObject entry, String sourceType, int ms) {
        try {
            data.put(item.getString("tmName"), entry.put("sourceType", sourceType).put("tmCurrentTime", ms));
            save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void initSaver(SharedPreferences sp) {
        saver = sp;
        try {
            if (sp.contains("timeMachine")) {
                data = new JSONObject(saver.getString("timeMachine", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void save() {
        SharedPreferences.Editor editor = saver.edit();
        editor.putString("timeMachine", data.toString());
        editor.apply();
    }
}
