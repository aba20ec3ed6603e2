/*
 * Decorates a RecyclerView with horizontal dividers drawn after the rows, spanning the list's
 * width inside its padding. The drawable is resolved once in the constructor and then given new
 * bounds for each visible row on every draw pass.
 */
package com.miralio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable as a line below every row but the last.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public SimpleDividerItemDecoration(Context context, int drawableId) {
        mDivider = ContextCompat.getDrawable(context, drawableId);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stops before the last attached child, which is the last row on screen and not
        // necessarily the last row of the adapter.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Places the line under the row's margin box; this uses layout positions, so a row
            // being animated does not move its divider.
            int top = child.getBottom() + params.bottomMargin;
            // Keeps the line at least 1 px tall; a drawable without an intrinsic height reports
            // -1, and max(-1, 1) = 1.
            int bottom = top + Math.max(mDivider.getIntrinsicHeight(), 1);
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
