/*
 * Writes the account's documents and the images they name into local storage. downloadMainJson and
 * downloadJsonFromId fetch each document through ApiRequestManager, check that it parses and only
 * then write it through JSONParser.writeFile. After that they fetch the images the parsed models
 * name. copyMainLocalJSONFile seeds the main and intro copies from bundled raw resources, and
 * clearLocalFiles empties the files directory. Documents go to Context.getFilesDir, while images
 * go to Constants.Miralio_Preferences_FilePath.
 */
package com.miralio.helpers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.miralio.models.CategoryModel;
import com.miralio.models.ImageModel;
import com.miralio.models.MainModel;
import com.miralio.models.NavigationItemModel;
import com.miralio.models.NavigationModel;
import com.miralio.models.ScreenModel;
import com.miralio.models.TableItemsModel;
import com.miralio.util.ApiRequestManager;
import com.miralio.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fills the files directory (Constants.Miralio_Preferences_FilePath) with the account's
 * documents, under the names JSONParser reads, and with the images they name, each under the last
 * segment of its URL (so ImageManager.getImage finds "<name>.png").
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";
    /**
     * Milliseconds, used for both the connect and the read timeout of every image download.
     */
    private static final int TIMEOUT = 15000;

    private final ApiRequestManager apiRequestManager = new ApiRequestManager();
    private final Gson gson = new Gson();

    /**
     * Deletes everything in the files directory.
     */
    public void clearLocalFiles(Context context) {
        // listFiles gives null when the directory cannot be listed, and then nothing is deleted.
        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Children go first because a directory cannot be deleted while it still has entries; a failed
     * delete is logged and the walk goes on.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "Cannot delete " + file);
        }
    }

    /**
     * Copies the bundled main document (res/raw/start) and intro (res/raw/intro) to the copies
     * JSONParser reads for username, so the app has documents before its first download.
     */
    public void copyMainLocalJSONFile(Context context, String username, JSONParser jsonParser) {
        String start = readRaw(context, "start");
        if (start != null) {
            try {
                // The bundled main document is kept only when it parses to a MainModel; the intro
                // is copied without being parsed.
                if (jsonParser.getJSONMainOffline(context, username, new ByteArrayInputStream(start.getBytes("UTF-8"))) != null) {
                    JSONParser.writeFile(context, JSONParser.mainFileName(username), start);
                }
            } catch (IOException e) {
                Log.e(TAG, "Unreadable bundled main document: " + e);
            }
        }
        String intro = readRaw(context, "intro");
        if (intro != null) {
            JSONParser.writeFile(context, JSONParser.introFileName(username), intro);
        }
    }

    /**
     * getIdentifier returns 0 when no raw resource has that name, and openRawResource then throws
     * instead of returning null.
     */
    private static String readRaw(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        return JSONParser.readStream(context.getResources().openRawResource(id));
    }

    /**
     * Keeps mainModel, and the navigation and intro documents downloaded now, for username, with
     * the logo, splash and menu images. False when mainModel is null or the navigation document
     * cannot be downloaded; IOException when a document cannot be written.
     */
    public boolean downloadMainJson(Context context, MainModel mainModel, String username) throws IOException {
        if (mainModel == null) {
            return false;
        }
        // The navigation document is fetched and parsed before anything is written, so a failure
        // here leaves all existing copies untouched.
        String navigation = apiRequestManager.getNavigationJSONString(username);
        NavigationModel navigationModel = ApiRequestManager.parse(navigation, NavigationModel.class);
        if (navigationModel == null) {
            return false;
        }
        // A write that fails throws here, so the files after it are not written and no images are
        // fetched.
        write(context, JSONParser.mainFileName(username), gson.toJson(mainModel));
        write(context, JSONParser.navigationFileName(username), navigation);
        // When no intro comes back, the earlier intro copy, if any, is kept.
        String intro = apiRequestManager.getIntroJSONString(username);
        if (intro != null) {
            write(context, JSONParser.introFileName(username), intro);
        }

        // overwrite is true, so these images are fetched again on every call.
        downloadImage(mainModel.getLogoImage(), true);
        downloadImage(mainModel.getSplashImage(), true);
        downloadImage(navigationModel.getBackgroundImage(), true);
        downloadImage(navigationModel.getItemBackgroundImage(), true);
        for (NavigationItemModel item : navigationModel.getNavigationItems()) {
            downloadImage(item.getIconImage(), true);
        }
        return true;
    }

    /**
     * Online, keeps the screen document screenId as "<screenId>.json" with its images. Returns
     * whether the document was downloaded.
     */
    public boolean downloadJsonFromId(String screenId, Context context, boolean isConnected, JSONParser jsonParser) throws IOException {
        if (!isConnected) {
            return false;
        }
        // The document is parsed before it is written, so an answer that does not parse never
        // replaces the cached copy.
        String json = apiRequestManager.getScreenJSONString(screenId);
        if (json == null) {
            return false;
        }
        ScreenModel screenModel = jsonParser.getScreenJSONOfflineById(context, screenId, new ByteArrayInputStream(json.getBytes("UTF-8")));
        if (screenModel == null) {
            return false;
        }
        write(context, JSONParser.screenFileName(screenId), json);
        downloadScreenImages(screenModel, true);
        return true;
    }

    /**
     * Downloads the images a screen names; with overwrite false, only those not cached yet.
     */
    public static void downloadScreenImages(ScreenModel screenModel, boolean overwrite) {
        downloadImage(screenModel.getBackgroundImageName(), overwrite);
        downloadImage(screenModel.getCatalogImageName(), overwrite);
        downloadImage(screenModel.getMainImageName(), overwrite);
        downloadImage(screenModel.getTableCellBackground(), overwrite);
        downloadImage(screenModel.getTableCellBackground1(), overwrite);
        downloadImage(screenModel.getTableCellBackground2(), overwrite);
        for (TableItemsModel item : screenModel.getTableItems()) {
            downloadImage(item.getImageName(), overwrite);
        }
        // A screen without categories has a null list here, and that step is skipped.
        if (screenModel.getTableCategories() != null) {
            for (CategoryModel category : screenModel.getTableCategories()) {
                downloadImage(category.getCategoryImage(), overwrite);
                downloadImage(category.getCategoryThumbImage(), overwrite);
            }
        }
    }

    /**
     * Saves the image under the last segment of its URL. Returns whether the file is there.
     */
    public static boolean downloadImage(ImageModel imageModel, boolean overwrite) {
        // Nothing is fetched without a URL, and the result is false.
        if (imageModel == null || imageModel.getImageURL() == null || imageModel.getImageURL().isEmpty()) {
            return false;
        }
        String url = imageModel.getImageURL();
        // "a/b/logo.png" is saved as "logo.png"; split drops trailing empty strings, so "a/b/"
        // would give "b".
        String[] segments = url.split("/");
        File file = new File(Constants.Miralio_Preferences_FilePath, segments[segments.length - 1]);
        // With overwrite false, an existing file counts as done without any network call.
        if (!overwrite && file.isFile()) {
            return true;
        }
        return downloadFile(url, file);
    }

    private static boolean downloadFile(String url, File file) {
        HttpURLConnection connection = null;
        // The body goes to a ".part" file that is renamed at the end, so the final name never
        // holds a half-written image and a failed download leaves any earlier copy in place.
        File part = new File(file.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // On a non-200 answer the result is whether an earlier copy exists, so a cached image
            // still counts as present.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "GET " + url + ": " + connection.getResponseCode());
                return file.isFile();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return part.renameTo(file);
        } catch (IOException e) {
            Log.w(TAG, "GET " + url + " failed: " + e);
            // The partial file is removed; the result again depends only on an earlier copy.
            part.delete();
            return file.isFile();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Turns writeFile's false into an IOException so downloadMainJson and downloadJsonFromId stop
     * at the first failed write.
     */
    private static void write(Context context, String fileName, String json) throws IOException {
        if (!JSONParser.writeFile(context, fileName, json)) {
            throw new IOException("Cannot write " + fileName);
        }
    }
}
