package com.miralio.layouts;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.miralio.activities.aveCoverView;
import com.miralio.adapters.CoverAdapterView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows the adapter's views side by side, centred on the selected one. Each view is scaled by its
 * distance from the centre, and nearer views are drawn over farther ones. A drag or fling
 * moves the selection; a tap reports the tapped item to the item click listener.
 */
public class CoverFlow extends CoverAdapterView<SpinnerAdapter> implements GestureDetector.OnGestureListener {

    /**
     * A fling at this speed (pixels per second) moves the selection one more item.
     */
    private static final int FLING_VELOCITY_PER_ITEM = 2000;

    private SpinnerAdapter mAdapter;
    private View[] mViews = new View[0];
    private int mSelectedPosition = 0;
    private int mSpacing = 0;
    /**
     * Distance dragged since the selection last changed, in pixels; positive to the left.
     */
    private float mScrollOffset = 0;
    private GestureDetector mGestureDetector;

    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            recycleAllViews();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            recycleAllViews();
            requestLayout();
        }
    };

    public CoverFlow(Context context) {
        super(context);
        init(context);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mSelectedPosition = 0;
        mScrollOffset = 0;
        recycleAllViews();
        requestLayout();
    }

    /**
     * Space between neighbouring views in pixels; a negative value makes them overlap.
     */
    public void setSpacing(int spacing) {
        mSpacing = spacing;
        requestLayout();
    }

    /**
     * Drops every view taken from the adapter, so the next layout asks the adapter again.
     */
    public void recycleAllViews() {
        removeAllViewsInLayout();
        mViews = new View[mAdapter == null ? 0 : mAdapter.getCount()];
        invalidate();
    }

    /**
     * Clears the pressed state of every child.
     */
    public void dispatchUnpress() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).setPressed(false);
        }
        setPressed(false);
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public void setSelection(int position) {
        if (mViews.length == 0) {
            return;
        }
        mSelectedPosition = Math.max(0, Math.min(mViews.length - 1, position));
        mScrollOffset = 0;
        requestLayout();
    }

    /**
     * The view of a position, taken from the adapter the first time and kept until
     * recycleAllViews.
     */
    private View obtainView(int position) {
        if (mViews.length != mAdapter.getCount()) {
            recycleAllViews();
        }
        if (mViews[position] == null) {
            mViews[position] = mAdapter.getView(position, null, this);
        }
        return mViews[position];
    }

    private int getPositionOf(View view) {
        for (int i = 0; i < mViews.length; i++) {
            if (mViews[i] == view) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxChildHeight = 0;
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = obtainView(i);
            measureItem(child, heightMeasureSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = maxChildHeight + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        setMeasuredDimension(width, height);
    }

    private void measureItem(View child, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            child.setLayoutParams(lp);
        }
        int childWidthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Scale of a view offset steps away from the centre, as the cover adapter's getScale gives it
     * for whole steps. Offsets between steps (while dragging) scale smoothly.
     */
    private float getScale(float offset) {
        aveCoverView.ImageAdapter adapter = (aveCoverView.ImageAdapter) mAdapter;
        int step = (int) Math.abs(offset);
        float near = adapter.getScale(step == 0, step);
        return near + (adapter.getScale(false, step + 1) - near) * (Math.abs(offset) - step);
    }

    /**
     * Distance in pixels between the centre of the selected view and the centre of its
     * neighbour; dragging this far moves the selection one view.
     */
    private int getItemStep() {
        if (mViews.length == 0 || mViews[mSelectedPosition] == null) {
            return 1;
        }
        return Math.max(1, Math.round(getCentreOffset(1, mViews[mSelectedPosition].getMeasuredWidth())));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count == 0) {
            return;
        }
        if (mSelectedPosition >= count) {
            mSelectedPosition = count - 1;
        }
        int width = r - l;
        int height = b - t;
        float fraction = mScrollOffset / getItemStep();
        // Views are added from the farthest to the nearest, so the selected one is drawn on top.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        final float centre = mSelectedPosition + fraction;
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(Math.abs(b - centre), Math.abs(a - centre));
            }
        });
        for (int n = 0; n < count; n++) {
            int position = order[n];
            View child = obtainView(position);
            if (child.getMeasuredWidth() == 0 && child.getMeasuredHeight() == 0) {
                measureItem(child, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
            float offset = position - centre;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childCentre = width / 2 + Math.round(getCentreOffset(offset, childWidth));
            int top = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - childHeight) / 2;
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            child.layout(childCentre - childWidth / 2, top, childCentre - childWidth / 2 + childWidth, top + childHeight);
            float scale = getScale(offset);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    /**
     * Horizontal distance from the middle of this view to the middle of a view offset steps away
     * from the centre: the half widths of the scaled views in between plus the spacing.
     */
    private float getCentreOffset(float offset, int childWidth) {
        float distance = 0;
        float remaining = Math.abs(offset);
        float previousScale = 1f;
        float step = 0;
        while (remaining > 0) {
            float part = Math.min(1f, remaining);
            step += part;
            float scale = getScale(step);
            distance += part * (childWidth * previousScale / 2 + childWidth * scale / 2 + mSpacing);
            previousScale = scale;
            remaining -= part;
        }
        return offset < 0 ? -distance : distance;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Snaps back onto the selected view after a drag.
            if (mScrollOffset != 0) {
                mScrollOffset = 0;
                requestLayout();
            }
            dispatchUnpress();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        View child = findChildAt(e.getX(), e.getY());
        if (child != null) {
            child.setPressed(true);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        View child = findChildAt(e.getX(), e.getY());
        if (child == null) {
            return false;
        }
        int position = getPositionOf(child);
        if (position != mSelectedPosition) {
            setSelection(position);
        }
        performItemClick(child, position, mAdapter.getItemId(position));
        return true;
    }

    /**
     * The topmost child whose scaled bounds hold the point, or null.
     */
    private View findChildAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float halfWidth = child.getWidth() * child.getScaleX() / 2;
            float halfHeight = child.getHeight() * child.getScaleY() / 2;
            float centreX = (child.getLeft() + child.getRight()) / 2f;
            float centreY = (child.getTop() + child.getBottom()) / 2f;
            if (x >= centreX - halfWidth && x <= centreX + halfWidth && y >= centreY - halfHeight && y <= centreY + halfHeight) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mViews.length == 0) {
            return false;
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        mScrollOffset += distanceX;
        int step = getItemStep();
        // Each full step dragged moves the selection one view; the ends stop the drag.
        while (mScrollOffset >= step && mSelectedPosition < mViews.length - 1) {
            mScrollOffset -= step;
            mSelectedPosition++;
        }
        while (mScrollOffset <= -step && mSelectedPosition > 0) {
            mScrollOffset += step;
            mSelectedPosition--;
        }
        if ((mSelectedPosition == mViews.length - 1 && mScrollOffset > 0) || (mSelectedPosition == 0 && mScrollOffset < 0)) {
            mScrollOffset = 0;
        }
        requestLayout();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mViews.length == 0) {
            return false;
        }
        int items = 1 + (int) (Math.abs(velocityX) / FLING_VELOCITY_PER_ITEM);
        setSelection(velocityX < 0 ? mSelectedPosition + items : mSelectedPosition - items);
        return true;
    }
}
