package com.miralio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.miralio.MiraLioApplication;
import com.miralio.fragments.UserLoginFragment;
import com.miralio.fragments.aveCustomScreenViewFragment;
import com.miralio.fragments.aveFormViewFragment;
import com.miralio.fragments.aveHtmlViewFragment;
import com.miralio.fragments.aveMP3ViewFragment;
import com.miralio.fragments.aveMainListViewFragment;
import com.miralio.fragments.aveMapViewFragment;
import com.miralio.fragments.avePhotoGalleryViewFragment;
import com.miralio.fragments.aveRSSViewFragment;
import com.miralio.fragments.aveRadioBroadcastViewFragment;
import com.miralio.fragments.aveTVBroadcastViewFragment;
import com.miralio.fragments.aveTweetViewFragment;
import com.miralio.fragments.aveWebViewFragment;
import com.miralio.fragments.aveYoutubeViewFragment;
import com.miralio.models.NavigationItemModel;
import com.miralio.models.NavigationModel;
import com.miralio.models.NotificationModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.NotificationUtil;
import com.miralio.util.ProgressView;
import com.miralio.views.EmptyFragment;

import java.util.ArrayList;

/**
 * Base of the four menus (tabs, grid, drawer, list): the navigation items the user may see, the
 * screen behind each item, and what a menu does at start (session stats, rate prompt, push popup
 * or intro message) and on exit.
 */
public class AveMenuActivity extends AveActivity {

    private static final String RATE_PREFERENCES = "MiraLio_Rate";
    private static final String RATE_LAUNCH_COUNT = "launch_count";
    // The rate prompt is shown once, at this launch of a menu.
    private static final int RATE_LAUNCHES = 5;

    public NavigationModel navigationModel;
    public ArrayList<NavigationItemModel> navigationItemModels;
    public ArrayList<NavigationItemModel> validNavItems;
    public boolean showIntro;
    public boolean pushNotified;

    // Parallel to the shown items: index i describes the same item in each.
    public int[] screenIdList;
    public String[] screenTypeList;
    public Boolean[] isLoginActiveList;

    // Titles (localized) and icon URLs ("null" without an icon) of the shown items.
    protected String[] menuTitles;
    protected String[] menuIcons;

    /**
     * Reads the navigation document and the start flags from the intent and fills the parallel
     * item arrays with the items the user may see. Returns false, after telling the user, when
     * there is nothing to show.
     */
    protected boolean loadMenuItems() {
        navigationModel = (NavigationModel) getIntent().getSerializableExtra("localObj");
        showIntro = getIntent().getBooleanExtra("introMsg", false);
        pushNotified = getIntent().getBooleanExtra("pushNotified", false);
        navigationItemModels = navigationModel.getNavigationItems();
        getValidItems();

        if (navigationItemModels.size() == 0) {
            if (validNavItems != null && validNavItems.size() == 0) {
                showErrorMessage(getString(R.string.empty_role_message));
            } else {
                showErrorMessage(getString(R.string.empty_content_warning));
            }
            return false;
        }
        int count = navigationItemModels.size();
        menuTitles = new String[count];
        menuIcons = new String[count];
        screenIdList = new int[count];
        screenTypeList = new String[count];
        isLoginActiveList = new Boolean[count];
        for (int i = 0; i < count; i++) {
            NavigationItemModel row = navigationItemModels.get(i);
            menuTitles[i] = getLocalizedTitle(context, row.getTitle());
            menuIcons[i] = row.getIconImage() != null ? row.getIconImage().getImageURL() : "null";
            screenIdList[i] = Integer.parseInt(row.getAccountScreenID());
            screenTypeList[i] = row.getScreenType();
            isLoginActiveList[i] = row.isLoginActive();
        }
        return true;
    }

