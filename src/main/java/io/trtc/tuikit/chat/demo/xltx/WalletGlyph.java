/*
 * Draws one of three small icons (a coin, a back chevron or a forward chevron) on a 24×24 design
 * grid scaled to the view. onDraw takes the shorter side divided by 24 as the unit and centres the
 * grid. It resets the shared Paint to a dark, rounded 1.6-unit stroke before each draw, so
 * settings from an earlier draw don't carry over. Example: a 60×40 px view gives a unit of 40/24 ≈
 * 1.667 and shifts the grid 10 px right.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class WalletGlyph extends View {
    enum Shape { COIN, BACK, NEXT }

    private final Shape shape;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    WalletGlyph(Context context, Shape type) {
        super(context);
        shape = type;
        // The glyph is hidden from accessibility; the clickable parent carries any description, as
        // the back button in WalletPageLayout does.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float unit = Math.min(getWidth(), getHeight()) / 24f;
        canvas.save();
        canvas.translate((getWidth() - 24 * unit) / 2f, (getHeight() - 24 * unit) / 2f);
        canvas.scale(unit, unit);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStyle(Paint.Style.STROKE);
        pen.setColor(0xFF202124);
        pen.setStrokeWidth(1.6f);
        // The coin is a filled disc with a thinner ring inside it, then the symbol is stroked on
        // top in a darker colour.
        if (shape == Shape.COIN) {
            pen.setStyle(Paint.Style.FILL);
            pen.setColor(0xFFF1BC4D);
            canvas.drawCircle(12, 12, 11.5f, pen);
            pen.setStyle(Paint.Style.STROKE);
            pen.setColor(0xFFE2A334);
            pen.setStrokeWidth(0.5f);
            canvas.drawCircle(12, 12, 10.3f, pen);
            pen.setColor(0xFF70460D);
            pen.setStrokeWidth(1.3f);
            path(canvas, 8.4f, 7.6f, 12, 11.8f, 15.6f, 7.6f);
            canvas.drawLine(8.4f, 12, 15.6f, 12, pen);
            canvas.drawLine(8.4f, 14.3f, 15.6f, 14.3f, pen);
            canvas.drawLine(12, 12, 12, 17.3f, pen);
        } else if (shape == Shape.BACK) {
            path(canvas, 14.8f, 4.8f, 7.4f, 12, 14.8f, 19.2f);
        } else {
            pen.setColor(0xFF92989E);
            path(canvas, 9.2f, 5.5f, 15.3f, 12, 9.2f, 18.5f);
        }
        canvas.restore();
    }

    /**
     * Draws an open two-segment polyline. With the stroke style this gives a chevron or the upper
     * strokes of the coin symbol.
     */
    private void path(Canvas canvas, float x1, float y1, float x2, float y2,
                      float x3, float y3) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        canvas.drawPath(path, pen);
    }
}
