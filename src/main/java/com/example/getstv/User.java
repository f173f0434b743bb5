package com.example.getstv;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account of this device, and its favourites on the app's server.
 *
 * The device key and the VIP statuses come from sign-in and billing, which are not part of this
 * project: these fields are a plain stand-in for them. They answer no key and status "0" (unpaid);
 * nothing in the app sets them, only a test's own call to setAccountForTest.
 */
public class User {
    private static String keyDevice = null;
    private static String vipKino = "0";
    private static String vipTV = "0";
    private static String vipTVplus = "0";

    public static String getKeyDevice() {
        return keyDevice;
    }

    public static String statusVipKino() {
        return vipKino;
    }

    public static String statusVipTV() {
        return vipTV;
    }

    public static String statusVipTVplus() {
        return vipTVplus;
    }

    /**
     * For tests only: the sign-in and billing that would set these are not part of this project.
     */
    static void setAccountForTest(String key, String kino, String tv, String tvPlus) {
        keyDevice = key;
        vipKino = kino;
        vipTV = tv;
        vipTVplus = tvPlus;
    }

    /**
     * Asks the app's server for path?name=value over Settings.getProtocol(). Returns the answer,
     * or null when the request fails or is refused. A null value is left out of the query.
     */
    static String request(String path, String name, String value) {
        try {
            String query = value == null ? "" : "?" + name + "=" + URLEncoder.encode(value, "UTF-8");
            URL url = new URL(Settings.getProtocol() + "://" + Settings.getServer() + path + query);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    System.out.println("User.request " + url + " - " + status);
                    return null;
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                in.close();
                return answer.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches this device's favourites of one type: "kino" answers a JSON object of items by name
     * for Fav, "tv" a JSON array of channel names that FavTV adds. A failed request changes nothing.
     */
    public static class GetFavorite extends AsyncTask<Void, Void, String> {
        private final String type;

        public GetFavorite(String type) {
            this.type = type;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return request("/favorite/" + type, "key", getKeyDevice());
        }

        @Override
        protected void onPostExecute(String answer) {
            if (answer == null) {
                return;
            }
            if (type.equals("tv")) {
                FavTV.setData(answer);
            } else {
                try {
                    Fav.setData(new JSONObject(answer));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
