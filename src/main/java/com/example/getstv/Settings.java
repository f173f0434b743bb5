/*
 * Keeps the app's user preferences in static fields and mirrors each one into a SharedPreferences
 * store. The static initializer sets defaults, and initSaver then overwrites every field whose key
 * is already in the store. Each setter updates its field and writes the same key back with
 * apply(). initSaver must run first, because every setter and the hide-menu methods call edit() on
 * the store it sets. Hidden menu names are kept as keys of one JSONObject, saved as a single JSON
 * string.
 */
package com.example.getstv;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    /**
     * Null until initSaver runs, so any setter or hide-menu change made earlier throws
     * NullPointerException.
     */
    private static SharedPreferences saver;

    /**
     * Tested only by key presence in isHideMenu, so the stored value true carries no meaning;
     * saved as its JSON text under "hideMenu".
     */
    private static JSONObject hideMenu;

    private static boolean ssl;

    /**
     * Null means no password is held; removePass returns it to null and deletes the key.
     */
    private static String passEro;

    private static boolean autoEpisode;

    private static String sorter;

    private static String tvFormat;

    /**
     * Null stands for the "Устройство" choice in setFavGroup.
     */
    private static String favGroup;

    private static boolean hideEpisodeImg;

    private static boolean hidePersonPhoto;

    /**
     * host:port of the app's server. The default is this machine.
     */
    private static String server;

    static {
        ssl = false;
        passEro = null;
        autoEpisode = false;
        sorter = "HOME";
        favGroup = null;
        tvFormat = "AUTO";
        hideEpisodeImg = false;
        hidePersonPhoto = false;
        hideMenu = new JSONObject();
        server = "localhost:8080";
    }

    public static void initSaver(SharedPreferences sp){
        saver = sp;

        // Each key is read only when present, so a missing key keeps the static-initializer
        // default rather than the get* fallback argument.
        if (saver.contains("hideMenu"))
            try {
                // Malformed stored JSON is printed and skipped, leaving the empty object from the
                // static initializer.
                hideMenu = new JSONObject(saver.getString("hideMenu", ""));
            } catch (JSONException e) { e.printStackTrace(); }

        if (saver.contains("ssl"))
            ssl = saver.getBoolean("ssl", true);

        if (saver.contains("passEro"))
            passEro = saver.getString("passEro","");

        if (saver.contains("autoEpisode"))
            autoEpisode = saver.getBoolean("autoEpisode", false);

        if (saver.contains("sorter"))
            sorter = saver.getString("sorter", "По умолчанию");

        if (saver.contains("favGroup"))
            favGroup = saver.getString("favGroup", null);

        if (saver.contains("tvFormat"))
            tvFormat = saver.getString("tvFormat", "AUTO");

        if (saver.contains("hideEpisodeImg"))
            hideEpisodeImg = saver.getBoolean("hideEpisodeImg", false);

        if (saver.contains("hidePersonPhoto"))
            hidePersonPhoto = saver.getBoolean("hidePersonPhoto", false);

        if (saver.contains("server"))
            server = saver.getString("server", "localhost:8080");
    }

    public static void appendHideMenu(String name) {
        try {
            System.out.println("append HideMenu " + name);
            // Adding a name that is already hidden just overwrites true, so repeated calls leave
            // one entry.
            hideMenu.put(name, true);
            saveHideMenu();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void removeHideMenu(String name){
        // Removing an absent name changes nothing, but the whole object is still saved again.
        hideMenu.remove(name);
        saveHideMenu();
    }

    public static boolean isHideMenu(String name) {
        return hideMenu.has(name);
    }

    public static void saveHideMenu(){
        // Rewrites the full JSON text each time; apply() updates the in-memory store at once and
        // writes to disk in the background.
        SharedPreferences.Editor editor = saver.edit();
        editor.putString("hideMenu",hideMenu.toString());
        editor.apply();
    }

    public static void setSsl(boolean b) {
        ssl = b;
        SharedPreferences.Editor editor = saver.edit();
        editor.putBoolean("ssl", ssl);
        editor.apply();
    }

    public static boolean isSsl() {
        return ssl;
    }

    public static String getProtocol() {
        // For example, after setSsl(true) the result is "https".
        return ssl ? "https" : "http";
    }

    public static void setPassEro(String password) {
        passEro = password;
        SharedPreferences.Editor editor = saver.edit();
        editor.putString("passEro", passEro);
        editor.apply();
    }

    public static String getPassEro() {
        return passEro;
    }

    public static void removePass() {
        passEro = null;
        SharedPreferences.Editor editor = saver.edit();
        // Deleting the key rather than storing null means initSaver's contains check skips it on
        // the next start, so passEro stays null.
        editor.remove("passEro");
        editor.apply();
    }

    public static void setAutoEpisode(boolean b) {
        autoEpisode = b;
        SharedPreferences.Editor editor = saver.edit();
        editor.putBoolean("autoEpisode", autoEpisode);
        editor.apply();
    }

    public static boolean isAutoEpisode() {
        return autoEpisode;
    }

    public static void setSorter(String sorterName) {
        sorter = sorterName;
        SharedPreferences.Editor editor = saver.edit();
        editor.putString("sorter", sorter);
        editor.apply();
    }

    public static String getSorterValue() {
        return sorter;
    }

    public static void setFavGroup(String groupName) {
        // groupName must be non-null because equals is called on it; "Устройство" clears the group
        // and deletes the key instead of storing it.
        if (groupName.equals("Устройство"))
        {
            favGroup = null;
            SharedPreferences.Editor editor = saver.edit();
            editor.remove("favGroup");
            editor.apply();
        }else
        {
            favGroup = groupName;
            SharedPreferences.Editor editor = saver.edit();
            editor.putString("favGroup", favGroup);
            editor.apply();
            (new FavGroup.Init()).execute();
        }
    }

    public static String getFavGroupName() {
        return favGroup;
    }

    public static void setFormatTV(String formatName) {
        tvFormat = formatName;
        SharedPreferences.Editor editor = saver.edit();
        editor.putString("tvFormat", tvFormat);
        editor.apply();
    }

    public static String getFormatTV() {
        return tvFormat;
    }

    public static void setHideEpisodeImg(boolean b) {
        hideEpisodeImg = b;
        SharedPreferences.Editor editor = saver.edit();
        editor.putBoolean("hideEpisodeImg", hideEpisodeImg);
        editor.apply();
    }

    public static boolean isHideEpisodeImg() {
        return hideEpisodeImg;
    }

    public static void setHidePersonPhoto(boolean b) {
        hidePersonPhoto = b;
        SharedPreferences.Editor editor = saver.edit();
        editor.putBoolean("hidePersonPhoto", hidePersonPhoto);
        editor.apply();
    }

    public static boolean isHidePersonPhoto() {
        return hidePersonPhoto;
    }

    public static void setServer(String address) {
        // Stored as given, with no check of the host:port form, such as "localhost:8080".
        server = address;
        SharedPreferences.Editor editor = saver.edit();
        editor.putString("server", server);
        editor.apply();
    }

    public static String getServer() {
        return server;
    }
}
