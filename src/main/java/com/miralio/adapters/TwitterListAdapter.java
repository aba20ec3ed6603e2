/*
 * Binds each tweet map in data to a row inflated from twitter_list_item. RecyclerView calls
 * onCreateViewHolder to inflate a row and find its two views once, then onBindViewHolder for each
 * position to fill them from the map's KEY_TITLE and KEY_AVATAR_URL entries. getItemCount reads
 * the same list object the constructor received, so the count is that list's size at the time of
 * each call.
 */
package com.miralio.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miralio.activities.aveTweetView;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tweet rows of aveTweetView: the tweet's text and its author's avatar.
 */
public class TwitterListAdapter extends RecyclerView.Adapter<TwitterListAdapter.TweetViewHolder> {

    public ScreenModel screenModel;
    public Context context;
    private Activity activity;
    /**
     * One map per tweet, keyed by the aveTweetView constants; position n of the list is row n.
     */
    private ArrayList<HashMap<String, String>> data;

    public TwitterListAdapter(Activity activity, ArrayList<HashMap<String, String>> d,
                              ScreenModel screenModel, Context context) {
        this.activity = activity;
        this.data = d;
        this.screenModel = screenModel;
        this.context = context;
    }

    @Override
    public TweetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.twitter_list_item, parent, false);
        return new TweetViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TweetViewHolder holder, int position) {
        HashMap<String, String> tweet = data.get(position);
        holder.text.setText(tweet.get(aveTweetView.KEY_TITLE));
        // addLinks works on the text already set, so it must follow setText; web URLs in the tweet
        // become clickable.
        Linkify.addLinks(holder.text, Linkify.WEB_URLS);
        String avatarUrl = tweet.get(aveTweetView.KEY_AVATAR_URL);
        // Rows are recycled, so both branches set visibility: a row hidden for a tweet without
        // avatar must be made visible again when it is reused for one that has an avatar.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            holder.avatar.setVisibility(View.VISIBLE);
            // Picasso loads the image asynchronously with the context field, not the activity.
            Picasso.with(context).load(avatarUrl).into(holder.avatar);
        } else {
            holder.avatar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class TweetViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView avatar;

        TweetViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.twitter_list_text);
            avatar = (ImageView) v.findViewById(R.id.twitter_list_avatar);
        }
    }
}
