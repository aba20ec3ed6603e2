/*
 * Pages through feed items, one page per item, starting at the position passed in. getItems picks
 * the list: the intent's rssList if present, else the shared static rssModelList, else an empty
 * list. The static pagerAdapter lets notifyAdapter, called from elsewhere, rebuild the pages on
 * screen after rssModelList changes, and onDestroy clears it only while it still belongs to this
 * instance. Each page is inflated fresh and removed on destroy, and the title bar follows the
 * selected item.
 */
package com.miralio.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miralio.models.RssModel;
import com.miralio.preview.R;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows feed items one a page, opened at the "position" extra: image, title, date, description
 * and a link to the whole article. The items are the "rssList" extra when there is one, else the
 * static rssModelList that aveRSSView keeps equal to its list rows.
 */
public class aveRssContentViewPager extends AveActivity {

    /**
     * Read on every page count and page build, so changes to it show up only after notifyAdapter.
     */
    public static List<RssModel> rssModelList;

    /**
     * Adapter of the pager on screen, or null; notifyAdapter tells it that rssModelList changed.
     */
    private static PagerAdapter pagerAdapter;

    private PagerAdapter adapter;
    private ArrayList<RssModel> rssList;
    private int startPosition;
    /**
     * Day, full month name and four-digit year, in the default locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");

    public static void notifyAdapter() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_content_view_pager);
        if (getIntent().hasExtra("rssList")) {
            rssList = (ArrayList<RssModel>) getIntent().getSerializableExtra("rssList");
        }
        // Defaults to 0; it also decides which page gets the shared transition name.
        startPosition = getIntent().getIntExtra("position", 0);
        String title = getIntent().getStringExtra("title");
        setToolbarTitle(title != null ? title : "");

        ViewPager viewPager = (ViewPager) findViewById(R.id.rss_content_pager);
        adapter = new ContentPagerAdapter();
        // The newest pager's adapter replaces any earlier one here, so notifyAdapter reaches only
        // the pager opened last.
        pagerAdapter = adapter;
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startPosition);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String pageTitle = getItems().get(position).getTitle();
                // Html.fromHtml(...).toString() drops the title's markup so the bar shows plain
                // text.
                getSupportActionBar().setTitle(pageTitle != null ? Html.fromHtml(pageTitle).toString() : "");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An older instance destroyed after a newer one opened must not clear the newer one's
        // adapter.
        if (pagerAdapter == adapter) {
            pagerAdapter = null;
        }
    }

    /**
     * rssList takes precedence over the static list, so a pager opened with rssList keeps showing
     * it even after notifyAdapter.
     */
    private List<RssModel> getItems() {
        if (rssList != null) {
            return rssList;
        }
        return rssModelList != null ? rssModelList : new ArrayList<RssModel>();
    }

    private class ContentPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return getItems().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so a view belongs to a key
            // exactly when they are the same object.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt when the list changes.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(aveRssContentViewPager.this).inflate(R.layout.rss_content_page, container, false);
            final RssModel rssModel = getItems().get(position);

            ImageView image = (ImageView) page.findViewById(R.id.rss_content_image);
            // Only the start page's image gets the name, so only that image can take part in the
            // shared-element transition.
            if (position == startPosition) {
                // The end of the image transition started by aveRSSView.
                ViewCompat.setTransitionName(image, "rssImage");
            }
            // A null or empty image URL hides the image; a failed load falls back to the no_image
            // drawable.
            if (rssModel.getImage() != null && !rssModel.getImage().equalsIgnoreCase("")) {
                Picasso.with(aveRssContentViewPager.this).load(rssModel.getImage()).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(image);
            } else {
                image.setVisibility(View.GONE);
            }

            TextView title = (TextView) page.findViewById(R.id.rss_content_title);
            title.setText(rssModel.getTitle() != null ? Html.fromHtml(rssModel.getTitle()) : "");

            TextView date = (TextView) page.findViewById(R.id.rss_content_date);
            if (rssModel.getPubDate() != null) {
                date.setText(dateFormat.format(rssModel.getPubDate()));
            } else {
                date.setVisibility(View.GONE);
            }

            TextView description = (TextView) page.findViewById(R.id.rss_content_description);
            description.setText(rssModel.getDescription() != null ? Html.fromHtml(rssModel.getDescription()) : "");
            // Makes links inside the description HTML tappable.
            description.setMovementMethod(LinkMovementMethod.getInstance());

            Button link = (Button) page.findViewById(R.id.rss_content_link);
            // The button hands the link to whatever app handles ACTION_VIEW for it; a null or
            // empty link hides the button.
            if (rssModel.getLink() != null && !rssModel.getLink().isEmpty()) {
                link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rssModel.getLink())));
                    }
                });
            } else {
                link.setVisibility(View.GONE);
            }

            // The page was inflated without being attached, so it is added here and removed again
            // in destroyItem.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
