/*
 * Picks a player from the address's host. A YouTube host loads the page in a WebView with
 * JavaScript and DOM storage enabled, and any other address goes to the VideoView with a media
 * controller. The progress bar hides once the page finishes loading or the media is prepared. A
 * missing or empty address, or a playback error, shows a toast and finishes the activity.
 * Subclasses supply another address by overriding getVideoUrl.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.miralio.preview.R;

/**
 * Plays the video of the "web_url" extra: a video file or stream in a VideoView, a YouTube page
 * in a WebView.
 */
public class VideoActivity extends AveActivity {

    private VideoView videoView;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);
        progressBar = (ProgressBar) findViewById(R.id.video_activity_progress);
        String url = getVideoUrl();
        // This check comes before any player is set up, so neither view is touched when the
        // address is missing.
        if (url == null || url.isEmpty()) {
            showErrorAndFinish();
            return;
        }

        if (isYoutubePage(url)) {
            WebView webView = (WebView) findViewById(R.id.video_activity_web);
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            webView.loadUrl(url);
        } else {
            videoView = (VideoView) findViewById(R.id.video_activity_video);
            videoView.setMediaController(new MediaController(this));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    // Playback starts only once the media is prepared, and the progress bar is
                    // hidden at the same moment.
                    videoView.start();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    showErrorAndFinish();
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call a completion listener.
                    return true;
                }
            });
            videoView.setVideoURI(Uri.parse(url));
        }
    }

    /**
     * The address to play: the "web_url" extra.
     */
    protected String getVideoUrl() {
        return getIntent().getStringExtra("web_url");
    }

    private boolean isYoutubePage(String url) {
        String host = Uri.parse(url).getHost();
        // An address without a scheme, such as "example.com/v.mp4", parses with a null host, so it
        // goes to the VideoView.
        return host != null && (host.endsWith("youtube.com") || host.endsWith("youtu.be"));
    }

    private void showErrorAndFinish() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_stream_link), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // videoView stays null on the WebView path and after an early finish, hence the check. A
        // paused video is not resumed here.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }
}
