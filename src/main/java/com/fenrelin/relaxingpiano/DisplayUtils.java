package com.fenrelin.relaxingpiano;

import android.content.Context;

/**
 * The screen's measures, as the context's display metrics give them.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Columns can be fitted to the screen once its width is known.
     */
    static boolean canAdjustColumns(Context context) {
        return getScreenWidth(context) > 0;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
