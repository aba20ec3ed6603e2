package com.miralio.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miralio.preview.R;

/**
 * List footer that shows either a "load more" text or a progress spinner. The root of
 * R.layout.load_more: its first TextView child is the text and its first ProgressBar child (a
 * SpinKitView is one) the spinner; either one missing from the layout is created here.
 */
public class LoadMoreListItem extends LinearLayout {

    private TextView footerText;
    private ProgressBar progressBar;

    public LoadMoreListItem(Context context) {
        super(context);
        findOrCreateChildren();
    }

    public LoadMoreListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findOrCreateChildren();
    }

    private void findOrCreateChildren() {
        setGravity(Gravity.CENTER);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (footerText == null && child instanceof TextView) {
                footerText = (TextView) child;
            } else if (progressBar == null && child instanceof ProgressBar) {
                progressBar = (ProgressBar) child;
            }
        }
        if (footerText == null) {
            footerText = new TextView(getContext());
            footerText.setText(R.string.load_more);
            footerText.setGravity(Gravity.CENTER);
            addView(footerText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void showFooterText() {
        footerText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void showProgress() {
        footerText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
}
