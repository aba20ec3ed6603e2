// Stand-in for the SpinKit progress view: an indeterminate ProgressBar whose default drawable is a
// Circle sprite; setColor recolours whatever sprite it shows.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.Circle;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        Sprite sprite = new Circle();
        sprite.setColor(Color.WHITE);
        setIndeterminateDrawable(sprite);
        setIndeterminate(true);
    }

    public void setColor(int color) {
        ((Sprite) getIndeterminateDrawable()).setColor(color);
    }
}
