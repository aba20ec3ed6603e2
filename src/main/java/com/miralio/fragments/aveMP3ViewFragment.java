/*
 * Shows a screen with an optional image, an optional text and a list of audio tracks taken from a
 * serialized ScreenModel, and plays the chosen track through one static MediaPlayer. onCreateView
 * binds the views and calls loadUi, which fills parallel title and URL arrays from the model's
 * table items, builds the RecyclerView adapter and wires list taps and the play, previous and next
 * buttons. Each track change starts a new background thread that replaces the player, prepares it
 * from the track URL and posts playerStart to the main thread; selectedItem and mediaPlayerState
 * are shared between those threads and the UI. A scheduled executor pings monitorHandler every 500
 * ms so mediaPlayerMonitor refreshes the seek bar and time labels on the main thread, and
 * onDestroyView shuts that executor down and releases the player.
 */
package com.miralio.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.activities.AveActivity;
import com.miralio.activities.aveMP3View;
import com.miralio.adapters.MP3ListAdapter;
import com.miralio.models.ScreenModel;
import com.miralio.models.TableItemsModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.views.ItemClickSupport;
import com.miralio.views.ScrollingTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Turns off lint's NewApi check for the whole class, so a call added here that needs a newer
 * platform level than the app's minimum raises no lint warning.
 */
@SuppressLint("NewApi")
public class aveMP3ViewFragment extends BaseFragment {

