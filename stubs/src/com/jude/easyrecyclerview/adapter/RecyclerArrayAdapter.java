// Stand-in for EasyRecyclerView's array adapter: a list-backed RecyclerView adapter whose header
// rows come first, followed by the data rows bound through BaseViewHolder.setData.
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /** A header row: onCreateView makes its view and onBindView fills it. */
    public interface ItemView {
        View onCreateView(ViewGroup parent);

        void onBindView(View headerView);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final List<T> objects = new ArrayList<>();
    private final List<ItemView> headers = new ArrayList<>();
    // Each header gets its own negative view type, so a recycled header view is never bound to another header.
    private final List<Integer> headerTypes = new ArrayList<>();
    private int nextHeaderType = -1000;

    public RecyclerArrayAdapter(Context context) {
    }

    public void add(T object) {
        objects.add(object);
        notifyItemInserted(headers.size() + objects.size() - 1);
    }

    /** A copy of the data items (headers not included). */
    public List<T> getAllData() {
        return new ArrayList<>(objects);
    }

    /** The number of data items (headers not included). */
    public int getCount() {
        return objects.size();
    }

    public void addHeader(ItemView view) {
        headers.add(view);
        headerTypes.add(nextHeaderType--);
        notifyItemInserted(headers.size() - 1);
    }

    public void removeAllHeader() {
        headers.clear();
        headerTypes.clear();
        notifyDataSetChanged();
    }

    /** Creates the holder of a data row. */
    public abstract BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public int getItemCount() {
        return headers.size() + objects.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size())
            return headerTypes.get(position);
        return 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int index = headerTypes.indexOf(viewType);
        if (index < 0)
            return OnCreateViewHolder(parent, viewType);
        View view = headers.get(index).onCreateView(parent);
        // A header spans every column of a staggered grid.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        StaggeredGridLayoutManager.LayoutParams spanning;
        if (params instanceof ViewGroup.MarginLayoutParams)
            spanning = new StaggeredGridLayoutManager.LayoutParams((ViewGroup.MarginLayoutParams) params);
        else if (params != null)
            spanning = new StaggeredGridLayoutManager.LayoutParams(params);
        else
            spanning = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spanning.setFullSpan(true);
        view.setLayoutParams(spanning);
        return new BaseViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (position < headers.size())
            headers.get(position).onBindView(holder.itemView);
        else
            holder.setData(objects.get(position - headers.size()));
    }
}
