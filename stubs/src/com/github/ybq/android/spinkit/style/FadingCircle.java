// Stand-in for the SpinKit FadingCircle style: twelve dots on a ring that fade in turn.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class FadingCircle extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        float d = box.width() / 12, ring = box.width() / 2 - d;
        for (int i = 0; i < 12; i++) {
            double a = 2 * Math.PI * i / 12;
            dot(canvas, box.centerX() + ring * (float) Math.sin(a), box.centerY() - ring * (float) Math.cos(a), d * 0.8f, 1f - shift(f, i / 12f));
        }
    }
}
