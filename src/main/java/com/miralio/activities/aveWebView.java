/*
 * Shows the screen's web page with a progress bar that disappears once a page finishes loading.
 * Stats and the tracker view are sent only when online and outside stage mode; stage builds get a
 * refresh button instead. A banner is added on each resume.
 */
package com.miralio.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;

/**
 * Web page screen: shows the page at the screen's URL.
 */
public class aveWebView extends AveActivity {

    private RelativeLayout webLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_web_view);
        webLayout = (RelativeLayout) findViewById(R.id.screen_web_layout);
        WebView webView = (WebView) findViewById(R.id.screen_web_view);
        // Final so the WebViewClient below can hide it; nothing here makes it visible again after
        // the first page finishes.
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.screen_web_progress);

        // The screen model must be in the intent; its localized title is used for the toolbar, the
        // stats and the tracker.
        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));

        if (networkHelper.isConnected()) {
            if (Constants.MiraLio_Stage) {
                setRelativeLayoutRefreshButton(context, webLayout, getIntent(), this);
            } else {
                ScreenDisplayStats(this, getLocalizedTitle(this, screenModel.getTitle()), this.getClass().getSimpleName());
                if (app.getTracker() != null) {
                    app.getTracker().sendView(this.getClass().getSimpleName() + " - " + getLocalizedTitle(this, screenModel.getTitle()));
                }
            }
        }

        // Loads the screen's URL, or closes the screen with a message when offline.
        setWebView(this, webView, new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webLayout != null) {
            addBannerAd(context, webLayout);
        }
    }
}
