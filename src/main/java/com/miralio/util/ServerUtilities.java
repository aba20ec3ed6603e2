/*
 * Sends key-value pairs to the server as UTF-8, form-encoded POST bodies. post builds the whole
 * body first and then writes it in one fixed-length request, treating any answer but 200 as an
 * IOException. sendUserData assembles the device record and calls post on a new thread, so its
 * caller neither waits nor sees failures, which are only logged.
 */
package com.miralio.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends stats and form data to the server as form-encoded POSTs.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";
    private static final int TIMEOUT = 15000;

    /**
     * Only static methods are offered, so instances are not allowed.
     */
    private ServerUtilities() {
    }

    /**
     * Posts params to url; throws IOException when the server cannot be reached or does not
     * answer 200. A null value is sent empty.
     */
    public static void post(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // An explicit iterator lets "&" go only between pairs; for example, {a="1 2", b=null}
        // gives "a=1+2&b=". The pairs follow the map's iteration order, which for a HashMap is not
        // fixed.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
            if (param.getValue() != null) {
                body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            if (iterator.hasNext()) {
                body.append('&');
            }
        }
        // The body is encoded before connecting because the fixed-length mode below needs its
        // exact byte count.
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Sends a Content-Length of exactly bytes.length and streams without buffering, so
            // writing more or fewer bytes would make the request fail.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // Reading the status sends the request; the answer is checked before the body is read.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post to " + url + " failed with error code " + status);
            }
            InputStream in = conn.getInputStream();
            while (in.read() != -1) {
                // the answer is not used
            }
            in.close();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts the device's data (the preview login record) in the background; a failure is logged.
     */
    public static void sendUserData(Context context, String ip, String regId, String deviceModel, String location, String username, final String url) {
        // The map is filled before the thread starts and is not changed afterwards, so the thread
        // reads it complete.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("accountName", username);
        params.put("ip", ip);
        params.put("token", regId);
        params.put("device", deviceModel);
        params.put("location", location);
        // A fixed "1" is sent for every device this code runs on.
        params.put("OSType", "1");
        // post blocks on the network, so it runs on its own thread; any exception ends there in
        // the log and never reaches the caller.
        new Thread() {
            @Override
            public void run() {
                try {
                    post(url, params);
                } catch (Exception e) {
                    Log.e(TAG, "Sending user data failed: " + e);
                }
            }
        }.start();
    }
}
