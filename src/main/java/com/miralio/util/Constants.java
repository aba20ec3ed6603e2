package com.miralio.util;

/**
 * Settings shared by the whole app. Every server address is built from MiraLio_Server; call
 * setServer to point the app at another server.
 */
public class Constants {

    // Account whose documents the app shows.
    public static final String MiraLio_Account = "demo@miralio.com";

    // Preview (stage) build: screens show the refresh button and stats are not sent.
    public static boolean MiraLio_Stage = false;

    // Package of the screen activities, named after their screen types.
    public static final String Miralio_Preferences_PackageName_Activities = "com.miralio.activities";

    // Page used for the plain HTML screens.
    public static final String Miralio_Preferences_HtmlFilePath = "file:///android_asset/html/index.html";

    // Key prefix of the cached navigation document (followed by the username).
    public static final String MiraLio_Preferences_NAVUrl = "navigation_";

    // Design units the screen documents are measured in.
    public static final float MiraLio_Preferences_StandardHeight = 568f;
    public static final float MiraLio_Preferences_StandardWidth = 320f;

    // Directory of the cached documents and images; set from getFilesDir() at start.
    public static String Miralio_Preferences_FilePath = "";

    // Twitter application keys, as the server knows them.
    public static final String TWITTER_CONSUMER_KEY = "miralio-consumer";
    public static final String TWITTER_CONSUMER_SECRET = "miralio-secret";

    public static String MiraLio_Server;

    // Documents
    public static String SERVER_MAIN_URL;
    public static String SERVER_NAVIGATION_URL;
    public static String SERVER_INTRO_URL;
    public static String SERVER_SCREEN_URL;

    // Stats
    public static String SERVER_SCREEN_DISPLAY_URL;
    public static String SERVER_SESSION_URL;
    public static String SERVER_SESSION_CLOSE_URL;
    public static String PREVIEW_LOGIN_LOG_URL;
    public static String FORM_URL;

    // Login and registration
    public static String MiraLio_UserLogin_RegisterUser;
    public static String MiraLio_UserLogin_HybridLoginUserProfileURL;
    public static String MiraLio_UserLogin_HybridRegisterUser;
    public static String MiraLio_UserLogin_HybridUserProfileItemsURL;
    public static String MiraLio_UserLogin_HybridForgotPassURL;

    static {
        setServer("http://localhost:8080/");
    }

    /**
     * Points every server address at base, which ends with "/".
     */
    public static void setServer(String base) {
        MiraLio_Server = base;

        SERVER_MAIN_URL = base + "api/main?account=";
        SERVER_NAVIGATION_URL = base + "api/navigation?account=";
        SERVER_INTRO_URL = base + "api/intro?account=";
        SERVER_SCREEN_URL = base + "api/screen?account=";

        SERVER_SCREEN_DISPLAY_URL = base + "api/screendisplay";
        SERVER_SESSION_URL = base + "api/session";
        SERVER_SESSION_CLOSE_URL = base + "api/sessionclose";
        PREVIEW_LOGIN_LOG_URL = base + "api/previewlogin";
        FORM_URL = base + "api/form";

        MiraLio_UserLogin_RegisterUser = base + "api/register?";
        MiraLio_UserLogin_HybridLoginUserProfileURL = base + "api/login";
        MiraLio_UserLogin_HybridRegisterUser = base + "api/registeruser";
        MiraLio_UserLogin_HybridUserProfileItemsURL = base + "api/profileitems";
        MiraLio_UserLogin_HybridForgotPassURL = base + "api/forgotpass";
    }
}
