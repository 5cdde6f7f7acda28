package com.almedor.mer_owolk;

import android.content.Context;

/**
 * The app's default art: its icon, and the title that stands for it in shared text.
 */
public final class ArtUtils {
    private ArtUtils() {
    }

    public static int getDefaultArt(Context context) {
        return context.getApplicationInfo().icon;
    }

    public static String getDefaultArtTitle(Context context, int art) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
