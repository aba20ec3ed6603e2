// Stand-in for the SpinKit ThreeBounce style: three dots in a row that swell one after another.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class ThreeBounce extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        float s = box.width();
        for (int i = 0; i < 3; i++)
            dot(canvas, box.centerX() + (i - 1) * s / 3, box.centerY(), s / 7 * wave(shift(f, 0.16f * i)), 1f);
    }
}
