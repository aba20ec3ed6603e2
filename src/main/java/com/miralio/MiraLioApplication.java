/*
 * Keeps app-wide settings in static fields, read through static or instance getters. onCreate
 * records the running instance, reloads the persisted settings and resets the others to defaults.
 * The setters that persist write through prefs, which prefers the running instance to the context
 * passed in. The class also builds objects from these settings: the banner AdView, the analytics
 * tracker and a twitter4j client aimed at the app's server.
 */
package com.miralio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.miralio.models.IntroModel;
import com.miralio.util.Constants;

import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Holds the app-wide settings. The state is static, so every instance (the framework's and the
 * ones the activities create before onCreate) sees the same values. The setters that take a
 * Context, and a few others, also keep their value in the "MiraLio_Preferences" file, from which
 * onCreate reads them back.
 */
public class MiraLioApplication extends Application {

    private static final String PREFERENCES = "MiraLio_Preferences";

    private static final String KEY_FIRST_TIME = "first_time";
    private static final String KEY_ACTION_BAR_COLOR = "action_bar_color";
    private static final String KEY_DEFAULT_LANG = "default_lang";
    private static final String KEY_LOCALE_CODES = "locale_codes";
    private static final String KEY_DEVICE_LANG = "device_lang";
    private static final String KEY_IS_TAB_MENU = "is_tab_menu";
    private static final String KEY_TAB_ACTIVE = "tab_active";
    private static final String KEY_TAB_HEIGHT = "tab_height";
    private static final String KEY_MOTION_WIDTH = "motion_width";
    private static final String KEY_MOTION_HEIGHT = "motion_height";
    private static final String KEY_USER_LOGIN_STATUS = "user_login_status";
    private static final String KEY_USER_LOGIN_REGISTRATION = "user_login_registration_active";
    private static final String KEY_USER_LOGIN_MAIL = "user_login_mail";
    private static final String KEY_USER_LOGIN_PASS = "user_login_pass";
    private static final String KEY_INTRO_MESSAGE = "intro_message";
    private static final String KEY_TWITTER_TOKEN = "twitter_token";
    private static final String KEY_TWITTER_SECRET = "twitter_secret";

    private static final int DEFAULT_ACTION_BAR_COLOR = 0xFF263238;
    private static final int DEFAULT_PROGRESS_COLOR = 0xFF546E7A;
    private static final String DEFAULT_LANG = "EN";

    /**
     * Set in onCreate and never cleared. It is null before that, which prefs(Context) and
     * getStatusBarHeight both check for.
     */
    private static MiraLioApplication instance;

    private static String username = Constants.MiraLio_Account;
    private static boolean firstTime = true;

    private static int actionBarColor = DEFAULT_ACTION_BAR_COLOR;
    private static int titleColor = Color.WHITE;
    private static int titleSelectedColor = Color.WHITE;
    private static int progressAnimationType = 1;
    private static int progressAnimationColor = DEFAULT_PROGRESS_COLOR;
    /**
     * -1 means not measured yet; getStatusBarHeight fills it in on first use.
     */
    private static int statusBarHeight = -1;

    private static String defaultLang = DEFAULT_LANG;
    private static String localeCodes;
    /**
     * Same value as the fallback onCreate uses when no device language was saved.
     */
    private static String deviceLang = Locale.getDefault().getLanguage().toUpperCase();

    private static boolean isTabMenu;
    private static boolean tabActive;
    private static int tabHeight;
    private static int motionWidth;
    private static int motionHeight;
    private static int innerStep;

    /**
     * Only its message text is persisted; onCreate rebuilds the model from that text, or leaves
     * this null when no text was saved.
     */
    private static IntroModel introMessage;
    private static String logoURL = "";

    private static boolean userLoginStatus;
    private static boolean userLoginRegistrationActive;
    private static String userLoginMail = "";
    private static String userLoginPass = "";
    private static String userRole = "";

    private static boolean isAdEnabled;
    private static boolean isBannerAdEnabled;
    private static String adUnitID = "";
    private static String bannerAdUnitID = "";
    /**
     * The AdView built by setBannerAd. It is null until then, and null again after onCreate.
     */
    private static View bannerAd;
    private static boolean dataShareStatus;
    private static boolean rateApp;
    private static boolean askBeforeExit;

    private static Tracker tracker;

    public MiraLioApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set here so any code that reads Constants gets the app's private files directory once
        // the application has started.
        Constants.Miralio_Preferences_FilePath = getFilesDir().getAbsolutePath();

