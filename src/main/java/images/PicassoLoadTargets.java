/*
 * Wraps each Picasso request in a per-view Target and keeps it in a map keyed by the view, so that
 * unload or unloadEverything can cancel it later. Picasso calls back into the target, which goes
 * through complete or fail to update the view and drop the map entry. Every method that touches
 * the map synchronizes on this instance.
 */
package images;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoDrawable;
import com.squareup.picasso.Target;

import files.FileSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * Helps manage Targets passed to the Picasso loader, so that loads can be cancelled.
 */
class PicassoLoadTargets {
	private final Picasso				picasso;
	private final FileSystem			fileSystem;
	/**
	 * Holds each target from the start of its load until it completes, fails or is cancelled. A
	 * second load for the same view replaces the entry without cancelling the earlier request.
	 */
	private final Map<Images.ManagedImageView, LoadTarget>	loadTargets	= new HashMap<Images.ManagedImageView, LoadTarget>();

	public PicassoLoadTargets(final Picasso picasso, final FileSystem fileSystem) {
		this.picasso = picasso;
		this.fileSystem = fileSystem;
	}

	/**
	 * Shows the placeholder immediately and replaces it with the downloaded image when it arrives
	 */
	public synchronized void loadWithPlaceholder(final Images.ManagedImageView view, final Uri uri, final int placeholderId) {
		final LoadTarget loadTarget = new LoadTarget(view);
		loadTargets.put(view, loadTarget);
		picasso.load(uri).placeholder(placeholderId).into(loadTarget);
	}

	/**
	 * Loads an image from a file
	 */
	public synchronized void loadFromFile(final Images.ManagedImageView view, final String filePath) {
		final LoadTarget loadTarget = new LoadTarget(view);
		loadTargets.put(view, loadTarget);
		// The path is resolved through the file system before it is handed to Picasso.
		picasso.load(fileSystem.get(filePath)).into(loadTarget);

	}

	/**
	 * Cancels the current load for the given view, if any
	 */
	public synchronized void unload(final Images.ManagedImageView view) {
		final LoadTarget loadTarget = loadTargets.remove(view);
		if (loadTarget != null) {
			picasso.cancelRequest(loadTarget);
		}
	}

	/**
	 * Cancels all current loads
	 */
	public synchronized void unloadEverything() {
		for (final LoadTarget loadTarget : loadTargets.values()) {
			picasso.cancelRequest(loadTarget);
		}
		// The map is cleared after the loop, so the iteration never runs over a map that is being
		// modified.
		loadTargets.clear();
	}

	public synchronized void complete(final Images.ManagedImageView view, final Bitmap bitmap) {
		// A recycled bitmap can no longer be drawn, so the view is notified instead of receiving
		// it.
		if (bitmap.isRecycled()) {
			view.notifyRecycled();
		} else {
			view.setImage(bitmap);
		}
		loadTargets.remove(view);
	}

	public synchronized void fail(final Images.ManagedImageView view) {
		view.notifyFailed();
		loadTargets.remove(view);
	}

	public void shutdown() {
		// Stops the Picasso instance but does not cancel or clear the entries in the map.
		picasso.shutdown();
	}

	private class LoadTarget implements Target {
		private final Images.ManagedImageView	view;

		public LoadTarget(final Images.ManagedImageView view) {
			this.view = view;
		}

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
			complete(view, bitmap);
		}

		@Override
		public void onBitmapFailed(final Drawable errorDrawable) {
			fail(view);
		}

		@Override
		public void onPrepareLoad(final Drawable placeHolderDrawable) {
			// Only drawables of these two kinds pass their bitmap to the view. Any other
			// placeholder, including null, leaves the view unchanged.
			if (placeHolderDrawable instanceof PicassoDrawable) {
				final PicassoDrawable picassoDrawable = (PicassoDrawable) placeHolderDrawable;
				view.setPlaceholder(picassoDrawable.getBitmap());
			} else if (placeHolderDrawable instanceof BitmapDrawable) {
				final BitmapDrawable bitmapDrawable = (BitmapDrawable) placeHolderDrawable;
				view.setPlaceholder(bitmapDrawable.getBitmap());
			}
		}
	}
}
