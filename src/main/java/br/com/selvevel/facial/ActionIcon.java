/*
 * Draws one of several white, stroke-only pictograms on a 48×48 design grid that is scaled to the
 * view's real size. The type string fixed at construction selects the shape, and any type other
 * than search, device, door or building draws the final person-with-plus figure.
 */
package br.com.selvevel.facial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

final class ActionIcon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final String type;

    ActionIcon(Context context, String type) {
        super(context);
        this.type = type;
        // Excluded from accessibility traversal, so any spoken description must come from the
        // surrounding control.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // All coordinates below are in 48-unit space. A 96×96 view doubles each one, and the
        // stroke width scales with them. restore undoes this scaling so later drawing on the same
        // canvas is not affected.
        canvas.scale(getWidth() / 48f, getHeight() / 48f);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (type.equals("search")) {
            canvas.drawCircle(21f, 21f, 10f, paint);
            canvas.drawLine(29f, 29f, 39f, 39f, paint);
        } else if (type.equals("device")) {
            canvas.drawRoundRect(13f, 6f, 35f, 42f, 5f, 5f, paint);
            canvas.drawCircle(24f, 20f, 5f, paint);
            canvas.drawLine(19f, 32f, 29f, 32f, paint);
        } else if (type.equals("door")) {
            canvas.drawRect(12f, 5f, 36f, 43f, paint);
            canvas.drawLine(18f, 10f, 31f, 14f, paint);
            canvas.drawLine(31f, 14f, 31f, 39f, paint);
            canvas.drawLine(31f, 39f, 18f, 43f, paint);
            canvas.drawLine(18f, 43f, 18f, 10f, paint);
            canvas.drawCircle(26f, 27f, 1f, paint);
        } else if (type.equals("building")) {
            canvas.drawRoundRect(11f, 6f, 37f, 42f, 3f, 3f, paint);
            // Draws a 2×2 grid of short window ticks at x 18 and 30, y 15 and 27, each 2 units
            // tall.
            for (int col = 18; col <= 30; col += 12) {
                for (int row = 15; row <= 27; row += 12) {
                    canvas.drawLine(col, row, col, row + 2, paint);
                }
            }
            canvas.drawRect(21f, 34f, 27f, 42f, paint);
        } else {
            canvas.drawCircle(21f, 15f, 7f, paint);
            canvas.drawArc(8f, 25f, 34f, 45f, 180f, 180f, false, paint);
            canvas.drawLine(37f, 17f, 37f, 31f, paint);
            canvas.drawLine(30f, 24f, 44f, 24f, paint);
        }
        canvas.restore();
    }
}
