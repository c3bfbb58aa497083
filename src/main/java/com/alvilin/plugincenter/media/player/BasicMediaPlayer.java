/*
 * Reports whether Build.BRAND is "webox" in any letter case, so "WeBox" also matches.
 */
package com.alvilin.plugincenter.media.player;

import android.os.Build;

public class BasicMediaPlayer {
    private static final String BRAND_WEBOX = "webox";

    public static boolean isWeboxDevice() {
        return BRAND_WEBOX.equalsIgnoreCase(Build.BRAND);
    }
}
