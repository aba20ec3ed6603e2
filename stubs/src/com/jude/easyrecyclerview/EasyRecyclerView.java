// Stand-in for EasyRecyclerView: a FrameLayout holding a SwipeRefreshLayout around a RecyclerView;
// the refresh indicator stops when an adapter is set or its data changes.
package com.jude.easyrecyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EasyRecyclerView extends FrameLayout {

    private final SwipeRefreshLayout refreshLayout;
    private final RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener;
    private final RecyclerView.AdapterDataObserver refreshStopper = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshLayout.setRefreshing(false);
        }
    };

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshLayout = new SwipeRefreshLayout(context);
        refreshLayout.setEnabled(false);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        refreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerView.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = recyclerView.getAdapter();
        if (old != null)
            old.unregisterAdapterDataObserver(refreshStopper);
        if (adapter != null)
            adapter.registerAdapterDataObserver(refreshStopper);
        recyclerView.setAdapter(adapter);
        refreshLayout.setRefreshing(false);
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        recyclerView.setLayoutManager(manager);
    }

    /**
     * Replaces the listener given by the previous call, so repeated calls never stack listeners.
     */
    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        if (scrollListener != null)
            recyclerView.removeOnScrollListener(scrollListener);
        scrollListener = listener;
        if (listener != null)
            recyclerView.addOnScrollListener(listener);
    }

    /**
     * Enables pull-to-refresh; the listener is called when the user pulls the list down.
     */
    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(listener);
    }
}
