/*
 * Binds each video map in data to a row inflated from youtube_list_item, using the keys defined on
 * aveYoutubeViewFragment. RecyclerView calls onCreateViewHolder to inflate a row and find its four
 * views once, then onBindViewHolder for every position. onBindViewHolder always sets the title and
 * thumbnail. It passes subtitle and duration through setOptionalText, which shows or hides each
 * view depending on its value.
 */
package com.miralio.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miralio.fragments.aveYoutubeViewFragment;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Video rows of aveYoutubeViewFragment: thumbnail, title, subtitle and duration.
 */
public class YoutubeAdapter extends RecyclerView.Adapter<YoutubeAdapter.VideoViewHolder> {

    public ScreenModel screenModel;
    private Activity activity;
    /**
     * One map per video; position n is row n, and getItemCount is its size.
     */
    private ArrayList<HashMap<String, String>> data;

    public YoutubeAdapter(Activity activity, ArrayList<HashMap<String, String>> d, ScreenModel screenModel) {
        this.activity = activity;
        this.data = d;
        this.screenModel = screenModel;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.youtube_list_item, parent, false);
        return new VideoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        HashMap<String, String> video = data.get(position);
        // The title view is never hidden, unlike subtitle and duration.
        holder.title.setText(video.get(aveYoutubeViewFragment.KEY_TITLE));
        setOptionalText(holder.subtitle, video.get(aveYoutubeViewFragment.KEY_SUBTITLE));
        setOptionalText(holder.duration, video.get(aveYoutubeViewFragment.KEY_DURATION));
        String thumbUrl = video.get(aveYoutubeViewFragment.KEY_THUMB_URL);
        // The thumbnail view stays visible in every case: a null or empty URL shows no_image
        // directly, and Picasso shows no_image while loading and after a failed load.
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            Picasso.with(activity).load(thumbUrl).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(holder.thumb);
        } else {
            holder.thumb.setImageResource(R.drawable.no_image);
        }
    }

    /**
     * A missing text hides its view, so a recycled row does not keep an earlier row's text.
     */
    private void setOptionalText(TextView view, String text) {
        // The literal text "null" counts as missing, like null and "": a duration of "null" hides
        // the view, while "3:45" shows it with that text.
        if (text == null || text.isEmpty() || text.equals("null")) {
            view.setVisibility(View.GONE);
        } else {
            // Needed because the view may have been set GONE by an earlier binding of this
            // recycled row.
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the row's views so onBindViewHolder does not search the layout on every bind.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView title;
        TextView subtitle;
        TextView duration;

        VideoViewHolder(View v) {
            super(v);
            thumb = (ImageView) v.findViewById(R.id.youtube_list_thumb);
            title = (TextView) v.findViewById(R.id.youtube_list_title);
            subtitle = (TextView) v.findViewById(R.id.youtube_list_subtitle);
            duration = (TextView) v.findViewById(R.id.youtube_list_duration);
        }
    }
}