    /**
     * Keeps the items the logged-in user's role may see: an item's roleIDs (comma-separated) must
     * contain the role, or be empty. With no items at all validNavItems stays null, so the menus can
     * tell "nothing for this role" from "no content".
     */
    public void getValidItems() {
        if (navigationItemModels.size() == 0) {
            return;
        }
        String role = MiraLioApplication.getUserRole() != null ? MiraLioApplication.getUserRole().trim() : "";
        validNavItems = new ArrayList<>();
        for (NavigationItemModel item : navigationItemModels) {
            String roleIDs = item.getRoleIDs();
            if (roleIDs == null || roleIDs.trim().isEmpty()) {
                validNavItems.add(item);
            } else {
                for (String roleID : roleIDs.split(",")) {
                    if (roleID.trim().equals(role)) {
                        validNavItems.add(item);
                        break;
                    }
                }
            }
        }
        navigationItemModels = validNavItems;
    }

    /**
     * Loads the item's screen document into the static screenModel (null when it cannot be had:
     * the caller then shows the connection error) and returns the fragment that shows it: the login
     * page for a login-only item while the user is logged out, else the screen type's fragment.
     */
    public Fragment getFragment(int position, String[] screenTypeList, int[] screenIdList, Boolean[] isLoginActiveList, Activity activity) {
        String screenType = screenTypeList[position];
        int screenId = screenIdList[position];
        screenModel = jParserNew.getScreenJSONFromLocalByID(activity, String.valueOf(screenId), true, networkHelper.isConnected(), false);
        // The fragments send their display stats with the host's "screenId" extra.
        activity.getIntent().putExtra("screenId", screenId);

        Fragment fragment;
        Bundle bundle = new Bundle();
        if (isLoginActiveList[position] && !MiraLioApplication.getUserLoginStatus()) {
            fragment = new UserLoginFragment();
        } else {
            if (screenType.equals("aveWebView")) {
                fragment = new aveWebViewFragment();
            } else if (screenType.equals("aveMainListView")) {
                fragment = new aveMainListViewFragment();
            } else if (screenType.equals("aveRSSView")) {
                fragment = new aveRSSViewFragment();
            } else if (screenType.equals("aveHtmlView")) {
                fragment = new aveHtmlViewFragment();
            } else if (screenType.equals("aveFormView")) {
                fragment = new aveFormViewFragment();
            } else if (screenType.equals("aveCustomScreenView")) {
                fragment = new aveCustomScreenViewFragment();
            } else if (screenType.equals("aveMapView")) {
                fragment = new aveMapViewFragment();
            } else if (screenType.equals("aveTweetView")) {
                fragment = new aveTweetViewFragment();
            } else if (screenType.equals("aveYoutubeView")) {
                fragment = new aveYoutubeViewFragment();
            } else if (screenType.equals("avePhotoGalleryView")) {
                fragment = new avePhotoGalleryViewFragment();
            } else if (screenType.equals("aveRadioBroadcastView")) {
                fragment = new aveRadioBroadcastViewFragment();
            } else if (screenType.equals("aveTvBroadcastView")) {
                fragment = new aveTVBroadcastViewFragment();
            } else if (screenType.equals("aveMP3View")) {
                fragment = new aveMP3ViewFragment();
            } else {
                fragment = new EmptyFragment();
            }
            bundle.putString("class", Constants.Miralio_Preferences_PackageName_Activities + "." + screenType);
        }
        bundle.putString("screenType", screenType);
        bundle.putInt("screenId", screenId);
        bundle.putSerializable("screenModel", screenModel);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens the item's screen activity (grid and list menus), or the login screen first for a
     * login-only item while the user is logged out. The screen document is loaded off the UI thread.
     */
    public void openScreen(final int position) {
        final String screenType = screenTypeList[position];
        final int screenId = screenIdList[position];
        new AsyncTask<Void, Void, ScreenModel>() {

            @Override
            protected void onPreExecute() {
                progressView = new ProgressView(AveMenuActivity.this);
                progressView.show();
            }

            @Override
            protected ScreenModel doInBackground(Void... params) {
                return jParserNew.getScreenJSONFromLocalByID(AveMenuActivity.this, String.valueOf(screenId), true, networkHelper.isConnected(), false);
            }

            @Override
            protected void onPostExecute(ScreenModel model) {
                progressView.dismiss();
                screenModel = model;
                if (model == null) {
                    showConnectionError();
                    return;
                }
                Intent intent = null;
                if (isLoginActiveList[position] && !MiraLioApplication.getUserLoginStatus()) {
                    intent = new Intent(AveMenuActivity.this, UserLogin.class);
                    intent.putExtra("screenType", screenType);
                } else {
                    try {
                        intent = new Intent(AveMenuActivity.this, Class.forName(Constants.Miralio_Preferences_PackageName_Activities + "." + screenType));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                if (intent != null) {
                    intent.putExtra("screenModel", model);
                    intent.putExtra("screenId", screenId);
                    startActivity(intent);
                }
            }
        }.execute();
    }

    /**
     * Reports the start of a session to the server, on a background thread.
     */
    public void startSession() {
        if (networkHelper.isConnected() && !Constants.MiraLio_Stage) {
            String version = "";
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String appVersion = version != null ? version : "";
            new Thread() {
                @Override
                public void run() {
                    PostSession(context, MiraLioApplication.getUsername(), app.getAndroidId(), Build.VERSION.RELEASE, appVersion,
                            MiraLioApplication.getDeviceLang(), "0", "0", Build.MODEL, app.getRegistrationId(context), Constants.SERVER_SESSION_URL);
                }
            }.start();
        }
    }

    /**
     * When the account asks for ratings, counts the menu launches and asks for a rating at the
     * fifth.
     */
    public void checkRateStatus() {
        if (!MiraLioApplication.getRateApp()) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences(RATE_PREFERENCES, MODE_PRIVATE);
        int launchCount = preferences.getInt(RATE_LAUNCH_COUNT, 0) + 1;
        preferences.edit().putInt(RATE_LAUNCH_COUNT, launchCount).apply();
        if (launchCount == RATE_LAUNCHES) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.menus_rate_title))
                    .setMessage(getString(R.string.menus_rate_message))
                    .setPositiveButton(getString(R.string.menus_rate_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.menus_rate_later), null)
                    .show();
        }
    }

