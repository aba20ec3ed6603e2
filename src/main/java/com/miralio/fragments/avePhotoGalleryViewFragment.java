package com.miralio.fragments;

import com.miralio.views.EmptyFragment;

/**
 * The avePhotoGalleryView screen has its own activity: this fragment opens it, as EmptyFragment does.
 */
public class avePhotoGalleryViewFragment extends EmptyFragment {
}
