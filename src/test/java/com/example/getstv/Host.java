package com.example.getstv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The app as Robolectric starts it from the manifest, and a bounded wait on its main looper. */
final class Host {
    static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Stores the given key/value pairs and starts the app again, as a new process would. */
    static void restart(String... stored) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < stored.length; i += 2) {
            editor.putString(stored[i], stored[i + 1]);
        }
        editor.commit();
        app().onCreate();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }
}
