/*
 * Reads the screen model from the "screenModel" extra and reports the view to stats and the
 * tracker, but only when online and not in the stage build. It then opens the dialer and finishes
 * at once, without showing a layout of its own.
 */
package com.miralio.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.miralio.models.ScreenModel;
import com.miralio.util.Constants;

/**
 * Call screen: opens the dialer with the screen's phone number and closes.
 */
public class aveCallNowView extends AveActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        if (networkHelper.isConnected() && !Constants.MiraLio_Stage) {
            ScreenDisplayStats(this, getLocalizedTitle(this, screenModel.getTitle()), this.getClass().getSimpleName());
            if (app.getTracker() != null) {
                app.getTracker().sendView(this.getClass().getSimpleName() + " - " + getLocalizedTitle(this, screenModel.getTitle()));
            }
        }
        // ACTION_DIAL only fills in the number, and the user still has to press call. With no
        // number, the activity just closes.
        if (screenModel.getPhoneNumber() != null) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + screenModel.getPhoneNumber()));
            startActivity(callIntent);
        }
        finish();
    }
}
