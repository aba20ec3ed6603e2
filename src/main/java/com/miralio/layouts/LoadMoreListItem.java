/*
 * Switches a list footer between its text and its progress bar. Both views are found once, after
 * inflation, and then reused by the two show methods.
 */
package com.miralio.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miralio.preview.R;

/**
 * List footer that shows either a "load more" text or a progress spinner: the root of
 * R.layout.load_more.
 */
public class LoadMoreListItem extends LinearLayout {

    private TextView footerText;
    private ProgressBar progressBar;

    public LoadMoreListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        footerText = (TextView) findViewById(R.id.load_more_text);
        progressBar = (ProgressBar) findViewById(R.id.load_more_progress);
    }

    /**
     * After either call exactly one of the two is visible, and GONE also frees the hidden view's
     * space.
     */
    public void showFooterText() {
        footerText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void showProgress() {
        footerText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
}
