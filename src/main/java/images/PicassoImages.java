/*
 * Loads images through Picasso with an LRU memory cache sized from the device's memory class.
 * Bitmaps evicted from the cache are recycled, so views notice the recycle and reload. URIs come
 * from ImageUrlGenerator with the current downScaleFactor. Out-of-memory reports shrink the cache
 * and, past a floor, raise the downscale factor and drop everything.
 */
package images;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.Cache;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import dependencies.Dependencies;

import files.FileSystem;

import io.DownloaderResponseBasedInputSupplier;
import io.InputSupplier;

import java.io.IOException;

public class PicassoImages implements Dependencies.Component, Images {

  private final LruCache memoryCache;
  private final PicassoLoadTargets loadTargets;
  private final ImageUrlGenerator imageUrlGenerator;
  private final Downloader downloader;
  /**
   * Passed to every URI and key request; it rises in 0.5 steps from 1.0 to at most 2.5 on hard
   * out-of-memory.
   */
  private float downScaleFactor = 1.0f;

  public PicassoImages(ImageUrlGenerator imageUrlGenerator, Downloader downloader, Context context, FileSystem fileSystem) {
    this.imageUrlGenerator = imageUrlGenerator;
    this.downloader = downloader;
    int memoryCacheSize = calculateMemoryCacheSize(context);
    memoryCache = new LruCache(memoryCacheSize).withListener(new BitmapEvictionListener());
    Picasso picasso = new Picasso.Builder(context)
        .downloader(downloader)
        .listener(new PicassoFailureListener())
        .memoryCache(memoryCache)
        .build();
    this.loadTargets = new PicassoLoadTargets(picasso, fileSystem);
  }

  private static int calculateMemoryCacheSize(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    int memoryClass = am.getMemoryClass();
    // Uses one eighth of the memory class in bytes, but never less than 1,000,000; a 64 MB class
    // gives 8,388,608 bytes.
    return Math.max(1000000, 1024 * 1024 * memoryClass / 8);
  }

  @Override
  public void initialize(Dependencies dependencies) {
  }

  @Override
  public void shutdown(Dependencies dependencies) {
    loadTargets.shutdown();
  }

  @Override
  public InputSupplier streamPhotoObject(PhotoObject photoObject, Aspect aspect, SizeHint sizeHint) throws IOException {
    Uri uri = imageUrlGenerator.generateUri(photoObject, aspect, sizeHint, downScaleFactor);

    Downloader.Response response = downloader.load(uri, false);

    // A null downloader response yields a null supplier rather than an exception.
    return response == null ? null : new DownloaderResponseBasedInputSupplier(response);
  }

  @Override
  public void loadPhotoObject(final ManagedImageView managedImageView, PhotoObject photoObject, Aspect aspect, SizeHint sizeHint) {
    Uri uri;
    int placeholderResId;
    ExactImageKey imageKey;

    // Fan photos build their URL from the key plus the description; every other type builds it
    // from the key alone. Both get a placeholder chosen by type and aspect.
    if (photoObject.getPhotoType() == PhotoType.Fan) {
      imageKey = imageUrlGenerator.generateKey(photoObject, aspect, sizeHint, downScaleFactor);
      placeholderResId = Placeholders.getPlaceholderId(imageKey.type, imageKey.aspect);

      uri = imageUrlGenerator.generateFanUrl(imageKey, photoObject.getDescription());
      loadTargets.loadWithPlaceholder(managedImageView, uri, placeholderResId);

    } else {
      imageKey = imageUrlGenerator.generateKey(photoObject, aspect, sizeHint, downScaleFactor);
      placeholderResId = Placeholders.getPlaceholderId(imageKey.type, imageKey.aspect);

      uri = imageUrlGenerator.generateUrl(imageKey);
      loadTargets.loadWithPlaceholder(managedImageView, uri, placeholderResId);
    }
  }

  @Override
  public void loadFromFile(final ManagedImageView view, final String uri) {
    loadTargets.loadFromFile(view, uri);
  }

  @Override
  public void unload(ManagedImageView view) {
    loadTargets.unload(view);
  }

  /**
   * Drops all pending targets and empties the memory cache; clearing the cache also recycles each
   * evicted bitmap through the listener.
   */
  public void unloadEverything() {
    loadTargets.unloadEverything();
    memoryCache.clear();
  }


  @Override
  public void onOutOfMemory(FailureHint failureHint) {
    // Shrinks the cache by a quarter, with a floor of 1,000,000. For example, 8,388,608 becomes
    // 6,291,456, and then either everything is unloaded for Inflate or some room is made for
    // Decode. The check uses the unclamped value, so 1,200,000 becomes 900,000, the cache is set
    // to 1,000,000, and the downscale factor is raised.
    final int newMaxSize = memoryCache.getMaxSize() * 75 / 100;
    final int constrainedSize = Math.max(1000000, newMaxSize);

    memoryCache.setMaxSize(constrainedSize);
    if (newMaxSize <= 1000000) {
      onHardOutOfMemoryIncreaseDownScaleFactor();
    } else {
      if (failureHint.shouldDisposeEverything()) {
        unloadEverything();
      } else {
        memoryCache.makeSomeRoom();
      }
    }
  }

  private void onHardOutOfMemoryIncreaseDownScaleFactor() {
    // Steps 1.0, 1.5, 2.0, 2.5 and then stays at 2.5; only later requests use the new factor,
    // which is why everything is unloaded.
    this.downScaleFactor = Math.min(2.5f, this.downScaleFactor + 0.5f);
    unloadEverything();
  }

  private class BitmapEvictionListener implements Cache.Listener {
    @Override
    public void onEvicted(Bitmap bitmap) {
      // Recycling frees pixel memory at once; views holding this bitmap then treat it as missing
      // on their next draw.
      bitmap.recycle();
    }
  }

  private class PicassoFailureListener implements Picasso.Listener {
    @Override
    public void onImageLoadFailed(Picasso picasso, Uri uri, Throwable e) {
      // Only OutOfMemoryError shrinks the cache here, and both out-of-memory paths report Decode,
      // so they never force a full unload unless the floor is hit.
      if (e instanceof OutOfMemoryError) {
        onOutOfMemory(FailureHint.Decode);
      }
    }

    @Override
    public void onPlaceholderOOM() {
      onOutOfMemory(FailureHint.Decode);
    }
  }
}
