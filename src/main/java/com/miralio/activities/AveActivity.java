/*
 * A base activity that screen activities build on. It sets up the window, toolbar, status bar and
 * ads, and loads a screen's JSON model by the "screenId" int extra of the launching intent. It
 * applies background and main images from the preferences file path, localizes text by language
 * tags and scales design-unit sizes to device pixels. It also posts session and screen statistics
 * to a server. The static screenModel written by getJSON is read by setWebView, lineCount links
 * setMainTextView with setTextView's delayed sizing, and progressView is shared by the refresh
 * button, setWebView and the back, pause and finish handlers.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.miralio.MiraLioApplication;
import com.miralio.helpers.FileDownloader;
import com.miralio.helpers.JSONParser;
import com.miralio.helpers.NetworkHelper;
import com.miralio.helpers.ScreenHelper;
import com.miralio.layouts.LoadMoreListItem;
import com.miralio.models.NavigationModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.ApiRequestManager;
import com.miralio.util.Constants;
import com.miralio.util.ImageManager;
import com.miralio.util.ProgressView;
import com.miralio.util.ServerUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Helpers such as getJSON and ScreenDisplayStats read getIntent().getExtras() without a null
 * check, so the activity must be started with an extras bundle; a missing "screenId" key reads as
 * 0.
 */
public class AveActivity extends AppCompatActivity {
    /**
     * Until onCreate runs this is a plain instance; onCreate replaces it with the running
     * Application object so that state is shared across activities.
     */
    public MiraLioApplication app = new MiraLioApplication();
    public Context context;
    public ApiRequestManager apiRequestManager = new ApiRequestManager();
    public ImageManager imageManager = new ImageManager();
    /**
     * Static, so one value is shared by every instance of this class and its subclasses; each
     * getJSON call overwrites it, and setWebView reads it right after.
     */
    public static ScreenModel screenModel = null;
    /**
     * Built in a field initializer with this activity as argument, before onCreate has run.
     */
    public NetworkHelper networkHelper = new NetworkHelper(this);
    public ScreenHelper screenHelper = new ScreenHelper(this);
    public FileDownloader fileDownloader = new FileDownloader();
    public JSONParser jParserNew = new JSONParser();
    public LoadMoreListItem footerView;
    protected ProgressView progressView;
    private InterstitialAd interstitial;

    /**
     * While zero, the runnable that setTextView posts sizes its view from the laid-out line count.
     * setMainTextView sets it to the content height, and once it is nonzero no later setTextView
     * call resizes a view, because nothing shown resets it.
     */
    private int lineCount = 0;

    protected void onCreate(Bundle savedInstanceState) {
        // A permitAll policy lifts StrictMode checks on this thread, so the disk and network work
        // that helpers like getJSON, ScreenDisplayStats and the Post methods do on the calling
        // thread runs without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        app = (MiraLioApplication) getApplication();
        // Window features must be requested before content is added, so this runs during creation;
        // loadOlderItems later toggles this indeterminate progress indicator.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        context = getApplicationContext();
        // The banner is created once and held statically by the application. It is built only when
        // banners are enabled, none exists yet and an ad unit ID is set, so later activities reuse
        // it through addBannerAd and addBannerTop.
        if (MiraLioApplication.getIsBannerAdEnabled() && MiraLioApplication.getBannerAd() == null && !MiraLioApplication.getBannerAdUnitID().isEmpty()) {
            app.setBannerAd(this);
        }

        // Screens start fullscreen; setToolbar and setStatusBar clear this flag again on Lollipop
        // and later so the tinted status bar shows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Any exception is swallowed. If the layout has no toolbar_top view, setToolbar gets null and
     * throws, and the title stays as it was with no error.
     */
    protected void setToolbarTitle(String title) {
        try {
            setToolbar((Toolbar) findViewById(R.id.toolbar_top));
            getSupportActionBar().setTitle(title);
        } catch (Exception e) {
        }
    }

    /**
     * Both the toolbar title and the action bar title are cleared here, so callers set the title
     * afterwards, as setToolbarTitle does. The back arrow finishes this activity.
     */
    public Toolbar setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(MiraLioApplication.getActionBarColor());
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        // On Lollipop and later the status bar is tinted with the darkened action bar color from
        // getStatusBarColor. The fullscreen flag that onCreate set is cleared so the bar is
        // visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(getStatusBarColor());
        }