        // Values kept from earlier runs; the rest starts from its default.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install or cleared data counts as a first run until
        // setFirstTime(false) has been saved.
        firstTime = prefs.getBoolean(KEY_FIRST_TIME, true);
        actionBarColor = prefs.getInt(KEY_ACTION_BAR_COLOR, DEFAULT_ACTION_BAR_COLOR);
        defaultLang = prefs.getString(KEY_DEFAULT_LANG, DEFAULT_LANG);
        localeCodes = prefs.getString(KEY_LOCALE_CODES, null);
        deviceLang = prefs.getString(KEY_DEVICE_LANG, Locale.getDefault().getLanguage().toUpperCase());
        isTabMenu = prefs.getBoolean(KEY_IS_TAB_MENU, false);
        tabActive = prefs.getBoolean(KEY_TAB_ACTIVE, false);
        tabHeight = prefs.getInt(KEY_TAB_HEIGHT, 0);
        motionWidth = prefs.getInt(KEY_MOTION_WIDTH, 0);
        motionHeight = prefs.getInt(KEY_MOTION_HEIGHT, 0);
        userLoginStatus = prefs.getBoolean(KEY_USER_LOGIN_STATUS, false);
        userLoginRegistrationActive = prefs.getBoolean(KEY_USER_LOGIN_REGISTRATION, false);
        userLoginMail = prefs.getString(KEY_USER_LOGIN_MAIL, "");
        userLoginPass = prefs.getString(KEY_USER_LOGIN_PASS, "");
        String intro = prefs.getString(KEY_INTRO_MESSAGE, null);
        introMessage = intro != null ? new IntroModel(intro) : null;

