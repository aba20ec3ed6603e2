/*
 * Shows an RSS feed as a vertical list or a two-column staggered grid, with an optional image
 * slider or featured header chosen by a numeric layout type. onCreate reads the screen id and
 * layout type, builds the views through loadUiItems and setLayoutType, then calls onRefresh, which
 * starts a background RssDataController task that parses the feed with ROME into RssModel objects.
 * The task merges new entries into listData, which feeds the adapter, the slider, the featured
 * header and the detail screen. It then either rebuilds the adapter or appends the new page.
 * Scrolling near the end fetches the next page by adding "?paged=" and a rising page number to the
 * feed URL. The flags isRefreshLoading, isLoadMore and isFirst tell the task which path to take.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.miralio.MiraLioApplication;
import com.miralio.adapters.RssAdapter;
import com.miralio.adapters.ViewPagerAdapter;
import com.miralio.containers.ClickableViewPager;
import com.miralio.containers.EndlessRecyclerOnScrollListener;
import com.miralio.models.RssModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;
import com.miralio.util.RssUtil;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class aveRSSView extends AveActivity implements RecyclerArrayAdapter.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * LINEAR_MANAGER_TYPE selects a LinearLayoutManager in setLayoutType, and GRID_MANAGER_TYPE
     * selects a two-column StaggeredGridLayoutManager.
     */
    private static int LINEAR_MANAGER_TYPE = 1;
    private static int GRID_MANAGER_TYPE = 2;

    /**
     * Holds the most recently parsed feed; every task run overwrites it.
     */
    SyndFeed feed;
    private MiraLioApplication app;
    /**
     * Accumulated entries, kept free of duplicates by onPostExecute; setLayoutType hands it to
     * each new adapter, the slider and featured header read from it, and item clicks pass the
     * whole list to the detail screen.
     */
    private ArrayList<RssModel> listData;
    private EasyRecyclerView postListView;
    private RssAdapter rssListAdapter;
    private int screenId;
    private RelativeLayout rssLayout;
    private RelativeLayout rssLayoutOverlay;
    /**
     * Filled by setRssModel while doInBackground runs and replaced at the start of each run, so it
     * only ever holds the latest fetched page.
     */
    public ArrayList<RssModel> postDataList = new ArrayList<>();

    private String urlString;
    /**
     * Starts at 1 and is pre-incremented before each load-more request, so the first request asks
     * for page 2, e.g. the feed URL followed by "?paged=2".
     */
    private int pagination = 1;
    /**
     * isRefreshLoading makes new entries go to the top of listData; isLoadMore makes them be
     * appended to the adapter instead of rebuilding it.
     */
    private boolean isRefreshLoading = false;
    private boolean isLoadMore = false;
    /**
     * Stays true until the first result arrives, so the progress dialog shows on the first load
     * even though that load runs as a refresh.
     */
    private boolean isFirst = true;
    /**
     * Defaults to 9, is overridden by the "layoutType" extra, and is overridden again in
     * loadUiItems when the screen model's type parses as an integer.
     */
    private int layoutType = 9;
    private SpinKitView loadMoreProgress;

    Button refreshButton;
    LinearLayout linearLayout;

    ClickableViewPager viewPager;
    LinearLayout pager_indicator;
    private ImageView[] dots;
    private int dotsCount;
    private ViewPagerAdapter mAdapter;

    /**
     * Indexed directly by layoutType, so index 0 is filler; only types 2 and 3 read it, giving the
     * square-image and image-above-title layouts.
     */
    private List<Integer> layoutList = Arrays.asList(0,
            R.layout.rss_list_item_full_image,
            R.layout.rss_list_item_square_image,
            R.layout.rss_list_item_full_image_above_title,
            R.layout.rss_list_item_square_featured);

    /**
     * Formats publish dates as a two-digit day, full month name and four-digit year in the default
     * locale.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    private String paginationParameter = "?paged=";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postlist);
        app = (MiraLioApplication) getApplication();
        // The launching intent must carry extras, since getExtras() is dereferenced without a
        // check.
        screenId = getIntent().getExtras().getInt("screenId");
        if (getIntent().hasExtra("layoutType"))
            layoutType = getIntent().getExtras().getInt("layoutType");

        refreshButton = (Button) findViewById(R.id.refresh_button);
        refreshButton.setVisibility(View.GONE);
        loadMoreProgress = (SpinKitView) findViewById(R.id.load_more_progress_view);
        loadMoreProgress.setColor(MiraLioApplication.getActionBarColor());
        loadMoreProgress.setVisibility(View.GONE);
        // Restarts this activity with layoutType moved one step on, wrapping from 10 back to 1,
        // e.g. 9 becomes 10 and 10 becomes 1.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = getIntent();
                intent.putExtra("screenId", screenId);

                if (layoutType < 10) {
                    intent.putExtra("layoutType", layoutType + 1);
                } else {
                    intent.putExtra("layoutType", 1);
                }

                // The same intent is reused with its updated extras; loadUiItems still replaces
                // the layout type when the screen model has a parseable type, so the new extra
                // only takes effect when it doesn't.
                finish();
                startActivity(intent);
            }
        });
        // The screen model has to be loaded first, because setToolbarContext and loadUiItems both
        // read its title.
        screenModel = getJSON(this);
        setToolbarContext();
        listData = new ArrayList<>();
        // loadUiItems assigns postListView, so it must run before the refresh listener is set;
        // onRefresh then starts the first feed load.
        loadUiItems();
        postListView.setRefreshListener(this);
        onRefresh();
    }

    public void loadUiItems() {

        rssLayout = (RelativeLayout) findViewById(R.id.rss_layout);
        rssLayoutOverlay = (RelativeLayout) findViewById(R.id.rss_layout_overlay);

        // With banner ads on, the bottom margin keeps room for the ad strip.
        if (MiraLioApplication.getIsBannerAdEnabled()) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) rssLayout.getLayoutParams();
            relativeParams.setMargins(0, 0, 0, getHeightForDevice(50));
            rssLayout.setLayoutParams(relativeParams);
        }
        setRelativeBackground(this, rssLayoutOverlay, screenModel);

        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setTitle(getLocalizedTitle(this, screenModel.getTitle()));
            getActionBar().setBackgroundDrawable(new ColorDrawable(MiraLioApplication.getActionBarColor()));
            centerActionBarTitle(this);
        }
        // Stage builds get the refresh-button overlay; other builds record screen statistics and,
        // when a tracker exists, send a view named "ClassName - title".
        if (Constants.MiraLio_Stage) {
            setRelativeLayoutRefreshButton(context, rssLayoutOverlay, getIntent(), this);
        } else {
            ScreenDisplayStats(this, getLocalizedTitle(this, screenModel.getTitle()), getClass().getSimpleName());
            if (app.getTracker() != null) {
                app.getTracker().sendView(getClass().getSimpleName() + " - " + getLocalizedTitle(this, screenModel.getTitle()));
            }
        }

        if (screenModel.getType() != null) {
            try {
                // A non-numeric type is ignored and the earlier layoutType is kept.
                layoutType = Integer.parseInt(screenModel.getType());
            } catch (Exception e) {

            }
        }

        // The screen model must supply an RSS link; it is trimmed and used as the base for every
        // request.
        urlString = screenModel.getRssLink().trim();

        postListView = (EasyRecyclerView) findViewById(R.id.postListView);
        postListView.setDrawingCacheEnabled(true);
        postListView.setVisibility(View.VISIBLE);
        // At this point listData is still empty, so setLayoutType only sets up the adapter and
        // layout manager and skips the slider and featured header.
        setLayoutType();
        postListView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onRefresh() {
        // A refresh fetches the base URL without a page parameter, and onPostExecute inserts its
        // new entries at the front.
        isRefreshLoading = true;
        new RssDataController().execute(urlString);
    }

    @Override
    public void onLoadMore() {
        // Matches the scroll listeners' load-more path: it clears the refresh flag, shows the
        // small spinner and requests the next page.
        isLoadMore = true;
        isRefreshLoading = false;
        loadMoreProgress.setVisibility(View.VISIBLE);
        new RssDataController().execute(urlString + paginationParameter + ++pagination);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner ad is added on every resume, but only once loadUiItems has found the overlay
        // layout.
        if (rssLayoutOverlay != null)
            addBannerAd(context, rssLayoutOverlay);
    }

    /**
     * Fetches and parses one feed URL off the main thread, then merges the result into listData
     * and updates the list on the main thread.
     */
    private class RssDataController extends AsyncTask<String, Integer, ArrayList<RssModel>> {

        @Override
        protected void onPreExecute() {
            // The dialog appears for the first load, or for a load that is neither a refresh nor a
            // load-more; onPostExecute dismisses it under the same condition.
            if ((!isRefreshLoading && !isLoadMore) || isFirst) {
                if (progressView == null) {
                    progressView = new ProgressView(aveRSSView.this);
                }
                progressView.show();
            }
        }

        @Override
        protected ArrayList<RssModel> doInBackground(String... params) {
            String urlStr = params[0];
            // If parsing fails partway, the entries added before the exception are still returned,
            // and an empty list adds nothing.
            postDataList = new ArrayList<RssModel>();
            try {
                SyndFeedInput input = new SyndFeedInput();
                feed = input.build(new XmlReader(new URL(urlStr)));
                for (SyndEntry item : feed.getEntries()) {
                    setRssModel(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return postDataList;
        }

        @Override
        protected void onPostExecute(ArrayList<RssModel> result) {
            // counter is the insert position for refreshed entries, so they keep feed order at the
            // top, e.g. new entries A and B land at positions 0 and 1 ahead of the older ones.
            int counter = 0;
            ArrayList<RssModel> tempList = new ArrayList<RssModel>();
            boolean isUpdated = false;
            // An entry counts as a duplicate if it equals an existing item or has the same title,
            // ignoring case; an item without a title is matched by equals alone. Duplicates are
            // dropped, so a page that repeats earlier entries adds nothing.
            for (int i = 0; i < result.size(); i++) {
                boolean flag = false;
                if (listData.contains(result.get(i)))
                    flag = true;
                for (int j = 0; j < listData.size(); j++) {
                    if (listData.get(j).getTitle() != null && listData.get(j).getTitle().equalsIgnoreCase(result.get(i).getTitle())) {
                        flag = true;
                    }
                }
                if (!flag) {
                    tempList.add(result.get(i));
                    isUpdated = true;
                    // Refreshed entries are inserted at the front; load-more entries are appended
                    // to the end.
                    if (isRefreshLoading) {
                        listData.add(counter, result.get(i));
                        counter += 1;
                    } else
                        listData.add(result.get(i));
                }
            }
            // The adapter is notified only when at least one entry was new.
            if (isUpdated) {
                rssListAdapter.notifyDataSetChanged();
            }
            // isFirst is cleared here, so later refreshes and page loads run without the dialog.
            if ((!isRefreshLoading && !isLoadMore) || isFirst) {
                progressView.dismiss();
                isFirst = false;
            }
            // For a load-more only the new entries are added to the adapter; every other load
            // rebuilds the adapter from the full listData, which also builds the slider or
            // featured header now that data exists.
            if (isLoadMore) {
                for (int i = 0; i < tempList.size(); i++) {
                    rssListAdapter.add(tempList.get(i));
                    rssListAdapter.addToList(tempList.get(i));
                }
                isLoadMore = false;
                loadMoreProgress.setVisibility(View.GONE);
            } else {
                setLayoutType();
            }
            // Hands the adapter's data to the detail pager's static list and notifies it, so an
            // open pager sees the new entries.
            aveRssContentViewPager.rssModelList = rssListAdapter.getAllData();
            aveRssContentViewPager.notifyAdapter();
            super.onPostExecute(result);
        }
    }

    /**
     * Builds one RssModel per entry, taking the description, image URL and author through RssUtil
     * and the title, link and date from the entry.
     */
    public void setRssModel(SyndEntry item) {
        postDataList.add(new RssModel(item.getTitle(), RssUtil.rssGetDescription(item), item.getLink(), RssUtil.rssGetImageUrl(item), RssUtil.rssGetAuthor(item), item.getPublishedDate()));
    }

    /**
     * Maps layoutType 1 to 10 to an item layout, an optional header and a layout manager. Types 1
     * to 3 get a slider, 5 gets a featured header, and the others list every item from index 0.
     * Any other value keeps the current adapter and uses the linear manager.
     */
    public void setLayoutType() {
        int managerType = LINEAR_MANAGER_TYPE;
        if (layoutType == 1) {
            rssListAdapter = new RssAdapter(this, listData, screenModel, R.layout.rss_list_item_full_image, screenId, true);
            postListView.setAdapter(rssListAdapter);
            managerType = GRID_MANAGER_TYPE;
            if (listData.size() != 0) {
                // The slider gets up to the first five entries, e.g. three entries give indexes 0
                // to 2, copied so that later changes to listData don't alter it.
                List<RssModel> sliderList = new ArrayList<>(listData.subList(0, Math.min(5, listData.size())));
                setSlider(sliderList);
            }
        } else if (layoutType == 2 || layoutType == 3) {
            rssListAdapter = new RssAdapter(this, listData, screenModel, layoutList.get(layoutType), screenId);
            postListView.setAdapter(rssListAdapter);
            if (listData.size() != 0) {
                List<RssModel> sliderList = new ArrayList<>(listData.subList(0, Math.min(5, listData.size())));
                setSlider(sliderList);
            }
        } else if (layoutType == 4) {
            rssListAdapter = new RssAdapter(this, listData, screenModel, R.layout.rss_list_item_square_featured, screenId);
            postListView.setAdapter(rssListAdapter);
            setListAdapter(0);
        } else if (layoutType == 5) {
            rssListAdapter = new RssAdapter(this, listData, screenModel, R.layout.rss_list_item_square_featured, screenId, layoutType);
            postListView.setAdapter(rssListAdapter);
            managerType = GRID_MANAGER_TYPE;
            if (listData.size() != 0) {
                setFeaturedHeader();
            }
        } else if (layoutType == 6) {
            rssListAdapter = new RssAdapter(this, listData, screenModel, R.layout.rss_list_item_full_image_above_title, screenId);
            postListView.setAdapter(rssListAdapter);
            setListAdapter(0);
            setPaddings();
            rssLayout.setPadding(0, getHeightForDevice(5), 0, 0);

        } else if (layoutType == 7) {
            rssListAdapter = new RssAdapter(this, listData, screenModel, R.layout.rss_list_item_classic, screenId);
            postListView.setAdapter(rssListAdapter);
            setListAdapter(0);
            setPaddings();
            rssLayout.setPadding(0, getHeightForDevice(5), 0, 0);
        } else if (layoutType == 8) {
            rssListAdapter = new RssAdapter(this, listData, screenModel, R.layout.rss_list_item_classic_no_image, screenId, layoutType);
            postListView.setAdapter(rssListAdapter);
            setListAdapter(0);
            rssLayout.setPadding(0, getHeightForDevice(5), 0, 0);
        } else if (layoutType == 9) {
            rssListAdapter = new RssAdapter(this, listData, screenModel, R.layout.rss_list_item_full_image, screenId, true);
            postListView.setAdapter(rssListAdapter);
            managerType = GRID_MANAGER_TYPE;
            setListAdapter(0);
            setPaddings();
        } else if (layoutType == 10) {
            rssListAdapter = new RssAdapter(this, listData, screenModel, R.layout.rss_list_item_no_image_stragged, screenId, layoutType);
            postListView.setAdapter(rssListAdapter);
            managerType = GRID_MANAGER_TYPE;
            setListAdapter(0);
            setPaddings();
        }

        // Each call attaches a new endless-scroll listener that fetches the next page through the
        // same flags and spinner as onLoadMore.
        if (managerType == LINEAR_MANAGER_TYPE) {
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            postListView.setLayoutManager(linearLayoutManager);
            postListView.setOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int current_page) {
                    isRefreshLoading = false;
                    isLoadMore = true;
                    loadMoreProgress.setVisibility(View.VISIBLE);
                    new RssDataController().execute(urlString + paginationParameter + ++pagination);
                }
            });
        } else {
            // Two vertical columns, used by types 1, 5, 9 and 10.
            final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            postListView.setLayoutManager(staggeredGridLayoutManager);
            postListView.setOnScrollListener(new EndlessRecyclerOnScrollListener(staggeredGridLayoutManager) {
                @Override
                public void onLoadMore(int current_page) {
                    isRefreshLoading = false;
                    isLoadMore = true;
                    loadMoreProgress.setVisibility(View.VISIBLE);
                    new RssDataController().execute(urlString + paginationParameter + ++pagination);
                }
            });
        }
    }

    /**
     * The header view is built in onCreateView, which is also where viewPager, pager_indicator,
     * mAdapter and the dots are assigned.
     */
    public void setSlider(final List<RssModel> list) {
        rssListAdapter.removeAllHeader();
        rssListAdapter.addHeader(new RecyclerArrayAdapter.ItemView() {
            @Override
            public View onCreateView(ViewGroup parent) {
                View layout = View.inflate(getApplicationContext(), R.layout.rss_header_slider, null);
                viewPager = (ClickableViewPager) layout.findViewById(R.id.viewPager);
                pager_indicator = (LinearLayout) layout.findViewById(R.id.viewPagerCountDots);
                linearLayout = (LinearLayout) layout.findViewById(R.id.linearLayout);
                setPaddings();
                mAdapter = new ViewPagerAdapter(aveRSSView.this, list, screenId);
                viewPager.setAdapter(mAdapter);
                viewPager.setCurrentItem(0);
                viewPager.setOnItemClickListener(new ClickableViewPager.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        Intent newIntent = new Intent(aveRSSView.this, aveRssContentViewPager.class);
                        // The slider shows the first items of listData, so position indexes it too.
                        newIntent.putExtra("rssList", listData);
                        newIntent.putExtra("position", position);
                        newIntent.putExtra("screenId", screenId);
                        if (list.get(position).getTitle() != null)
                            newIntent.putExtra("title", Html.fromHtml(list.get(position).getTitle()).toString());
                        else
                            newIntent.putExtra("title", "");
                        newIntent.putExtra("layoutType", layoutType);
                        // Types 8 and 10 open the detail screen without a transition; the others
                        // animate the slide view tagged "viewpager" plus its position into the
                        // "rssImage" shared element.
                        if (layoutType == 10 || layoutType == 8) {
                            startActivity(newIntent);
                        } else {
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(aveRSSView.this, viewPager.findViewWithTag("viewpager" + position), "rssImage");
                            startActivity(newIntent, options.toBundle());
                        }
                    }
                });
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        // Resets every dot to the unselected drawable, then tints the selected one
                        // with the action bar color using MULTIPLY.
                        for (int j = 0; j < dotsCount; j++) {
                            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonselecteditem_dot);
                            dots[j].setImageDrawable(drawable);
                        }
                        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.selecteditem_dot);
                        drawable.setColorFilter(new PorterDuffColorFilter(MiraLioApplication.getActionBarColor(), PorterDuff.Mode.MULTIPLY));
                        dots[i].setImageDrawable(drawable);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });
                // One dot per slider page goes into the indicator row with 4-pixel side margins,
                // and the first dot starts highlighted.
                dotsCount = mAdapter.getCount();
                dots = new ImageView[dotsCount];
                for (int j = 0; j < dotsCount; j++) {
                    dots[j] = new ImageView(getApplicationContext());
                    dots[j].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonselecteditem_dot));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(4, 0, 4, 0);
                    pager_indicator.addView(dots[j], params);
                }
                Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.selecteditem_dot);
                drawable.setColorFilter(new PorterDuffColorFilter(MiraLioApplication.getActionBarColor(), PorterDuff.Mode.MULTIPLY));
                dots[0].setImageDrawable(drawable);
                return layout;
            }

            @Override
            public void onBindView(View headerView) {

            }
        });
        // The list starts at index 5, so the first five entries appear only in the slider; with
        // three entries the list part stays empty.
        setListAdapter(5);
    }

    public void setPaddings() {
    }

    /**
     * The header shows listData.get(0), and the list starts at index 1 so that entry isn't
     * repeated; setLayoutType calls this only when listData is not empty.
     */
    public void setFeaturedHeader() {
        rssListAdapter.removeAllHeader();
        rssListAdapter.addHeader(new RecyclerArrayAdapter.ItemView() {
            @Override
            public View onCreateView(ViewGroup parent) {
                View view = View.inflate(getApplicationContext(), R.layout.rss_list_item_square_featured, null);
                loadFeaturedHeader(view, listData.get(0));
                return view;
            }

            @Override
            public void onBindView(View headerView) {

            }
        });
        setListAdapter(1);
    }

    /**
     * Fills the featured header from one entry; a click opens the detail pager at position 0
     * unless screenId is -1, with the same transition rule as the slider.
     */
    public void loadFeaturedHeader(View view, final RssModel rssModel) {
        TextView rssTitle = (TextView) view.findViewById(R.id.rss_list_title);
        final TextView rssDate = (TextView) view.findViewById(R.id.rss_list_date);
        final ImageView rssAvatar = (ImageView) view.findViewById(R.id.rss_list_image);

        RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (screenId != -1) {

                    Intent newIntent = new Intent(aveRSSView.this, aveRssContentViewPager.class);
                    newIntent.putExtra("rssList", listData);
                    newIntent.putExtra("position", 0);
                    newIntent.putExtra("screenId", screenId);
                    if (rssModel.getTitle() != null)
                        newIntent.putExtra("title", Html.fromHtml(rssModel.getTitle()).toString());
                    else
                        newIntent.putExtra("title", "");
                    newIntent.putExtra("layoutType", layoutType);
                    if (layoutType == 10 || layoutType == 8) {
                        startActivity(newIntent);
                    } else {
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(aveRSSView.this, rssAvatar, "rssImage");
                        startActivity(newIntent, options.toBundle());
                    }
                }
            }
        });

        // The date is filled only when the layout shows the date view; a missing date or a
        // formatting error shows "-".
        if (rssDate.getVisibility() == View.VISIBLE) {
            if (rssModel.getPubDate() != null) {
                try {
                    rssDate.setText(dateFormat.format(rssModel.getPubDate()));
                } catch (Exception e) {
                    rssDate.setText("-");
                }
            } else
                rssDate.setText("-");
        }
        if (rssModel.getTitle() != null)
            rssTitle.setText(Html.fromHtml(rssModel.getTitle()));
        // A null or empty image URL shows the no_image drawable directly; otherwise no_image is
        // the placeholder and the error image.
        if (rssModel.getImage() != null && !rssModel.getImage().equalsIgnoreCase("")) {
            Picasso.with(getApplicationContext()).load(rssModel.getImage()).placeholder(R.drawable.no_image).error(R.drawable.no_image).into(rssAvatar);
        } else
            Picasso.with(this).load(R.drawable.no_image).into(rssAvatar);
    }

    /**
     * Passes the start offset to the adapter and adds listData from that index on, e.g. start 1
     * with four entries adds indexes 1 to 3.
     */
    private void setListAdapter(int start) {
        rssListAdapter.setStart(start);
        for (int i = start; i < listData.size(); i++) {
            rssListAdapter.add(listData.get(i));
        }
    }

    /**
     * The toolbar must be set as the support action bar before getSupportActionBar() can be used
     * to give it the localized screen title.
     */
    public void setToolbarContext() {
        setToolbar((Toolbar) findViewById(R.id.toolbar_top));
        getSupportActionBar().setTitle(getLocalizedTitle(this, screenModel.getTitle()));
    }
}
