/*
 * Binds a list of string maps to rows inflated from content_list_item, styling each row from the
 * ScreenModel's table settings. For each position, onBindViewHolder applies font size, typeface
 * and text color, sizes the row and its square avatar from the screen height, then loads the cell
 * background image from local storage. The map's "title" key fills the text, "img_url" drives the
 * avatar via Picasso, and "fileURL" decides whether the speaker icon appears. The holder caches
 * the three child views so binding does not search the row each time.
 */
package com.miralio.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miralio.MiraLioApplication;
import com.miralio.helpers.ScreenHelper;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ImageManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MP3ListAdapter extends RecyclerView.Adapter<MP3ListAdapter.ContentViewHolder> {

    public ScreenModel screenModel;
    public Context context;
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private ScreenHelper screenHelper;

    public MP3ListAdapter(Activity activity, ArrayList<HashMap<String, String>> d,
                          ScreenModel screenModel, Context context) {
        this.activity = activity;
        this.data = d;
        this.screenModel = screenModel;
        this.context = context;

    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the map at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_list_item, parent, false);
        return new ContentViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        // The context is cast to Activity further down to read display metrics, so it must be an
        // Activity instance.
        screenHelper = new ScreenHelper(context);
        ViewGroup.LayoutParams avatarParams;
        avatarParams = holder.avatar.getLayoutParams();
        // Stays null when no cell background is configured; string concatenation then builds a
        // path ending in "null.png".
        String contentListIItemBackground = null;
        Drawable backgroundDrawable;


        if (screenModel.getTableCellBackground1() != null) {
            contentListIItemBackground = screenModel.getTableCellBackground1().getName();
        }
        // A font size of zero means unset, so the layout's own text size is kept.
        if (screenModel.getTableFontSize() != 0) {
            holder.text.setTextSize(screenModel.getTableFontSize());
        }
        if (screenModel.getTableFontName() != null) {
            Typeface face = screenHelper.getFontFromAsset(screenModel.getTableFontName());
            holder.text.setTypeface(face);
        }
        if (screenModel.getTableTextColor() != null) {
            int textColor = screenHelper.parseColor(screenModel.getTableTextColor());
            holder.text.setTextColor(textColor);

        }
        DisplayMetrics dm = new DisplayMetrics();

        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int device_height = dm.heightPixels;
        int height;
        // The configured row height is scaled by the device height divided by the standard height.
        // For example, if the standard height were 480 and the screen were 960 pixels tall, a row
        // height of 45 would become 90 pixels.
        if (screenModel.getTableRowHeight() != 0) {

            // When a tab bar is showing, its height is subtracted first, so rows scale to the
            // space left above the tabs.
            if (MiraLioApplication.getTabActive()) {
                height = (Math.round((screenModel.getTableRowHeight()
                        * (device_height - MiraLioApplication.getTabHeight()))
                        / Constants.MiraLio_Preferences_StandardHeight));
            } else {
                height = (Math.round(screenModel.getTableRowHeight() * device_height
                        / Constants.MiraLio_Preferences_StandardHeight));
            }

            holder.view.setMinimumHeight(height);

            // The avatar is kept square and 5 pixels smaller than the row's minimum height.
            avatarParams.height = height - 5;
            avatarParams.width = height - 5;

        } else {
            // With no configured row height, 45 is scaled in the same way.
            height = Math.round(
                    device_height * 45
                            / Constants.MiraLio_Preferences_StandardHeight);
            holder.view.setMinimumHeight(height);

            avatarParams.height = height - 5;
            avatarParams.width = height - 5;

        }

        holder.avatar.setLayoutParams(avatarParams);

        String backgroundItemPath =
                Constants.Miralio_Preferences_FilePath + "/" + contentListIItemBackground
                        + ".png";
        // Only in stage mode is a missing background file fetched before the image is read from
        // the path.
        if (Constants.MiraLio_Stage) {
            File f = new File(backgroundItemPath);
            if (!f.exists()) {
                ImageManager.downloadImage(screenModel.getTableCellBackground1(), context);
            }
        }
        backgroundDrawable = ImageManager.imageFromPath(backgroundItemPath);
        holder.view.setBackgroundDrawable(backgroundDrawable);

        HashMap<String, String> list_item = data.get(position);
        holder.arrow.setImageResource(R.drawable.speaker);
        holder.arrow.setPadding(0, 0, 12, 0);

        // Both a missing key and the literal string "null" hide the speaker icon. Rows are
        // recycled, so each branch sets visibility explicitly; otherwise a reused row would keep
        // the previous item's state.
        if (list_item.get("fileURL") == null || list_item.get("fileURL").equals("null")) {
            holder.arrow.setVisibility(View.GONE);
        } else {
            holder.arrow.setVisibility(View.VISIBLE);
        }

        // Same explicit show or hide so that recycled rows don't keep a stale avatar.
        if (list_item.get("img_url") == null) {
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
        }

        holder.text.setText(list_item.get("title"));
        // Turns web URLs in the title into clickable links.
        holder.text.setAutoLinkMask(Linkify.WEB_URLS);

        if (list_item.get("img_url") != null) {
            Picasso.with(context).load(list_item.get("img_url")).into(holder.avatar);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Provide a reference to the views for each data item
     */
    class ContentViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView text;
        ImageView avatar;
        ImageView arrow;

        /**
         * Looks up the title, avatar and speaker views once, when the row is inflated, so that
         * each bind can reuse them.
         */
        ContentViewHolder(View v) {
            super(v);
            view = v;
            text = (TextView) v.findViewById(R.id.content_list_title);
            avatar = (ImageView) v.findViewById(R.id.content_list_image);
            arrow = (ImageView) v.findViewById(R.id.arrow_image);
        }
    }
}
