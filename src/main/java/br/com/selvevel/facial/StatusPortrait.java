/*
 * Draws the ImageView's picture cropped to a circle on a light grey disc and framed by a ring
 * whose colour is fixed at construction from a status code.
 */
package br.com.selvevel.facial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

final class StatusPortrait extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    /**
     * 3 dp in pixels, e.g. 6 px at density 2.
     */
    private final float stroke =
            3f * getResources().getDisplayMetrics().density;
    private final int ring;

    StatusPortrait(Context context, int status) {
        super(context);
        // Green ring for status 1, red for 0, grey otherwise.
        ring = status == 1 ? Color.rgb(25, 124, 70) :
                status == 0 ? Color.rgb(185, 25, 45) :
                Color.rgb(146, 151, 161);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // A view no wider than the ring would leave no room for the picture, so nothing is drawn.
        if (radius <= stroke) return;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(239, 240, 244));
        canvas.drawCircle(centerX, centerY, radius, paint);

        clip.reset();
        // The clip stops at the ring's inner edge so the picture never shows under it.
        clip.addCircle(centerX, centerY, radius - stroke, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        // The clip is restored before the ring is drawn so the stroke is not cut off.
        super.onDraw(canvas);
        canvas.restoreToCount(saved);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ring);
        // Centred at radius minus half the stroke so the outer edge lands exactly on the view's
        // edge: with radius 48 and stroke 6 the ring covers 42 to 48.
        canvas.drawCircle(centerX, centerY, radius - stroke / 2f, paint);
    }
}
