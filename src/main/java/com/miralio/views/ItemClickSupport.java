/*
 * Gives a RecyclerView item clicks by attaching one shared click listener to each row view as it
 * is attached to the window. The row's adapter position is looked up only when the click happens,
 * so recycled rows always report their current position. A listener is set with
 * setOnItemClickListener after addTo and can be replaced or set to null at any time.
 */
package com.miralio.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds item clicks to a RecyclerView: every attached row gets a click listener that reports its
 * adapter position.
 */
public class ItemClickSupport {

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Turns a click into an item click only when a listener is set and the view still has an
     * adapter position; NO_POSITION, for example for a row that is being removed, drops the click.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                int position = mRecyclerView.getChildAdapterPosition(v);
                if (position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
                }
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // Rows get the listener each time they are attached, which covers rows created or rebound
        // later. Detaching does nothing, so a detached view keeps its listener.
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(mOnClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Each call registers another attach listener on the list; the listener registered last sets
     * the click listener a row ends up with.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        return new ItemClickSupport(view);
    }

    /**
     * A null listener turns off item clicks without removing the row listeners; returning this
     * allows chaining after addTo.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
