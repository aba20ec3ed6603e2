package com.miralio.fragments;

import com.miralio.views.EmptyFragment;

/**
 * The aveTweetView screen has its own activity: this fragment opens it, as EmptyFragment does.
 */
public class aveTweetViewFragment extends EmptyFragment {
}
