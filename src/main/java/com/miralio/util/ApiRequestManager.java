/*
 * Fetches the account's JSON documents with plain HTTP GETs and turns them into models with one
 * shared Gson. The typed getters chain get, which gives the body only for a 200 answer, into
 * parse, which returns null for a null or unreadable body, so any failure reaches the caller as
 * null. URLs are built from the Constants prefixes plus URL-encoded values, so setServer must have
 * run before a call. On Android these calls must run off the main thread, because the platform
 * rejects network access there.
 */
package com.miralio.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miralio.MiraLioApplication;
import com.miralio.models.IntroModel;
import com.miralio.models.MainModel;
import com.miralio.models.NavigationModel;
import com.miralio.models.ScreenModel;
import com.miralio.models.TwitterModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads the account's documents from the server (Constants.MiraLio_Server). Every call blocks
 * and returns null when the server cannot be reached or answers with an error.
 */
public class ApiRequestManager {

    private static final String TAG = "ApiRequestManager";
    /**
     * Used for the connect timeout and again for the read timeout, in milliseconds, so one call
     * can wait about 15 s for the connection and then up to 15 s for each read.
     */
    private static final int TIMEOUT = 15000;

    /**
     * One instance serves every call; a Gson instance can be shared between threads.
     */
    private static final Gson gson = new Gson();

    public MainModel getMainJSON(String username, Context context) {
        // The fetch result is passed straight to parse, so a network failure and an unreadable
        // document both give null.
        return parse(getMainJSONString(username), MainModel.class);
    }

    public NavigationModel getNavigationJSON(String username, Context context) {
        return parse(getNavigationJSONString(username), NavigationModel.class);
    }

    public IntroModel getIntroJSON(String username, Context context) {
        return parse(getIntroJSONString(username), IntroModel.class);
    }

    /** The screen document of the current account (MiraLioApplication.getUsername()). */
    public ScreenModel getScreenJSON(String id, Context context) {
        return parse(getScreenJSONString(id), ScreenModel.class);
    }

    // The documents as the server sends them.

    public String getMainJSONString(String username) {
        return get(Constants.SERVER_MAIN_URL + encode(username));
    }

    public String getNavigationJSONString(String username) {
        return get(Constants.SERVER_NAVIGATION_URL + encode(username));
    }

    public String getIntroJSONString(String username) {
        return get(Constants.SERVER_INTRO_URL + encode(username));
    }

    public String getScreenJSONString(String id) {
        // The account part comes from the application, not from a parameter; both it and id are
        // URL-encoded, so id "12" adds "&id=12" after the encoded account name.
        return get(Constants.SERVER_SCREEN_URL + encode(MiraLioApplication.getUsername()) + "&id=" + encode(id));
    }

    /**
     * The latest count tweets of userName, or null when they cannot be read.
     */
    public ArrayList<TwitterModel> getTwitterArray(Context context, String userName, int count) {
        String json = get(Constants.MiraLio_Server + "twitter/1.1/statuses/user_timeline.json?screen_name=" + encode(userName) + "&count=" + count);
        if (json == null) {
            return null;
        }
        try {
            // The TypeToken subclass keeps the element type, which a plain class literal would
            // lose to erasure; without it Gson would build a list of maps instead of TwitterModel
            // objects.
            return gson.fromJson(json, new TypeToken<ArrayList<TwitterModel>>() {}.getType());
        } catch (Exception e) {
            Log.e(TAG, "Unreadable timeline", e);
            return null;
        }
    }

    /**
     * The device's first non-loopback IPv4 address, or "127.0.0.1".
     */
    public String getIPAddress(Context context) {
        try {
            // Any exception while listing the interfaces, including none being available, ends the
            // search and falls through to the loopback string.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Loopback addresses and IPv6 addresses are skipped; the first address left in
                    // enumeration order wins.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "No network interfaces", e);
        }
        return "127.0.0.1";
    }

    /**
     * The body of a GET answered with 200, or null.
     */
    public String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 gives null, including 204 and any redirect that
            // HttpURLConnection does not follow by itself.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response headers name.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status and the
            // exception path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The document in json as a type, or null when json is null or unreadable.
     */
    public static <T> T parse(String json, Class<T> type) {
        // Lets callers pass get's result unchecked, so a failed fetch and a bad document look the
        // same to them.
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Log.e(TAG, "Unreadable " + type.getSimpleName(), e);
            return null;
        }
    }

    /**
     * value must not be null, because URLEncoder.encode rejects null. UTF-8 is a charset every
     * Java platform must support, so the catch branch is not expected to run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
