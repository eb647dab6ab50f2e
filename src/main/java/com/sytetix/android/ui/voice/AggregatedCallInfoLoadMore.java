package com.sytetix.android.ui.voice;

import com.sytetix.android.lib.storage.voice.AggregatedCallInfo;

/**
 * The row at the end of the call history that asks for the next page; it stands for no call.
 */
public class AggregatedCallInfoLoadMore extends AggregatedCallInfo {

    private final String displayString;

    public AggregatedCallInfoLoadMore(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
