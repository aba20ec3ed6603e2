package com.miralio.fragments;

import com.miralio.views.EmptyFragment;

/**
 * The aveCustomScreenView screen has its own activity: this fragment opens it, as EmptyFragment does.
 */
public class aveCustomScreenViewFragment extends EmptyFragment {
}
