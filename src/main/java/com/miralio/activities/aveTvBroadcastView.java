/*
 * Plays a TV broadcast stream in a VideoView, using the link from the screen model that onCreate
 * loads when the network is up. onCreate wires every listener first, then loads the model, parses
 * the link into streamUri and sets the orientation or play button. Playback itself only begins
 * when the video view is touched, which toggles between stopping the stream and starting it from
 * streamUri. The play button instead hands the same screen model to a full-screen activity. A
 * playback error or missing network shows a message and closes the activity.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.miralio.MiraLioApplication;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;

public class aveTvBroadcastView extends AveActivity {
	VideoView mVideoView;
	public Uri streamUri;
	private ImageButton playButton;
	private ProgressBar spinnerView;
	private MiraLioApplication app;
	private String[] formatList={"m3u8","mp4","3gp","mkv"};
	@SuppressWarnings("static-access")
	@SuppressLint({ "NewApi", "ResourceAsColor" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_broadcast_view);
		// The progress view starts hidden; the play button shows it, and the prepared and error
		// listeners dismiss it.
		progressView = new ProgressView(this);
		app = (MiraLioApplication) getApplication();
		progressView.dismiss();
		mVideoView = (VideoView) findViewById(R.id.video_broadcast_view);
		spinnerView = (ProgressBar) findViewById(R.id.my_spinner);
		playButton=(ImageButton) findViewById(R.id.play_tv);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressView.show();
				Class<?> act;
				try {
					// The full-screen activity class is looked up by name under the package prefix
					// in Constants; if no such class exists the stack trace is printed and nothing
					// is started.
					act = Class.forName(Constants.Miralio_Preferences_PackageName_Activities+".aveFullScreenVideo");
					Intent fullScreenIntent = new Intent(aveTvBroadcastView.this,act);
					fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					fullScreenIntent.putExtra("screenModel", screenModel);
					context.startActivity(fullScreenIntent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mp.stop();
				progressView.dismiss();
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.please_check_your_stream_link), Toast.LENGTH_LONG).show();
				finish();
				// Returning false tells MediaPlayer the error was not handled, so a completion
				// listener, if one is set, is also called while the activity is finishing.
				return false;
			}
		});
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN toggles playback: a playing stream is stopped and the play button
				// shown again; otherwise the button is hidden, the spinner shown, and streamUri
				// set and started, with the spinner staying until onPrepared hides it.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mVideoView.requestFocus();          
					if (mVideoView.isPlaying()) {
						mVideoView.stopPlayback();						
						playButton.setVisibility(View.VISIBLE);
					} else {
						playButton.setVisibility(View.GONE);
						spinnerView.setVisibility(View.VISIBLE);
						mVideoView.setVideoURI(streamUri);
						mVideoView.start();						
					}
					break;
				case MotionEvent.ACTION_UP:
					// Up and move are left unconsumed; every other action, down included, reaches
					// the final return true.
					return false;
				case MotionEvent.ACTION_MOVE:
					return false;
				}
				return true;
			}
		});
		if (networkHelper.isConnected()) {
			screenModel = getJSON(context);
			if (!Constants.MiraLio_Stage) {
				ScreenDisplayStats(this, getLocalizedTitle(this,screenModel.getTitle()), this.getClass().getSimpleName());

				if (app.getTracker() != null) {
					app.getTracker().sendView(this.getClass().getSimpleName() + " - " + getLocalizedTitle(this,screenModel.getTitle()));
				}
			}
			final String video_url = screenModel.getTvBroadcastLink();
				// streamUri is set only on this path; the touch listener reads it when it starts
				// playback.
				streamUri = Uri.parse(video_url);
			String[] parts = video_url.split("\\."); // escape .
				Boolean value =false;
			try {					
				mVideoView.requestFocus();
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						progressView.dismiss();
						spinnerView.setVisibility(View.GONE);
					}
				});
				// Outside the tab menu the activity turns landscape and the play button can't be
				// clicked; inside it the button is shown so the user can open full screen.
				if (!app.getIsTabMenu()){	
					playButton.setClickable(false);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else
					playButton.setVisibility(View.VISIBLE);
			} catch (final Exception e1) {
				progressView.dismiss();
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.please_check_your_stream_link), Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			progressView.dismiss();
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	public boolean isPlayable(Uri uri) {
	    try {
	        // MediaPlayer.create returns null when it can't prepare the uri, so release then
	        // throws and the catch returns false; a created player is released at once, so the
	        // call only probes the stream.
	        MediaPlayer mp = MediaPlayer.create(aveTvBroadcastView.this, uri);	
	        mp.release();
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
}
