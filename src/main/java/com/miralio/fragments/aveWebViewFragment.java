package com.miralio.fragments;

import com.miralio.views.EmptyFragment;

/**
 * The aveWebView screen has its own activity: this fragment opens it, as EmptyFragment does.
 */
public class aveWebViewFragment extends EmptyFragment {
}
