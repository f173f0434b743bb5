/*
 * Holds a Context and a fixed list of genre labels, and handles a view click by checking whether
 * the view's id is sortGenres.
 */
package com.example.getstv;

import android.content.Context;
import android.view.View;

public class Sort {
    private static Context context;
    private static final String[] genres = {
            "Обновления",
            "Мультфильм",
            "Комедия",
            "Боевик",
            "Триллер",
            "Драма",
            "Мелодрама",
            "Ужасы",
            "Криминал",
            "Приключения",
            "Фантастика",
            "Детектив",
            "Фэнтези",
            "Семейный",
            "Военный",
            "История",
            "Биография",
            "Вестерн",
            "Военный",
            "Документальный",
            "Для взрослых"
    };
    public static void init(final Context context) {
        // Kept in a static field, so it outlives the caller.
        Sort.context = context;
    }

    public static void open(View v) {
        // Only the id is compared: sortGenres prints "GENRES", and any other view prints "NONE
        // GENRES".
        int id = v.getId();
        if (id == R.id.sortGenres)
            System.out.println("GENRES");
        else
            System.out.println("NONE GENRES");
    }

}
