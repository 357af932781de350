package com.alviro.sdk;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The MRAID close button face: a solid circle with the word "Close" in white, dark grey when idle
 * and blue when pressed. It fills its bounds and has no intrinsic size.
 */
class MraidCloseDrawable extends Drawable {
    private static final String TEXT = "Close";
    private static final int IDLE_COLOR = 0xFF303030;
    private static final int PRESSED_COLOR = 0xFF1565C0;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private Paint circlePaint;
    private Paint textPaint;

    /**
     * @param idle true for the idle look, false for the pressed look.
     */
    public MraidCloseDrawable(boolean idle) {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(idle ? IDLE_COLOR : PRESSED_COLOR);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);

        // At half the radius the five letters take a little over the radius in width, which
        // leaves a margin inside the circle.
        textPaint.setTextSize(radius * 0.5f);
        float baseline = cy - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(TEXT, cx, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Translucent, because the corners outside the circle stay clear.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
