package com.sytetix.android.ui.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Addresses of the app's own resources.
 */
public class LocalResourceUtil {

    private LocalResourceUtil() {
    }

    /**
     * The android.resource Uri of a resource of the app, e.g. a sound in res/raw, for players that
     * take a Uri.
     */
    public static Uri getResourceUri(Context context, int resourceId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(String.valueOf(resourceId))
                .build();
    }
}
