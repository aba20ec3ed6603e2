/*
 * Builds a form screen inside a scroll view from the ScreenModel in the intent: an optional main
 * image, optional text, and form fields that Forms generates from the table items. Once the
 * content is laid out, an online device either gets a refresh button (stage build) or reports
 * display stats and a tracker view. With banner ads enabled, the scroll view also gets bottom
 * space for the banner. Any exception in that online step is logged, and the screen stays shown.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miralio.MiraLioApplication;
import com.miralio.helpers.NetworkHelper;
import com.miralio.layouts.Forms;
import com.miralio.models.ScreenModel;
import com.miralio.models.TableItemsModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;

import java.util.ArrayList;

import org.json.JSONArray;

public class aveFormView extends AveActivity {

	public JSONArray jsonArray;
	public ProgressView progressView;
	private RelativeLayout formLayout = null;
	private MiraLioApplication app;
	private NetworkHelper networkHelper = new NetworkHelper(this);

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressView = new ProgressView(this);
		setContentView(R.layout.form);

		final ScrollView formScroll = (ScrollView) findViewById(R.id.form_scroll_text);
		formLayout = (RelativeLayout) findViewById(R.id.form_layout);

		progressView.dismiss();

		this.app = (MiraLioApplication) getApplication();

		screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
		setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));
		setRelativeBackground(this, formLayout, screenModel);

		// The image view is shown only when the model names a main image. Its margins are 10, 5
		// and 10 units on the left, top and right, with none at the bottom.
		if (screenModel.getMainImageName() != null) {
			ImageView imgView = (ImageView) findViewById(R.id.form_img);
			// The params are copied from the layout's existing ones, so only the margins change.
			// They are applied after setMainImage has loaded the picture.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgView.getLayoutParams());
			lp.setMargins(getHeightForDevice(10), getHeightForDevice(5), getHeightForDevice(10), 0);

			setMainImage(this, imgView, screenModel);

			imgView.setLayoutParams(lp);
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setVisibility(View.VISIBLE);
		}

		TextView textView = (TextView) findViewById(R.id.form_text);
		// getContentText must not be null. Empty text hides the view with INVISIBLE, which keeps
		// its layout space instead of collapsing it.
		if (!screenModel.getContentText().isEmpty()) {
			setMainTextView(this, textView, screenModel);

			textView.setVisibility(View.VISIBLE);
		}else{
			textView.setVisibility(View.INVISIBLE);
		}


		ArrayList<TableItemsModel> tableItems = screenModel.getTableItems();

		// getTableItems must not be null; an empty list adds no form view at all.
		if (tableItems.size() > 0) {
			LinearLayout form = (LinearLayout) findViewById(R.id.form_widget);
			Forms formItem = new Forms(this, this);
			View item = formItem.generateForm(tableItems, screenModel);
			form.addView(item);
		}

		if (networkHelper.isConnected()) {
			// Stats, tracker and layout changes are wrapped so that a failure among them only gets
			// logged and does not stop the screen.
			try {
				if (Constants.MiraLio_Stage) {
					setRelativeLayoutRefreshButton(context, formLayout, getIntent(), this);
				} else {
					ScreenDisplayStats(this, getLocalizedTitle(this, screenModel.getTitle()), this.getClass().getSimpleName());
					if (app.getTracker() != null) {
						app.getTracker().sendView(this.getClass().getSimpleName() + " - " + getLocalizedTitle(this, screenModel.getTitle()));
					}
				}

				// Sits outside the stage check, so here the banner margin applies to stage builds
				// as well, unlike in the custom screen activity.
				if (app.getIsBannerAdEnabled()) {
					RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) formScroll.getLayoutParams();
					relativeParams.setMargins(0, 0, 0, getHeightForDevice(50));
					formScroll.setLayoutParams(relativeParams);  // causes layout update
				}
			} catch (Exception e) {
				// getLocalizedMessage can be null, which Log.d rejects, so it goes through String.valueOf.
				Log.d("aveFormView", String.valueOf(e.getLocalizedMessage()));
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// formLayout is found in onCreate, and the ad is added again on each resume.
		if (formLayout != null) {
			addBannerAd(context, formLayout);
		}
	}
}
