/*
 * Shows a fading splash image while it loads the app's configuration and then opens the first real
 * screen. onResume reads a main model from one of three places: the locally stored copy, the
 * bundled "start" raw resource, or, in stage mode, no model at all after clearing local files. It
 * applies that model's settings, analytics and language, then starts a background thread. On a
 * first run the thread downloads the main JSON, loads the navigation and intro models and
 * refreshes ad settings from the live server model. It builds an Intent whose target depends on
 * the navigation type and on whether login is required at start. The thread reads the fields
 * pushNotified and showIntroMsg, which are set earlier, and it opens the next screen either
 * directly or through an interstitial ad callback.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.miralio.MiraLioApplication;
import com.miralio.helpers.JSONParser;
import com.miralio.helpers.MenuHelper;
import com.miralio.models.IntroModel;
import com.miralio.models.MainModel;
import com.miralio.models.NavigationModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ImageManager;
import com.miralio.util.ProgressView;

import io.fabric.sdk.android.Fabric;
import io.huq.sourcekit.HISourceKit;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends AveActivity {

    private GoogleAnalytics mGoogleAnalytics;
    private Tracker myTracker;
    private InterstitialAd interstitial;
    private HISourceKit huqSourceKit;
    private SpinKitView mProgress;
    /**
     * Starts at 0 and is never reset, so the thread's loop body runs once per activity instance;
     * the value 1 it reaches is also what gets posted to the spinner.
     */
    private int mProgressStatus = 0;

    /**
     * Built during activity construction on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by the background thread only when a new intro message is stored, and passed on as the
     * "introMsg" extra.
     */
    private boolean showIntroMsg = false;
    /**
     * Set in onResume only on a non-stage, non-first run whose launching Intent has
     * "pushScreenID"; it tells the thread to copy the push extras forward.
     */
    private boolean pushNotified = false;

    public ImageView dynamicSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Permits every operation on the main thread under StrictMode, so the file and resource
        // reads done in onResume are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Crash reporting is initialised before the layout is inflated, so failures from here on
        // are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.splash);
        dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);
        // Every launch starts logged out, whatever status was stored before.
        app.setUserLoginStatus(SplashActivity.this, false);
        // Must be bound here, because setAppSettings, called from onResume, sets this spinner's
        // drawable.
        mProgress = (SpinKitView) findViewById(R.id.progress_bar);
    }


    /**
     * Looks the view up again and plays the fade_in animation; onResume calls it after starting
     * the loader thread, so both run at once.
     */
    private void startAnimating() {
        dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        dynamicSplash.startAnimation(fadeIn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainModel localObj;

        Drawable splashDrawable = null;

        // There are three branches: a returning non-stage run uses stored data, a first non-stage
        // run uses bundled data, and stage mode uses neither.
        if (!Constants.MiraLio_Stage) {
            if (MiraLioApplication.getFirstTime() != true) {
                localObj = jParserNew.getMainJSONFromLocalByID(this, MiraLioApplication.getUsername(), true, false, false);

                if (getIntent().hasExtra("pushScreenID")) {
                    pushNotified = true;
                }

                // With no stored model, falls back to the bundled "start" raw resource, which is
                // looked up by name at runtime.
                if (localObj == null) {
                    int res_id = getResources().getIdentifier("start", "raw", context.getPackageName());
                    InputStream is = getResources().openRawResource(res_id);
                    try {
                        localObj = jParserNew.getJSONMainOffline(this, MiraLioApplication.getUsername(), is);
                        setAppSettings(localObj);
                        setAnalytics(localObj);
                        setAppLanguage(localObj);
                        // Bundled data supplies its splash through getOfflineImg, while stored
                        // data goes through getImage with the model's splash image.
                        splashDrawable = imageManager.getOfflineImg(localObj, context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    setAppSettings(localObj);
                    setAnalytics(localObj);
                    setAppLanguage(localObj);
                    splashDrawable = ImageManager.getImage(localObj.getSplashImage(), this);
                }

            } else {

                // On a first run the tab height is stored and only settings and language are
                // applied; analytics are not set up on this path.
                int height = (int) getResources().getDimension(R.dimen.tab_rel_height);
                app.setTabHeight(this, height);
                int res_id = getResources().getIdentifier("start", "raw", context.getPackageName());
                final InputStream is = getResources().openRawResource(res_id);

                int intro_id = getResources().getIdentifier("intro", "raw", context.getPackageName());
                // Opens the "intro" raw resource but keeps no reference to the stream.
                getResources().openRawResource(intro_id);

                try {
                    // Strips the characters - + . ^ : , @ from the username before parsing; for
                    // example, "a.b@c" becomes "abc".
                    localObj = jParserNew.getJSONMainOffline(this, MiraLioApplication.getUsername().replaceAll("[-+.^:,@]", ""), is);
                    setAppSettings(localObj);
                    setAppLanguage(localObj);
                    splashDrawable = imageManager.getOfflineImg(localObj, context);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Stage mode deletes local files and shows the built-in splash drawable; no settings,
            // analytics or language are applied.
            fileDownloader.clearLocalFiles(context);
            splashDrawable = ContextCompat.getDrawable(this, R.drawable.splash);
            int height = (int) getResources().getDimension(R.dimen.tab_rel_height);
            app.setTabHeight(this, height);
        }

        // If parsing threw above, splashDrawable is still null and the view simply shows no image.
        dynamicSplash.setImageDrawable(splashDrawable);

        app.setInnerDefault();

        // Network and file work runs on this plain thread, and screen changes are posted back to
        // the UI thread.
        Thread myThread = new Thread() {

            @Override
            public void run() {
                MainModel liveObj;
                IntroModel introObj;
                Intent menuIntent = null;
                NavigationModel navObj;

                try {

                    // When offline, holds the splash for three seconds before working from local
                    // data.
                    if (!networkHelper.isConnected()) {
                        Thread.sleep(3000);
                    }

                    while (mProgressStatus < 1) {
                        mProgressStatus++;

                        if (!Constants.MiraLio_Stage) {
                            if (MiraLioApplication.getFirstTime()) {
                                // First run: copy the local main JSON, tell the user, then
                                // download the live one. Success clears the first-time flag and
                                // failure ends the process. An IOException leaves the flag set, so
                                // the next launch takes this path again.
                                fileDownloader.copyMainLocalJSONFile(SplashActivity.this, MiraLioApplication.getUsername(), jParserNew);
                                runOnUiThread(new Runnable() {
                                    @SuppressLint("NewApi")
                                    public void run() {
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.for_first_time), Toast.LENGTH_LONG).show();
                                    }
                                });
                                try {
                                    if (fileDownloader.downloadMainJson(SplashActivity.this, apiRequestManager.getMainJSON(MiraLioApplication.getUsername(), context), MiraLioApplication.getUsername())) {
                                        app.setFirstTime(false);
                                    } else {
                                        System.runFinalizersOnExit(true);
                                        System.exit(0);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Refreshes the local main JSON on an AsyncTask; the thread does not
                            // wait for it before reading navigation below.
                            AsyncTask<Void, Void, Void> loadLocalTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    jParserNew.getMainJSONFromLocalByID(SplashActivity.this, MiraLioApplication.getUsername(), true, networkHelper.isConnected(), false);
                                    return null;
                                }
                            };
                            loadLocalTask.execute();
                        }
                    }
                    // Progress is pushed to the spinner through mHandler because views can only be
                    // touched on the UI thread.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            mProgress.setProgress(mProgressStatus);
                        }
                    });

                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } finally {
                    // Sits in finally, so screen selection happens whether the block above
                    // completed or was interrupted while sleeping.
                    if (!Constants.MiraLio_Stage) {
                        // Tries the local navigation store first, and if that returns null, tries
                        // the copy kept under the preferences key made of the NAV constant and the
                        // username.
                        navObj = jParserNew.getNavigationJSONFromLocal(SplashActivity.this, MiraLioApplication.getUsername(), true, networkHelper.isConnected(), false);
                        startHuqService();

                        if (navObj == null) {
                            navObj = jParserNew.getLocalNavigationJSON(SplashActivity.this, Constants.MiraLio_Preferences_NAVUrl + MiraLioApplication.getUsername());
                        }

                        if (navObj != null) {
                            try {
                                JSONParser parser = new JSONParser();
                                introObj = parser.getIntroJSONFromLocal(SplashActivity.this, MiraLioApplication.getUsername(), true, networkHelper.isConnected(), false);

                                if (introObj != null) {
                                    try {
                                        // An intro counts only if its message is neither null nor
                                        // the literal string "null". It is stored and flagged for
                                        // display when no intro was stored yet or the stored one
                                        // does not equal the new model.
                                        if (introObj.getIntroMessage() != null && introObj.getIntroMessage().equals("null") != true) {
                                            if (app.getIntroMessage() != null) {
                                                if (!app.getIntroMessage().equals(introObj)) {
                                                    app.setIntroMessage(introObj);
                                                    showIntroMsg = true;
                                                }
                                            } else {
                                                app.setIntroMessage(introObj);
                                                showIntroMsg = true;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                // When online, ad codes from the live model override those
                                // setAppSettings stored. A code that is null or the string "null"
                                // disables that ad kind; otherwise the unit ID and the model's
                                // enabled flag are stored.
                                if (networkHelper.isConnected()) {
                                    liveObj = apiRequestManager.getMainJSON(MiraLioApplication.getUsername(), SplashActivity.this);
                                    if (liveObj != null) {
                                        if (!(liveObj.getAdMobCode() == null || liveObj.getAdMobCode().equals("null"))) {
                                            app.setAdUnitID(liveObj.getAdMobCode());
                                            if (liveObj.getAdMobCode().equals("null") != true) {
                                                app.setIsAdEnabled(liveObj.isAdEnabled());
                                            } else {
                                                app.setIsAdEnabled(false);
                                            }
                                        } else {
                                            app.setIsAdEnabled(false);
                                        }

                                        if (!(liveObj.getAdMobBannerCode() == null || liveObj.getAdMobBannerCode().equals("null"))) {
                                            app.setBannerAdUnitID(liveObj.getAdMobBannerCode());
                                            if (liveObj.getAdMobBannerCode().equals("null") != true) {
                                                app.setIsBannerAdEnabled(liveObj.isBannerAdEnabled());
                                            } else {
                                                app.setIsBannerAdEnabled(false);
                                            }
                                        } else {
                                            app.setIsBannerAdEnabled(false);
                                        }
                                    }
                                }
                                // Whether registration is offered comes from the navigation model,
                                // not from the main model.
                                app.setUserLoginRegistrationActive(context, navObj.isRegistrationActive());

                                // Type 0 is the tab menu and opens MainActivity with both tab
                                // flags on. Any other type turns the flags off and maps 1 to
                                // aveNavigationActivity, 2 to SlidingMenu and anything else to
                                // ListMenu. For example, type 2 without login at start opens
                                // SlidingMenu. Login at start opens UserLogin for every type.
                                if (navObj.getType() == 0) {
                                    app.setIsTabMenu(SplashActivity.this, true);
                                    app.setTabActive(SplashActivity.this, true);
                                    if (!navObj.isAppStartLogin()) {
                                        menuIntent = new Intent(SplashActivity.this, MainActivity.class);
                                    } else {
                                        menuIntent = new Intent(SplashActivity.this, UserLogin.class);
                                    }
                                    // The next screen receives the navigation model after
                                    // MenuHelper.checkNavItems, not the raw navObj.
                                    menuIntent.putExtra("localObj", MenuHelper.checkNavItems(navObj, SplashActivity.this));
                                    menuIntent.putExtra("introMsg", showIntroMsg);
                                } else {
                                    app.setIsTabMenu(SplashActivity.this, false);
                                    app.setTabActive(SplashActivity.this, false);
                                    if (!navObj.isAppStartLogin()) {
                                        if (navObj.getType() == 1) {
                                            menuIntent = new Intent(SplashActivity.this, aveNavigationActivity.class);
                                        } else {
                                            if (navObj.getType() == 2) {
                                                menuIntent = new Intent(SplashActivity.this, SlidingMenu.class);
                                            } else {
                                                menuIntent = new Intent(SplashActivity.this, ListMenu.class);
                                            }
                                        }
                                    } else {
                                        menuIntent = new Intent(SplashActivity.this, UserLogin.class);
                                    }
                                    menuIntent.putExtra("localObj", MenuHelper.checkNavItems(navObj, SplashActivity.this));
                                    menuIntent.putExtra("introMsg", showIntroMsg);
                                }

                                // Forwards the three push extras from the splash's own Intent,
                                // plus a true flag, so the next screen can act on the
                                // notification.
                                if (pushNotified) {
                                    menuIntent.putExtra("pushScreenID", getIntent().getStringExtra("pushScreenID"));
                                    menuIntent.putExtra("pushScreenType", getIntent().getStringExtra("pushScreenType"));
                                    menuIntent.putExtra("pushMessage", getIntent().getStringExtra("pushMessage"));
                                    menuIntent.putExtra("pushNotified", true);
                                }
                            } catch (Exception globalException) {
                                // The error is only printed; the code below goes on with whatever
                                // menuIntent held when the exception happened, which may be null.
                                globalException.printStackTrace();
                            }

                            // With ads enabled, the next screen opens only from an ad callback:
                            // after the ad closes, or when it fails to load. When the try block
                            // above threw and left menuIntent null, the branch below shows the
                            // error instead.
                            if (MiraLioApplication.getIsAdEnabled() && menuIntent != null) {
                                // A final copy is needed so the anonymous ad listener can capture
                                // the Intent.
                                final Intent finalMenuIntent = menuIntent;
                                // The interstitial is created and loaded on the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        // Create the interstitial.
                                        interstitial = new InterstitialAd(context);
                                        // The unit ID is the live model's code if one was fetched
                                        // above, otherwise the one from setAppSettings.
                                        interstitial.setAdUnitId(app.getAdUnitID());

                                        interstitial.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdLoaded() {
                                                // Shows the ad only if it is actually loaded;
                                                // otherwise it moves straight to the next screen.
                                                if (interstitial.isLoaded()) {
                                                    interstitial.show();
                                                } else {
                                                    startActivity(finalMenuIntent);
                                                    finish();
                                                }
                                            }

                                            @Override
                                            public void onAdFailedToLoad(int errorCode) {
                                                startActivity(finalMenuIntent);
                                                finish();
                                            }

                                            @Override
                                            public void onAdLeftApplication() {

                                            }

                                            @Override
                                            public void onAdClosed() {
                                                startActivity(finalMenuIntent);
                                                finish();
                                            }
                                        });

                                        // Create ad request.
                                        AdRequest adRequest = new AdRequest.Builder().build();

                                        // Begin loading your interstitial.
                                        interstitial.loadAd(adRequest);
                                    }
                                });
                            } else {
                                // Without ads, a built Intent is started; a null one gives an
                                // error toast instead. Either way the splash then finishes.
                                if (menuIntent != null) {
                                    startActivity(menuIntent);
                                } else {
                                    SplashActivity.this.runOnUiThread(new Runnable() {
                                        @SuppressLint("NewApi")
                                        public void run() {
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.there_is_problem_try_again), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                finish();
                            }
                        } else {
                            // No navigation model was found from either source, so the user sees
                            // an error and the splash closes without opening another screen.
                            SplashActivity.this.runOnUiThread(new Runnable() {
                                @SuppressLint("NewApi")
                                public void run() {
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.there_is_problem_try_again), Toast.LENGTH_LONG).show();
                                }
                            });
                            finish();
                        }
                    } else {
                        // Stage mode always opens aveStageView, with no navigation model or
                        // extras.
                        Intent stageIntent = new Intent(SplashActivity.this, aveStageView.class);
                        startActivity(stageIntent);
                        finish();
                    }
                }
            }
        };
        myThread.start();
        startAnimating();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads display, data sharing and ad settings from the main model into app state. Everything
     * is inside one try block, so a failure at any step skips the steps after it. With a null
     * model, only the logo URL is cleared, because isHuqService then throws.
     */
    public void setAppSettings(MainModel localObj) {
        try {
            int progressAnimationColor;
            if (localObj != null) {
                if (localObj.getLogoImage() != null) {
                    app.setLogoURL(localObj.getLogoImage().getImageURL().replace("http://", "").replace("https://", ""));
                } else {
                    app.setLogoURL("");
                }
            } else {
                app.setLogoURL("");
            }

            // This flag is later read by startHuqService to decide whether to record or stop.
            if (!localObj.isHuqService()) {
                app.setDataShareStatus(false);
            } else {
                app.setDataShareStatus(true);
            }

            // A colour that is null or the string "null" leaves the current action bar colour
            // unchanged.
            if (localObj.getNavBarTintColor() != null) {
                if (localObj.getNavBarTintColor().equals("null") != true) {
                    app.setActionBarColor(this, screenHelper.parseColor(localObj.getNavBarTintColor()));
                }
            }

            // A type of 0 keeps whatever animation type was stored before.
            if (localObj.getProgressAnimationType() != 0) {
                app.setProgressAnimationType(localObj.getProgressAnimationType());
            }

            app.setAskBeforeExit(localObj.isAskBeforeExit());
            app.setRateApp(localObj.isRateApp());

            if (localObj.getProgressAnimationColor() != null) {
                // This inner try keeps a bad colour string from skipping the spinner and ad
                // settings that follow.
                try {
                    progressAnimationColor = screenHelper.parseColor(localObj.getProgressAnimationColor());
                    app.setProgressAnimationColor(progressAnimationColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Set after the animation type and colour are stored.
            mProgress.setIndeterminateDrawable(ProgressView.getProgressDrawable());


            // An ad code that is null or the string "null" turns that ad kind off; otherwise both
            // the unit ID and the model's flag are stored.
            if (!(localObj.getAdMobCode() == null || localObj.getAdMobCode().equals("null"))) {
                app.setAdUnitID(localObj.getAdMobCode());
                app.setIsAdEnabled(localObj.isAdEnabled());
            } else {
                app.setIsAdEnabled(false);
            }

            if (!(localObj.getAdMobBannerCode() == null || localObj.getAdMobBannerCode().equals("null"))) {
                app.setBannerAdUnitID(localObj.getAdMobBannerCode());
                app.setIsBannerAdEnabled(localObj.isBannerAdEnabled());
            } else {
                app.setIsBannerAdEnabled(false);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Stores the model's default language and locale codes; any failure, including a null model,
     * stores "TR" for both. The device language is stored in every case.
     */
    public void setAppLanguage(MainModel localObj) {
        try {
            app.setDefaultLang(this, localObj.getDefaultLanguage());
            app.setLocaleCodes(this, localObj.getLocaleCodes());
        } catch (Exception e1) {
            e1.printStackTrace();
            app.setDefaultLang(this, "TR");
            app.setLocaleCodes(this, "TR");
        }
        app.setDeviceLang(this);
    }

    /**
     * Runs only outside stage mode when the model has a tracking ID. The tracker is created even
     * offline, but the ID is stored in app state and the "Splash" view sent only while connected.
     */
    public void setAnalytics(MainModel localObj) {
        try {
            if (Constants.MiraLio_Stage == false) {
                //GA
                if (localObj.getGATrackingId() != null) {
                    mGoogleAnalytics = GoogleAnalytics.getInstance(context);
                    myTracker = mGoogleAnalytics.getTracker(localObj.getGATrackingId());
                    if (networkHelper.isConnected()) {
                        app.setTracker(localObj.getGATrackingId());
                        myTracker.sendView("Splash");
                    }
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Does nothing while offline. Online, it starts recording when data sharing is on, and
     * otherwise stops any existing recording. Errors are only logged.
     */
    private void startHuqService() {
        try {
            if (networkHelper.isConnected()) {
                if (MiraLioApplication.getDataShareStatus()) {
                    HISourceKit.getInstance().recordWithAPIKey("YOUR_HUQ_API_KEY", this.getApplication());
                } else {
                    if (HISourceKit.getInstance() != null) {
                        HISourceKit.getInstance().stopRecording();
                    }
                }
            }
        } catch (Exception ignored) {
            Log.e("Huq service error : ", String.valueOf(ignored.getLocalizedMessage()));
        }


    }
}
