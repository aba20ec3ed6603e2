// Stand-in for the SpinKit Wave style: five bars whose heights rise one after another.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Wave extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        float s = box.width();
        for (int i = 0; i < 5; i++) {
            float x = box.left + s * (0.1f + 0.2f * i);
            float h = s * (0.15f + 0.3f * wave(shift(f, 0.1f * i)));
            canvas.drawRect(x - s * 0.07f, box.centerY() - h, x + s * 0.07f, box.centerY() + h, paint(1f));
        }
    }
}
