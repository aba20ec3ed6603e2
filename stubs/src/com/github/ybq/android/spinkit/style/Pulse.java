// Stand-in for the SpinKit Pulse style: a circle that grows while it fades.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Pulse extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        dot(canvas, box.centerX(), box.centerY(), box.width() / 2 * f, 1f - f);
    }
}
