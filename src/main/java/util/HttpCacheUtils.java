/*
 * Creates an OkHttp HttpResponseCache in a named subdirectory of the app's cache directory, sized
 * from the disk space that StatFs reports for it.
 */
package util;

import android.content.Context;
import android.os.StatFs;

import com.squareup.okhttp.HttpResponseCache;

import java.io.File;
import java.io.IOException;
import java.net.ResponseCache;

public class HttpCacheUtils {

    private static long calculateDiskCacheSize(File dir) {
        long size = 10 * 1024 * 1024; // Target 10MiB by default
        // If StatFs throws IllegalArgumentException, the 10 MiB default is kept.
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            @SuppressWarnings({"ConstantConditions", "UnnecessaryBoxing"})
            long available = ((long) statFs.getBlockCount()) * Long.valueOf(statFs.getBlockSize());
            // Target 2% of the total space.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, 50 * 1024 * 1024), 10 * 1024 * 1024);
    }

    private static File createDefaultCacheDir(Context context, String type) {
        File cache = new File(context.getCacheDir(), type);
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return cache;
    }

    public static ResponseCache getCacheFor(Context context, String type) throws IOException {
        File cacheDir = createDefaultCacheDir(context, type);
        long maxSize = calculateDiskCacheSize(cacheDir);
        return new HttpResponseCache(cacheDir, maxSize);
    }

}
