/*
 * Routes image requests to PicassoImages. Photo loads first try a locally downloaded cover when
 * that rule applies. Streaming, file loads, unloading and out-of-memory handling pass straight
 * through.
 */
package images;

import downloads.covers.UseDownloadedImageForCoversIfAvailable;

import io.InputSupplier;

import java.io.IOException;

public class CombinedLogicImages implements Images {


  private final UseDownloadedImageForCoversIfAvailable useDownloadedImageForCoversIfAvailable;
  private final PicassoImages picassoImages;

  public CombinedLogicImages(UseDownloadedImageForCoversIfAvailable useDownloadedImageForCoversIfAvailable, PicassoImages picassoImages) {
    this.useDownloadedImageForCoversIfAvailable = useDownloadedImageForCoversIfAvailable;
    this.picassoImages = picassoImages;
  }

  @Override
  public InputSupplier streamPhotoObject(PhotoObject photoObject, Aspect aspect, SizeHint sizeHint) throws IOException {
    return picassoImages.streamPhotoObject(photoObject, aspect, sizeHint);
  }

  @Override
  public void loadPhotoObject(ManagedImageView view, PhotoObject photoObject, Aspect aspect, SizeHint sizeHint) {
    // Skips any id of zero or below and any view not yet measured; nothing is requested, so the
    // view keeps whatever it currently shows.
    if (photoObject.getId() > 0 && view.getWidth() > 0 && view.getHeight() > 0) {
      if (useDownloadedImageForCoversIfAvailable.appliesTo(photoObject, sizeHint)) {
        final boolean loadDownloadedAlbumCover = useDownloadedImageForCoversIfAvailable.executeFor(view, photoObject, sizeHint);
        // Stops only when the downloaded cover was actually used; a false result falls through to
        // the normal network load.
        if (loadDownloadedAlbumCover) {
          return;
        }
      }
      picassoImages.loadPhotoObject(view, photoObject, aspect, sizeHint);
    }
  }

  @Override
  public void loadFromFile(ManagedImageView view, String uri) {
    picassoImages.loadFromFile(view, uri);
  }

  @Override
  public void unload(ManagedImageView view) {
    picassoImages.unload(view);
  }

  @Override
  public void onOutOfMemory(FailureHint hint) {
    picassoImages.onOutOfMemory(hint);
  }
}
