/*
 * Downloads pictures from URLs on one background thread, shrinks each by a power-of-two sample
 * size near the requested size, caches it by URL and shows it on the main thread. loadThumbBitmap
 * answers from the cache at once or tags the view and queues a load. The finished load caches the
 * bitmap and posts it, and it is shown only if the view still carries that URL.
 */
package com.sytetix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Loads the pictures of users (avatars) from their URLs into image views, scaled down to a
 * thumbnail, and keeps the thumbnails loaded last.
 */
public class ImageCacheManager {

    private static Logger log = Logger.getLogger(ImageCacheManager.class.getName());

    private static ImageCacheManager instance;

    /**
     * Holds up to 50 bitmaps, each counted as one because no size function is given. Entries are
     * keyed by URL alone, so a later call for the same URL at another size gets the first
     * thumbnail.
     */
    private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(50);
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    /**
     * Shows the picture at the URL in the view, at least width by height pixels; until it is
     * there the view shows the placeholder (0 keeps what it shows). A view recycled for another
     * URL meanwhile is left alone.
     */
    public void loadThumbBitmap(Context context, final String url, final ImageView view, final int width, final int height,
                                int placeholderResId) {
        Bitmap cached = thumbs.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        if (placeholderResId != 0) {
            view.setImageResource(placeholderResId);
        }
        // Marks the URL this view now waits for; a later call for another URL overwrites the tag,
        // and the posted check then drops this result.
        view.setTag(url);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumb = load(url, width, height);
                if (thumb == null) {
                    return;
                }
                thumbs.put(url, thumb);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(thumb);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String url, int width, int height) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions into outWidth and outHeight without
            // decoding pixels, and that stream is used up, so the URL is opened again for the real
            // decode.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = new URL(url).openStream()) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while halving once more still leaves both sides at least the
            // target. For a 1000x800 picture and a 200x200 target it goes 1, 2, 4 and stops, since
            // 1000/8 = 125 < 200, which decodes to 250x200.
            while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            log.warning("Cannot load the picture " + url + ": " + e);
            return null;
        }
    }
}
