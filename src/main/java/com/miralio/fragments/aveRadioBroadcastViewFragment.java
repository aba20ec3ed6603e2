package com.miralio.fragments;

import com.miralio.views.EmptyFragment;

/**
 * The aveRadioBroadcastView screen has its own activity: this fragment opens it, as EmptyFragment does.
 */
public class aveRadioBroadcastViewFragment extends EmptyFragment {
}
