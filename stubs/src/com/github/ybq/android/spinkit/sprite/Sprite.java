// Stand-in for the SpinKit sprite: an animatable drawable that draws a simple shape in one colour,
// driven by a looping fraction from 0 to 1; each style in spinkit.style draws its own shape.
package com.github.ybq.android.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public abstract class Sprite extends Drawable implements Animatable {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private int alpha = 255;
    private float fraction;
    private ValueAnimator animator;

    public void setColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    /**
     * Draws one frame in the square box centred in the bounds; fraction runs from 0 to 1 and repeats.
     */
    protected abstract void draw(Canvas canvas, RectF box, float fraction);

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float half = Math.min(b.width(), b.height()) / 2f;
        RectF box = new RectF(b.exactCenterX() - half, b.exactCenterY() - half, b.exactCenterX() + half, b.exactCenterY() + half);
        draw(canvas, box, fraction);
    }

    /** Sets the paint to the sprite colour with its alpha scaled by opacity (0 to 1). */
    protected Paint paint(float opacity) {
        paint.setColor(color);
        paint.setAlpha((int) (Color.alpha(color) * (alpha / 255f) * Math.max(0f, Math.min(1f, opacity))));
        return paint;
    }

    protected void dot(Canvas canvas, float x, float y, float radius, float opacity) {
        canvas.drawCircle(x, y, radius, paint(opacity));
    }

    protected void square(Canvas canvas, float x, float y, float half, float opacity) {
        canvas.drawRect(x - half, y - half, x + half, y + half, paint(opacity));
    }

    /** 0 at fraction 0, 1 at fraction 0.5, back to 0 at fraction 1. */
    protected static float wave(float fraction) {
        return (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * fraction));
    }

    /** The fraction shifted back by delay, wrapped into 0 to 1. */
    protected static float shift(float fraction, float delay) {
        float f = (fraction - delay) % 1f;
        return f < 0 ? f + 1f : f;
    }

    @Override
    public void start() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1200);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fraction = (Float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
        }
        if (!animator.isStarted())
            animator.start();
    }

    @Override
    public void stop() {
        if (animator != null)
            animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
