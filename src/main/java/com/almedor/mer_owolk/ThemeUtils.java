package com.almedor.mer_owolk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour that a theme attribute names, or 0 when it names none.
     */
    public static int getThemeColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
        }
        return 0;
    }

    /**
     * The resource id that a theme attribute names, or 0 when it does not resolve.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themeFor(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int readColor(Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The off-state colour of the shuffle and repeat icons: the text colour at half its alpha,
     * so it stays visible against the same background.
     */
    public static int deriveAccentColor(Context context, int textColor) {
        return (textColor & 0x00ffffff) | ((Color.alpha(textColor) / 2) << 24);
    }
}
