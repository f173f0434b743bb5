package com.example.getstv;

/**
 * Film favourites shared by a group of devices, kept on the app's server.
 */
public class FavGroup {
    /**
     * Loads the film favourites of the group Settings.getFavGroupName() into Fav.
     */
    public static class Init extends User.GetFavorite {
        public Init() {
            super("kino");
        }

        @Override
        protected String doInBackground(Void... voids) {
            return User.request("/group", "name", Settings.getFavGroupName());
        }
    }
}
