package com.sytetix.android.ui.util;

/**
 * Hears the home key while a {@link HomeWatcher} watches.
 */
public interface OnHomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}
