/*
 * Shows a list of audio tracks and plays them through one shared MediaPlayer. onCreate reads a
 * ScreenModel from the intent, fills parallel title and URL arrays and a list of maps for the
 * RecyclerView adapter, and wires list taps and the play, previous and next buttons. A track
 * change builds a Runnable that swaps in a fresh player through replacePlayer, sets its source,
 * prepares it synchronously and posts playerStart to the UI thread; load queues these Runnables on
 * one background executor. playerStart toggles between start and pause and records the result in
 * mediaPlayerState, while a scheduled task drives mediaPlayerMonitor every 500 ms to copy position
 * and duration into the seek bar and time labels. The field selectedItem is the index into both
 * arrays that every handler reads and advances.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.adapters.MP3ListAdapter;
import com.miralio.helpers.NetworkHelper;
import com.miralio.models.ScreenModel;
import com.miralio.models.TableItemsModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;
import com.miralio.views.ItemClickSupport;
import com.miralio.views.ScrollingTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The fields screenModel and context used throughout are not declared here, so they come from
 * AveActivity, along with helpers such as setToolbarTitle, setMainImage and addBannerAd.
 */
public class aveMP3View extends AveActivity {

    /**
     * Built at field initialisation with this activity. Its isConnected result in onCreate decides
     * whether any of the list, buttons or monitor get set up at all.
     */
    private NetworkHelper networkHelper = new NetworkHelper(this);
    private MP3ListAdapter adapter;

    /**
     * Map keys for the rows handed to MP3ListAdapter. Each row map holds one track's title under
     * KEY_TITLE and its URL under KEY_FILE_URL.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_FILE_URL = "fileURL";

    /**
     * Set true only when the screen has at least one table item. Every button handler checks it
     * first and shows the empty_mp3_list toast instead of touching the player while it is false.
     */
    public boolean hasItem = false;

    private MiraLioApplication app;

    public int[] screenIdList;
    public String[] screenTypeList;
    private RelativeLayout mp3Layout;
    /**
     * Of these values, the class assigns only Idle, Started, Paused and Stopped. playerStart uses
     * Paused and Started to tell a resume from a new track.
     */
    enum MP_State {
        Idle, Initialized, Prepared, Started, Paused, Stopped, PlaybackCompleted, End, Error, Preparing
    };
    /**
     * Null until the first assignment. playerStart treats null like Idle or Stopped, so the first
     * start of any track refreshes the now-playing banner.
     */
    MP_State mediaPlayerState;

    /**
     * Table items taken from screenModel. Their order fixes the index used in the two arrays below
     * and in the list rows.
     */
    public ArrayList<TableItemsModel> jsonArray;

    /**
     * Parallel to mp3FileUrlList: index i in both arrays belongs to the same table item and to row
     * i of the list. selectedItem indexes into both.
     */
    public String[] mp3TitleList;
    /**
     * Entries may be null when an item has no file URL. The handlers check for null before showing
     * the progress dialog and disable the tapped view instead.
     */
    public String[] mp3FileUrlList;

    public ImageButton playButton;
    public ImageButton backwardButton;
    public ImageButton forwardButton;
    public SeekBar seekBar;
    public TextView timeTotal = null;
    public TextView timePosition = null;
    public ProgressView progressView;
    /**
     * -1 means no track has been chosen by this instance. It is an instance field, so a recreated
     * activity starts at -1 even while the static player keeps playing; play, previous and next
     * then begin from item 0.
     */
    public int selectedItem = -1;

    /**
     * One player is shared by every instance of this screen because the field is static, so audio
     * started here keeps its state when the activity is recreated. onCreate relies on this to show
     * the pause icon for audio that is already playing.
     */
    public static MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Static single-thread executor, so loads from every instance run one after another in the
     * order they were queued.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    /**
     * Looked up again in playerStart whenever a new track starts. The animation listener restarts
     * its slide animation, and the monitor clears its selected flag while audio plays.
     */
    private ScrollingTextView nowPlaying = null;

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor editor;

    private RecyclerView list;