    /**
     * Keys of the per-track HashMaps in mp3List that MP3ListAdapter receives; each map holds one
     * track's title and file URL under these two keys.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_FILE_URL = "fileURL";
    /**
     * Set by loadUi from the "screenModel" argument. Because it is static, all instances of this
     * fragment share it, and the most recent load replaces it for every one of them.
     */
    public static ScreenModel screenModel = null;
    /**
     * Shown code assigns only Idle, Started, Paused and Stopped, and starts as null. playerStart
     * reads it to decide whether the "now playing" text and slide animation must be refreshed for
     * a newly loaded track.
     */
    MP_State mediaPlayerState;
    /**
     * One player shared by all instances, because the field is static. onCreateView assigns a
     * fresh one, and every track change swaps in a new instance from a background thread, so code
     * holding an old reference can end up with a released player.
     */
    public static MediaPlayer mPlayer = null;
    public SeekBar seekBar;
    public ImageButton playButton, backwardButton,
            forwardButton, pauseButton;
    /**
     * Shown only when the model has a main image; loadUi gives it the device-scaled 150 width.
     */
    ImageView imgView;
    /**
     * Shown only when the model's content text is non-empty.
     */
    TextView textView;
    /**
     * Becomes true in loadUi once the model has at least one table item. While it is false, the
     * play, previous and next buttons only show the empty-list toast.
     */
    public boolean hasItem = false;
    public TextView timeTotal = null;
    public TextView timePosition = null;
    /**
     * Index into mp3TitleList and mp3FileUrlList of the loaded track; -1 means nothing is loaded.
     * trackFailed puts it back to -1, and the play, previous and next handlers use -1 to mean that
     * track 0 must be loaded first.
     */
    public int selectedItem = -1;
    /**
     * Slide animation for the "now playing" label, loaded from R.anim.right_to_left. The listener
     * built in loadUi restarts it whenever it ends or repeats, so it keeps cycling.
     */
    public Animation animLeftSlide;
    /**
     * Label that shows the now_playing string followed by the current track title.
     */
    private ScrollingTextView nowPlaying = null;
    /**
     * The model's table items; loadUi copies each one's title and URL into the arrays and rows
     * below.
     */
    public ArrayList<TableItemsModel> jsonArray;
    private View view;
    RelativeLayout mp3CoverLayout,mp3AdLayout;
    private RelativeLayout mp3Layout;
    private RecyclerView list;
    private MP3ListAdapter adapter;
    private SharedPreferences.Editor editor;
    private SharedPreferences mPreferences;
    /**
     * Created in loadUi with one thread, driving the 500 ms monitor ticks; onDestroyView shuts it
     * down.
     */
    private ScheduledExecutorService myScheduledExecutorService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.mp3_list, container, false);
        final Toolbar toolbarTop = (Toolbar) view.findViewById(R.id.toolbar_top);
        // Replaces the static player on each view creation; onDestroyView released the previous
        // one, so a new instance is needed before any track can load.
        mPlayer = new MediaPlayer();
        // Hides the shared progress view in case a load from an earlier view left it showing.
        progressView.dismiss();
        animLeftSlide = AnimationUtils.loadAnimation(getActivity(),
                R.anim.right_to_left);
        // The listener handed over here is whatever animationSlideOutRightListener holds at this
        // moment; loadUi assigns that field further down.
        animLeftSlide.setAnimationListener(animationSlideOutRightListener);
        mp3AdLayout = (RelativeLayout)view.findViewById(R.id.mp3_ad_layout);
        mp3Layout = (RelativeLayout) view.findViewById(R.id.mp3_layout);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        timeTotal = (TextView) view.findViewById(R.id.mp3_total_time_text);
        timePosition = (TextView) view.findViewById(R.id.mp3_timer_text);
        mp3CoverLayout = (RelativeLayout) view.findViewById(R.id.mp3_cover_layout);
        backwardButton = (ImageButton) view.findViewById(R.id.button_previous);
        forwardButton = (ImageButton) view.findViewById(R.id.button_forward);
        nowPlaying = (ScrollingTextView) view.findViewById(R.id.mp3_play_text);
        playButton = (ImageButton) view.findViewById(R.id.button_play);
        imgView = (ImageView) view.findViewById(R.id.mp3_img);
        textView = (TextView) view.findViewById(R.id.mp3_text);
        list = (RecyclerView) view.findViewById(R.id.mp3_list);
        // Any error while hiding the top toolbar is swallowed, so the rest of the screen still
        // loads.
        try {
            hideToolbar(toolbarTop);
        } catch (Exception e) {
        }
        // loadUi expects the arguments Bundle to hold a serialized ScreenModel under
        // "screenModel".
        loadUi(getArguments());
        return view;
    }

    /**
     * Toggles playback of a player that is already prepared: pauses it when playing, starts it
     * otherwise, and swaps the play button icon to match. It needs both a player and a selected
     * track; otherwise it only shows the common_error toast. The loader threads always call it
     * through runOnUiThread after prepare() returns.
     */
    private void playerStart() {
        if (mPlayer != null && selectedItem >= 0) {
            // The label is rewritten and the slide restarted only for a freshly loaded track,
            // whose state is null, Idle or Stopped. Example: a list tap sets Idle, so the first
            // call writes the title and starts the slide, then start() sets Started; the next
            // press finds Started and only pauses.
            if (mediaPlayerState != MP_State.Paused && mediaPlayerState != MP_State.Started) {
                nowPlaying.setText(getResources().getString(R.string.now_playing)
                        + mp3TitleList[selectedItem]);
                nowPlaying.setSelected(true);
                nowPlaying.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                nowPlaying.setSingleLine(true);
                nowPlaying.requestFocus();
                nowPlaying.startAnimation(animLeftSlide);
            }
            // Pausing keeps the position, so the next call resumes from there instead of reloading
            // the track.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mediaPlayerState = MP_State.Paused;
                nowPlaying.setSelected(true);
                playButton.setImageResource(R.drawable.play);
            } else {
                mPlayer.start();
                mediaPlayerState = MP_State.Started;
                playButton.setImageResource(R.drawable.pause);
            }
        } else {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.common_error),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs on the main thread for each monitor tick. With no player both labels show "--:--"; with
     * a paused player nothing changes, so the labels and seek bar keep their last values. Only a
     * playing player updates them.
     */
    private void mediaPlayerMonitor() {
        if (mPlayer == null) {
            timeTotal.setText("--:--");
            timePosition.setText("--:--");
        } else if (mPlayer.isPlaying()) {
            if (nowPlaying != null) {
                nowPlaying.setSelected(false);
            }
            // Both values are in milliseconds. The seek bar therefore uses millisecond units,
            // which lets the seek bar touch listener pass its progress straight to seekTo.
            int mediaDuration = mPlayer.getDuration();
            int mediaPosition = mPlayer.getCurrentPosition();
            seekBar.setMax(mediaDuration);
            seekBar.setProgress(mediaPosition);
            // Hours are dropped by the modulo and only minutes and seconds are shown. Example:
            // 225500 ms gives 3 minutes and 45 seconds, "03:45"; 3725000 ms (1 h 2 min 5 s) gives
            // 125000 after the modulo, so "02:05".
            int durationMint = (mediaDuration % (1000 * 60 * 60))
                    / (1000 * 60);
            // Seconds are what is left within the current minute: 225500 % 3600000 % 60000 =
            // 45500, and 45500 / 1000 = 45.
            int durationSec = ((mediaDuration % (1000 * 60 * 60)) % (1000 * 60) / 1000);
            int currentMint = (mediaPosition % (1000 * 60 * 60)) / (1000 * 60);
            int currentSec = ((mediaPosition % (1000 * 60 * 60)) % (1000 * 60) / 1000);
            // %02d pads to two digits, so 3 minutes and 5 seconds shows as "03:05".
            timePosition.setText(String.format("%02d" + ":" + "%02d",
                    currentMint, currentSec));
            timeTotal.setText(String.format("%02d" + ":" + "%02d",
                    durationMint, durationSec));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mp3Layout is only set in onCreateView, so the check avoids adding the banner before the
        // view exists; the ad is re-added on every resume.
        if (mp3Layout != null)
            ((AveActivity) getActivity()).addBannerAd(getActivity(), mp3Layout);
    }

    /**
     * Builds the whole screen from the Bundle, but only while networkHelper reports a connection;
     * otherwise it shows the check-connection toast instead. The slide listener and the 500 ms
     * monitor at the end are set up in both cases. Everything from reading the model to filling
     * the track arrays sits in one try, so an exception there is logged and the remaining steps of
     * that block are skipped, while the adapter is still built from whatever mp3List holds.
     */
    public void loadUi(Bundle bundle) {
        if (networkHelper.isConnected()) {
            try {
                // A missing Bundle or key makes this throw or leave screenModel null; either way
                // the failure ends up in the catch below.
                screenModel = (ScreenModel) (bundle.getSerializable("screenModel"));
                // With the stage flag set, the screen gets a refresh button and no stats, tracker
                // view or ad margin; otherwise it reports the screen to stats and the tracker and
                // makes room for a banner.
                if (Constants.MiraLio_Stage) {
                    ((AveActivity) getActivity()).setRelativeLayoutRefreshButton(getActivity(), mp3Layout, getActivity().getIntent(),
                            getActivity());
                } else {
                    ((AveActivity) getActivity()).ScreenDisplayStats(getActivity(), ((AveActivity) getActivity()).getLocalizedTitle(
                            getActivity(), screenModel.getTitle()), aveMP3View.class.getSimpleName());
                    // The tracker is optional; when present it receives the class's simple name
                    // joined by " - " to the localized screen title.
                    if (app.getTracker() != null)
                        app.getTracker().sendView(aveMP3View.class.getSimpleName() + " - " +
                                ((AveActivity) getActivity()).getLocalizedTitle(getActivity(), screenModel.getTitle()));
                    // With banner ads enabled, the ad layout gets a bottom margin of
                    // getHeightForDevice(50) so that it sits clear of the banner.
                    if (MiraLioApplication.getIsBannerAdEnabled()) {
                        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mp3AdLayout.getLayoutParams();
                        relativeParams.setMargins(0, 0, 0, (((AveActivity) getActivity()).getHeightForDevice(50)));
                        mp3AdLayout.setLayoutParams(relativeParams);
                    }
                }
                ((AveActivity) getActivity()).setRelativeBackground(getActivity(), mp3Layout, screenModel);
                // LAYOUTS
                if (selectedItem >= 0) {
                    nowPlaying.setText(getResources().getString(R.string.now_playing)
                            + mp3TitleList[selectedItem]);
                    nowPlaying.setSelected(true);
                }

                // Setting height on the existing LayoutParams in place does not trigger a new
                // layout by itself, so requestLayout is called right after.
                mp3CoverLayout.getLayoutParams().height = ((AveActivity) getActivity()).getHeightForDevice(150);
                mp3CoverLayout.requestLayout();

                // Keeps the button icon in step with a player that is already playing; otherwise
                // the layout's default icon stays.
                if (mPlayer.isPlaying()) {
                    playButton.setImageResource(R.drawable.pause);
                }
                // The highlighter only tints the button and returns false, so the click listener
                // set below still fires.
                playButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playButton));
                // The image gets a device-scaled width of 150 while keeping its current height,
                // with side margins taken from its own padding. The height that setMainImage
                // returns is added to totalHeight, which later decides whether the list may
                // scroll.
                if (screenModel.getMainImageName() != null) {
                    RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(((AveActivity) getActivity()).getHeightForDevice(150),
                            imgView.getLayoutParams().height);
                    rp.setMargins(imgView.getPaddingLeft(), 0, imgView.getPaddingRight(), 0);
                    imgView.setLayoutParams(rp);
                    totalHeight += ((AveActivity) getActivity()).setMainImage(getActivity(), imgView, screenModel);
                    imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imgView.setVisibility(View.VISIBLE);
                } else {
                    imgView.setVisibility(View.GONE);
                }

                // Shows the text view only for non-empty content and adds its reported height to
                // totalHeight.
                if (!screenModel.getContentText().isEmpty()) {
                    totalHeight += (((AveActivity) getActivity()).setMainTextView(getActivity(), textView, screenModel));
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }

                jsonArray = screenModel.getTableItems();
                // With zero items hasItem keeps its value, the arrays get length 0, and the
                // buttons keep showing the empty-list toast.
                if (jsonArray.size() > 0) {
                    hasItem = true;
                }
                // Index i in mp3TitleList, mp3FileUrlList and mp3List always describes the same
                // table item, so selectedItem and adapter positions can index all three.
                mp3TitleList = new String[jsonArray.size()];
                mp3FileUrlList = new String[jsonArray.size()];
                // Cleared first so that a repeated load does not append duplicate rows to the list
                // the adapter shows.
                mp3List.clear();
                for (int i = 0; i < jsonArray.size(); i++) {
                    TableItemsModel jsonObject = jsonArray.get(i);
                    mp3TitleList[i] = jsonObject.getTitle();
                    mp3FileUrlList[i] = jsonObject.getFileURL();
                    String title = jsonObject.getTitle();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(KEY_TITLE, title);
                    map.put(KEY_FILE_URL, mp3FileUrlList[i]);
                    mp3List.add(map);
                }
            } catch (Exception e1) {
                Log.d("aveMainListView", String.valueOf(e1.getLocalizedMessage()));
            }
            // The adapter receives the same mp3List object, so its rows are the maps built above,
            // keyed by KEY_TITLE and KEY_FILE_URL.
            adapter = new MP3ListAdapter(getActivity(), mp3List, screenModel, getActivity());
            list.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            list.setLayoutManager(layoutManager);
            // Dividers follow the layout manager's orientation and are drawn with the line_drawer
            // drawable.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(list.getContext(),
                    layoutManager.getOrientation());
            dividerItemDecoration.setDrawable(this.getResources().getDrawable(R.drawable.line_drawer));
            list.addItemDecoration(dividerItemDecoration);
            list.setVisibility(View.VISIBLE);
            // The list keeps its width but gets a fixed, device-scaled height of 250.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(list.getLayoutParams().width
                    , ((AveActivity) getActivity()).getHeightForDevice(250));
            list.setLayoutParams(params);
            // The tapped adapter position is used directly as the index into the track arrays.
            ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                    // Idle makes playerStart rewrite the "now playing" label for the newly tapped
                    // track.
                    mediaPlayerState = MP_State.Idle;
                    // The progress view is shown only when the tapped track has a URL; a track
                    // without one disables the tapped row. The loader thread starts in both cases.
                    if (mp3FileUrlList[position] != null) {
                        progressView.show();
                        progressView.setCancelableOnCancel();
                    } else {
                        v.setEnabled(false);
                    }
                    // prepare() is synchronous and blocks until the source is ready, which for a
                    // remote URL can take a while. It therefore runs off the main thread, and only
                    // playerStart is posted back to the UI.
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
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // selectedItem changes only after prepare() succeeds;
                                            // a failed load clears it (see trackFailed).
                                            selectedItem = position;
                                            playerStart();
                                        }
                                    });
                                    seekBar.setMax(mPlayer.getDuration());
                                } else if (mPlayer.isPlaying()) {
                                    mPlayer.stop();
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    // Each new track gets a new MediaPlayer; the previous instance
                                    // is stopped and released.
                                    mPlayer.release();
                                    mPlayer = new MediaPlayer();
                                    mPlayer.setDataSource(fileUrl);
                                    mPlayer.setLooping(false);
                                    mPlayer.prepare();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectedItem = position;
                                            playerStart();
                                        }
                                    });
                                    seekBar.setMax(mPlayer.getDuration());
                                } else {
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    mPlayer.release();
                                    mPlayer = new MediaPlayer();
                                    mPlayer.setDataSource(fileUrl);
                                    mPlayer.setLooping(false);
                                    mPlayer.prepare();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectedItem = position;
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
                                trackFailed();
                            } finally {
                                // Runs on every outcome, so the progress view shown before the
                                // thread started is hidden whether the load succeeded or failed.
                                if (progressView != null) {
                                    progressView.dismiss();
                                }
                            }
                        }
                    };
                    myThread.start();
                }
            });

            playButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Without items the button only shows a toast and never touches the player.
                    if (!hasItem) {
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.empty_mp3_list),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Once a track is selected, the button just toggles play and pause on the
                        // prepared player.
                        if (selectedItem >= 0) {
                            playerStart();
                        } else {
                            // First press with nothing selected always loads track 0. Example: on
                            // a fresh screen selectedItem is -1, so track 0's URL is loaded and
                            // then started.
                            selectedItem = 0;
                            if (mp3FileUrlList[selectedItem] != null) {
                                progressView.show();
                                progressView.setCancelableOnCancel();
                            } else {
                                v.setEnabled(false);
                            }
                            Thread myThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Reads selectedItem on the loader thread; it was set to 0
                                        // on the main thread before the thread started.
                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer == null) {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });
                                            seekBar.setMax(mPlayer.getDuration());
                                        } else if (mPlayer.isPlaying()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });
                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.release();
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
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
                                        trackFailed();
                                    } finally {
                                        if (progressView != null) {
                                            progressView.dismiss();
                                        }
                                    }
                                }
                            };
                            myThread.start();
                        }
                    }
                }
            });

            backwardButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (!hasItem) {
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.empty_mp3_list),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Needs a player and a selection inside the arrays. A missing selection is
                        // handled by the next branch, and every other case falls through to
                        // playerStart.
                        if (mPlayer != null && selectedItem >= 0 && selectedItem < mp3TitleList.length) {
                            // The index moves back only while a track is playing, wrapping from
                            // the first track to the last. Example: with 5 tracks, 0 becomes 4 and
                            // 3 becomes 2. A paused track keeps its index, and that same track is
                            // reloaded from its start.
                            if (mPlayer.isPlaying()) {
                                mPlayer.stop();
                                // Stopped makes playerStart rewrite the "now playing" label once
                                // the previous track is prepared.
                                mediaPlayerState = MP_State.Stopped;
                                if (selectedItem == 0) {
                                    selectedItem = mp3TitleList.length - 1;
                                } else {
                                    selectedItem--;
                                }
                            }
                            // Same progress and disable handling as a list tap, applied to the
                            // track the index now points at.
                            if (mp3FileUrlList[selectedItem] != null) {
                                progressView.show();
                                progressView.setCancelableOnCancel();
                            } else {
                                v.setEnabled(false);
                            }
                            Thread myThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The thread reads selectedItem when it runs, so it loads
                                        // whatever the index holds at that moment.
                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer == null) {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });
                                            seekBar.setMax(mPlayer.getDuration());
                                        } else if (mPlayer.isPlaying()) {
                                            mPlayer.stop();
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.release();
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });
                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            // Releases the current player and prepares a new one
                                            // from the selected URL; playerStart then starts it.
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.release();
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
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
                                        trackFailed();
                                    } finally {
                                        if (progressView != null) {
                                            progressView.dismiss();
                                        }
                                    }
                                }
                            };
                            myThread.start();
                        } else if (mPlayer != null && selectedItem < 0) {
                            selectedItem = 0;
                            if (mp3FileUrlList[selectedItem] != null) {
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
                                        // A player that is still playing is only toggled, which
                                        // pauses it; otherwise the player is replaced with track 0
                                        // below.
                                        if (mPlayer.isPlaying()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });
                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.release();
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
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
                                        trackFailed();
                                    } finally {
                                        if (progressView != null) {
                                            progressView.dismiss();
                                        }
                                    }
                                }
                            };
                            myThread.start();
                        } else {
                            // Reached when there is no player or the index lies outside the
                            // arrays; with no player, playerStart only shows the common error
                            // toast.
                            playerStart();
                        }
                    }
                }
            });

            forwardButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (!hasItem) {
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.empty_mp3_list),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Mirror of the previous-button handler, stepping forward instead.
                        if (mPlayer != null && selectedItem >= 0 && selectedItem < mp3TitleList.length) {
                            if (mPlayer.isPlaying()) {
                                mPlayer.stop();
                                mediaPlayerState = MP_State.Stopped;
                                // Wraps from the last track back to the first. Example: with 5
                                // tracks, 4 becomes 0 and 2 becomes 3. As with previous, a paused
                                // track keeps its index and is reloaded.
                                if (selectedItem == mp3TitleList.length - 1) {
                                    selectedItem = 0;
                                } else {
                                    selectedItem++;
                                }
                            }
                            if (mp3FileUrlList[selectedItem] != null) {
                                progressView.show();
                                progressView.setCancelableOnCancel();
                            } else {
                                v.setEnabled(false);
                            }
                            Thread myThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Reads the index chosen on the main thread just before
                                        // the thread started.
                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer == null) {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });
                                            seekBar.setMax(mPlayer.getDuration());
                                        } else if (mPlayer.isPlaying()) {
                                            mPlayer.stop();
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.release();
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });
                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            // Same replace-and-prepare step as the other handlers,
                                            // using the track after the previous selection.
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.release();
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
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
                                        trackFailed();
                                    } finally {
                                        if (progressView != null) {
                                            progressView.dismiss();
                                        }
                                    }
                                }
                            };
                            myThread.start();
                        } else if (mPlayer != null && selectedItem < 0) {
                            selectedItem = 0;
                            if (mp3FileUrlList[selectedItem] != null) {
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
                                        // A playing player is only paused through playerStart;
                                        // otherwise track 0 is prepared in a new player.
                                        if (mPlayer.isPlaying()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });
                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.release();
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(false);
                                            mPlayer.prepare();
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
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
                                        trackFailed();
                                    } finally {
                                        if (progressView != null) {
                                            progressView.dismiss();
                                        }
                                    }
                                }
                            };
                            myThread.start();
                        } else {
                            // Without a player this only shows the common error toast through
                            // playerStart.
                            playerStart();
                        }
                    }

                }
            });

            // Every touch event on the seek bar seeks to its current progress. Since the max is
            // the duration in milliseconds, progress is a position in milliseconds. Returning
            // false lets the SeekBar handle the touch itself and move its thumb.
            seekBar.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    SeekBar s = (SeekBar) v;
                    mPlayer.seekTo(s.getProgress());
                    return false;
                }
            });

            // When the content fits on screen, swallow move events so the list does not scroll
            if (app.getTabActive()) {
                // With tabs showing, the tab bar height counts toward the content. Example:
                // totalHeight 600 plus tab height 100 is 700, below a device height of 1280, so
                // list drags are blocked.
                if (totalHeight + app.getTabHeight() < ((AveActivity) getActivity()).getDeviceHeight()) {

                    list.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Consuming only ACTION_MOVE stops the drag from scrolling the list,
                            // while the down and up events still reach it, so taps still select
                            // tracks.
                            return event.getAction() == MotionEvent.ACTION_MOVE;
                        }
                    });
                }
            } else {
                // Without tabs, only the summed image and text heights are compared with the
                // device height.
                if (totalHeight < ((AveActivity) getActivity()).getDeviceHeight()) {
                    list.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return event.getAction() == MotionEvent.ACTION_MOVE;
                        }
                    });
                }
            }
        } else {
            // Uses the application context for the toast, so the message does not depend on the
            // activity's lifetime.
            Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.please_check_your_internet_connection),
                    Toast.LENGTH_LONG).show();
        }

        // Restarting the animation from both end and repeat keeps the "now playing" label sliding
        // continuously; nothing is done on start.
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

        // Refreshes the seek bar and time labels on the main thread every 500 ms
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The executor thread only posts an empty message. monitorHandler runs on the main looper,
        // so mediaPlayerMonitor can update the views there, because views may only be changed on
        // the main thread.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * State names for the player. This class assigns only Idle, Started, Paused and Stopped, and
     * playerStart tests only Paused and Started.
     */
    enum MP_State {Idle, Initialized, Prepared, Started, Paused, Stopped, PlaybackCompleted, End, Error, Preparing}

    /**
     * Rebuilt by loadUi, with one entry per table item; the same index in both arrays refers to
     * the same track.
     */
    public String[] mp3TitleList;
    public String[] mp3FileUrlList;
    /**
     * Rows handed to MP3ListAdapter, one map per track, cleared and refilled on each load.
     */
    ArrayList<HashMap<String, String>> mp3List = new ArrayList<HashMap<String, String>>();
    /**
     * Built at the end of loadUi; restarts animLeftSlide on the "now playing" label.
     */
    public Animation.AnimationListener animationSlideOutRightListener;
    public int[] screenIdList;
    public String[] screenTypeList;
    /**
     * Sum of the heights that setMainImage and setMainTextView return; loadUi compares it with the
     * device height to decide whether list drags are blocked.
     */
    int totalHeight = 0;

    /**
     * Stops the 500 ms ticker and releases the player when the view goes; onCreateView makes both
     * again. The static mPlayer reference stays non-null after release.
     */
    @Override
    public void onDestroyView() {
        // Shutting down prevents further ticks from being scheduled, so the monitor stops touching
        // views once they are gone.
        if (myScheduledExecutorService != null) {
            myScheduledExecutorService.shutdown();
        }
        // A playing player is stopped before release; any exception from the player is ignored so
        // that super.onDestroyView still runs.
        try {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
            }
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    /**
     * Tells the user a track could not be loaded and clears the selection, so the next play or skip
     * loads a track again instead of starting the unprepared player.
     */
    private void trackFailed() {
        // Called from the loader threads, so both the selection reset and the toast are posted to
        // the main thread, the same thread where a successful load sets selectedItem.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectedItem = -1;
                Toast.makeText(getActivity(), getResources().getString(R.string.please_check_your_stream_link),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Bound to the main looper, so each message from the executor thread runs one
     * mediaPlayerMonitor call on the UI thread.
     */
    Handler monitorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mediaPlayerMonitor();
        }
    };

    /**
     * Gives an ImageButton press feedback by tinting it while a finger is down; loadUi attaches it
     * to the play button.
     */
    public class ButtonHighlighterOnTouchListener implements View.OnTouchListener {

        /**
         * The button to tint, set once in the constructor.
         */
        final ImageButton imageButton;

        public ButtonHighlighterOnTouchListener(final ImageButton imageButton) {
            this.imageButton = imageButton;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            // Only ACTION_DOWN and ACTION_UP change the tint; all other actions leave it as it is.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // Overlays a semi-transparent grey (alpha 155 of 255) on the image while it is
                // pressed.
                imageButton.setColorFilter(Color.argb(155, 185, 185, 185));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Alpha 0 makes the same grey fully transparent, so the button looks normal again
                // after release.
                imageButton.setColorFilter(Color.argb(0, 185, 185, 185));
            }
            // Returning false leaves the event unconsumed, so the button's own click handling
            // still runs.
            return false;
        }
    }
}
