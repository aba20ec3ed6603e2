/*
 * Turns a confirmed single tap on the pager into an onItemClick call with the index of the page
 * currently shown. The touch listener feeds every event to a GestureDetector, whose
 * onSingleTapConfirmed reads getCurrentItem. Swipes still page as usual.
 */
package com.miralio.containers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that reports a single tap on its current page to an OnItemClickListener.
 */
public class ClickableViewPager extends ViewPager {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Null until set, and taps are then ignored.
     */
    private OnItemClickListener mOnItemClickListener;

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        final GestureDetector tapGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(getCurrentItem());
                }
                // Returning true marks the tap as consumed by the detector; the touch listener
                // still returns false to the pager.
                return true;
            }
        });
        // The detector only watches the events; returning false leaves paging to the ViewPager.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Passing null stops the reports.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
