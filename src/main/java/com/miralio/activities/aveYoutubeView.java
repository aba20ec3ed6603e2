package com.miralio.activities;

import android.os.Bundle;

import com.miralio.fragments.aveYoutubeViewFragment;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;

/**
 * Video list screen: hosts aveYoutubeViewFragment, which lists the screen's videos and sends the
 * screen's stats.
 */
public class aveYoutubeView extends AveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_view);
        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        int screenId = getIntent().getIntExtra("screenId", 0);
        setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            aveYoutubeViewFragment fragment = new aveYoutubeViewFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("screenModel", screenModel);
            bundle.putInt("screenId", screenId);
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.youtube_container, fragment).commit();
        }
    }
}
