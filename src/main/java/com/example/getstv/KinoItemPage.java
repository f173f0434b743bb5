package com.example.getstv;

/**
 * The film or serial page that starts the player. The page itself is not part of this project;
 * only the flag that the player raises at the end of a serial, to have the next episode played,
 * is here.
 */
public class KinoItemPage {
    public static boolean playNextEpisode = false;
}