        return toolbar;
    }

    /**
     * The local parse gets the current connectivity state. If it yields null, the model is read
     * from the app's private files as "<screenId>.json", so screen 42 reads "42.json". If that
     * file is missing the exception is only printed and null is returned. Either way the result
     * also replaces the static screenModel.
     */
    public ScreenModel getJSON(Context context) {
        int screenId = getIntent().getExtras().getInt("screenId");
        screenModel = jParserNew.getScreenJSONFromLocalByID(context, String.valueOf(screenId), true, networkHelper.isConnected(), false);

        if (screenModel == null) {
            File filePath = context.getFileStreamPath(String.valueOf(screenId) + ".json");
            InputStream in;
            try {
                in = new BufferedInputStream(new FileInputStream(filePath));
                screenModel = jParserNew.getScreenJSONOfflineById(context, String.valueOf(screenId), in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return screenModel;
    }

    /**
     * Statistics go out only when online and not in a stage build. PostScreenDisplay posts on the
     * calling thread, so the call blocks until the request ends or fails.
     */
    public void ScreenDisplayStats(Context context, String screenTitle, String screenType){
        int screenId = getIntent().getExtras().getInt("screenId");
        if(networkHelper.isConnected() && !Constants.MiraLio_Stage){
            PostScreenDisplay(context, app.getUsername(), app.getAndroidId(), Integer.toString(screenId), app.getDeviceLang(), app.getRegistrationId(context), Constants.SERVER_SCREEN_DISPLAY_URL, screenTitle, screenType);
        }
    }

    /**
     * Adds a floating refresh button that the user can drag. Its position is kept in the
     * application's motion width and height so the next button starts where the last one was left.
     * A short tap reloads the current screen or the whole app.
     */
    public void setRelativeLayoutRefreshButton(Context context, RelativeLayout layout, Intent actIntent, Activity act) {
        Button btn = new Button(context);
        btn.setBackgroundResource(R.drawable.refreshbutton);
        RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rel_btn.leftMargin = app.getMotionWidth();
        rel_btn.topMargin = app.getMotionHeight();

        btn.setLayoutParams(rel_btn);
        // The action bar height is subtracted from the drag area only when a support action bar
        // exists and is showing; otherwise it stays 0.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        // Both bounds are captured once, when the button is created, so later changes to the
        // display size are not reflected while dragging.
        final int windowWidth = act.getWindowManager().getDefaultDisplay().getWidth();
        final int windowHeight = act.getWindowManager().getDefaultDisplay().getHeight() - (MiraLioApplication.getStatusBarHeight() + actionBarHeight);
        btn.setOnTouchListener(new View.OnTouchListener() {
            private static final int MAX_CLICK_DURATION = 100;
            private long startClickTime;
            int _xDelta;
            int _yDelta;

            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used so the finger-to-button offset stays constant
                // while the button itself moves under the finger.
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // Stores the finger's offset from the button's margins at touch-down.
                        // Touching at X=300 with leftMargin 250 gives 50, so moving the finger to
                        // X=400 later sets leftMargin to 350.
                        _xDelta = X - lParams.leftMargin;
                        _yDelta = Y - lParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        // Because onTouch always returns true, the button's own click handling
                        // never runs, so taps shorter than 100 ms trigger performClick by hand.
                        // Any press held 100 ms or longer counts only as a drag, even if the
                        // finger did not move.
                        if (clickDuration < MAX_CLICK_DURATION) {
                            v.performClick();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // The left margin is kept between 0 and windowWidth minus the view's
                        // height. With windowWidth 1080 and a 120 px tall button, a drag toward
                        // 1000 stops at 960.
                        layoutParams.leftMargin = Math.min(Math.max(X - _xDelta, 0), windowWidth - v.getHeight());
                        // With a tab menu the tab height is also reserved at the bottom, so the
                        // lowest allowed top margin is smaller by that amount.
                        if (!MiraLioApplication.getIsTabMenu()) {
                            layoutParams.topMargin = Math.min(Math.max(Y - _yDelta, 0), windowHeight - v.getHeight());
                        } else {
                            layoutParams.topMargin = Math.min(Math.max(Y - _yDelta, 0), windowHeight - (v.getHeight() + app.getTabHeight()));
                        }
                        // Saved on every move so that a refresh button created on another screen
                        // starts at the same position.
                        app.setMotionHeight(context, layoutParams.topMargin);
                        app.setMotionWidth(context, layoutParams.leftMargin);
                        v.setLayoutParams(layoutParams);
                        break;
                }
                return true;
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress view is shown on the UI thread before the work starts. The
                // background step fetches fresh JSON and starts the next activity, then finishes
                // the current one, and onPostExecute dismisses the progress view afterwards.
                new AsyncTask<Void, Void, Void>() {
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressView = new ProgressView(act);
                        progressView.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        Class selectedClass;
                        // A launching intent that carried "screenModel", outside tab mode,
                        // restarts the same activity class with freshly fetched JSON for the same
                        // screenId, which defaults to 0. Otherwise the whole app restarts from
                        // StageSplashActivity with main, intro and navigation JSON fetched for the
                        // current username.
                        if (actIntent.hasExtra("screenModel") && !app.getIsTabMenu()) {
                            int screenID = actIntent.getIntExtra("screenId", 0);
                            selectedClass = act.getClass();
                            Intent newIntent = new Intent(context, selectedClass);
                            newIntent.putExtra("screenModel", apiRequestManager.getScreenJSON(String.valueOf(screenID), context));
                            newIntent.putExtra("screenId", screenID);
                            act.startActivity(newIntent);
                            act.finish();

                        } else {
                            Intent newIntent = null;
                            try {
                                // The splash class is looked up by name under the configured
                                // activities package, so the package constant must name where
                                // StageSplashActivity lives.
                                newIntent = new Intent(act, Class.forName(Constants.Miralio_Preferences_PackageName_Activities + ".StageSplashActivity"));
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                            newIntent.putExtra("liveObj", apiRequestManager.getMainJSON(app.getUsername(), context));
                            newIntent.putExtra("introObj", apiRequestManager.getIntroJSON(app.getUsername(), context));
                            newIntent.putExtra("navObj", apiRequestManager.getNavigationJSON(app.getUsername(), context));
                            act.startActivity(newIntent);
                            act.finish();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // This dismisses the activity's progressView field, which onPreExecute
                        // set; by now act has already been finished.
                        progressView.dismiss();
                    }
                }.execute();
            }
        });

        layout.addView(btn);
    }

    /**
     * The banner is one shared view and a view can have only one parent. It is first detached from
     * wherever it was added before, such as an earlier screen, and then pinned to the bottom. The
     * shared banner is expected to exist, which onCreate ensures under the same enabled and
     * unit-ID conditions.
     */
    public void addBannerAd(Context context, RelativeLayout layout) {
        if (networkHelper.isConnected() && MiraLioApplication.getIsBannerAdEnabled() && !MiraLioApplication.getBannerAdUnitID().isEmpty()) {
            RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            if (MiraLioApplication.getBannerAd().getParent() != null) {
                ((ViewGroup) (MiraLioApplication.getBannerAd()).getParent()).removeView(MiraLioApplication.getBannerAd());
            }
            layout.addView(MiraLioApplication.getBannerAd(), lay);
        }
    }

    /**
     * Same as addBannerAd, except the shared banner is pinned to the top of the layout.
     */
    public void addBannerTop(Context context, RelativeLayout layout) {
        if (networkHelper.isConnected() && MiraLioApplication.getIsBannerAdEnabled() && !MiraLioApplication.getBannerAdUnitID().isEmpty()) {
            RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            if (MiraLioApplication.getBannerAd().getParent() != null) {
                ((ViewGroup) (MiraLioApplication.getBannerAd()).getParent()).removeView(MiraLioApplication.getBannerAd());
            }
            layout.addView(MiraLioApplication.getBannerAd(), lay);
        }
    }

    /**
     * In stage mode, missing images are downloaded before they are read from the preferences file
     * path as "<name>.png". In other modes, a missing file is simply passed to imageFromPath. Only
     * the list background is applied; the cell background drawable is loaded but not set.
     */
    public void setLinearListBackground(Context context, LinearLayout layout, ScreenModel jObj) {
        String listBackground = jObj.getBackgroundImageName().getName();
        String listItemBackground = jObj.getTableCellBackground().getName();
        String listBackgroundPath = Constants.Miralio_Preferences_FilePath + "/" + listBackground + ".png";
        String listItemBackgroundPath = Constants.Miralio_Preferences_FilePath + "/" + listItemBackground + ".png";
        if (Constants.MiraLio_Stage) {
            File f = new File(listBackgroundPath);
            File fItem = new File(listItemBackgroundPath);
            if (!f.exists()) {
                imageManager.downloadImage(jObj.getBackgroundImageName(), context);
            }
            if (!fItem.exists()) {
                imageManager.downloadImage(jObj.getTableCellBackground(), context);
            }
        }
        Drawable listBackgroundDrawable = imageManager.imageFromPath(listBackgroundPath);
        Drawable listItemBackgroundDrawable = imageManager.imageFromPath(listItemBackgroundPath);
        layout.setBackgroundDrawable(listBackgroundDrawable);
    }

    /**
     * Uses the same "<name>.png" path rule as setLinearListBackground, applied to the screen's
     * background image.
     */
    public void setRelativeBackground(Context context, RelativeLayout layout, ScreenModel screenModel) {
        String background = screenModel.getBackgroundImageName().getName();
        String backgroundPath = Constants.Miralio_Preferences_FilePath + "/" + background + ".png";
        // The existence check and download happen only in stage builds; in other builds the image
        // file is expected to be on disk already.
        if (Constants.MiraLio_Stage) {
            File f = new File(backgroundPath);
            if (!f.exists()) {
                imageManager.downloadImage(screenModel.getBackgroundImageName(), context);
            }
        }
        Drawable backgroundDrawable = imageManager.imageFromPath(backgroundPath);
        layout.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Overload for navigation screens, taking the image from NavigationModel.getBackgroundImage;
     * it does the same as setNavRelativeBackground.
     */
    public void setRelativeBackground(Context context, RelativeLayout layout, NavigationModel jObj) {
        String background = jObj.getBackgroundImage().getName();
        String backgroundPath = Constants.Miralio_Preferences_FilePath + "/" + background + ".png";
        if (Constants.MiraLio_Stage) {
            File f = new File(backgroundPath);
            if (!f.exists()) {
                imageManager.downloadImage(jObj.getBackgroundImage(), context);
            }
        }
        Drawable backgroundDrawable = imageManager.imageFromPath(backgroundPath);
        layout.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Same path, download and apply steps as setRelativeBackground, for a LinearLayout.
     */
    public void setLinearBackground(Context context, LinearLayout layout, ScreenModel jObj) {
        String background = jObj.getBackgroundImageName().getName();
        String backgroundPath = Constants.Miralio_Preferences_FilePath + "/" + background + ".png";
        if (Constants.MiraLio_Stage) {
            File f = new File(backgroundPath);
            if (!f.exists()) {
                imageManager.downloadImage(jObj.getBackgroundImageName(), context);
            }
        }
        Drawable backgroundDrawable = imageManager.imageFromPath(backgroundPath);
        layout.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Matches the NavigationModel overload of setRelativeBackground step for step.
     */
    public void setNavRelativeBackground(Context context, RelativeLayout layout, NavigationModel jObj) {
        String background = jObj.getBackgroundImage().getName();
        String backgroundPath = Constants.Miralio_Preferences_FilePath + "/" + background + ".png";
        if (Constants.MiraLio_Stage) {
            File f = new File(backgroundPath);
            if (!f.exists()) {
                imageManager.downloadImage(jObj.getBackgroundImage(), context);
            }
        }
        Drawable backgroundDrawable = imageManager.imageFromPath(backgroundPath);
        layout.setBackgroundDrawable(backgroundDrawable);
    }

    /**
     * Titles hold translations delimited by "<XX>" tags, where XX is the upper-cased language
     * code. The text is split on the device language tag and takes the part after the first tag.
     * Example: "<EN>Hello<EN><TR>Merhaba<TR>" splits on "<TR>" into ["<EN>Hello<EN>","Merhaba"],
     * so position 1 gives "Merhaba".
     */
    public String getLocalizedTitle(Context context, String title) {
        // The one-element list holding "" lets the contains check below run when no locale codes
        // are configured. Codes are split on plain commas with no trimming, so they must match the
        // upper-cased device language exactly.
        List<String> localeCodes = Arrays.asList("");
        if (app.getLocaleCodes() != null) {
            localeCodes = Arrays.asList(app.getLocaleCodes().split(","));
        }
        String[] parts = title.split("<" + app.getDeviceLang().toUpperCase() + ">");
        // There are three cases. The device tag found gives the text after it. A device language
        // that is not configured falls back to the default language tag. A configured device
        // language whose tag is absent gives "". With codes "EN,TR": device "de" and "<EN>Hi<EN>"
        // split on "<EN>" into ["","Hi"] give "Hi", while device "tr" gives "". Text with neither
        // tag is returned unchanged.
        if (parts.length > 1) {
            title = parts[1];
        } else if (!localeCodes.contains(app.getDeviceLang().toUpperCase())) {
            parts = title.split("<" + app.getDefaultLang().toUpperCase() + ">");
            if (parts.length > 1) {
                title = parts[1];
            }
        } else {
            title = "";
        }

        return title;
    }

    /**
     * Returns the main image height scaled by getHeightForDevice, or 0 when the model gives no
     * height; that value is also set as the view's minimum height.
     */
    public int setMainImage(Context context, ImageView view, ScreenModel screenModel) {
        int mainImageHeight = 0;
        String mainImg = screenModel.getMainImageName().getName();
        String mainImgPath = Constants.Miralio_Preferences_FilePath + "/" + mainImg + ".png";

        if (Constants.MiraLio_Stage) {
            File f = new File(mainImgPath);
            if (!f.exists()) {
                imageManager.downloadImage(screenModel.getMainImageName(), context);
            }
        }

        try {
            if (screenModel.getMainImageHeight() != 0) {
                mainImageHeight = getHeightForDevice(screenModel.getMainImageHeight());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }


        Drawable mainImgDrawable = imageManager.imageFromPath(mainImgPath);
        view.setImageDrawable(mainImgDrawable);
        view.setMinimumHeight(mainImageHeight);
        return mainImageHeight;
    }

    /**
     * Localizes the content text the same way as setMainTextView but has no early return. A text
     * that has neither the device tag nor the default tag is shown as is.
     */
    public void setRadioTitleText(Context context, TextView textView, ScreenModel jObj) throws JSONException {

        String text = new String(jObj.getContentText());
        List<String> localeCodes = Arrays.asList("");
        if (app.getLocaleCodes() != null) {
            localeCodes = Arrays.asList(app.getLocaleCodes().split(","));
        }

        // clean up view
        textView.invalidate();

        // localize title
        String mainText = text;
        // Unlike getLocalizedTitle, this indexes part 1 directly. It relies on the tag having text
        // after it, so that the part exists.
        if (text.contains("<" + app.getDeviceLang().toUpperCase() + ">")) {
            String[] parts = text.split("<" + app.getDeviceLang().toUpperCase() + ">");
            mainText = parts[1];

        } else if (text.contains("<" + app.getDefaultLang().toUpperCase() + ">")) {
            String[] parts = text.split("<" + app.getDefaultLang().toUpperCase() + ">");
            mainText = parts[1];
        }

        setTextView(textView, mainText);

        // The color is applied only when the content text is not the literal four-letter string
        // "null".
        if (!"null".equals(jObj.getContentText())) {
            int textColor = 0;
            textColor = screenHelper.parseColor(jObj.getContentTextColor());
            textView.setTextColor(textColor);
        }
    }

    /**
     * Returns the view's height after styling. If the device language is a configured locale whose
     * tag is missing from the text, it returns 0 at once and leaves the text, style and height
     * untouched.
     */
    public int setMainTextView(Context context, TextView textView, ScreenModel screenModel) {

        int textColor = 0;
        String text = new String(screenModel.getContentText());
        List<String> localeCodes = Arrays.asList("");
        if (app.getLocaleCodes() != null) {
            localeCodes = Arrays.asList(app.getLocaleCodes().split(","));
        }

        // clean up view
        textView.invalidate();

        // localize title
        String mainText = text;
        if (text.contains("<" + app.getDeviceLang().toUpperCase() + ">")) {
            String[] parts = text.split("<" + app.getDeviceLang().toUpperCase() + ">");
            mainText = parts[1];

        } else if (localeCodes.contains(app.getDeviceLang().toUpperCase())) {
            return 0;
        } else if (text.contains("<" + app.getDefaultLang().toUpperCase() + ">")) {
            String[] parts = text.split("<" + app.getDefaultLang().toUpperCase() + ">");
            mainText = parts[1];
        }
        setTextView(textView, mainText);
        // This is read right after setText, before a layout pass. A view not yet laid out reports
        // 0 lines, so height is usually 0 here, which the check below treats as too small to
        // trust.
        int height = textView.getLineCount() * textView.getLineHeight();
        // Content Text Font family
        if (screenModel.getContentFontName() != null) {
            String fontFamily = screenModel.getContentFontName();
            Typeface face = screenHelper.getFontFromAsset(fontFamily);
            textView.setTypeface(face);
        }

        // Content Text Color
        if (screenModel.getContentTextColor() != null) {
            textColor = screenHelper.parseColor(screenModel.getContentTextColor());
        }

        // Content Font Size
        if (screenModel.getContentFontSize() != 0) {
            textView.setTextSize(screenModel.getContentFontSize());
        }

        // With a content height set, the view is fixed to its scaled value when the measured
        // height exceeds it or is 0. lineCount is then set to that nonzero value, so the runnable
        // that setTextView posted earlier, which runs later on the UI thread, no longer resizes
        // the view. Without a content height, 150 design units are used instead.
        if (screenModel.getContentTextHeight() != 0) {
            if (height > getHeightForDevice(screenModel.getContentTextHeight()) || height == 0) {
                textView.setHeight(getHeightForDevice(screenModel.getContentTextHeight()));
                lineCount = screenModel.getContentTextHeight();
            }

        } else {
            textView.setHeight(getHeightForDevice(150));
        }

        // Content Text Background Color
        if (screenModel.getContentTextBackColor() != null) {
            int backgroundColor = screenHelper.parseColor(screenModel.getContentTextBackColor());
            textView.setBackgroundColor(backgroundColor);

        }
        // The color is applied even when none was given, in which case it is 0, a fully
        // transparent color.
        textView.setTextColor(textColor);

        // LinkMovementMethod makes links in the text clickable and lets text longer than the fixed
        // height scroll.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // getHeight reports the last laid-out height, so for a view not yet laid out this is 0
        // rather than the height just set.
        return textView.getHeight();
    }

    /**
     * The posted runnable runs after pending UI work, usually once the view has laid out its text.
     * It sets the height to lines times line height plus 10 design units: 3 lines of 40 px with 10
     * units scaling to 20 px gives 140 px.
     */
    public void setTextView(final TextView textView, String text) {
        textView.setText(text);
        textView.post(new Runnable() {
            @Override
            public void run() {
                if (lineCount == 0) {
                    // a text that has not been laid out is left at its height
                    if (textView.getLineCount() == 0 && !textView.getText().toString().isEmpty()) return;
                    lineCount = textView.getLineCount();
                    textView.setHeight(lineCount * textView.getLineHeight() + getHeightForDevice(10));
                }
            }
        });
    }

    /**
     * The footer is built and added only when online; otherwise footerView stays null.
     * loadOlderItems touches it only under the same online check.
     */
    public void setLoadMoreViews(final Context context, final ListView list) {
        if (networkHelper.isConnected()) {
            footerView = (LoadMoreListItem) this.getLayoutInflater().inflate(
                    R.layout.load_more, null);
            footerView.showFooterText();

            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // Add footer to ListView
            list.addFooterView(footerView);
        }
    }

    /**
     * Scales a design-unit height to pixels in proportion to the usable screen height, which is
     * the screen minus the status bar and also minus the tab height when tabs are active. With
     * 1860 usable px and a height equal to half the standard height, the result is 930.
     */
    public int getHeightForDevice(int height) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int device_height = dm.heightPixels - MiraLioApplication.getStatusBarHeight();
        int calculatedHeight = 0;

        if (app.getTabActive()) {
            calculatedHeight = Math.round(((device_height - app.getTabHeight()) * height) / Constants.MiraLio_Preferences_StandardHeight);
        } else {
            calculatedHeight = Math.round((height * device_height) / Constants.MiraLio_Preferences_StandardHeight);
        }

        return calculatedHeight;
    }

    /**
     * Screen height in pixels minus the status bar, without the tab adjustment that
     * getHeightForDevice applies.
     */
    public int getDeviceHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int device_height = dm.heightPixels - MiraLioApplication.getStatusBarHeight();
        return device_height;
    }

    /**
     * Vertical space left after rows items of size param and rows + 1 gaps of 10 design units.
     * With 1860 px, 3 rows of 400 px and a gap that scales to 20 px: 1860 − (1200 + 80) = 580.
     */
    public int getTopSpace(int rows, int param) {
        int calculatedSpace = 0;

        calculatedSpace = Math.round(getDeviceHeight() - (param * rows + ((rows + 1) * getHeightForDevice(10))));

        return calculatedSpace;
    }

    /**
     * 60 percent of a column's width from getParamForColumns; a 330 px column gives 198.
     */
    public int getIconScale(int cols) {
        int calculatedDimen = 0;

        calculatedDimen = Math.round(getParamForColumns(cols) * 60 / 100);
        return calculatedDimen;
    }

    /**
     * Horizontal counterpart of getHeightForDevice: width × device width / standard width, with no
     * status bar or tab adjustment.
     */
    public int getWidthForDevice(int width) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int device_width = dm.widthPixels;
        int calculatedWidth = 0;
        calculatedWidth = Math.round((width * device_width) / Constants.MiraLio_Preferences_StandardWidth);
        return calculatedWidth;
    }

    public int getDeviceWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int device_width = dm.widthPixels;
        return device_width;
    }

    /**
     * Column width: the standard width minus 10 design units per column and 20 more, split across
     * the columns, then scaled by device width over standard width. For 3 columns that is
     * (standard width − 50) / 3 design units before scaling.
     */
    public int getParamForColumns(int columns) {
        int deviceWidth = getDeviceWidth();
        int paramForColumn = 0;
        paramForColumn = Math.round(((Constants.MiraLio_Preferences_StandardWidth - ((columns) * 10) - 20) / columns) * deviceWidth / Constants.MiraLio_Preferences_StandardWidth);
        return paramForColumn;
    }

    /**
     * Converts density-independent pixels using the display density; 16 dp at density 2.0 gives 32
     * px.
     */
    public int dipToPixels(float dipValue) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int calculatedValue = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics));
        return calculatedValue;
    }

    /**
     * Requires the footer from setLoadMoreViews. The title-bar spinner works because onCreate
     * requested the indeterminate progress feature.
     */
    public void loadOlderItems() {
        if (networkHelper.isConnected()) {
            footerView.showProgress();
            setProgressBarIndeterminateVisibility(true);

            Thread loadMoreThread = new Thread() {
                public void run() {

                }
            };
            loadMoreThread.start();
        }
    }

    /**
     * Each call makes a new interstitial that shows itself as soon as it loads. A load failure or
     * close leaves nothing on screen.
     */
    public void setInterstitialAds(Context context) {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(app.getAdUnitID());
        interstitial.setAdListener(new AdListener() {
            public void onAdClosed() {

            }

            public void onAdLoaded() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }

            public void onAdFailedToLoad(int errorCode) {

            }

            public void onAdLeftApplication() {

            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The screen JSON is loaded before the URL is read, and JavaScript and DOM storage are enabled
     * for the page. When offline, or when the screen can't be had, any progress view is dismissed
     * and the activity closes with a message.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setWebView(Context context, WebView webView, WebViewClient webViewClient) {
        // Because of the short-circuit, getJSON runs only when online. It refreshes the static
        // screenModel whose URL is read next.
        if (networkHelper.isConnected() && getJSON(context) != null) {
            String web_url = screenModel.getURL();
            webView.setWebViewClient(webViewClient);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.loadUrl(web_url);
        } else {
            if (progressView != null) {
                progressView.dismiss();
            }
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Its View parameter suits an onClick handler set in a layout. Unlike the other dismiss calls
     * it has no null check, so progressView must already be set.
     */
    public void finishActivity(View v) {
        progressView.dismiss();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        switch (keyCode) {
            // The progress view is dismissed on back, and the key still goes to the superclass so
            // normal back handling continues.
            case KeyEvent.KEYCODE_BACK:
                if (progressView != null) {
                    progressView.dismiss();
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Dismissing here keeps no progress view up after the activity leaves the foreground.
        super.onPause();
        if (progressView != null) {
            progressView.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The inner step is reset to -1 only for screens launched with a "screenId" extra. The
        // whole cache directory is then cleared before the normal back navigation.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("screenId")) {
                int screenId = getIntent().getExtras().getInt("screenId");
                app.setInnerStep(-1);
            }
        }
        trimCache(AveActivity.this);
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from ever being shown.
        return false;
    }

    /**
     * Deletes the app's cache directory with all of its contents, and the directory itself; any
     * exception is swallowed.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first, children before their parent. It stops and returns false at the first
     * child that can't be deleted. A plain file skips the loop and is just deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * With one attempt, each Post method makes a single request, and a failed request is dropped
     * with no error reported.
     */
    public static final int MAX_ATTEMPTS = 1;
    public static final int BACKOFF_MILLI_SECONDS = 100;
    private static final Random random = new Random();

    /**
     * Posts session details as form fields on the calling thread. Decimal points in the
     * coordinates become commas, so "41.01" is sent as "41,01". A successful post marks the device
     * as registered on the server for GCM.
     */
    public static void PostSession(Context ctx, String accountName, String udid, String iOSVersion, String miralioVersion, String locale, String lattitude, String longitude, String device, String regId, String URL) {
        String serverUrl = URL;
        final Context context = ctx;

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", regId);
        params.put("accountName", accountName);
        params.put("udid", udid);
        params.put("iOSVersion", iOSVersion);
        params.put("miralioVersion", miralioVersion);
        params.put("locale", locale);
        params.put("lattitude", lattitude.replace(".", ","));
        params.put("longitude", longitude.replace(".", ","));
        params.put("device", device);
        params.put("OSType", "1");

        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(100);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {

            try {
                ServerUtilities.post(serverUrl, params);
                GCMRegistrar.setRegisteredOnServer(context, true);
                return;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Same single post as PostSession, with the screen ID, title and type instead of the device
     * and location fields.
     */
    public static void PostScreenDisplay(Context ctx, String accountName, String udid, String accountScreenId, String locale, String regId, String URL, String screenTitle, String screenType) {
        String serverUrl = URL;
        final Context context = ctx;
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", regId);
        params.put("accountName", accountName);
        params.put("udid", udid);
        params.put("locale", locale);
        params.put("accountScreenId", accountScreenId);
        params.put("OSType", "1");
        params.put("screen_title", screenTitle);
        params.put("screen_type", screenType);

        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(100);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {

            try {
                ServerUtilities.post(serverUrl, params);
                GCMRegistrar.setRegisteredOnServer(context, true);
                return;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Sends only the account, device and screen identifiers, with the same post and GCM step as
     * the other Post methods.
     */
    public static void PostScreenClose(Context ctx, String accountName, String udid, String accountScreenId, String regId, String URL) {
        String serverUrl = URL;
        final Context context = ctx;
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", regId);
        params.put("accountName", accountName);
        params.put("udid", udid);
        params.put("accountScreenId", accountScreenId);
        params.put("OSType", "1");

        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(100);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {

            try {
                ServerUtilities.post(serverUrl, params);
                GCMRegistrar.setRegisteredOnServer(context, true);
                return;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Also sends the app and API keys. On success it marks the GCM registration the same way as
     * the other Post methods.
     */
    public static void PostSessionClose(Context ctx, String appKey, String apiKey, String accountName, String udid, String regId, String URL) {
        String serverUrl = URL;
        final Context context = ctx;
        Map<String, String> params = new HashMap<String, String>();
        params.put("appKey", appKey);
        params.put("apiKey", apiKey);
        params.put("token", regId);
        params.put("accountName", accountName);
        params.put("udid", udid);
        params.put("OSType", "1");

        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {

            try {
                ServerUtilities.post(serverUrl, params);
                GCMRegistrar.setRegisteredOnServer(context, true);
                return;
            } catch (Exception e) {
            }

        }
    }

    public boolean isValidEmail(String email) {
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Only length is checked: null or fewer than 6 characters is false, and "abcdef" is true.
     */
    public boolean isValidPassword(String pass) {
        if (pass != null && pass.length() >= 6) {
            return true;
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saved in onSaveInstanceState and restored with the same defaults, false for scroll and true
     * for fling, when the bundle lacks them.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;

    protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
        pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
    }

    /**
     * Looks up the platform's "action_bar_title" id and acts only when it is found. It expects
     * that view to sit in a LinearLayout, then widens it to the full screen width and centers its
     * text.
     */
    protected void centerActionBarTitle(Context app) {
        int titleId = 0;

        //The following code will make the ActionBar Title Centered First
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            titleId = app.getResources().getIdentifier("action_bar_title", "id", "android");
        }

        if (titleId > 0) {
            TextView titleTextView = (TextView) findViewById(titleId);

            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            txvPars.gravity = Gravity.CENTER_HORIZONTAL;
            txvPars.width = metrics.widthPixels;
            titleTextView.setLayoutParams(txvPars);
            titleTextView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Darkens the action bar color by scaling each RGB channel by 0.9 while keeping alpha.
     * 0xFF3366CC becomes red 46, green 92, blue 184.
     */
    public static int getStatusBarColor() {
        float darkenBy = 0.9f;
        int color = MiraLioApplication.getActionBarColor();
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * darkenBy);
        int g = Math.round(Color.green(color) * darkenBy);
        int b = Math.round(Color.blue(color) * darkenBy);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    /**
     * Tints the status bar the same way setToolbar does, for screens that don't call setToolbar.
     */
    public void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getStatusBarColor());
        }
    }

}
