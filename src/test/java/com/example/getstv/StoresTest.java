/*
 * Checks the static stores that App.onCreate loads from the settings SharedPreferences: film
 * favourites in Fav, channel favourites in FavTV, the Settings values and Sort's context. Each
 * test starts with App restarted on empty fav and favTV. Restoring is checked by changing only the
 * in-memory data, without saving, and then restarting App, so whatever comes back must be what was
 * saved before.
 */
package com.example.getstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fav, FavTV, Settings and Sort as App starts them and the app's other screens call them. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    @Before
    public void emptyStores() {
        Host.restart("fav", "{}", "favTV", "{}");
    }

    @Test
    public void filmFavouritesAreKeptAndRestored() throws Exception {
        Fav.append("Матрица", new JSONObject("{\"title_ru\":\"Матрица\"}"));
        assertTrue(Fav.has("Матрица"));
        assertEquals("Матрица", Fav.getItem("Матрица").getString("title_ru"));

        // Removing through getData changes memory only. The restart reloads the saved copy, so the
        // entry returns.
        Fav.getData().remove("Матрица");
        Host.restart();
        assertTrue(Fav.has("Матрица"));

        // Fav.remove does save, so after a restart the entry stays gone.
        Fav.remove("Матрица");
        Host.restart();
        assertFalse(Fav.has("Матрица"));

        Fav.append("Старый", new JSONObject());
        // setData replaces the whole map instead of merging into it.
        Fav.setData(new JSONObject("{\"Друзья\":{}}"));
        assertFalse(Fav.has("Старый"));
        assertTrue(Fav.has("Друзья"));
    }

    @Test
    public void serialDataGoesOnlyIntoAnExistingEntry() throws Exception {
        Fav.append("Друзья", new JSONObject("{\"title_ru\":\"Друзья\"}"));
        // Season and episode go in as ints but are read back as the Strings "2" and "5".
        Fav.appendSerialData("Друзья", "Перевод", 2, 5, "Студия");
        JSONObject item = Fav.getItem("Друзья");
        assertEquals("Друзья", item.getString("title_ru"));
        assertEquals("Перевод", item.getString("tr"));
        assertEquals("2", item.get("s"));
        assertEquals("5", item.get("e"));
        assertEquals("Студия", item.getString("select_tr_name"));
        Fav.getData().remove("Друзья");
        Host.restart();
        assertEquals("5", Fav.getItem("Друзья").get("e"));

        String before = Fav.getData().toString();
        // For a name not in Fav, appendSerialData neither creates an entry nor changes the others.
        Fav.appendSerialData("Нет", "Перевод", 1, 1, "Студия");
        assertFalse(Fav.has("Нет"));
        assertEquals(before, Fav.getData().toString());
    }

    @Test
    public void channelFavouritesAreKeptRestoredAndAdded() {
        // An empty store serialises as [].
        assertEquals("[]", FavTV.getDataJsonArray());
        FavTV.append("a");
        FavTV.append("b");
        FavTV.append("c");
        FavTV.remove("c");
        assertFalse(FavTV.has("c"));
        assertEquals("[\"a\",\"b\"]", FavTV.getDataJsonArray());

        FavTV.getData().remove("a");
        Host.restart();
        assertEquals("[\"a\",\"b\"]", FavTV.getDataJsonArray());

        // setData adds the string names to what is already there and skips the non-string 5,
        // keeping a and b.
        FavTV.setData("[\"d\",5,\"e\"]");
        assertEquals("[\"a\",\"b\",\"d\"]", FavTV.getDataJsonArray());
        // The restart brings d back, so setData saved the merged list.
        FavTV.getData().remove("d");
        Host.restart();
        assertTrue(FavTV.has("d"));
    }

    @Test
    public void everySettingComesBackAfterARestart() {
        Settings.setSsl(true);
        Settings.setPassEro("1234");
        Settings.setAutoEpisode(true);
        Settings.setSorter("Рейтинг");
        Settings.setFormatTV("16:9");
        Settings.setHideEpisodeImg(true);
        Settings.setHidePersonPhoto(true);
        Settings.appendHideMenu("ТВ");
        Settings.setServer("localhost:9000");

        // Another store, written with other values, then the app's own store is read again.
        SharedPreferences app = Host.prefs();
        // Writing other values into a second store must leave the app's store untouched;
        // re-reading the app's store brings the first values back.
        Settings.initSaver(Host.app().getSharedPreferences("other", Context.MODE_PRIVATE));
        Settings.setSsl(false);
        Settings.setPassEro("0");
        Settings.setAutoEpisode(false);
        Settings.setSorter("HOME");
        Settings.setFormatTV("AUTO");
        Settings.setHideEpisodeImg(false);
        Settings.setHidePersonPhoto(false);
        Settings.removeHideMenu("ТВ");
        Settings.setServer("localhost:8080");
        Settings.initSaver(app);

        assertTrue(Settings.isSsl());
        assertEquals("https", Settings.getProtocol());
        assertEquals("1234", Settings.getPassEro());
        assertTrue(Settings.isAutoEpisode());
        assertEquals("Рейтинг", Settings.getSorterValue());
        assertEquals("16:9", Settings.getFormatTV());
        assertTrue(Settings.isHideEpisodeImg());
        assertTrue(Settings.isHidePersonPhoto());
        assertTrue(Settings.isHideMenu("ТВ"));
        assertEquals("localhost:9000", Settings.getServer());

        // Re-reading the store after removePass, removeHideMenu and setSsl(false) shows that each
        // of them was saved.
        Settings.removePass();
        Settings.removeHideMenu("ТВ");
        Settings.setSsl(false);
        Settings.initSaver(app);
        assertNull(Settings.getPassEro());
        assertFalse(Settings.isHideMenu("ТВ"));
        assertEquals("http", Settings.getProtocol());
        // Auto-episode is static and would otherwise stay on for later tests.
        Settings.setAutoEpisode(false);
    }

    @Test
    public void unreadableOrMissingKeysKeepWhatIsThere() {
        Settings.setSorter("Рейтинг");
        // An unreadable hideMenu value adds no entry made from its text.
        Host.restart("hideMenu", "{not json");
        assertFalse(Settings.isHideMenu("not json"));
        // A key never saved in this store keeps the value there.
        Settings.initSaver(Host.app().getSharedPreferences("empty", Context.MODE_PRIVATE));
        assertEquals("Рейтинг", Settings.getSorterValue());
    }

    @Test
    public void sortTellsTheGenresButtonApart() throws Exception {
        // Sort keeps the Application that App.onCreate passes it in a private static field, read
        // here by reflection.
        Field context = Sort.class.getDeclaredField("context");
        context.setAccessible(true);
        assertSame(Host.app(), context.get(null));

        View genres = new View(Host.app());
        genres.setId(R.id.sortGenres);
        // Sort.open prints GENRES for a view with the id sortGenres and NONE GENRES for a view
        // with no id.
        assertEquals("GENRES", printed(genres));
        assertEquals("NONE GENRES", printed(new View(Host.app())));
    }

    private static String printed(View clicked) {
        // System.out is swapped to capture what Sort.open prints, and restored in finally even if
        // open throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Sort.open(clicked);
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim();
    }
}
