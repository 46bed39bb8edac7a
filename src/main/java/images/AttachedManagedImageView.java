package images;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Declares what image logic needs from a real view: its size, its bitmap and drawing,
 * invalidation, content description, and the aspect and size hint to load for.
 */
public interface AttachedManagedImageView {

  int getWidth();

  int getHeight();
  
  void postInvalidateDelayed(long millis);

  void invalidate();
  void doDraw(Canvas canvas);

  void clearContentDescription();

  Aspect getAspect();
  Bitmap getBitmap();
  SizeHint getSizeHint();

  void setContentDescription(String description);

  void setImageBitmap(final Bitmap bitmap);
}
