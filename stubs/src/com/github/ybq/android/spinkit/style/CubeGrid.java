// Stand-in for the SpinKit CubeGrid style: a three by three grid of squares that shrink in a diagonal wave.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class CubeGrid extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        float cell = box.width() / 3;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                square(canvas, box.left + cell * (j + 0.5f), box.top + cell * (i + 0.5f), cell / 2 * (1f - wave(shift(f, 0.1f * (i + j)))), 1f);
    }
}
