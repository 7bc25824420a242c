/*
 * Loads remote images into ImageViews and also hands them synchronously to the matching service,
 * keeping decoded bitmaps in a shared cache of soft references keyed by URL. getImage shows a
 * cached bitmap at once, or shows the placeholder view and queues a download on a six-thread pool,
 * then posts the result back to the UI thread. fetchImageIfNecessary does the same lookup and
 * download on the caller's own thread. Both paths go through fetchImage, the only writer of the
 * cache, and every cache access locks on the cache object because pool threads and the UI thread
 * share it. After clear the pool is gone and getImage does nothing.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.matching.MatchingService;
import com.dalvato.tools.ImageTools;
import com.dalvato.tools.LowPriorityThreadFactory;
import com.dalvato.tools_ex.LayoutTools;
import com.dalvato.utils.BHttpUtils;
import com.dalvato.widget.MapCache;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailHelper implements MatchingService.IThumbnailHelper {

    private static final String TAG = ThumbnailHelper.class.getSimpleName() + " - ";

    /**
     * Capacity handed to the cache; entries hold soft references, so an entry that is present can
     * still yield null once the collector reclaims its bitmap.
     */
    public static final int CACHE_SIZE = 32;
    public ExecutorService mExecutorService;
    public MapCache<String, SoftReference<Bitmap>> mMapCache;

    public ThumbnailHelper() {
        // Six worker threads let up to six downloads run at once; further submissions wait in the
        // pool's unbounded queue.
        mExecutorService = Executors.newFixedThreadPool(6, new LowPriorityThreadFactory());
        mMapCache = new MapCache<String, SoftReference<Bitmap>>(CACHE_SIZE);
    }

    public void getImage(final ImageView imageView, final String url, final ImageView defaultImageView) {
        // clear() nulls the executor, so after it this method returns without touching either view
        // or setting the tag.
        if (mExecutorService == null) {
            return;
        }

        // Remember the URL for this ImageView, in case it goes out of sight and gets recycled
        imageView.setTag(url);

        // Use the cached bitmap if it is still available
        Bitmap bitmap = null;
        // Locked because fetchImage writes the cache from pool threads; a non-null reference whose
        // bitmap was reclaimed returns null and is treated as a miss.
        synchronized (mMapCache) {
            SoftReference<Bitmap> ref = mMapCache.get(url);
            if (ref != null) {
                bitmap = ref.get();
            }
        }
        if (bitmap != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            defaultImageView.setVisibility(View.INVISIBLE);
        } else {
            // On a miss the placeholder shows until the download finishes or fails.
            imageView.setVisibility(View.INVISIBLE);
            defaultImageView.setVisibility(View.VISIBLE);
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = fetchImage(url);
                    if (bitmap != null) {
                        // View.post runs the update on the UI thread; the tag check skips it when
                        // the view has meanwhile been given another URL, as happens with a
                        // recycled list row.
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (url.equals(imageView.getTag())) {
                                    imageView.setImageBitmap(bitmap);
                                    // The placeholder stays visible during the reveal animation
                                    // and is hidden only at its end, and then only if the view
                                    // still belongs to this URL.
                                    LayoutTools.setVisibility(imageView, View.VISIBLE, new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            if (url.equals(imageView.getTag())) {
                                                defaultImageView.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // On failure the placeholder is made visible again, with no tag check.
                        defaultImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                defaultImageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public Bitmap fetchImageIfNecessary(String url) {
        Bitmap bitmap = null;
        synchronized (mMapCache) {
            SoftReference<Bitmap> ref = mMapCache.get(url);
            if (ref != null) {
                bitmap = ref.get();
            }
        }
        if (bitmap == null) {
            final Bitmap downloadedBitmap = fetchImage(url);
            if (downloadedBitmap != null) {
                bitmap = downloadedBitmap;
            }
        }
        return bitmap;
    }

    /**
     * Downloads and decodes url, caches the bitmap under url and returns it; returns null when the
     * body is null, on an IOException, or when decoding runs out of memory, and nothing is cached
     * in those cases.
     */
    private Bitmap fetchImage(String url) {
        try {
            byte[] rawData = BHttpUtils.getAsBytes(url, null);
            if (rawData != null) {

                try {
                    final Bitmap bitmap = ImageTools.retryDecodeByteArray(rawData, 0, rawData.length);
                    synchronized (mMapCache) {
                        mMapCache.put(url, new SoftReference<Bitmap>(bitmap));
                    }
                    return bitmap;
                } catch (OutOfMemoryError e) {
                    // Out of memory: the method requests a collection and returns null without
                    // retrying, so the caller keeps its placeholder.
                    Log.w("PHONEBOOK", TAG + "OutOfMemoryError in fetchImage: garbage collect and give up", e);
                    System.gc();
                }

            }
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "cannot download picture at " + url);
            }
        }
        return null;
    }

    /**
     * Stops the pool with shutdownNow, which interrupts running downloads and never starts queued
     * ones, then recycles every cached bitmap still reachable and empties the cache; recycled
     * bitmaps must not be drawn afterwards, so views showing them need new images first.
     */
    public void clear() {
        mExecutorService.shutdownNow();
        // Nulling the executor is what makes later getImage calls return early.
        mExecutorService = null;
        synchronized (mMapCache) {

            for (SoftReference<Bitmap> ref : mMapCache.values()) {
                Bitmap cached = ref != null ? ref.get() : null;
                if (cached != null) {
                    cached.recycle();
                }
            }

            mMapCache.clear();
        }
        System.gc();
    }
}