    /**
     * Loaded in onCreate and started on the now-playing text each time playerStart begins a new
     * track.
     */
    public Animation animLeftSlide;
    /**
     * Restarts animLeftSlide on the now-playing text when the animation ends or repeats; it is
     * assigned near the end of onCreate.
     */
    public Animation.AnimationListener animationSlideOutRightListener;
    /**
     * Created only on the online path of onCreate and shut down in onDestroy; a null check there
     * covers the offline path.
     */
    private ScheduledExecutorService myScheduledExecutorService;

    /**
     * Builds the whole screen only while networkHelper reports a connection. Offline, it shows a
     * toast and returns before the adapter, listeners, animation listener or monitor exist, and
     * mp3Layout stays null.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and an editor are fetched before super.onCreate runs.
        mPreferences = getSharedPreferences("MiraLio_Preferences", Context.MODE_PRIVATE);
        editor = mPreferences.edit();
        super.onCreate(savedInstanceState);
        progressView = new ProgressView(this);
        // Running sum of the heights returned by setMainImage and setMainTextView for the optional
        // image and text blocks.
        int totalHeight = 0;

        setContentView(R.layout.mp3_list);

        progressView.dismiss();

        // Stays null if the device is offline or the try block fails before the layout lookup, and
        // onResume skips the banner ad in that case.
        mp3Layout = null;

        // Found outside the try block so it exists before the banner-margin step inside the try
        // uses it.
        final RelativeLayout mp3AdLayout = (RelativeLayout) findViewById(R.id.mp3_ad_layout);

        animLeftSlide = AnimationUtils.loadAnimation(this,
                R.anim.right_to_left);
        animLeftSlide.setAnimationListener(animationSlideOutRightListener);

        app = (MiraLioApplication) getApplication();
        ArrayList<HashMap<String, String>> mp3List = new ArrayList<HashMap<String, String>>();
        if (networkHelper.isConnected()) {
            // Any exception in here is only logged. Setup continues with whatever mp3List holds,
            // so a failure part-way leaves a shorter or empty track list.
            try {

                // The screen description arrives as a Serializable intent extra under the key
                // "screenModel". A missing extra makes the title call below throw, and the catch
                // block handles it.
                screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");

                setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));

                mp3Layout = (RelativeLayout) findViewById(R.id.mp3_layout);

                //Submit Stats
                if (Constants.MiraLio_Stage) {
                    setRelativeLayoutRefreshButton(context, mp3Layout, getIntent(), this);
                } else {
                    ScreenDisplayStats(this, getLocalizedTitle(this, screenModel.getTitle()), getClass().getSimpleName());
                    if (app.getTracker() != null) {
                        app.getTracker().sendView(getClass().getSimpleName() + " - " + getLocalizedTitle(this, screenModel.getTitle()));
                    }
                }

                // With banner ads on, the ad layout gets a bottom margin of
                // getHeightForDevice(50); the other sides stay at zero.
                if (MiraLioApplication.getIsBannerAdEnabled()) {
                    RelativeLayout.LayoutParams relativeParams = (android.widget.RelativeLayout.LayoutParams) mp3AdLayout.getLayoutParams();
                    relativeParams.setMargins(0, 0, 0, getHeightForDevice(50));
                    mp3AdLayout.setLayoutParams(relativeParams);
                }

                setRelativeBackground(this, mp3Layout, screenModel);

                if (selectedItem > 0) {
                    nowPlaying = (ScrollingTextView) findViewById(R.id.mp3_play_text);
                    nowPlaying.setText(getResources().getString(R.string.now_playing) + mp3TitleList[selectedItem]);
                    nowPlaying.setSelected(true);
                }

                // These three views are what mediaPlayerMonitor updates on every tick, so they
                // must be found before the monitor is scheduled.
                seekBar = (SeekBar) findViewById(R.id.seek_bar);
                timeTotal = (TextView) findViewById(R.id.mp3_total_time_text);
                timePosition = (TextView) findViewById(R.id.mp3_timer_text);

                RelativeLayout mp3CoverLayout = (RelativeLayout) findViewById(R.id.mp3_cover_layout);

                // The cover area gets the fixed height getHeightForDevice(150), and requestLayout
                // applies the changed params.
                ViewGroup.LayoutParams mp3CoverLayLp = mp3CoverLayout.getLayoutParams();
                mp3CoverLayLp.height = getHeightForDevice(150);
                mp3CoverLayout.requestLayout();

                playButton = (ImageButton) findViewById(R.id.button_play);
                // mPlayer is static, so audio started by an earlier instance may still be playing;
                // the button then starts with the pause icon.
                if (mPlayer.isPlaying()) {
                    playButton.setImageResource(R.drawable.pause);
                }
                // The highlighter returns false from onTouch, so the click listener set later
                // still receives the tap.
                playButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playButton));

                backwardButton = (ImageButton) findViewById(R.id.button_previous);
                forwardButton = (ImageButton) findViewById(R.id.button_forward);

                //Main Image
                ImageView imgView = (ImageView) findViewById(R.id.mp3_img);

                // The image view is shown only when the model names a main image; otherwise it is
                // removed from layout with GONE.
                if (screenModel.getMainImageName() != null) {

                    totalHeight += setMainImage(this, imgView, screenModel);
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    imgView.setVisibility(View.GONE);
                }


                //Main Text
                TextView textView = (TextView) findViewById(R.id.mp3_text);
                // The text block is hidden when the content text is empty. A null content text
                // would throw here and end the try block early.
                if(!screenModel.getContentText().isEmpty()){
                    totalHeight += setMainTextView(this, textView, screenModel);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }

                jsonArray = screenModel.getTableItems();

                // hasItem becomes true only for a non-empty list; it stays false for zero items
                // and when an exception is thrown before this point.
                if (jsonArray.size() > 0) {
                    hasItem = true;
                }

                // Both arrays take the item count. With three items they hold indices 0 to 2,
                // matching list positions 0 to 2.
                mp3TitleList = new String[jsonArray.size()];
                mp3FileUrlList = new String[jsonArray.size()];

                // Each pass fills slot i of both arrays and adds one row map, keeping array index,
                // row position and selectedItem aligned.
                for (int i = 0; i < jsonArray.size(); i++) {
                    TableItemsModel jsonObject = jsonArray.get(i);

                    mp3TitleList[i] = jsonObject.getTitle();
                    mp3FileUrlList[i] = jsonObject.getFileURL();

                    String title = jsonObject.getTitle();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(KEY_TITLE, title);
                    map.put(KEY_FILE_URL, mp3FileUrlList[i]);

                    // Set the JSON Objects into the array
                    mp3List.add(map);

                }
            } catch (Exception e) {
                Log.d("aveMainListView", String.valueOf(e.getLocalizedMessage()));
            }


            // The list is set up even when the try block failed, in which case the adapter
            // receives the rows built so far, possibly none.
            list = (RecyclerView) findViewById(R.id.mp3_list);
            // Pass the results into MP3ListAdapter for RecyclerView Listing
            adapter = new MP3ListAdapter(this, mp3List, screenModel, this);

            list.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            list.setLayoutManager(layoutManager);
            // The divider follows the layout manager's orientation, which is vertical by default,
            // and is drawn with the line_drawer drawable.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(list.getContext(), layoutManager
                    .getOrientation());
            dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_drawer));
            list.addItemDecoration(dividerItemDecoration);
            list.setVisibility(View.VISIBLE);
            // Capture list item click
            ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

                @Override
                public void onItemClicked(RecyclerView recyclerView, final int position, final View v) {
                    // Resetting to Idle makes playerStart treat the load as a new track and
                    // refresh the now-playing banner, even after a pause.
                    mediaPlayerState = MP_State.Idle;
                    // With a URL, a progress dialog that closes on an outside touch is shown.
                    // Without one, the tapped row view is disabled, but the loader is still
                    // queued.
                    if(mp3FileUrlList[position] != null){
                        progressView.show();
                        progressView.getProgressDialog().setCanceledOnTouchOutside(true);
                    } else {
                        v.setEnabled(false);
                    }
                    // Only used as a Runnable: load calls its run method on the loader executor
                    // thread and never starts it as a separate thread.
                    Thread myThread = new Thread() {

                        @Override
                        public void run() {
                            try {

                                String fileUrl = mp3FileUrlList[position];
                                if (mPlayer == null) {
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                                    mPlayer.setDataSource(fileUrl);
                                    mPlayer.setLooping(false);
                                    mPlayer.prepare();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            selectedItem = position;
                                            playerStart();
                                        }
                                    });

                                    seekBar.setMax(mPlayer.getDuration());
                                } else {
                                    // A playing player is stopped before replacePlayer swaps in a
                                    // new one; when it is not playing, the else branch goes
                                    // straight to the swap.
                                    if (mPlayer.isPlaying()) {
                                        mPlayer.stop();
                                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        // The old instance is stopped and then replaced with a new
                                        // MediaPlayer, and released, instead of being reused. A
                                        // fresh player starts in the Idle state, where
                                        // setDataSource is allowed.
                                        replacePlayer();

                                        // prepare blocks until the source is ready, which is why
                                        // this runs on the loader thread and not on the UI thread.
                                        mPlayer.setDataSource(fileUrl);
                                        mPlayer.setLooping(false);
                                        mPlayer.prepare();

                                        // selectedItem changes on the UI thread and only after
                                        // prepare succeeded. If prepare throws, the old index
                                        // stays and no start is posted.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                selectedItem = position;
                                                playerStart();
                                            }
                                        });

                                        // Sets the bar range to the new track's length in
                                        // milliseconds. The monitor resets it on each tick while
                                        // audio plays.
                                        seekBar.setMax(mPlayer.getDuration());
                                    } else {
                                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        replacePlayer();
                                        mPlayer.setDataSource(fileUrl);
                                        mPlayer.setLooping(false);
                                        mPlayer.prepare();

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                selectedItem = position;
                                                playerStart();
                                            }
                                        });

                                        seekBar.setMax(mPlayer.getDuration());
                                    }
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }finally{
                                // Runs on every outcome, success or failure, so the dialog shown
                                // by the click never stays up after a load ends.
                                progressView.dismiss();
                            }
                        }
                    };
                    // Queued behind any earlier load; see load for the ordering this gives.
                    load(myThread);
                }
            });

            // With a track already chosen, play toggles pause and resume on the current player
            // without reloading. With none chosen, it loads item 0 first.
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {

                    if (hasItem == false) {
                        Toast.makeText(context, context.getResources().getString(R.string.empty_mp3_list), Toast.LENGTH_LONG).show();
                    } else {
                        if (selectedItem >= 0) {
                            playerStart();
                        } else {

                            // Set on the UI thread before the loader is queued, so the loader
                            // reads index 0 when it runs.
                            selectedItem = 0;
                            if(mp3FileUrlList[selectedItem] != null){
                                progressView.show();
                                progressView.setCancelableOnCancel();
                            } else {
                                v.setEnabled(false);
                            }

                            Thread myThread = new Thread() {

                                @Override
                                public void run() {
                                    try {

                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer == null) {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            // When a carried-over player is already playing,
                                            // nothing is reloaded; the posted playerStart sees
                                            // isPlaying true and pauses it.
                                            if (mPlayer.isPlaying()) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        playerStart();
                                                    }
                                                });

                                                seekBar.setMax(mPlayer.getDuration());
                                            } else {
                                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                replacePlayer();
                                                mPlayer.setDataSource(fileUrl);
                                                mPlayer.setLooping(false);
                                                mPlayer.prepare();

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        playerStart();
                                                    }
                                                });

                                                seekBar.setMax(mPlayer.getDuration());
                                            }
                                        }


                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }finally{
                                        progressView.dismiss();
                                    }
                                }
                            };

                            load(myThread);
                        }
                    }

                }
            });

            // Three cases follow: a valid selection is stepped back and reloaded, a missing
            // selection loads item 0, and anything else just goes to playerStart.
            backwardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    if (hasItem == false) {
                        Toast.makeText(context, context.getResources().getString(R.string.empty_mp3_list), Toast.LENGTH_LONG).show();
                    } else {
                        // The index must lie in 0 to length-1 before it is used to step back or to
                        // read a URL.
                        if (mPlayer != null && (selectedItem >= 0) && (selectedItem < mp3TitleList.length)) {
                            // The index steps back only while audio is playing. When paused or
                            // finished, the same track is reloaded from its start. With four
                            // tracks, index 0 wraps to 3.
                            if (mPlayer.isPlaying()) {

                                mPlayer.stop();
                                // Marking the state Stopped makes the next playerStart refresh the
                                // now-playing banner for the new index.
                                mediaPlayerState = MP_State.Stopped;

                                if (selectedItem == 0) {
                                    selectedItem = mp3TitleList.length - 1;
                                } else {
                                    selectedItem--;
                                }
                            }


                            // The URL is checked at the possibly moved index. A null one disables
                            // the back button itself, but the loader is still queued.
                            if(mp3FileUrlList[selectedItem] != null){
                                progressView.show();
                                progressView.setCancelableOnCancel();
                            } else {
                                v.setEnabled(false);
                            }


                            Thread myThread = new Thread() {

                                @Override
                                public void run() {
                                    try {

                                        // Read when the loader runs, not when the click happened.
                                        // Clicks change selectedItem on the UI thread before they
                                        // queue a load.
                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer == null) {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.setDataSource(fileUrl);

                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    playerStart();
                                                }
                                            });


                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            if (mPlayer.isPlaying()) {
                                                mPlayer.stop();

                                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                replacePlayer();

                                                mPlayer.setDataSource(fileUrl);
                                                mPlayer.setLooping(false);
                                                mPlayer.prepare();

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        playerStart();
                                                    }
                                                });


                                                seekBar.setMax(mPlayer.getDuration());
                                            } else {
                                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                replacePlayer();
                                                mPlayer.setDataSource(fileUrl);
                                                mPlayer.setLooping(false);
                                                mPlayer.prepare();

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        playerStart();
                                                    }
                                                });

                                                seekBar.setMax(mPlayer.getDuration());
                                            }
                                        }


                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }finally{
                                        progressView.dismiss();
                                    }
                                }
                            };

                            load(myThread);
                        } else if (mPlayer != null && (selectedItem < 0)) {

                            selectedItem = 0;
                            if(mp3FileUrlList[selectedItem] != null){
                                progressView.show();
                                progressView.setCancelableOnCancel();
                            } else {
                                v.setEnabled(false);
                            }

                            Thread myThread = new Thread() {

                                @Override
                                public void run() {
                                    try {

                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer.isPlaying()) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    playerStart();
                                                }
                                            });


                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            replacePlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        }


                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }finally{
                                        progressView.dismiss();
                                    }
                                }
                            };

                            load(myThread);
                        } else {
                            playerStart();

                        }

                    }


                }
            });


            // Mirrors the back button, stepping forward instead. With four tracks, a playing index
            // 3 wraps to 0, and when paused the same track is reloaded.
            forwardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    if (hasItem == false) {
                        Toast.makeText(context, context.getResources().getString(R.string.empty_mp3_list), Toast.LENGTH_LONG).show();
                    } else {
                        if (mPlayer != null && (selectedItem >= 0) && (selectedItem < mp3TitleList.length)) {
                            if (mPlayer.isPlaying()) {
                                mPlayer.stop();
                                mediaPlayerState = MP_State.Stopped;
                                // The last index wraps to the first, so repeated forward taps
                                // cycle through the list.
                                if (selectedItem == (mp3TitleList.length - 1)) {
                                    selectedItem = 0;
                                } else {
                                    selectedItem++;
                                }
                            }


                            if(mp3FileUrlList[selectedItem] != null){
                                progressView.show();
                                progressView.setCancelableOnCancel();
                            } else {
                                v.setEnabled(false);
                            }

                            Thread myThread = new Thread() {

                                @Override
                                public void run() {
                                    try {

                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer == null) {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.setDataSource(fileUrl);

                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            if (mPlayer.isPlaying()) {
                                                mPlayer.stop();

                                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                replacePlayer();

                                                mPlayer.setDataSource(fileUrl);
                                                mPlayer.setLooping(false);
                                                mPlayer.prepare();

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        playerStart();
                                                    }
                                                });


                                                seekBar.setMax(mPlayer.getDuration());
                                            } else {
                                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                replacePlayer();
                                                mPlayer.setDataSource(fileUrl);
                                                mPlayer.setLooping(false);
                                                mPlayer.prepare();

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        playerStart();
                                                    }
                                                });

                                                seekBar.setMax(mPlayer.getDuration());
                                            }
                                        }


                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }finally{
                                        progressView.dismiss();
                                    }
                                }
                            };

                            load(myThread);
                        } else if (mPlayer != null && (selectedItem < 0)) {
                            // Same fallback as the back button: with no selection, item 0 is
                            // loaded, or a carried-over playing player is paused.
                            selectedItem = 0;

                            if(mp3FileUrlList[selectedItem] != null){
                                progressView.show();
                                progressView.setCancelableOnCancel();
                            } else {
                                v.setEnabled(false);
                            }


                            Thread myThread = new Thread() {

                                @Override
                                public void run() {
                                    try {

                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer.isPlaying()) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    playerStart();
                                                }
                                            });


                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            replacePlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    playerStart();
                                                }
                                            });


                                            seekBar.setMax(mPlayer.getDuration());
                                        }


                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }finally{
                                        progressView.dismiss();
                                    }
                                }
                            };

                            load(myThread);

                        } else {
                            playerStart();

                        }

                    }


                }
            });


            // Each touch event seeks to the bar's progress as read before SeekBar handles that
            // event. Returning false lets SeekBar then process the touch and move its thumb.
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    SeekBar s = (SeekBar) v;
                    mPlayer.seekTo(s.getProgress());
                    return false;
                }
            });

        } else {
            // Shown instead of building the screen. The return skips the animation listener and
            // the monitor, so the time labels are never polled offline.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
            return;
        }


        // Restarts the slide animation on end and on repeat, keeping the now-playing text sliding.
        // nowPlaying must be set by then; playerStart sets it before it starts the animation.
        animationSlideOutRightListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                nowPlaying.startAnimation(animLeftSlide);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                nowPlaying.startAnimation(animLeftSlide);
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        };
        // The player is polled every 500 ms, starting 500 ms after creation, until the activity is
        // destroyed. This is scheduled on the online path only, which finds the seek bar and time
        // views.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                // The tick only posts a message; monitorHandler then runs mediaPlayerMonitor on
                // the UI thread, where the player is read without racing the release in
                // replacePlayer.
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the track loaders one at a time, each only after the UI thread has run what the one
     * before it posted, so no two loaders swap the shared player at once and no start posted for
     * one track reaches the player of the next.
     */
    private void load(final Thread loadThread) {
        loader.execute(new Runnable() {
            public void run() {
                // An empty marker task. Once get returns, the UI thread has run everything posted
                // before it, such as the previous load's playerStart and player release.
                FutureTask<Void> posted = new FutureTask<Void>(new Runnable() {
                    public void run() {
                    }
                }, null);
                runOnUiThread(posted);
                try {
                    // Blocks the loader thread only, never the UI thread. An interruption or
                    // failure is printed and the load still goes ahead.
                    posted.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Called directly, so the loader body runs on this executor thread, one load at a
                // time.
                loadThread.run();
            }
        });
    }

    /**
     * Puts a fresh player in place of the shared one. The one it replaces is released on the UI
     * thread, where the monitor reads the player, so no tick reaches a released player.
     */
    private void replacePlayer() {
        // The old reference is kept so it can be released after mPlayer already points at the new
        // instance.
        final MediaPlayer replaced = mPlayer;
        mPlayer = new MediaPlayer();
        runOnUiThread(new Runnable() {
            public void run() {
                replaced.release();
            }
        });
    }

    /**
     * Toggles playback of the current player and keeps the icon and state in step. It must run on
     * the UI thread, and every caller either is a click handler or posts it with runOnUiThread.
     */
    private void playerStart() {
        // Without a player or a chosen track there is nothing to start, so the common_error toast
        // is shown and nothing changes.
        if (mPlayer == null || (selectedItem < 0)) {
            Toast.makeText(this, getResources().getString(R.string.common_error), Toast.LENGTH_LONG).show();
            return;
        }
        // Only Idle, Stopped or a null state counts as a new track. Example: a tap sets Idle and
        // the banner shows the new title, while play after a pause finds Paused and leaves it.
        if (mediaPlayerState != MP_State.Paused && mediaPlayerState != MP_State.Started) {
            nowPlaying = (ScrollingTextView) findViewById(R.id.mp3_play_text);
            nowPlaying.setText(getResources().getString(R.string.now_playing) + mp3TitleList[selectedItem]);
            nowPlaying.setSelected(true);
            nowPlaying.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            nowPlaying.setSingleLine(true);
            nowPlaying.requestFocus();
            // The slide animation restarts only here, when a new title is shown.
            nowPlaying.startAnimation(animLeftSlide);

        }
        // If audio is playing, it pauses and shows the play icon; otherwise it starts and shows
        // the pause icon. The same call therefore serves as both play and pause.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mediaPlayerState = MP_State.Paused;
            // Set again on pause; the monitor clears the selected flag on each tick while audio
            // plays.
            nowPlaying.setSelected(true);
            playButton.setImageResource(R.drawable.play);
        } else {
            mPlayer.start();
            mediaPlayerState = MP_State.Started;
            playButton.setImageResource(R.drawable.pause);

        }
    }

