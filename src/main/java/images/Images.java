/*
 * Declares the image-loading contract between callers and loaders, with a hint telling an
 * out-of-memory handler how much to release.
 */
package images;

import android.graphics.Bitmap;

import io.InputSupplier;

import java.io.IOException;

public interface Images {

  enum FailureHint {
    Decode(1),
    Inflate(2)
    ;

    private final int mode;

    FailureHint(int mode) {
      this.mode = mode;
    }

    /**
     * True only for Inflate (mode 2); Decode asks for a lighter cleanup.
     */
    public boolean shouldDisposeEverything() {
      return 2 == mode;
    }
  }

  /**
   * The view side of a load: the loader reads the view's size and calls back with an image, a
   * placeholder, a recycle notice or a failure.
   */
  public interface ManagedImageView {

    int getWidth();

    int getHeight();

    void setImage(final Bitmap bitmap);

    void setPlaceholder(Bitmap bitmap);

    void notifyRecycled();

    void notifyFailed();
  }

  public InputSupplier streamPhotoObject(PhotoObject photoObject, Aspect aspect, SizeHint sizeHint) throws IOException;

  void loadPhotoObject(ManagedImageView managedImageView, PhotoObject photoObject, Aspect aspect, SizeHint sizeHint);

  void loadFromFile(ManagedImageView view, String uri);

  void unload(ManagedImageView managedImageView);

  void onOutOfMemory(FailureHint failureHint);
}
