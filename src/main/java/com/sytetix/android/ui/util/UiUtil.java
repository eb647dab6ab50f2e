package com.sytetix.android.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.sytetix.android.util.AndroidOsUtil;

/**
 * Measures of the screen and its views for the windows the app draws itself.
 */
public class UiUtil {

    /** The height of the display in pixels. */
    public static final int SCREEN_HEIGHT_SIZE = Resources.getSystem().getDisplayMetrics().heightPixels;

    private UiUtil() {
    }

    /** The window type of a view drawn over other apps. */
    @SuppressWarnings("deprecation")
    public static int getOverlayType() {
        return AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /** The height of the navigation bar in pixels; 0 when the device has none. */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** Where the view is on the screen. */
    public static Rect getScreenBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** Where the view's content is on the screen: its bounds less its padding. */
    public static Rect getScreenBoundsWithoutPadding(View view) {
        Rect bounds = getScreenBounds(view);
        bounds.left += view.getPaddingLeft();
        bounds.top += view.getPaddingTop();
        bounds.right -= view.getPaddingRight();
        bounds.bottom -= view.getPaddingBottom();
        return bounds;
    }
}
