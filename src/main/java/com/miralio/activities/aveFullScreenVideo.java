package com.miralio.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.miralio.models.ScreenModel;
import com.miralio.preview.R;

/**
 * Plays the TV broadcast of the "screenModel" extra (its tvBroadcastLink) over the whole screen.
 */
public class aveFullScreenVideo extends AveActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_video);
        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.full_screen_video_progress);
        videoView = (VideoView) findViewById(R.id.full_screen_video_view);
        if (screenModel == null || screenModel.getTvBroadcastLink() == null) {
            showErrorAndFinish();
            return;
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showErrorAndFinish();
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(screenModel.getTvBroadcastLink().trim()));
    }

    private void showErrorAndFinish() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_stream_link), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }
}
