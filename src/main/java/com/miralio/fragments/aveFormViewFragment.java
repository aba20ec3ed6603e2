package com.miralio.fragments;

import com.miralio.views.EmptyFragment;

/**
 * The aveFormView screen has its own activity: this fragment opens it, as EmptyFragment does.
 */
public class aveFormViewFragment extends EmptyFragment {
}
