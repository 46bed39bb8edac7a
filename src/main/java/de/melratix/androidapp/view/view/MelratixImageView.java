/*
 * An ImageView that sizes itself from an aspect ratio along one dominant dimension and hands image
 * loading and drawing to a ManagedImageViewLogic. The logic receives a ThisAsAttachedView, an
 * inner adapter through which it reads this view's size, aspect, size hint and bitmap and asks it
 * to redraw, so both objects work on the same view state. Photo objects given to setPhotoObject or
 * setPhotoObject2 go straight to the logic. Each size change asks the logic to load the image, and
 * onDraw leaves all drawing to it; it reaches ImageView's own drawing only through doDraw. An
 * optional ColorStateList tints the image according to the drawable state.
 */
package de.melratix.androidapp.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melratix.R;

import images.Aspect;
import images.AttachedManagedImageView;
import images.Images;
import images.ManagedImageViewLogic;
import images.PhotoObject;
import images.SizeHint;

import main.Main;

/**
 * Lint's WrongCall check is suppressed because doDraw in the inner adapter calls the superclass
 * onDraw directly.
 */
@SuppressLint("WrongCall")
public class MelratixImageView extends ImageView {

	private final Images images;
	private final ManagedImageViewLogic logic;
	private final ColorStateList colorStateList;
	private final DominantMeasurement dominantMeasurement;
	private final Aspect aspect;
	private final SizeHint sizeHint;

	{
		// Instance initializers run before every constructor body, so all constructors get the
		// shared Images object and a logic bound to this view.
		images = Main.get(Images.class);
		logic = new ManagedImageViewLogic(new ThisAsAttachedView(), images);
	}

	public MelratixImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
		super(context, attributeSet, defStyle);

