/*
 * Binds NavDrawerItem entries to rows inflated from nav_drawer_item, setting each title and
 * loading each icon by URL through ImageManager. The adapter keeps the caller's list itself rather
 * than a copy, so changes to that list show once the caller notifies the adapter.
 */
package com.miralio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miralio.preview.R;
import com.miralio.util.ImageManager;
import com.miralio.views.NavDrawerItem;

import java.util.ArrayList;

/**
 * Rows of a menu list: the item's icon (loaded with Picasso unless its URL is "null") and title.
 */
public class NavDrawerListAdapter extends RecyclerView.Adapter<NavDrawerListAdapter.ViewHolder> {

    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.nav_drawer_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NavDrawerItem item = navDrawerItems.get(position);
        holder.title.setText(item.getTitle());
        // A null icon or the string "null" hides the icon with GONE, so the title takes its place;
        // visibility is set both ways because rows are recycled.
        if (item.getIcon() != null && !item.getIcon().equals("null")) {
            holder.icon.setVisibility(View.VISIBLE);
            ImageManager.downloadImageWithPicasso(context, item.getIcon(), holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return navDrawerItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        /**
         * Looks the views up once per holder, so binding does no view searches.
         */
        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.nav_drawer_icon);
            title = (TextView) itemView.findViewById(R.id.nav_drawer_title);
        }
    }
}
