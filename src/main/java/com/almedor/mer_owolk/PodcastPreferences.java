package com.almedor.mer_owolk;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences {
    private static final String PREFS = "com.almedor.mer_owolk.PodcastPreferences";

    private PodcastPreferences() {
    }

    /**
     * The player type kept in the preferences, STREAM when none is set.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
