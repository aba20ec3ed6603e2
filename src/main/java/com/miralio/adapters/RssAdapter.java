package com.miralio.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.miralio.activities.aveRssContentViewPager;
import com.miralio.models.RssModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Feed rows of aveRSSView, each in the row layout given to the constructor. The rows themselves
 * are added with add(); list keeps every item of the feed, including the first `start` ones that
 * a header shows instead of a row. Tapping a row opens aveRssContentViewPager at that row.
 */
public class RssAdapter extends RecyclerArrayAdapter<RssModel> {

    private Context context;
    private ArrayList<RssModel> list;
    private int layoutRes;
    private int screenId;
    private int layoutType = 0;
    /**
     * True for rows shown in a two-column grid: the image then keeps its aspect ratio, so the
     * rows get their own heights.
     */
    private boolean isGrid = false;
    private int start = 0;
    private DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");

    public RssAdapter(Context context, ArrayList<RssModel> list, ScreenModel screenModel, int layoutRes, int screenId) {
        super(context);
        this.context = context;
        this.list = new ArrayList<RssModel>(list);
        this.layoutRes = layoutRes;
        this.screenId = screenId;
    }

    public RssAdapter(Context context, ArrayList<RssModel> list, ScreenModel screenModel, int layoutRes, int screenId, int layoutType) {
        this(context, list, screenModel, layoutRes, screenId);
        this.layoutType = layoutType;
    }

    public RssAdapter(Context context, ArrayList<RssModel> list, ScreenModel screenModel, int layoutRes, int screenId, boolean isGrid) {
        this(context, list, screenModel, layoutRes, screenId);
        this.isGrid = isGrid;
    }

    /**
     * Number of leading feed items shown by a header rather than by rows.
     */
    public void setStart(int start) {
        this.start = start;
    }

    public void addToList(RssModel rssModel) {
        list.add(rssModel);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new RssViewHolder(parent);
    }

    class RssViewHolder extends BaseViewHolder<RssModel> {
        private TextView rssTitle;
        private TextView rssDate;
        private ImageView rssImage;

        RssViewHolder(ViewGroup parent) {
            super(parent, layoutRes);
            rssTitle = (TextView) itemView.findViewById(R.id.rss_list_title);
            rssDate = (TextView) itemView.findViewById(R.id.rss_list_date);
            rssImage = (ImageView) itemView.findViewById(R.id.rss_list_image);
        }

        @Override
        public void setData(final RssModel rssModel) {
            if (rssModel.getTitle() != null) {
                rssTitle.setText(Html.fromHtml(rssModel.getTitle()));
            } else {
                rssTitle.setText("");
            }
            if (rssDate != null && rssDate.getVisibility() == View.VISIBLE) {
                if (rssModel.getPubDate() != null) {
                    rssDate.setText(dateFormat.format(rssModel.getPubDate()));
                } else {
                    rssDate.setText("-");
                }
            }
            // Layouts 8 and 10 show no image.
            if (rssImage != null && layoutType != 8 && layoutType != 10 && rssImage.getVisibility() == View.VISIBLE) {
                rssImage.setAdjustViewBounds(isGrid);
                if (rssModel.getImage() != null && !rssModel.getImage().equalsIgnoreCase("")) {
                    Picasso.with(context).load(rssModel.getImage()).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(rssImage);
                } else {
                    Picasso.with(context).load(R.drawable.no_image).into(rssImage);
                }
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A screenId of -1 turns off opening the detail view, as for the headers.
                    if (screenId == -1) {
                        return;
                    }
                    // The pager shows aveRssContentViewPager.rssModelList, the rows' items, so
                    // the position leaves out the items a header shows.
                    Intent newIntent = new Intent(context, aveRssContentViewPager.class);
                    newIntent.putExtra("position", list.indexOf(rssModel) - start);
                    newIntent.putExtra("screenId", screenId);
                    newIntent.putExtra("title", rssModel.getTitle() != null ? Html.fromHtml(rssModel.getTitle()).toString() : "");
                    newIntent.putExtra("layoutType", layoutType);
                    context.startActivity(newIntent);
                }
            });
        }
    }
}
