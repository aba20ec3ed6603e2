// Stand-in for the SpinKit RotatingCircle style: a disc that flips round its vertical axis.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class RotatingCircle extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        canvas.save();
        canvas.scale((float) Math.cos(2 * Math.PI * f), 1f, box.centerX(), box.centerY());
        dot(canvas, box.centerX(), box.centerY(), box.width() * 0.4f, 1f);
        canvas.restore();
    }
}
