package com.miralio.fragments;

import com.miralio.views.EmptyFragment;

/**
 * The aveRSSView screen has its own activity: this fragment opens it, as EmptyFragment does.
 */
public class aveRSSViewFragment extends EmptyFragment {
}