        // Settings not kept in preferences go back to their defaults here. Anything set on them
        // before onCreate is dropped, so they must be set again on every start.
        username = Constants.MiraLio_Account;
        titleColor = Color.WHITE;
        titleSelectedColor = Color.WHITE;
        progressAnimationType = 1;
        progressAnimationColor = DEFAULT_PROGRESS_COLOR;
        statusBarHeight = -1;
        innerStep = 0;
        logoURL = "";
        userRole = "";
        isAdEnabled = false;
        isBannerAdEnabled = false;
        adUnitID = "";
        bannerAdUnitID = "";
        bannerAd = null;
        dataShareStatus = false;
        rateApp = false;
        askBeforeExit = false;
        tracker = null;
    }

    // The preferences of the running application, or of the given context before onCreate.
    private static SharedPreferences prefs(Context context) {
        // Before onCreate there is no instance, so the caller's context opens the file with the
        // same name. After onCreate the application itself is used, whatever context was passed.
        Context c = instance != null ? instance : context;
        return c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs() {
        // Goes through instance when it is set, so calls made on an instance other than the
        // framework's still write the running app's preferences.
        return prefs(this);
    }

    // Account

    public static String getUsername() {
        return username;
    }

    /** Account to show, e.g. the one chosen in the preview (stage) app. */
    public static void setUsername(String name) {
        username = name;
    }

    public static boolean getFirstTime() {
        return firstTime;
    }

    public void setFirstTime(boolean value) {
        firstTime = value;
        // The static field changes first and apply writes to disk in the background, so readers
        // see the new value at once while the file write may finish later.
        prefs().edit().putBoolean(KEY_FIRST_TIME, value).apply();
    }

    // Device

    public String getAndroidId() {
        // Read from the system settings on every call and not cached.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceLang() {
        return deviceLang;
    }

    public void setDeviceLang(Context context) {
        // Example: a device configured for en_US gives "EN", the same upper-case form as the
        // defaults.
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        deviceLang = locale.getLanguage().toUpperCase();
        prefs(context).edit().putString(KEY_DEVICE_LANG, deviceLang).apply();
    }

    public static String getDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(Context context, String lang) {
        // A null language falls back to "EN", both in memory and in the file.
        defaultLang = lang != null ? lang : DEFAULT_LANG;
        prefs(context).edit().putString(KEY_DEFAULT_LANG, defaultLang).apply();
    }

    public String getLocaleCodes() {
        return localeCodes;
    }

    public void setLocaleCodes(Context context, String codes) {
        localeCodes = codes;
        // putString with null removes the key, so after a restart getString returns null again.
        prefs(context).edit().putString(KEY_LOCALE_CODES, codes).apply();
    }

    public String getRegistrationId(Context context) {
        // Asked of GCMRegistrar on every call; it is not stored here.
        return GCMRegistrar.getRegistrationId(context);
    }

    public static int getStatusBarHeight() {
        // Measured lazily from the platform's status_bar_height dimension. Before onCreate the
        // instance check skips the lookup and leaves -1, so a later call tries again. A missing
        // resource (id 0) stores 0, and the lookup is not repeated.
        if (statusBarHeight < 0 && instance != null) {
            int resourceId = instance.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = resourceId > 0 ? instance.getResources().getDimensionPixelSize(resourceId) : 0;
        }
        // Turns the -1 "not measured" marker into 0 for callers.
        return Math.max(statusBarHeight, 0);
    }

    // Look

    public static int getActionBarColor() {
        return actionBarColor;
    }

    public void setActionBarColor(Context context, int color) {
        actionBarColor = color;
        prefs(context).edit().putInt(KEY_ACTION_BAR_COLOR, color).apply();
    }

    public static int getTitleColor() {
        return titleColor;
    }

    /**
     * The title colors and progress settings live only in memory; onCreate resets them, so they
     * must be set again on every start.
     */
    public void setTitleColor(int color) {
        titleColor = color;
    }

    public static int getTitleSelectedColor() {
        return titleSelectedColor;
    }

    public void setTitleSelectedColor(int color) {
        titleSelectedColor = color;
    }

    public static int getProgressAnimationType() {
        return progressAnimationType;
    }

    public void setProgressAnimationType(int type) {
        progressAnimationType = type;
    }

    public static int getProgressAnimationColor() {
        return progressAnimationColor;
    }

    public void setProgressAnimationColor(int color) {
        progressAnimationColor = color;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String url) {
        logoURL = url;
    }

    // Menu

    public static boolean getIsTabMenu() {
        return isTabMenu;
    }

    public void setIsTabMenu(Context context, boolean value) {
        isTabMenu = value;
        prefs(context).edit().putBoolean(KEY_IS_TAB_MENU, value).apply();
    }

    public static boolean getTabActive() {
        return tabActive;
    }

    public void setTabActive(Context context, boolean value) {
        tabActive = value;
        prefs(context).edit().putBoolean(KEY_TAB_ACTIVE, value).apply();
    }

    public static int getTabHeight() {
        return tabHeight;
    }

    public void setTabHeight(Context context, int height) {
        tabHeight = height;
        prefs(context).edit().putInt(KEY_TAB_HEIGHT, height).apply();
    }

    /** Position of the preview refresh button. */
    public int getMotionWidth() {
        return motionWidth;
    }

    public void setMotionWidth(Context context, int width) {
        motionWidth = width;
        prefs(context).edit().putInt(KEY_MOTION_WIDTH, width).apply();
    }

    public int getMotionHeight() {
        return motionHeight;
    }

    public void setMotionHeight(Context context, int height) {
        motionHeight = height;
        prefs(context).edit().putInt(KEY_MOTION_HEIGHT, height).apply();
    }

    public static void setInnerStep(int step) {
        innerStep = step;
    }

    public void setInnerDefault() {
        innerStep = 0;
    }

    // Intro message

    public IntroModel getIntroMessage() {
        return introMessage;
    }

    public void setIntroMessage(IntroModel intro) {
        introMessage = intro;
        SharedPreferences.Editor editor = prefs().edit();
        // A null model and a model without text both remove the key, so the next onCreate leaves
        // introMessage null rather than building an IntroModel without a message.
        if (intro != null && intro.getIntroMessage() != null) {
            editor.putString(KEY_INTRO_MESSAGE, intro.getIntroMessage());
        } else {
            editor.remove(KEY_INTRO_MESSAGE);
        }
        editor.apply();
    }

    // User login

    public static boolean getUserLoginStatus() {
        return userLoginStatus;
    }

    public void setUserLoginStatus(Context context, boolean status) {
        userLoginStatus = status;
        prefs(context).edit().putBoolean(KEY_USER_LOGIN_STATUS, status).apply();
    }

    public boolean getUserLoginRegistrationActive() {
        return userLoginRegistrationActive;
    }

    public void setUserLoginRegistrationActive(Context context, boolean active) {
        userLoginRegistrationActive = active;
        prefs(context).edit().putBoolean(KEY_USER_LOGIN_REGISTRATION, active).apply();
    }

    public String getUserLoginMail() {
        return userLoginMail;
    }

    public void setUserLoginMail(String mail) {
        userLoginMail = mail;
        prefs().edit().putString(KEY_USER_LOGIN_MAIL, mail).apply();
    }

    public String getUserLoginPass() {
        return userLoginPass;
    }

    public void setUserLoginPass(String pass) {
        userLoginPass = pass;
        prefs().edit().putString(KEY_USER_LOGIN_PASS, pass).apply();
    }

    /**
     * Not persisted: after a restart it is "" until set again, so role filtering sees an empty
     * role.
     */
    public static String getUserRole() {
        return userRole;
    }

    public void setUserRole(String role) {
        userRole = role;
    }

    // Ads

    public static boolean getIsAdEnabled() {
        return isAdEnabled;
    }

    public void setIsAdEnabled(boolean enabled) {
        isAdEnabled = enabled;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public void setAdUnitID(String id) {
        adUnitID = id;
    }

    public static boolean getIsBannerAdEnabled() {
        return isBannerAdEnabled;
    }

    public void setIsBannerAdEnabled(boolean enabled) {
        isBannerAdEnabled = enabled;
    }

    public static String getBannerAdUnitID() {
        return bannerAdUnitID;
    }

    public void setBannerAdUnitID(String id) {
        // Null becomes "", so setBannerAd never passes a null unit id to the AdView.
        bannerAdUnitID = id != null ? id : "";
    }

    public static View getBannerAd() {
        return bannerAd;
    }

    public void setBannerAd(Context context) {
        // The view is built on the given context and starts loading at once. The unit id is read
        // here, so setBannerAdUnitID must come first. The new view replaces any earlier banner in
        // the static field.
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getBannerAdUnitID());
        adView.loadAd(new AdRequest.Builder().build());
        bannerAd = adView;
    }

    // Other settings

    public static boolean getDataShareStatus() {
        return dataShareStatus;
    }

    public void setDataShareStatus(boolean status) {
        dataShareStatus = status;
    }

    public static boolean getRateApp() {
        return rateApp;
    }

    public void setRateApp(boolean value) {
        rateApp = value;
    }

    public static boolean getAskBeforeExit() {
        return askBeforeExit;
    }

    public void setAskBeforeExit(boolean value) {
        askBeforeExit = value;
    }

    // Analytics

    public Tracker getTracker() {
        return tracker;
    }

    public void setTracker(String trackingId) {
        // Comes from GoogleAnalytics for this instance and the given id. onCreate clears it, so it
        // has to be set again after every start.
        tracker = GoogleAnalytics.getInstance(this).getTracker(trackingId);
    }

    // Twitter

    /** The signed-in user's access token, or null before sign-in. */
    public String getUserToken() {
        // Read from the preferences on each call rather than from a field, so a token saved by
        // setUserToken through any context is seen at once.
        return prefs().getString(KEY_TWITTER_TOKEN, null);
    }

    /** Keeps the access token of the user who signed in to Twitter. */
    public static void setUserToken(Context context, String token, String secret) {
        // Token and secret go in one apply, so a reader never finds the token from one sign-in
        // without its secret.
        prefs(context).edit().putString(KEY_TWITTER_TOKEN, token).putString(KEY_TWITTER_SECRET, secret).apply();
    }

    /**
     * A Twitter client talking to the app's server, with the user's access token once there is
     * one (without it, only the OAuth sign-in calls work).
     */
    public Twitter getTwitter() {
        SharedPreferences prefs = prefs();
        // Each endpoint is this server base followed by a path under twitter/, so both API
        // requests and the OAuth flow go to the app's server.
        String base = Constants.MiraLio_Server;
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setRestBaseURL(base + "twitter/1.1/")
                .setOAuthRequestTokenURL(base + "twitter/oauth/request_token")
                .setOAuthAuthorizationURL(base + "twitter/oauth/authorize")
                .setOAuthAccessTokenURL(base + "twitter/oauth/access_token")
                .setOAuthAuthenticationURL(base + "twitter/oauth/authenticate")
                .setOAuthConsumerKey(Constants.TWITTER_CONSUMER_KEY)
                .setOAuthConsumerSecret(Constants.TWITTER_CONSUMER_SECRET);
        String token = prefs.getString(KEY_TWITTER_TOKEN, null);
        // The secret is read only when a token exists; without a token the client carries just the
        // consumer key and secret.
        if (token != null) {
            builder.setOAuthAccessToken(token)
                    .setOAuthAccessTokenSecret(prefs.getString(KEY_TWITTER_SECRET, null));
        }
        // A new client is built on each call, and it does not pick up a token saved after it was
        // built.
        return new TwitterFactory(builder.build()).getInstance();
    }
}
