package com.miralio.fragments;

import com.miralio.views.EmptyFragment;

/**
 * The aveMainListView screen has its own activity: this fragment opens it, as EmptyFragment does.
 */
public class aveMainListViewFragment extends EmptyFragment {
}
