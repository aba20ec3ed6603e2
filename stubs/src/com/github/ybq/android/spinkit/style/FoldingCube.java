// Stand-in for the SpinKit FoldingCube style: a square turned on its corner whose four quarters show one after another.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class FoldingCube extends Sprite {

    @Override
    protected void draw(Canvas canvas, RectF box, float f) {
        float q = box.width() * 0.35f, cx = box.centerX(), cy = box.centerY();
        canvas.save();
        canvas.rotate(45, cx, cy);
        for (int i = 0; i < 4; i++) {
            float x = i == 1 || i == 2 ? cx : cx - q, y = i >= 2 ? cy : cy - q;
            canvas.drawRect(x, y, x + q, y + q, paint(wave(shift(f, 0.25f * i))));
        }
        canvas.restore();
    }
}
