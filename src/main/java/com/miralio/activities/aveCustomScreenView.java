/*
 * Renders a screen's HTML content in a WebView that has JavaScript, DOM storage and file access
 * enabled. The initial scale is set so that a 400-pixel-wide page fills the display width.
 * onCreate reads the ScreenModel, applies the title and background, and loads the HTML. When the
 * device is online, a stage build adds a refresh button; otherwise it records display stats and a
 * tracker view and reserves bottom space for a banner ad. onResume adds the banner ad to the
 * layout found in onCreate.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.miralio.MiraLioApplication;
import com.miralio.helpers.NetworkHelper;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;

public class aveCustomScreenView extends AveActivity {

    private MiraLioApplication app;

    String htmlContent;
    private ProgressView progressView;
    private NetworkHelper networkHelper = new NetworkHelper(this);
    WebView mWebView;
    WebViewClient wvClient;
    RelativeLayout customScreenLayout;

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_screen);
        progressView = new ProgressView(this);
        customScreenLayout = (RelativeLayout) findViewById(R.id.custom_screen_layout);
        app = (MiraLioApplication) getApplication();

        mWebView = (WebView) findViewById(R.id.custom_screen_view);
        // An alpha of 1 out of 255 makes the WebView almost fully transparent, so the layout
        // background set below shows through the page.
        mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));

        htmlContent = screenModel.getContentHtml();

        setRelativeBackground(this, customScreenLayout, screenModel);

        mWebView.setPadding(0, 0, 0, 0);
        // The value is a percentage of the page width; see getScale.
        mWebView.setInitialScale(getScale());
        mWebView.clearHistory();
        mWebView.clearFormData();
        // History, form data and cache are cleared before loading, so each opening of the screen
        // starts from an empty state.
        mWebView.clearCache(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
        });
        mWebView.setWebViewClient(new WebViewClient() {
        });
        mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // The HTML is loaded as a string with a fixed base URL, so no network request is made for
        // the page itself.
        mWebView.loadDataWithBaseURL("blarg://ignored", htmlContent, "text/html", "UTF-8", "");

        if (networkHelper.isConnected()) {
            // Stage builds get a refresh button and skip the stats, tracker and banner margin.
            if (Constants.MiraLio_Stage) {
                setRelativeLayoutRefreshButton(context, customScreenLayout, getIntent(), this);
            } else {
                ScreenDisplayStats(this, getLocalizedTitle(this, screenModel.getTitle()), this.getClass().getSimpleName());
                if (app.getTracker() != null) {
                    app.getTracker().sendView(this.getClass().getSimpleName() + " - " + getLocalizedTitle(this, screenModel.getTitle()));
                }

                // The 50-unit bottom margin keeps the banner ad from covering the end of the web
                // content.
                if (app.getIsBannerAdEnabled()) {
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                    relativeParams.setMargins(0, 0, 0, getHeightForDevice(50));
                    mWebView.setLayoutParams(relativeParams);  // causes layout update
                }
            }
        }
    }

    /**
     * Returns display width / 400 × 100, truncated to an int. For example, 1080 px gives 2.7 → 270
     * and 1000 px gives 2.5 → 250.
     */
    private int getScale() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width) / new Double(400);
        val = val * 100d;
        return val.intValue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is added on each resume, but only once the layout reference from onCreate exists.
        if (customScreenLayout != null) {
            addBannerAd(context, customScreenLayout);
        }
    }
}
