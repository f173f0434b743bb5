/*
 * Runs the app's favourite fetching against a real local HTTP server. The server is started once
 * per class as a separate JDK process from stubs/FavoritesServer.java with
 * stubs/favorites.properties, on a port found free just before. Before each test, Settings points
 * at that port and App restarts with empty fav and favTV; after each, signOut clears the account.
 * Fetches are AsyncTasks, so tests wait on the main looper until Fav or FavTV holds an expected
 * name.
 */
package com.example.getstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites fetched from the stub server in stubs/, started with its sample data. */
@RunWith(RobolectricTestRunner.class)
public class ServerFavoritesTest {
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes before the server binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/FavoritesServer.java", String.valueOf(port), "stubs/favorites.properties")
                .redirectErrorStream(true).start();
        // Reading the first line blocks until the server prints its ready message. With stderr
        // merged, a start failure becomes the assertion message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.startsWith("FavoritesServer on port"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The next test's App starts with this account. */
    @After
    public void signOut() {
        User.setAccountForTest(null, "0", "0", "0");
    }

    @Before
    public void noFavourites() {
        Settings.setServer("localhost:" + port);
        Host.restart("fav", "{}", "favTV", "{}");
    }

    @Test
    public void filmFavouritesComeFromTheServerForKinoVip() throws Exception {
        // A kino VIP gets device-1's film favourites when App starts, and no channel favourites
        // arrive.
        User.setAccountForTest("device-1", "1", "0", "0");
        Host.restart();
        Host.idleUntil(() -> Fav.has("Матрица"));
        assertTrue(Fav.has("Друзья"));
        assertEquals(0, FavTV.getData().length());

        // Unreadable stored favourites are fetched again, whatever the status.
        Fav.setData(new JSONObject());
        User.setAccountForTest("device-1", "0", "0", "0");
        Host.restart("fav", "{broken");
        Host.idleUntil(() -> Fav.has("Матрица"));
    }

    @Test
    public void channelFavouritesComeFromTheServerForTvOrTvPlusVip() throws Exception {
        // TV status alone, then TV-plus status alone, each fetches the channel favourites of its
        // own device key.
        User.setAccountForTest("device-1", "0", "1", "0");
        Host.restart();
        Host.idleUntil(() -> FavTV.has("Россия 1"));

        User.setAccountForTest("device-2", "0", "0", "1");
        Host.restart("favTV", "{}");
        Host.idleUntil(() -> FavTV.has("НТВ"));
        assertEquals(0, Fav.getData().length());
    }

    @Test
    public void favouriteGroupIsStoredAndLoaded() throws Exception {
        // setFavGroup saves the name under favGroup and also starts loading the group's films.
        Settings.setFavGroup("Семья");
        assertEquals("Семья", Host.prefs().getString("favGroup", null));
        Host.idleUntil(() -> Fav.has("Шрэк"));

        // The name Устройство counts as no group: the getter gives null and the key is removed.
        Settings.setFavGroup("Устройство");
        assertNull(Settings.getFavGroupName());
        assertFalse(Host.prefs().contains("favGroup"));
    }

    @Test
    public void refusedRequestLeavesFavouritesAsTheyAre() throws Exception {
        Fav.append("Старый", new JSONObject());
        User.setAccountForTest("unknown", "1", "1", "1");
        // get() returns once doInBackground ends. The unknown key gets 404, so request returns
        // null; onPostExecute is posted to the main looper, which the idle below runs.
        new User.GetFavorite("kino").execute().get();
        Settings.setFavGroup("Чужие");
        // AsyncTasks run one after another, so this one ends after the one setFavGroup started.
        new FavGroup.Init().execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Fav still holds only what was appended, so neither refused answer replaced it.
        assertEquals("{\"Старый\":{}}", Fav.getData().toString());
    }
}
