/*
 * A Drawable that draws a circle of fixed radius centred in its bounds: first a filled wedge that
 * starts at the top and sweeps clockwise by an angle taken from the drawable level, then an
 * outline of the whole circle with the same paint. onBoundsChange recomputes the centre and oval,
 * onLevelChange requests a redraw, and FullPieDrawable overrides only the angle, so it always
 * draws a full disc.
 */
package de.melratix.androidapp.view.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * {@link Drawable} like a pie chart. A circle which sweeps. Can be used for download progress.
 */
public class PieDrawable extends Drawable {

    /**
     * Bounding square of the circle; it stays empty until bounds are first set.
     */
    private final RectF oval = new RectF();

    private final float radius;

    private final Paint paint;

    private float centerX;
    private float centerY;

    public PieDrawable(final int color, final float radius, final float stroke_width) {
        super();
        this.radius = radius;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(color);
        this.paint.setStrokeWidth(stroke_width);
    }

    @Override
    protected boolean onLevelChange(final int mLevel) {
        invalidateSelf();
        return super.onLevelChange(mLevel);
    }

    /**
     * Only the centre follows the bounds while the radius stays fixed, e.g. bounds 0,0,40,40 with
     * radius 10 give the oval 10,10,30,30.
     */
    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        final float width = bounds.width();
        final float height = bounds.height();

        this.centerX = bounds.left + width / 2.0f;
        this.centerY = bounds.top + height / 2.0f;

        this.oval.set(this.centerX - this.radius,
                this.centerY - this.radius,
                this.centerX + this.radius, this.centerY + this.radius);

    }

    @Override
    public void draw(final Canvas canvas) {

        final float sweepAngle = getSweepAngle();

        // The one Paint switches from fill to stroke between the two passes, so the outline is
        // drawn over the wedge.
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(this.oval, 270, sweepAngle, true, this.paint);
        this.paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(this.centerX, this.centerY, this.radius, this.paint);

    }

    /**
     * Levels run 0..10000, and the factor 0.036 maps them onto 0..360 degrees, so level 2500 gives
     * 90.
     */
    protected float getSweepAngle() {
        final int level = getLevel();
        return level * 0.036f;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        // IGNORED
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // IGNORED
    }

    public static class FullPieDrawable extends PieDrawable {

        public FullPieDrawable(final int color, final float pieSize, final float strokeWidth) {
            super(color, pieSize, strokeWidth);

        }

        @Override
        protected float getSweepAngle() {
            return 360;
        }

    }
}
