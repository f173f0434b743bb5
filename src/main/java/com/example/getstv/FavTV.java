/*
 * Keeps favorite TV channel names as the keys of a static JSON object, each mapped to "1", and
 * writes the whole object to SharedPreferences under "favTV" after each change. initSaver must run
 * before any change so that save has preferences to write to. It loads the stored set and starts
 * User.GetFavorite("tv") when the set is empty and a TV or TV-plus VIP status is "1", or when the
 * stored text cannot be parsed. getDataJsonArray and setData convert between this set and a plain
 * JSON array of names.
 */
package com.example.getstv;

import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavTV {
    private static JSONObject data = new JSONObject();
    private static SharedPreferences saver;

    public static void append(String chName){
        try {
            // Adding a name that is already present only rewrites "1", so duplicates collapse into
            // one key.
            data.put(chName, "1");
            save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void remove(String chName){
        data.remove(chName);
        save();
    }

    public static boolean has(String chName){
        return data.has(chName);
    }

    public static JSONObject getData() {
        return data;
    }
    /**
     * Builds a JSON array of the keys, e.g. keys a and b give ["a","b"]. An empty set gives "[]".
     * A quote or backslash in a name is escaped.
     */
    public static String getDataJsonArray() {

        Iterator<String> keys = data.keys();
        String toServer = "[";
        while (keys.hasNext()){
            String chName = keys.next();
            // A comma is added only after something past "[" has been written, so the first name
            // gets no leading comma.
            if(!toServer.equals("[")){
                toServer += ",";
            }
            toServer += "\""+chName.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
        }
        toServer += "]";
        return toServer;
    }

    /**
     * Merges the names from JSON array text into the current set rather than replacing it; for
     * example, ["a"] applied to a set holding b leaves both a and b.
     */
    public static void setData(String fav) {

        try {
            JSONArray arr = new JSONArray(fav);
            for (int i = 0; i < arr.length(); i++) {
                // A non-string element throws a ClassCastException, which is caught below. Names
                // added before it stay, and the set is still saved.
                data.put((String) arr.get(i), "1");
            }
        }
        catch (Exception e){
            System.out.println("ERROR");
        }
        FavTV.save();
    }


    public static void initSaver(SharedPreferences sp){
        saver = sp;
        try {
            if(sp.contains("favTV")) {
                // Without a stored "favTV" key, the in-memory object is kept as it is.
                data = new JSONObject(saver.getString("favTV",""));
            }



            if(data.length()==0 && User.getKeyDevice() != null && (User.statusVipTV().equals("1") || User.statusVipTVplus().equals("1"))){

                new User.GetFavorite("tv").execute();
            }

        } catch (JSONException e) {
            e.printStackTrace();

            new User.GetFavorite("tv").execute();
        }

        System.out.println("FavTV - " + getData().toString());
    }

    public static void save() {


        // saver stays null until initSaver has run, so saving before that fails here.
        SharedPreferences.Editor editor = saver.edit();
        editor.putString("favTV",data.toString());
        editor.apply();

        System.out.println("FavTV - " + getData().toString());
    }
}
