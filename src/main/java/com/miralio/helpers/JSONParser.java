/*
 * Maps each document kind to a file name and loads it through fromLocal. fromLocal takes the
 * server text when it parses, optionally writing it to the copy, and otherwise falls back to the
 * copy unless onlineOnly is set. The package-level helpers cacheFile, readFile, writeFile and
 * readStream are also used by FileDownloader, so both classes read and write the same files in
 * Context.getFilesDir. All text is read and written as UTF-8.
 */
package com.miralio.helpers;

import android.content.Context;
import android.util.Log;

import com.miralio.models.IntroModel;
import com.miralio.models.MainModel;
import com.miralio.models.NavigationModel;
import com.miralio.models.ScreenModel;
import com.miralio.util.ApiRequestManager;
import com.miralio.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads the account's documents. The "FromLocal" methods take a document from the server when
 * the device is online (keeping a copy in the files directory when saveLocal is set) and from
 * that copy otherwise, or when the server fails and onlineOnly is not set. The copies are
 * main_<username>.json, navigation_<username>.json (Constants.MiraLio_Preferences_NAVUrl +
 * username), intro_<username>.json and <screenId>.json.
 */
public class JSONParser {

    private static final String TAG = "JSONParser";

    private final ApiRequestManager apiRequestManager = new ApiRequestManager();

    /**
     * For username "demo" this gives "main_demo.json"; the intro and screen names follow the same
     * pattern.
     */
    public static String mainFileName(String username) {
        return "main_" + username + ".json";
    }

    /**
     * The key passed to getLocalNavigationJSON plus ".json" gives the same name.
     */
    public static String navigationFileName(String username) {
        return Constants.MiraLio_Preferences_NAVUrl + username + ".json";
    }

    public static String introFileName(String username) {
        return "intro_" + username + ".json";
    }

    public static String screenFileName(String screenId) {
        return screenId + ".json";
    }

    public MainModel getMainJSONFromLocalByID(Context context, String username, boolean saveLocal, boolean isConnected, boolean onlineOnly) {
        // Offline, json is null and fromLocal goes straight to the copy.
        String json = isConnected ? apiRequestManager.getMainJSONString(username) : null;
        return fromLocal(context, mainFileName(username), json, saveLocal, onlineOnly, MainModel.class);
    }

    public NavigationModel getNavigationJSONFromLocal(Context context, String username, boolean saveLocal, boolean isConnected, boolean onlineOnly) {
        String json = isConnected ? apiRequestManager.getNavigationJSONString(username) : null;
        return fromLocal(context, navigationFileName(username), json, saveLocal, onlineOnly, NavigationModel.class);
    }

    public IntroModel getIntroJSONFromLocal(Context context, String username, boolean saveLocal, boolean isConnected, boolean onlineOnly) {
        String json = isConnected ? apiRequestManager.getIntroJSONString(username) : null;
        return fromLocal(context, introFileName(username), json, saveLocal, onlineOnly, IntroModel.class);
    }

    /**
     * Online, a screen taken from the server also gets its missing images downloaded.
     */
    public ScreenModel getScreenJSONFromLocalByID(Context context, String screenId, boolean saveLocal, boolean isConnected, boolean onlineOnly) {
        String json = isConnected ? apiRequestManager.getScreenJSONString(screenId) : null;
        ScreenModel screenModel = fromLocal(context, screenFileName(screenId), json, saveLocal, onlineOnly, ScreenModel.class);
        // Images are fetched whenever the server answered, even when that answer did not parse and
        // the model came from the copy; overwrite false keeps images already saved.
        if (json != null && screenModel != null) {
            FileDownloader.downloadScreenImages(screenModel, false);
        }
        return screenModel;
    }

    /**
     * The navigation document kept under key (Constants.MiraLio_Preferences_NAVUrl + username),
     * or null.
     */
    public NavigationModel getLocalNavigationJSON(Context context, String key) {
        return ApiRequestManager.parse(readFile(context, key + ".json"), NavigationModel.class);
    }

    /**
     * Parses a main document, e.g. the bundled res/raw/start.json.
     */
    public MainModel getJSONMainOffline(Context context, String username, InputStream in) throws FileNotFoundException {
        return ApiRequestManager.parse(readStream(in), MainModel.class);
    }

    public ScreenModel getScreenJSONOfflineById(Context context, String screenId, InputStream in) {
        return ApiRequestManager.parse(readStream(in), ScreenModel.class);
    }

    /**
     * Server text that parses wins and is written only with saveLocal; text that is missing or
     * does not parse falls through, returning null with onlineOnly and the parsed copy otherwise.
     */
    private <T> T fromLocal(Context context, String fileName, String json, boolean saveLocal, boolean onlineOnly, Class<T> type) {
        if (json != null) {
            T model = ApiRequestManager.parse(json, type);
            if (model != null) {
                if (saveLocal) {
                    writeFile(context, fileName, json);
                }
                return model;
            }
        }
        if (onlineOnly) {
            return null;
        }
        return ApiRequestManager.parse(readFile(context, fileName), type);
    }

    static File cacheFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    /**
     * A missing copy gives null; other read errors are logged by readStream, which also returns
     * null.
     */
    static String readFile(Context context, String fileName) {
        try {
            return readStream(new FileInputStream(cacheFile(context, fileName)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Replaces the whole file; an I/O error is logged and reported as false.
     */
    static boolean writeFile(Context context, String fileName, String json) {
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(cacheFile(context, fileName)), "UTF-8");
            out.write(json);
            out.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + fileName + ": " + e);
            return false;
        }
    }

    /**
     * Decodes the stream as UTF-8 and closes it once fully read; on an I/O error it returns null.
     */
    static String readStream(InputStream in) {
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                text.append(buffer, 0, read);
            }
            reader.close();
            return text.toString();
        } catch (IOException e) {
            Log.e(TAG, "Cannot read document: " + e);
            return null;
        }
    }
}
