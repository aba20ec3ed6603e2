package com.miralio.fragments;

import com.miralio.views.EmptyFragment;

/**
 * The aveTvBroadcastView screen has its own activity: this fragment opens it, as EmptyFragment does.
 */
public class aveTVBroadcastViewFragment extends EmptyFragment {
}