    /**
     * Shows the push message the app was opened from, or else the new intro message.
     */
    public void checkPushAndIntro() {
        // A menu recreated (on rotation) keeps its intent: the flags are dropped so it shows neither again.
        getIntent().removeExtra("pushNotified");
        getIntent().removeExtra("introMsg");
        if (pushNotified) {
            NotificationModel notificationModel = new NotificationModel(getIntent().getStringExtra("pushMessage"),
                    getIntent().getStringExtra("pushScreenID"), getIntent().getStringExtra("pushScreenType"));
            NotificationUtil.showPopup(this, notificationModel);
        } else if (showIntro && app.getIntroMessage() != null) {
            showErrorMessage(getLocalizedTitle(context, app.getIntroMessage().getIntroMessage()));
        }
    }

    public void showErrorMessage(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.close), null)
                .show();
    }

    public void showConnectionError() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.connection_error))
                .setCancelable(false)
                .setMessage(getString(R.string.please_try_again_later))
                .setPositiveButton(getString(R.string.close), null)
                .show();
    }

    /**
     * Leaving the menu asks first when the main document says so; leaving then reports the end of
     * the session.
     */
    @Override
    public void onBackPressed() {
        if (!MiraLioApplication.getAskBeforeExit()) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.menus_exit_message))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread() {
                            @Override
                            public void run() {
                                // The app carries no separate API key: the package name is its key.
                                PostSessionClose(context, getPackageName(), "", MiraLioApplication.getUsername(),
                                        app.getAndroidId(), app.getRegistrationId(context), Constants.SERVER_SESSION_CLOSE_URL);
                            }
                        }.start();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }
}
