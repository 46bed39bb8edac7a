package images;

import android.graphics.Bitmap;

/**
 * No-op view: reports a 0x0 size and ignores every callback.
 */
public class SimpleManagedImageView implements Images.ManagedImageView {
	@Override
	public void setImage(final Bitmap bitmap) {
		// nothing to do
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public void setPlaceholder(final Bitmap bitmap) {
		// nothing to do
	}

	@Override
	public void notifyRecycled() {
		// nothing to do
	}

	@Override
	public void notifyFailed() {
		// nothing to do
	}
}
