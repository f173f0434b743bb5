package com.example.getstv;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The app's start: Android creates it first, and it loads the saved settings, favourites and
 * watch positions. Settings comes first, since the others read it.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        Settings.initSaver(sp);
        Fav.initSaver(sp);
        FavTV.initSaver(sp);
        TimeMachine.initSaver(sp);
        Sort.init(this);
    }
}
