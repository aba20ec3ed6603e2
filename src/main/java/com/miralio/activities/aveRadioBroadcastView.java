/*
 * Plays an internet radio stream from the screen model's broadcast link through one static
 * MediaPlayer that every instance of this screen shares, so playback can continue after the screen
 * is closed and reopened. onCreate checks connectivity, builds the cover, title and toolbar from
 * the loaded screen model, registers error and prepared listeners, and ties the volume buttons,
 * seek bar and hardware volume keys to the music stream. If nothing is already playing, it checks
 * the link with isPlayable, sets it as the data source and starts async preparation. For a .pls
 * link it first downloads the playlist and takes the first URL that getUrls and parseLine extract.
 * The static isPlayable flag, cleared at setup and on errors and set on prepare, decides what the
 * play button does.
 */
package com.miralio.activities;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class aveRadioBroadcastView extends AveActivity {

    private String[] formatList={"m3u8","m3u","mp4","3gp","m4a","aac","wav","ts","mid","flac","xmf","ogg","mp3","pls"};
    private AudioManager audioManager = null;
    private SeekBar volumeSeekbar = null;
    private ImageButton playButton;
    private ImageButton volumeUpButton;
    private ImageButton volumeMuteButton;
    private TextView radioTitle;
    /**
     * Static, so this one player outlives any single activity instance; every method here,
     * including the probe in isPlayable, stops and resets this same object.
     */
    public static MediaPlayer mPlayer = new MediaPlayer();
    public LinearLayout broadcastLayout;
    RelativeLayout videoBroadcastLayout;
    /**
     * Assigned by the .pls branch of onCreate and by PlayListParser, then read by getUrls, so one
     * of those must run before getUrls is called.
     */
    private BufferedReader reader;
    /**
     * True only after onPrepared has run; set false at the start of setup and by the error
     * listener, so the play button toggles playback only for a prepared stream.
     */
    private static boolean isPlayable=false;
    private MiraLioApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radio_broadcast_view);

        // Without a connection, the else branch at the end stops the shared player and disables
        // playback instead of building the screen.
        if (networkHelper.isConnected()) {

            progressView = new ProgressView(this);
            progressView.show();

            videoBroadcastLayout = (RelativeLayout) findViewById(R.id.video_broadcast_layout);

            app = ((MiraLioApplication) getApplication());
            // The screen model supplies the title, content text, background and broadcast link
            // used throughout onCreate.
            screenModel = getJSON(context);
            setToolbarTitle(getLocalizedTitle(aveRadioBroadcastView.this ,screenModel.getTitle()));

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            broadcastLayout = (LinearLayout) findViewById(R.id.broadcast_cover_layout);

            // With banner ads enabled, the cover layout gets a bottom margin of
            // getHeightForDevice(50); other margins are set to zero.
            if (app.getIsBannerAdEnabled()) {

                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) broadcastLayout.getLayoutParams();

                relativeParams.setMargins(0, 0, 0, getHeightForDevice(50));
                broadcastLayout.setLayoutParams(relativeParams);
            }

            setLinearBackground(this, broadcastLayout, screenModel);
            radioTitle = (TextView) findViewById(R.id.radio_broadcast_title);

            try {

                // Stats and the tracker view are sent only when Constants.MiraLio_Stage is false,
                // and the tracker call is skipped when the application has no tracker.
                if (!Constants.MiraLio_Stage) {
                    ScreenDisplayStats(this, getLocalizedTitle(aveRadioBroadcastView.this ,screenModel.getTitle()), getClass().getSimpleName());
                    if (app.getTracker() != null)
                        app.getTracker().sendView(getClass().getSimpleName() + " - " + getLocalizedTitle(aveRadioBroadcastView.this ,screenModel.getTitle()));
                }

                // Both an empty string and the literal text "null" hide the title; INVISIBLE keeps
                // its space in the layout. Selecting the view lets a marquee-ellipsized TextView
                // scroll.
                if (screenModel.getContentText().isEmpty() || screenModel.getContentText().equals("null"))
                    radioTitle.setVisibility(View.INVISIBLE);
                else {
                    setRadioTitleText(aveRadioBroadcastView.this, radioTitle, screenModel);
                    radioTitle.setVisibility(View.VISIBLE);
                    radioTitle.setSelected(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stopping and resetting returns the player to the idle state so a new data source can
            // be set on a later visit; returning false tells MediaPlayer the error was not
            // handled, which also triggers its completion callback.
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mPlayer, int arg1, int arg2) {

                    progressView.dismiss();
                    mPlayer.stop();
                    mPlayer.reset();
                    isPlayable = false;
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.device_not_supporting_this_format),
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            });

            // Playback starts automatically once prepareAsync finishes. playButton is assigned
            // after this registration, but the callback only runs asynchronously later, by which
            // time the field is set.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    progressView.dismiss();
                    mediaPlayer.start();

                    isPlayable = true;
                    playButton.setImageResource(R.drawable.stream_pause_128);
                }
            });

            playButton = (ImageButton) findViewById(R.id.radio_play);

            volumeSeekbar = (SeekBar) findViewById(R.id.volume_seek_bar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The seek bar range is 0 to the music stream's maximum index and starts at the
            // current index, so progress maps one-to-one to volume.
            volumeSeekbar.setMax(audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeUpButton = (ImageButton) findViewById(R.id.volume_up);
            volumeUpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Jumps straight to the maximum index rather than one step; the seek bar
                    // update then fires onProgressChanged, which sets the same volume again.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    volumeSeekbar
                            .setProgress(audioManager
                                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                }
            });

            volumeMuteButton = (ImageButton) findViewById(R.id.volume_mute);
            volumeMuteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Index 0 silences the music stream; the flag 0 shows no system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    volumeSeekbar.setProgress(0);
                }
            });

            // When the screen is reopened while the shared player is still playing, no preparation
            // follows, so the spinner is dismissed and the pause icon shown here.
            if (mPlayer.isPlaying()) {

                progressView.dismiss();
                playButton.setImageResource(R.drawable.stream_pause_128);
            }

            volumeSeekbar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        public void onStopTrackingTouch(SeekBar arg0) {
                        }

                        public void onStartTrackingTouch(SeekBar arg0) {
                        }

                        // Fires for user drags and for programmatic setProgress calls from the
                        // buttons and onKeyDown, so every volume path ends in this
                        // setStreamVolume.
                        public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                    progress, 0);
                        }
                    });

            playButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // A stream counts as playable only after onPrepared; before that, a press only
                    // resets the icon and shows the format toast.
                    if (isPlayable) {
                        if (mPlayer.isPlaying()) {

                            mPlayer.pause();
                            playButton
                                    .setImageResource(R.drawable.stream_play_128);
                        } else {

                            mPlayer.start();
                            playButton
                                    .setImageResource(R.drawable.stream_pause_128);
                        }
                    }
                    else {

                        progressView.dismiss();
                        playButton.setImageResource(R.drawable.stream_play_128);

                        Toast.makeText(getApplicationContext(),
                                getResources().getString(
                                        R.string.device_not_supporting_this_format),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Setup runs only when nothing is playing, so reopening the screen does not restart a
            // live stream. The stream set up here is not playable until it is prepared.
            if (!mPlayer.isPlaying()) {
                isPlayable = false;

                String radio_stream_url = screenModel.getRadioBroadcastLink();

                Uri streamUri = Uri.parse(radio_stream_url);

                String delims = "\\.";
                String[] extension = radio_stream_url.split(delims);

                try {

                    if (extension != null && extension[extension.length- 1].equals("pls")) {

                        // The playlist file is opened and read completely through the reader field
                        // by getUrls before the reader is closed.
                        URL fileUrl = new URL(radio_stream_url.trim());
                        URLConnection ucon = fileUrl.openConnection();
                        InputStream is = ucon.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(is));

                        List<String> playList = getUrls();
                        reader.close();

                        if (playList != null && !playList.isEmpty()) {
                            try {

                                mPlayer.stop();
                                mPlayer.reset();

                                // Only the first extracted URL is probed and used; any later
                                // entries are ignored.
                                if (isPlayable(Uri.parse(playList.get(0)))) {
                                    mPlayer.setDataSource(playList.get(0));
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    // prepareAsync returns at once; the prepared or error listener
                                    // finishes the setup.
                                    mPlayer.prepareAsync();

                                } else {

                                    progressView.dismiss();
                                    mPlayer.stop();
                                    mPlayer.reset();

                                    playButton.setClickable(false);

                                    Toast.makeText(
                                            getApplicationContext(),
                                            getResources().getString(
                                                    R.string.device_not_supporting_this_format),
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                            catch (IllegalArgumentException | IllegalStateException
                                    | IOException e) {
                                progressView.dismiss();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_stream_link), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    else {
                        // Each branch below sets the music stream type and the same URI on the
                        // freshly reset player.
                        if(isPlayable(streamUri)) {

                            mPlayer.stop();
                            mPlayer.reset();

                            if (mPlayer == null) {

                                mPlayer = new MediaPlayer();
                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mPlayer.setDataSource(aveRadioBroadcastView.this,
                                        streamUri);

                            } else if (mPlayer.isPlaying()) {

                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mPlayer.setDataSource(aveRadioBroadcastView.this,
                                        streamUri);


                            } else {

                                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mPlayer.setDataSource(aveRadioBroadcastView.this,
                                        streamUri);
                            }

                        } else {

                            progressView.dismiss();
                            mPlayer.stop();
                            mPlayer.reset();

                            playButton.setClickable(false);

                            Toast.makeText(
                                    getApplicationContext(),
                                    getResources().getString(
                                            R.string.please_check_your_stream_link),
                                    Toast.LENGTH_LONG).show();
                            // Returning here skips the prepareAsync below and leaves the play
                            // button disabled.
                            return;
                        }

                        // This runs after the playable branch, and the exception handler below
                        // catches a failure here.
                        mPlayer.prepareAsync();
                    }

                } catch (Exception e) {

                    progressView.dismiss();
                    mPlayer.stop();
                    mPlayer.reset();

                    playButton.setClickable(false);
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.please_check_your_stream_link),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {

            // progressView and playButton are only assigned in the connected branch, hence the
            // null checks. Stopping the shared player also halts a stream started on an earlier
            // visit.
            if (progressView != null)
                progressView.dismiss();
            mPlayer.stop();
            mPlayer.reset();

            if (playButton != null)
                playButton.setClickable(false);
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.please_check_your_internet_connection),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens mediaUrl and stores the reader for getUrls; a malformed URL or I/O failure is
     * swallowed and leaves the reader unchanged.
     */
    public void PlayListParser(String mediaUrl){

        try {
            URL fileUrl = new URL(mediaUrl.trim());
            URLConnection ucon = fileUrl.openConnection();
            InputStream is = ucon.getInputStream();

            reader = new BufferedReader(new InputStreamReader(is));
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
    }

    public List<String> getUrls() {

        LinkedList<String> urls = new LinkedList<>();
        String url = null;

        // A read error is logged and ends the reading with the URLs found so far
        while (true) {
            try {
                String line = reader.readLine();
                if (line == null) {
                    return urls;
                }
                url = parseLine(line);

                if (url != null && !url.equals("")) {
                    urls.add(url);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return urls;
            }
        }
    }

    /**
     * Probes a URI by setting it as the shared player's data source; the result is false only if
     * one of these calls throws. As a side effect, any current playback is stopped and the player
     * is left reset, so callers must set the data source again before preparing.
     */
    public boolean isPlayable(Uri streamUri) {

        boolean result = true;
        try {
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(aveRadioBroadcastView.this, streamUri);
            mPlayer.reset();
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    private String parseLine(String line) {

        String url = null;

        if (line != null) {
            String tmp = line.trim();
            int index = tmp.indexOf("http");

            if (index >= 0) {
                url = tmp.substring(index);
            } else {
                url = "";
            }
        }
        return url;
    }

    /**
     * The volume keys move the seek bar by one step, and its change listener applies the new
     * index. setProgress clamps to the bar's range, so Down at 0 stays at 0. Returning true
     * consumes the key, so the default volume handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume Up
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            volumeSeekbar = (SeekBar) findViewById(R.id.volume_seek_bar);
            int progress = volumeSeekbar.getProgress();
            volumeSeekbar.setProgress(progress + 1);

            return true;

            // Volume Down
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            volumeSeekbar = (SeekBar) findViewById(R.id.volume_seek_bar);
            int progress = volumeSeekbar.getProgress();
            volumeSeekbar.setProgress(progress - 1);

            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A banner is added on every resume, but only when videoBroadcastLayout was found, which
     * happens only in the connected branch of onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (videoBroadcastLayout != null)
            addBannerAd(context, videoBroadcastLayout);
    }

    /**
     * Uses screenModel for the title, so it must be called after onCreate has loaded the model.
     */
    public void setToolbarContext(){
        setToolbar((Toolbar) findViewById(R.id.toolbar_top));
        getSupportActionBar().setTitle(getLocalizedTitle(aveRadioBroadcastView.this ,screenModel.getTitle()));
    }


}
