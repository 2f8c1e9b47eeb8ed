package com.zalnebex.SunCloud.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Full-size images by key, kept on disk (and in memory when the params ask for it). One instance
 * per activity survives configuration changes in a retained headless fragment. The disk cache is
 * opened by initDiskCache on a background task; get and add wait until that has run.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    public static class ImageCacheParams {
        private final File diskCacheDir;
        public boolean memoryCacheEnabled = true;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }
    }

    /**
     * Holds the ImageCache across configuration changes. Public for the fragment manager to
     * recreate it.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    private final ImageCacheParams params;
    private LruCache<String, Bitmap> memoryCache = null;
    private DiskLruCache diskLruCache = null;
    private final Object diskCacheLock = new Object();
    private boolean diskCacheStarting = true;

    private ImageCache(ImageCacheParams params) {
        this.params = params;

        if (params.memoryCacheEnabled) {
            memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }
    }

    /**
     * The instance kept by the activity's retained fragment, made with params the first time.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // Called from onCreate, possibly after the state was saved.
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }

        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(params);
        }
        return retainFragment.imageCache;
    }

    /**
     * Opens the disk cache, again too after close (the instance outlives a rotated activity).
     */
    public void initDiskCache() {
        synchronized (diskCacheLock) {
            try {
                if (diskLruCache == null || diskLruCache.isClosed()) {
                    diskLruCache = DiskLruCache.open(params.diskCacheDir, 1, 1, DISK_CACHE_SIZE);
                }
            } catch (IOException e) {
                diskLruCache = null;
            } finally {
                diskCacheStarting = false;
                diskCacheLock.notifyAll();
            }
        }
    }

    public void flush() {
        synchronized (diskCacheLock) {
            if (diskLruCache != null) {
                try {
                    diskLruCache.flush();
                } catch (IOException e) {
                    // nothing written this time
                }
            }
        }
    }

    public void close() {
        synchronized (diskCacheLock) {
            if (diskLruCache != null) {
                try {
                    diskLruCache.close();
                } catch (IOException e) {
                    // closed as far as it goes
                }
                diskLruCache = null;
            }
        }
    }

    /**
     * The bitmap under key, from memory first when enabled, else from disk; null when absent.
     */
    public Bitmap getBitmapFromCache(String key) {
        if (memoryCache != null) {
            Bitmap bitmap = memoryCache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
        }

        synchronized (diskCacheLock) {
            waitForDiskCache();
            if (diskLruCache == null) {
                return null;
            }

            try {
                DiskLruCache.Snapshot snapshot = diskLruCache.get(hashKey(key));
                if (snapshot == null) {
                    return null;
                }
                try {
                    return BitmapFactory.decodeStream(snapshot.getInputStream(0));
                } finally {
                    snapshot.close();
                }
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Keeps bitmap under key in memory when enabled, and on disk as PNG.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }

        if (memoryCache != null) {
            memoryCache.put(key, bitmap);
        }

        synchronized (diskCacheLock) {
            waitForDiskCache();
            if (diskLruCache == null) {
                return;
            }

            DiskLruCache.Editor editor = null;
            try {
                // null while another edit of the same key is open
                editor = diskLruCache.edit(hashKey(key));
                if (editor != null) {
                    OutputStream out = editor.newOutputStream(0);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                    editor.commit();
                }
            } catch (IOException e) {
                // not cached this time
            } finally {
                if (editor != null) {
                    editor.abortUnlessCommitted();
                }
            }
        }
    }

    /**
     * Must be called holding diskCacheLock.
     */
    private void waitForDiskCache() {
        while (diskCacheStarting) {
            try {
                diskCacheLock.wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * DiskLruCache keys must be short lowercase names: the MD5 of the key in hex.
     */
    private static String hashKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
