/*
 * Uses whichever layout manager was passed in to read the item count and the last visible position
 * on each scroll, then requests the next page through onLoadMore. The loading flag acts as a
 * latch: a request closes it, and it opens again only when the item count exceeds previousTotal.
 */
package com.miralio.containers;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore with the next page number when the list is scrolled to its last item. No
 * further page is asked for until the list has grown, so a page that adds nothing ends the
 * loading.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * loading starts true and previousTotal at 0, so the first scroll with any items opens the
     * latch without a request.
     */
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * Starts at 1, so the first onLoadMore call gets 2.
     */
    private int current_page = 1;

    private LinearLayoutManager mLinearLayoutManager;
    private StaggeredGridLayoutManager mStaggeredGridLayoutManager;

    /**
     * Only one of the two managers is set; onScrolled uses the linear one whenever it is non-null.
     */
    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    public EndlessRecyclerOnScrollListener(StaggeredGridLayoutManager staggeredGridLayoutManager) {
        this.mStaggeredGridLayoutManager = staggeredGridLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int totalItemCount;
        int lastVisibleItem;
        if (mLinearLayoutManager != null) {
            totalItemCount = mLinearLayoutManager.getItemCount();
            lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
        } else {
            totalItemCount = mStaggeredGridLayoutManager.getItemCount();
            lastVisibleItem = RecyclerView.NO_POSITION;
            // One position per span; the largest wins, so spans ending at 7 and 9 give 9.
            for (int position : mStaggeredGridLayoutManager.findLastVisibleItemPositions(null)) {
                lastVisibleItem = Math.max(lastVisibleItem, position);
            }
        }

        // After page 2 is requested with 20 items, previousTotal is 20; the latch reopens once the
        // count passes 20.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // With 20 items, the request fires when position 19 is visible; an empty list never
        // requests.
        if (!loading && totalItemCount > 0 && lastVisibleItem >= totalItemCount - 1) {
            loading = true;
            onLoadMore(++current_page);
        }
    }

    public abstract void onLoadMore(int current_page);
}
