/*
 * Supplies up to MAX_PAGES pages to a ViewPager from the front of list. getCount caps the number
 * of pages, and instantiateItem inflates rss_slider_page for a position, fills it, adds it to the
 * container and returns the page view itself as the page's key. isViewFromObject then matches by
 * identity and destroyItem removes that same view.
 */
package com.miralio.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miralio.models.RssModel;
import com.miralio.preview.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Pages of the feed header slider: each page shows an item's image with its title over it. The
 * image of page n is tagged "viewpager" + n, the view the detail screen's transition starts from.
 */
public class ViewPagerAdapter extends PagerAdapter {

    /**
     * A list of 8 items gives 5 pages; a list of 3 gives 3.
     */
    private static final int MAX_PAGES = 5;

    private Context context;
    private List<RssModel> list;

    public ViewPagerAdapter(Context context, List<RssModel> list, int screenId) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return Math.min(MAX_PAGES, list.size());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.rss_slider_page, container, false);
        ImageView image = (ImageView) page.findViewById(R.id.rss_slider_image);
        TextView title = (TextView) page.findViewById(R.id.rss_slider_title);
        RssModel rssModel = list.get(position);

        image.setTag("viewpager" + position);
        // A null or empty image URL shows no_image at once; otherwise Picasso shows no_image while
        // loading and again if the load fails.
        if (rssModel.getImage() != null && !rssModel.getImage().equalsIgnoreCase("")) {
            Picasso.with(context).load(rssModel.getImage()).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(image);
        } else {
            image.setImageResource(R.drawable.no_image);
        }
        // fromHtml renders markup and entities in the title; a null title gives an empty text.
        title.setText(rssModel.getTitle() != null ? Html.fromHtml(rssModel.getTitle()) : "");

        // The layout was inflated with attachToRoot false, so the page only appears once it is
        // added here.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
