package de.melratix.androidapp.view.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its bitmap cropped to a circle, inside a round border. A drawable that
 * is not a bitmap is drawn as a plain ImageView would.
 */
public class CircularImageView extends ImageView {
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final float borderWidth;

    public CircularImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // 2dp, so the border looks the same on every screen density.
        borderWidth = 2 * context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(final int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final Drawable drawable = getDrawable();
        final Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }

        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;
        final float radius = Math.min(getWidth(), getHeight()) / 2f;

        // The bitmap is scaled to fill the circle and centred on it; what lies outside is cut off.
        final float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f, centerY - bitmap.getHeight() * scale / 2f);
        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        imagePaint.setShader(shader);

        canvas.drawCircle(centerX, centerY, radius - borderWidth, imagePaint);
        canvas.drawCircle(centerX, centerY, radius - borderWidth / 2f, borderPaint);
    }
}
