/*
 * Keeps favorite items as a static JSON object keyed by item name, and writes every change to
 * SharedPreferences under "fav" as JSON text. initSaver must run first: it sets the preferences
 * that save writes to and loads the stored data. It also starts User.GetFavorite("kino") when
 * nothing is stored and the kino VIP status is "1", or when the stored text fails to parse.
 * append, remove, setData and appendSerialData each persist at once through save.
 */
package com.example.getstv;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class Fav {
    private static JSONObject data = new JSONObject();
    private static SharedPreferences saver;

    public static void append(String itemName, JSONObject item){
        try {
            // put replaces any entry already stored under the same name.
            data.put(itemName, item);
            save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void remove(String itemName){
        data.remove(itemName);
        save();
    }

    public static boolean has(String itemName){
        return data.has(itemName);
    }

    public static JSONObject getData() {
        return data;
    }

    public static void setData(JSONObject fav) {
        data = fav;
        Fav.save();
    }

    public static JSONObject getItem(String itemName) {
        try {
            System.out.println("Fav.getItem() " + itemName + ":" );

            System.out.println(data.getJSONObject(itemName));

            // A missing name or a value that is not an object throws here, so the caller gets
            // null.
            return data.getJSONObject(itemName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void appendSerialData(String itemName, String trName, int season, int episode, String select_tr_name){
        try {

            System.out.println("Fav.appendSerialData trName - " + trName + " season - " + season + " episode - " + episode + " select_tr_name - " + select_tr_name);

            // The stored object is read as text and parsed again, so the edits go to a new object
            // that append then puts in place of the old one. An unknown name throws, and nothing
            // is saved.
            JSONObject item = new JSONObject(data.getString(itemName));
            item.put("tr",trName);
            // Season and episode are stored as strings; for example, season 3 becomes "3".
            item.put("s",""+season);
            item.put("e",""+episode);
            item.put("select_tr_name",select_tr_name);

            append(itemName,item);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static void initSaver(SharedPreferences sp){
        saver = sp;
        try {
            if(sp.contains("fav")) {
                // Without a stored "fav" key, the in-memory object is kept as it is.
                data = new JSONObject(saver.getString("fav",""));
            }

            if(data.length()==0 && User.getKeyDevice() != null && User.statusVipKino().equals("1")){
                new User.GetFavorite("kino").execute();
            }

        } catch (JSONException e) {
            e.printStackTrace();

            new User.GetFavorite("kino").execute();
        }
    }

    public static void save() {


        // saver stays null until initSaver has run, so calling save before that fails here.
        SharedPreferences.Editor editor = saver.edit();
        editor.putString("fav",data.toString());
        editor.apply();
    }
}