    /**
     * Runs on the UI thread every 500 ms. While paused or stopped it changes nothing, so the bar
     * and labels keep the last position shown.
     */
    private void mediaPlayerMonitor() {
        if (mPlayer == null) {
            timeTotal.setText("--:--");
            timePosition.setText("--:--");
        } else {
            // Only a playing player updates the views; a released or unprepared one never gets
            // past this check.
            if (mPlayer.isPlaying()) {
                if (nowPlaying != null) {
                    nowPlaying.setSelected(false);
                }
                int mediaDuration = mPlayer.getDuration();
                int mediaPosition = mPlayer.getCurrentPosition();

                // The range is refreshed on every tick, so it follows the current track even if a
                // load set it from another thread.
                seekBar.setMax(mediaDuration);
                seekBar.setProgress(mediaPosition);
                // Minutes within the hour and seconds within the minute, from milliseconds.
                // Example: 3725000 ms gives 3725000 % 3600000 = 125000, then 125000 / 60000 = 2
                // minutes and (3725000 % 60000) / 1000 = 5 seconds, shown as "02:05". Whole hours
                // are dropped.
                int durationMint = (mediaDuration % (1000 * 60 * 60)) / (1000 * 60);
                int durationSec = (mediaDuration % (1000 * 60)) / 1000;
                int currentMint = (mediaPosition % (1000 * 60 * 60)) / (1000 * 60);
                int currentSec = (mediaPosition % (1000 * 60)) / 1000;
                timePosition.setText(String.format("%02d:%02d", currentMint, currentSec));
                timeTotal.setText(String.format("%02d:%02d", durationMint, durationSec));
            }
        }

    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper and
     * handleMessage runs on the UI thread.
     */
    Handler monitorHandler = new Handler() {
        public void handleMessage(Message message) {
            mediaPlayerMonitor();
        }
    };

    /**
     * Dims the button while it is held by setting a grey colour filter.
     */
    public class ButtonHighlighterOnTouchListener implements View.OnTouchListener {
        final ImageButton imageButton;

        public ButtonHighlighterOnTouchListener(final ImageButton imageButton) {
            this.imageButton = imageButton;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Alpha 155 of 255 gives a partly transparent grey over the icon while the finger
                // is down.
                imageButton.setColorFilter(Color.argb(155, 185, 185, 185));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Alpha 0 makes the filter invisible, so on release the icon looks as it did
                // before.
                imageButton.setColorFilter(Color.argb(0, 185, 185, 185));
            }

            // Returning false leaves the event unconsumed, so the button's normal press handling
            // and click listener still run.
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mp3Layout is non-null only when the online setup reached it, so offline screens never
        // get a banner ad.
        if (mp3Layout != null) {
            addBannerAd(context, mp3Layout);

        }

    }

    @Override
    protected void onDestroy() {
        // shutdown ends the scheduled monitor ticks. Nothing here stops or releases the static
        // mPlayer.
        super.onDestroy();
        if (myScheduledExecutorService != null)
            myScheduledExecutorService.shutdown();
    }

}
