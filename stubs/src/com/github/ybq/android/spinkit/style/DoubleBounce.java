// Stand-in for the SpinKit DoubleBounce style: two see-through circles that grow and shrink in turn.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        float r = box.width() / 2;
        dot(canvas, box.centerX(), box.centerY(), r * wave(f), 0.6f);
        dot(canvas, box.centerX(), box.centerY(), r * wave(shift(f, 0.5f)), 0.6f);
    }
}
