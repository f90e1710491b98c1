/*
 * Two static helpers that read the default shared preferences and the display metrics of the given
 * Context.
 */
package com.evrodex.moreandmore.redvelvet.agustd.apink.mp3.newsong;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * The display's reference width and the adapt-columns setting, for ColumnGridLayoutManager.
 */
final class DisplayUtil {
    /** The key of the adapt-columns setting in res/xml/preferences.xml. */
    static final String ADAPT_COLUMNS = "adapt_columns";

    static boolean shouldAdaptColumns(Context context) {
        // Adapting is on when the setting was never saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADAPT_COLUMNS, true);
    }

    /** The display's narrower side, in pixels. */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum is the same in either orientation, for example 1080 for a 1080 by 1920
        // display.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
