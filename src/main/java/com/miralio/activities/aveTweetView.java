/*
 * Shows a user's recent tweets in a RecyclerView and lets the signed-in user follow that account
 * or retweet a listed tweet. onCreate reads the screen model from the launching intent and reports
 * statistics. onResume rebuilds the whole list on each resume: it fetches the tweets, fills the
 * parallel tweetList and tweetIdList arrays and the adapter's item maps, and sets tweetUser. The
 * follow menu item and item clicks both need a user token from the application, and without one
 * they open AuthorizationActivity instead of asking for confirmation; the progress view they show
 * is cancelled at the end of every onResume.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.adapters.TwitterListAdapter;
import com.miralio.helpers.NetworkHelper;
import com.miralio.models.ScreenModel;
import com.miralio.models.TwitterModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;
import com.miralio.views.ItemClickSupport;
import com.miralio.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

public class aveTweetView extends AveActivity {
    /**
     * Holds tweet ids in the same order as the list items, so an item click at position p retweets
     * tweetIdList[p]; rebuilt on each onResume.
     */
    public Long[] tweetIdList;
    /**
     * Account to follow; stays null until onResume sets it from the screen model's user name.
     */
    public String tweetUser = null;
    private Twitter twitter;
    /**
     * Built at field initialization with this activity; isConnected is checked again in both
     * onCreate and onResume.
     */
    private NetworkHelper networkHelper = new NetworkHelper(this);
    private RecyclerView list;
    private TwitterListAdapter adapter;
    public String[] tweetList;
    /**
     * Created at the end of onCreate, so it exists before onResume, the menu and the item clicks
     * use it.
     */
    protected ProgressView progressView;
    private RelativeLayout twitter_relative_layout;
    // Keys of the tweet list item maps
    public static final String KEY_TITLE = "title";
    public static final String KEY_AVATAR_URL = "avatar_url";
    public static final String KEY_DATE = "date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_list);
        twitter_relative_layout = (RelativeLayout) findViewById(R.id.twitter_relative_overlay);
        // A default Twitter instance; the follow and retweet paths replace it with the
        // application's instance once a user token exists.
        twitter = new TwitterFactory().getInstance();
        if (networkHelper.isConnected()) {
            // Without network this read is skipped, and onResume's own network check finishes the
            // activity before screenModel is used.
            screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
            // In stage mode a refresh button is added to the overlay and no statistics are sent;
            // otherwise the screen view goes to the stats and, when one exists, the tracker.
            if (Constants.MiraLio_Stage) {
                setRelativeLayoutRefreshButton(context, twitter_relative_layout, getIntent(), this);
            } else {
                ScreenDisplayStats(this,getLocalizedTitle(this,screenModel.getTitle()), this.getClass().getSimpleName());
                if (app.getTracker() != null) {
                    app.getTracker().sendView(this.getClass().getSimpleName() + " - " + getLocalizedTitle(this,screenModel.getTitle()));
                }
            }
        }
        progressView = new ProgressView(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        MenuItem follow_text = menu.findItem(R.id.twitter_follow_action);
        follow_text.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The progress view is shown before the dialog; the "no" button and the follow's
                // answer, success or failure, dismiss it.
                progressView.show();
                // With a token the confirmation dialog is shown; without one authorization starts,
                // leaving the progress view shown until the next onResume cancels it when the user
                // returns.
                if (app.getUserToken() != null) {
                    twitter = app.getTwitter();

                    new AlertDialog.Builder(aveTweetView.this).setTitle(R.string.follow).setMessage(R.string.follow_content)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Follows tweetUser with the application's instance; on
                                        // success or TwitterException the progress view is
                                        // dismissed before the toast.
                                        twitter.createFriendship(tweetUser);
                                        progressView.dismiss();
                                        Toast.makeText(aveTweetView.this, R.string.follow_success, Toast.LENGTH_LONG).show();
                                    } catch (TwitterException e) {
                                        e.printStackTrace();
                                        progressView.dismiss();
                                        Toast.makeText(aveTweetView.this, R.string.there_is_problem_try_again, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressView.dismiss();
                        }
                    }).setIcon(R.drawable.twitter).show();
                } else {
                    beginAuthorization();
                }
                return true;
            }
        });
        // Returning true makes the inflated menu display.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true so the menu is shown, unchanged, each time it is prepared.
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // findViewById gives null when the layout lacks the overlay, and then no banner ad is
        // added.
        if (twitter_relative_layout != null)
            addBannerAd(context, twitter_relative_layout);
        ArrayList<String> arrayList = new ArrayList<String>();
        // Rebuilt from empty on each resume, so the adapter shows only tweets fetched by this
        // resume.
        ArrayList<HashMap<String, String>> twitterList = new ArrayList<HashMap<String, String>>();

        if (networkHelper.isConnected()) {
            int i = 0;
            try {
                setToolbarTitle(getLocalizedTitle(this,screenModel.getTitle()));
                // Fetches tweets for the screen model's user name and tweet count; a null result
                // only shows a toast, leaving the list empty.
                ArrayList<TwitterModel> twitterArray = apiRequestManager.getTwitterArray(aveTweetView.this, screenModel.getUserName(), screenModel.getTweetCount());
                tweetUser = screenModel.getUserName();
                LinearLayout twitterLayout = (LinearLayout) findViewById(R.id.twitter_layout);
                setLinearListBackground(this, twitterLayout, screenModel);
                if (twitterArray != null) {
                    // Both arrays match twitterArray's size; with three tweets they use indexes 0
                    // to 2, and twitterList gets three maps in the same order, which is what lets
                    // an item position index tweetIdList.
                    tweetList = new String[twitterArray.size()];
                    tweetIdList = new Long[twitterArray.size()];

                    for (i = 0; i < twitterArray.size(); i++) {
                        TwitterModel tweet = twitterArray.get(i);
                        String text = tweet.getText();
                        // A non-numeric id throws NumberFormatException, which the outer catch
                        // logs; items added before it stay in twitterList and are still shown.
                        Long id = Long.parseLong(tweet.getId());
                        tweetList[i] = text;
                        tweetIdList[i] = id;
                        String avatar = tweet.getUser().getProfile_image_url();
                        HashMap<String, String> twitter_item = new HashMap<String, String>();
                        twitter_item.put(KEY_TITLE, text);
                        twitter_item.put(KEY_AVATAR_URL, avatar);

                        twitterList.add(twitter_item);

                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_or_secret_twitter_account), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e1) {
                // getLocalizedMessage can be null, which Log.d rejects, so it goes through String.valueOf.
                Log.d("aveTweetView", String.valueOf(e1.getLocalizedMessage()));
            }

            // The list and adapter are set up after the try, so they run even when loading failed,
            // showing whatever twitterList holds.
            list = (RecyclerView) findViewById(R.id.twitter_list);
            adapter = new TwitterListAdapter(this, twitterList, screenModel, this);
            list.setAdapter(adapter);
            list.setLayoutManager(new LinearLayoutManager(this));

            // The list keeps its views over resumes, so its divider is added only once.
            if (list.getItemDecorationCount() == 0)
                list.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.line_drawer));

            // The current layout params are copied, given a bottom margin of
            // getHeightForDevice(50) when banner ads are enabled and no margins otherwise, then
            // set back on the list.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(list.getLayoutParams());
            if (MiraLioApplication.getIsBannerAdEnabled())
                params.setMargins(0, 0, 0, getHeightForDevice(50));
            list.setLayoutParams(params);

            ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                    // Same flow as the follow item: show progress, then either confirm with the
                    // application's Twitter instance or start authorization.
                    progressView.show();
                    if (app.getUserToken() != null) {
                        twitter = app.getTwitter();

                        new AlertDialog.Builder(aveTweetView.this).setTitle(R.string.retweet).setMessage(R.string.retweet_content)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // position indexes tweetIdList, which was built in the
                                            // same order as twitterList; success and
                                            // TwitterException both dismiss the progress view and
                                            // show a toast.
                                            twitter.retweetStatus(tweetIdList[position]);
                                            progressView.dismiss();
                                            Toast.makeText(aveTweetView.this, R.string.retweet_success, Toast.LENGTH_LONG).show();
                                        } catch (TwitterException e) {
                                            e.printStackTrace();
                                            progressView.dismiss();
                                            Toast.makeText(aveTweetView.this, R.string.there_is_problem_try_again, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressView.dismiss();
                            }
                        }).setIcon(R.drawable.twitter).show();
                    } else {
                        beginAuthorization();
                    }
                }
            });

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
            finish();
        }

        // Runs on both network paths, so a progress view left shown by an authorization round trip
        // is cancelled when this activity resumes.
        progressView.cancel();
    }

    private void beginAuthorization() {
        // Starts AuthorizationActivity without waiting for a result; the follow and item-click
        // paths check app.getUserToken() again on their next use.
        Intent intent = new Intent(this, AuthorizationActivity.class);
        startActivity(intent);
    }

}
