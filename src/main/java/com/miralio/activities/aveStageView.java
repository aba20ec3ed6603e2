/*
 * Checks the entered e-mail and saves it as the app username before any fetch, so the username
 * changes even if the fetch then fails. The three documents are fetched one after another off the
 * UI thread while a progress view is shown. Only the main and navigation documents are required; a
 * null intro document is passed on as it is. A null intent from the background step means failure
 * and leads to a retry message.
 */
package com.miralio.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.models.IntroModel;
import com.miralio.models.MainModel;
import com.miralio.models.NavigationModel;
import com.miralio.preview.R;
import com.miralio.util.ProgressView;

/**
 * Preview (stage) start: takes the e-mail of the account to preview, fetches its main, intro and
 * navigation documents and opens StageSplashActivity with them, as the refresh button does.
 */
public class aveStageView extends AveActivity {

    private EditText accountEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stage_view);
        setStatusBar();

        accountEmail = (EditText) findViewById(R.id.stage_account_email);
        // Prefilled with the stored username, so the account last opened here appears again.
        accountEmail.setText(MiraLioApplication.getUsername());
        Button open = (Button) findViewById(R.id.stage_open_button);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = accountEmail.getText().toString().trim();
                // An invalid address stops here with a message, and nothing is stored or fetched.
                if (!isValidEmail(email)) {
                    Toast.makeText(context, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                    return;
                }
                MiraLioApplication.setUsername(email);
                new AsyncTask<Void, Void, Intent>() {

                    @Override
                    protected void onPreExecute() {
                        progressView = new ProgressView(aveStageView.this);
                        progressView.show();
                    }

                    @Override
                    protected Intent doInBackground(Void... params) {
                        // Runs on a background thread; all three requests run in order before any
                        // result is checked.
                        MainModel liveObj = apiRequestManager.getMainJSON(email, context);
                        IntroModel introObj = apiRequestManager.getIntroJSON(email, context);
                        NavigationModel navObj = apiRequestManager.getNavigationJSON(email, context);
                        if (liveObj == null || navObj == null) {
                            return null;
                        }
                        Intent intent = new Intent(aveStageView.this, StageSplashActivity.class);
                        intent.putExtra("liveObj", liveObj);
                        intent.putExtra("introObj", introObj);
                        intent.putExtra("navObj", navObj);
                        return intent;
                    }

                    @Override
                    protected void onPostExecute(Intent intent) {
                        // Dismissed on both outcomes, before the splash starts or the error
                        // message shows.
                        progressView.dismiss();
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, getString(R.string.there_is_problem_try_again), Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });
    }
}
