/*
 * Drives image loading for one attached view through flags for loaded, loading, failed and
 * placeholder. Setting a photo resets the flags and invalidates the view. The next onDraw asks
 * Images to load, and Images reports back through setImage, setPlaceholder, notifyRecycled or
 * notifyFailed. Every public method is synchronized on this object, so the drawing thread and
 * loader callbacks see consistent flags.
 */
package images;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ManagedImageViewLogic implements Images.ManagedImageView {

    private final AttachedManagedImageView view;
    private final Images images;
    /**
     * loaded and loading together decide whether onDraw restarts a load; failed blocks automatic
     * retries until a new photo is set.
     */
    private boolean loaded = false;
    private boolean loading = false;
    private boolean failed = false;
    /**
     * Set and cleared as placeholders come and go; here it is read only by toString.
     */
    private boolean placeholder = false;
    private PhotoObject photoObject;

    public ManagedImageViewLogic(AttachedManagedImageView view, Images images) {
        this.view = view;
        this.images = images;
    }

    public synchronized PhotoObject getPhotoObject() {
        return photoObject;
    }

    public final synchronized void setPhotoObject(PhotoObject photoObject) {
        // Clearing unloads the current request and resets everything, but only when a photo was
        // set; clearing twice does nothing the second time.
        if (photoObject == null) {
            if (this.photoObject != null) {
                images.unload(this);
                this.photoObject = null;
                loaded = false;
                loading = false;
                failed = false;
                placeholder = false;
                this.view.clearContentDescription();
                this.view.invalidate();
            }
        } else if (!PhotoObject.Equals.sameAs(this.photoObject, photoObject) || !(loading || loaded)) {
            if (this.photoObject != null) {
                images.unload(this);
            }

            this.photoObject = photoObject;
            loaded = false;
            loading = false;
            failed = false;
            placeholder = false;
            view.setContentDescription(photoObject.getDescription());
            view.invalidate();
        }
    }

    /**
     * Unlike setPhotoObject, any non-null argument always unloads and resets, even when it matches
     * the current, already loaded photo.
     */
    public final synchronized void setPhotoObject2(PhotoObject photoObject) {
        if (photoObject == null) {
            if (this.photoObject != null) {
                images.unload(this);
                this.photoObject = null;
                loaded = false;
                loading = false;
                failed = false;
                placeholder = false;
                this.view.clearContentDescription();
                this.view.invalidate();
            }
        } else {
            if (this.photoObject != null) {
                images.unload(this);
            }

            this.photoObject = photoObject;
            loaded = false;
            loading = false;
            failed = false;
            placeholder = false;
            view.setContentDescription(photoObject.getDescription());
            view.invalidate();
        }
    }


    public synchronized void loadImageFromPhotoObject() {
        if (photoObject != null) {
            images.loadPhotoObject(this, photoObject, view.getAspect(), view.getSizeHint());
            // Set after the call returns, so it is true even when Images started nothing, such as
            // for an unmeasured view; onDraw then retries on each draw until a bitmap appears.
            loading = true;
        }
    }

    public synchronized void onDraw(Canvas canvas) {
        // While a load is pending or done, it restarts only if no usable bitmap is present, for
        // example after cache eviction recycled it; when idle, it loads unless the last attempt
        // failed.
        if (loaded || loading) {
            if (!hasBitmap()) loadImageFromPhotoObject();
        } else {
            if (!failed) {
                loadImageFromPhotoObject();
            }
        }
        if (hasBitmap()) {
            view.doDraw(canvas);
        }
    }

    /**
     * A recycled bitmap counts as absent, because drawing it is not possible.
     */
    private boolean hasBitmap() {
        Bitmap bitmap = view.getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    @Override
    public synchronized void setImage(Bitmap bitmap) {
        loading = false;
        loaded = true;
        failed = false;
        placeholder = false;
        view.setImageBitmap(bitmap);
    }

    @Override
    public synchronized int getWidth() {
        return view.getWidth();
    }

    @Override
    public synchronized int getHeight() {
        return view.getHeight();
    }

    @Override
    public synchronized void setPlaceholder(Bitmap bitmap) {
        // A placeholder never replaces a loaded image, but it does clear failed.
        if (!loaded) {
            failed = false;
            placeholder = true;
            view.setImageBitmap(bitmap);
        }
    }

    @Override
    public synchronized void notifyRecycled() {
        loading = false;
        loaded = false;
        failed = false;
        // Clearing all flags and redrawing after 250 ms makes the next onDraw start a fresh load.
        view.postInvalidateDelayed(250L);
    }


    @Override
    public synchronized void notifyFailed() {
        // failed stays true, so onDraw will not retry until a photo is set again; the delayed
        // redraw still draws any remaining bitmap.
        loading = false;
        loaded = false;
        failed = true;
        view.postInvalidateDelayed(250L);
    }

    @Override
    public synchronized String toString() {
        final boolean hasBitmap = view.getBitmap() != null;
        final boolean bitmapRecycled = hasBitmap && view.getBitmap().isRecycled();
        // loaded and loading are both tagged L, so only position tells them apart; for example,
        // [_,L,_,P] [B,_] means loading, showing a placeholder bitmap that is not recycled.
        return String.format("%s [%s,%s,%s,%s] [%s,%s]", view.toString(), tagIf(loaded, "L"), tagIf(loading, "L"), tagIf(failed, "F"), tagIf(placeholder, "P"), tagIf(hasBitmap, "B"), tagIf(bitmapRecycled, "R"));
    }

    private static String tagIf(boolean condition, String tag) {
        return !condition ? "_" : tag;
    }

}
