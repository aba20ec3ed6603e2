// Stand-in for the SpinKit ChasingDots style: two dots that turn round the centre while they swell in turn.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class ChasingDots extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        float s = box.width();
        canvas.save();
        canvas.rotate(360 * f, box.centerX(), box.centerY());
        dot(canvas, box.centerX(), box.top + s * 0.2f, s * 0.2f * (0.3f + 0.7f * wave(f)), 1f);
        dot(canvas, box.centerX(), box.bottom - s * 0.2f, s * 0.2f * (0.3f + 0.7f * wave(shift(f, 0.5f))), 1f);
        canvas.restore();
    }
}
