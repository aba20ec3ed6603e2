// Stand-in for the SpinKit WanderingCubes style: two small squares that travel round the edge, opposite each other.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class WanderingCubes extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        float half = box.width() * 0.12f;
        for (int i = 0; i < 2; i++) {
            float p = shift(f, 0.5f * i) * 4;
            int side = (int) p;
            float t = p - side, l = box.left + half, r = box.right - half, top = box.top + half, b = box.bottom - half;
            float x = side == 0 ? l + (r - l) * t : side == 1 ? r : side == 2 ? r - (r - l) * t : l;
            float y = side == 0 ? top : side == 1 ? top + (b - top) * t : side == 2 ? b : b - (b - top) * t;
            square(canvas, x, y, half, 1f);
        }
    }
}
