package com.miralio.activities;

import com.miralio.models.ScreenModel;

/**
 * Plays the TV broadcast of the "screenModel" extra (its tvBroadcastLink) over the whole screen.
 */
public class aveFullScreenVideo extends VideoActivity {

    @Override
    protected String getVideoUrl() {
        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        if (screenModel == null || screenModel.getTvBroadcastLink() == null) {
            return null;
        }
        return screenModel.getTvBroadcastLink().trim();
    }
}
