// Stand-in for the SpinKit RotatingPlane style: a square that turns around its centre.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class RotatingPlane extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        canvas.save();
        canvas.rotate(360 * f, box.centerX(), box.centerY());
        square(canvas, box.centerX(), box.centerY(), box.width() * 0.3f, 1f);
        canvas.restore();
    }
}
