/*
 * Loads remote poster and channel-logo images into ImageViews on a three-thread pool, caching
 * decoded bitmaps under the URL, with a "logo:" prefix for logos. The view's tag holds the key of
 * its latest request; the worker and the posted UI update both compare against it, so a view
 * re-bound in the meantime is left alone. Logo failures go into failedLogos with a timestamp.
 * clearPending drops queued downloads, and trimMemory empties the cache.
 */
package com.dalmero.player;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class Images {
    /**
     * Three fixed threads with a queue of 128; once the queue is full, the oldest queued download
     * is discarded so newer requests still get in.
     */
    static final ThreadPoolExecutor pool =
        new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(128),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Size is counted in bitmap bytes, so the cache holds about 12 MiB of decoded pixels.
     */
    static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    /* Logo URLs that recently failed to load are kept in a small bounded map
       and are not requested again until a few minutes have passed. */
    static final boolean CHANNEL_LOGOS = true;
    private static final long LOGO_FAILURE_TTL_MS = 5 * 60_000L;
    private static final int MAX_FAILED_LOGOS = 64;
    /**
     * The true flag makes the map access-ordered, so the entry dropped past 64 is the least
     * recently used one. The synchronized wrapper is needed because pool threads write while the
     * UI thread reads.
     */
    static final Map<String, Long> failedLogos = Collections.synchronizedMap(
        new LinkedHashMap<String, Long>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                return size() > MAX_FAILED_LOGOS;
            }
    });

    static void clearPending() { pool.getQueue().clear(); }

    /**
     * Only TRIM_MEMORY_RUNNING_LOW and more severe levels clear the cache, and then every bitmap
     * goes.
     */
    static void trimMemory(int level) { if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) cache.evictAll(); }

    static void load(ImageView imageView, String url) {
        load(imageView, url, false);
    }

    static void logo(ImageView imageView, String url) {
        if (CHANNEL_LOGOS) {
            imageView.setVisibility(View.VISIBLE);
            load(imageView, url, true);
        }
    }
    private static void load(ImageView imageView, String url, boolean channelLogo) {
        String key = (channelLogo ? "logo:" : "") + url;
        // A repeat call for the key already on this view, while it shows a BitmapDrawable, does
        // nothing.
        if (url != null && key.equals(imageView.getTag()) && imageView.getDrawable() instanceof BitmapDrawable) return;
        imageView.setTag(key);
        // The placeholder is set before any lookup, so a recycled view never keeps showing a
        // previous item's image.
        imageView.setImageResource(channelLogo ? R.drawable.ic_tv : R.drawable.poster_placeholder);
        // A null URL, or one PlayerActivity.remoteUrl rejects, stays on the placeholder.
        if (url == null || !PlayerActivity.remoteUrl(url)) return;
        Long failedAt = channelLogo ? failedLogos.get(key) : null;
        if (failedAt != null && SystemClock.elapsedRealtime() - failedAt < LOGO_FAILURE_TTL_MS) return;
        Bitmap cached = cache.get(key);
        if (cached != null) { imageView.setImageBitmap(cached); return; }
        pool.execute(() -> {
            // The view may have been re-bound while this task was queued; then the download is
            // skipped.
            if (!key.equals(imageView.getTag())) return;
            HttpURLConnection connection = null; boolean loaded = false;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
                connection.setConnectTimeout(8000); connection.setReadTimeout(10000); connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                // The body is capped at 256 KiB for logos and 3 MiB for posters; going past the
                // cap returns with no bitmap.
                int limit = channelLogo ? 256 * 1024 : 3 * 1024 * 1024; byte[] bytes;
                try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = stream.read(buffer)) != -1) { if (out.size() + read > limit) return; out.write(buffer, 0, read); }
                    bytes = out.toByteArray();
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // The first decode reads only dimensions; zero or negative sizes mean the bytes
                // are not a decodable image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                int sample = 1, maxWidth = channelLogo ? 96 : 360, maxHeight = channelLogo ? 96 : 540;
                while (bounds.outWidth / sample > maxWidth || bounds.outHeight / sample > maxHeight) sample *= 2;
                bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bitmap == null) return;
                loaded = true;
                // The bitmap is cached from the worker, but set on the view only through post, and
                // only if the tag still matches.
                cache.put(key, bitmap); imageView.post(() -> { if (key.equals(imageView.getTag())) imageView.setImageBitmap(bitmap); });
            } catch (Exception ignored) {} finally {
                // loaded is set only after a successful decode, so every early return or exception
                // marks the logo as failed.
                if (channelLogo && !loaded) failedLogos.put(key, SystemClock.elapsedRealtime());
                if (connection != null) connection.disconnect();
            }
        });
    }
}