		// The attributes are read by index, so 0 to 3 must match the order of entries in
		// R.styleable.MelratixImageView.
		TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.MelratixImageView);
		// Attributes absent from the XML fall back to a Landscape aspect and a Width-dominant
		// measurement.
		aspect = Aspect.fromId(array.getInt(0, Aspect.Landscape.id));
		dominantMeasurement = DominantMeasurement.fromId(array.getInt(1, DominantMeasurement.Width.id));
		colorStateList = array.getColorStateList(3);
		// -1 marks an absent size hint; it becomes null so getSizeHint derives a hint from the
		// actual width instead.
		int sizeHintId = array.getInt(2, -1);
		if(-1 == sizeHintId) {
			sizeHint = null;
		}
		else {
			sizeHint = SizeHint.fromId(sizeHintId);
		}
		// The TypedArray is recycled only after every attribute has been read, since recycled
		// arrays must not be read again.
		array.recycle();
		init();
	}

	public MelratixImageView(Context context, Aspect aspect, DominantMeasurement dominantMeasurement, ColorStateList colorStateList, SizeHint sizeHint)
	{
		super(context);
		this.aspect = aspect;
		this.dominantMeasurement = dominantMeasurement;
		this.colorStateList = colorStateList;
		this.sizeHint = sizeHint;
		init();
	}
	public MelratixImageView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}

	private void init()
	{
		// CENTER_CROP fills the whole measured box and crops any overflow, so the aspect-derived
		// size decides what part of the image shows.
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		setDrawingCacheEnabled(false);
	}

	public MelratixImageView(Context context, Aspect aspect, DominantMeasurement measure, ColorStateList stateList)
	{
		this(context, aspect, measure, stateList, null);
	}

	public final void setPhotoObject(PhotoObject photoObject)
	{
		this.logic.setPhotoObject(photoObject);
	}

	public final void setPhotoObject2(PhotoObject photoObject)
	{
		this.logic.setPhotoObject2(photoObject);
	}

	/**
	 * Sizes are taken from the specs when both are EXACTLY, or when the width is exact under a
	 * Height-dominant view, or the height is exact under a Width-dominant view; in those cases
	 * both spec sizes are used as given, even a non-exact one. Every other case derives one side
	 * from the aspect ratio in onDominantMeasure.
	 */
	public final void onMeasure(int widthhint, int heighthint)
	{
		int widthMode = MeasureSpec.getMode(widthhint);
		int heightMode = MeasureSpec.getMode(heighthint);
		boolean exact = (widthMode == MeasureSpec.EXACTLY) && (heightMode == MeasureSpec.EXACTLY);
		boolean deterministicWidth = (widthMode == MeasureSpec.EXACTLY) && (this.dominantMeasurement == DominantMeasurement.Height);
		boolean deterministicHeight = (heightMode == MeasureSpec.EXACTLY) && (this.dominantMeasurement == DominantMeasurement.Width);

		if (!exact && !deterministicWidth && !deterministicHeight) {
			onDominantMeasure(widthhint, heighthint);
		} else {
			int height = MeasureSpec.getSize(heighthint);
			int width = MeasureSpec.getSize(widthhint);
			setMeasuredDimension(width, height);
		}
	}

    /**
     * A dominantMeasurement other than Height or Width, including null, throws here rather than
     * measuring.
     */
    private void onDominantMeasure(int widthhint, int heighthint) {
        int widthMode = MeasureSpec.getMode(widthhint);
        int heightMode = MeasureSpec.getMode(heighthint);
        int heightSize = MeasureSpec.getSize(heighthint);
        int widthSize = MeasureSpec.getSize(widthhint);

        if (this.dominantMeasurement == DominantMeasurement.Height) {
            onDominantHeight(widthMode, heightSize, widthSize);
        } else if (this.dominantMeasurement == DominantMeasurement.Width) {
            onDominantWidth(heightMode, heightSize, widthSize);
        } else {
            throw new IllegalArgumentException("Invalid dominant measurement: " + this.dominantMeasurement);
        }
    }

    /**
     * The spec width is kept and the height is width divided by the ratio; if an AT_MOST height
     * limit is exceeded, both sides shrink by the same factor. With ratio 1.5 and width 400 the
     * height is 267; under AT_MOST 200 the factor is 1.335, giving 300 by 200.
     */
    private void onDominantWidth(int heightMode, int heightSize, int widthSize) {
        int width = widthSize;
        int height = Math.round(width / this.aspect.ratio);
        if ((heightMode == MeasureSpec.AT_MOST) && (height > heightSize)) {
            float scaleFactor = (float) height / heightSize;
            height = heightSize;
            width = Math.round(width / scaleFactor);
        }
        setMeasuredDimension(width, height);
    }

    /**
     * The mirror of onDominantWidth: with ratio 1.5 and height 300 the width is 450; under an
     * AT_MOST width of 360 the factor is 1.25, giving 360 by 240.
     */
    private void onDominantHeight(int widthMode, int heightSize, int widthSize) {
        int height = heightSize;
        int width = Math.round(height * this.aspect.ratio);
        if ((widthMode == MeasureSpec.AT_MOST) && (width > widthSize)) {
            float scaleFactor = (float) width / widthSize;
            width = widthSize;
            height = Math.round(height / scaleFactor);
        }
        setMeasuredDimension(width, height);
    }

	protected final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// A new size can change the hint derived from the width, so the image is loaded again for
		// the current photo object.
		this.logic.loadImageFromPhotoObject();
	}

	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (this.colorStateList != null) {
			// Colors come from the current drawable state, with transparent as the fallback;
			// without a list, any filter already set stays in place.
			int color = this.colorStateList.getColorForState(getDrawableState(), Color.TRANSPARENT);
			setColorFilter(color);
		}
	}

	@SuppressLint("WrongCall")
    protected void onDraw(Canvas canvas) {
		// ImageView's own drawing happens only if the logic calls back through doDraw.
		this.logic.onDraw(canvas);
	}

	public String toString() {
	    // Keeps only the identity part of the superclass text, whatever precedes '@' or '{' being
	    // removed along with everything from the first space up to '}'; for example
	    // "a.MelratixImageView@1a2b" becomes "1a2b".
	    String id = super.toString().replaceAll(".*@", "").replaceAll(".*\\{","").replaceAll(" .*\\}", "");
	    Rect rect = new Rect();
	    // getGlobalVisibleRect fills rect with the on-screen position and reports whether any part
	    // is visible, shown as V or _.
	    String visibility = getGlobalVisibleRect(rect) ? "V" : "_";
		return String.format("SIV[%s,%3d,%3d,%s,%s]", id, rect.left, rect.top, visibility, PhotoObject.ToString.toDisplayString(logic.getPhotoObject()));
	}

	/**
	 * Adapter handed to ManagedImageViewLogic; each method forwards to the enclosing view so the
	 * logic never holds the view type itself.
	 */
	private class ThisAsAttachedView implements AttachedManagedImageView {

		@Override
		public void setContentDescription(String description) {
			MelratixImageView.this.setContentDescription(description);
		}

		@Override
		public void clearContentDescription() {
			MelratixImageView.this.setContentDescription("");
		}

		@Override
		public void invalidate() {
			MelratixImageView.this.invalidate();
		}

		@Override
		public Aspect getAspect() {
			return MelratixImageView.this.aspect;
		}

		/**
		 * A size hint fixed at construction wins; otherwise one is derived from the current width,
		 * which is 0 before the first layout.
		 */
		@Override
		public SizeHint getSizeHint() {
			if (MelratixImageView.this.sizeHint != null) {
				return MelratixImageView.this.sizeHint;
			}
			return SizeHint.fromActualSize(MelratixImageView.this.getContext(), getWidth());
		}

		@Override
		public Bitmap getBitmap() {
			// Only a BitmapDrawable yields a bitmap; any other drawable, or none, gives null.
			Bitmap bitmap = null;
			Drawable drawable = MelratixImageView.this.getDrawable();
			if (drawable != null && (drawable instanceof BitmapDrawable)) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				bitmap = bitmapDrawable.getBitmap();
			}
			return bitmap;
		}

		@Override
		public void doDraw(Canvas canvas) {
			// Calling ImageView's onDraw directly bypasses the overridden onDraw, so the logic's
			// drawing does not loop back into itself.
			MelratixImageView.super.onDraw(canvas);
		}

		@Override
		public int getHeight() {
			return MelratixImageView.this.getHeight();
		}

		@Override
		public int getWidth() {
			return MelratixImageView.this.getWidth();
		}

		@Override
		public void setImageBitmap(Bitmap bitmap) {
			MelratixImageView.this.setImageBitmap(bitmap);
		}

		@Override
		public void postInvalidateDelayed(long delayInMilliseconds) {
			MelratixImageView.this.postInvalidateDelayed(delayInMilliseconds);
		}

		@Override
		public String toString() {
			return MelratixImageView.this.toString();
		}
	}
}
