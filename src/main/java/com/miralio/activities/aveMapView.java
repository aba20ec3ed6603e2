/*
 * Shows a map screen in a WebView by filling a bundled HTML template with the screen's
 * coordinates, title and flag markers, then lets the user pass a marker's position to an external
 * navigation app. onCreate reads the asset, fills the {lat}, {long}, {title} and {locations}
 * placeholders from the ScreenModel in the intent, sets up the WebView and loads the result; with
 * no network connection it shows a toast and finishes instead. A WebChromeClient turns a
 * JavaScript alert whose message is "lat,long" into a yes/no dialog that starts a navigation
 * intent. onResume adds a banner ad only when mapLayout was set by the connected path.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.helpers.NetworkHelper;
import com.miralio.models.FlagModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class aveMapView extends AveActivity {

    private RelativeLayout mapLayout;
    private WebView webView;

    private NetworkHelper networkHelper = new NetworkHelper(this);

    /**
     * Starts empty, collects the template text, then is rewritten by each placeholder replacement
     * before it is loaded.
     */
    private String mapHtmlContent = "";
    WebViewClient wvClient;

    /**
     * Comma-separated marker entries built in onCreate; while it is still empty, no separator is
     * added before the next entry.
     */
    private String locationList = "";
    public ArrayList<FlagModel> flags;


    @SuppressLint({"UseValueOf", "NewApi"})
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_map);

        if (networkHelper.isConnected()) {
            this.progressView = new ProgressView(this);
            // Cancelable, so the user can dismiss the spinner if the page never reports that it
            // has finished.
            this.progressView.getProgressDialog().setCancelable(true);
            this.progressView.show();
            mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
            BufferedReader buffer = null;
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                buffer = new BufferedReader(new InputStreamReader(getAssets()
                        .open("html/map.html")));
                // Lines are appended with no line break between them, so the loaded page is the
                // template as one line.
                while ((line = buffer.readLine()) != null) {
                    mapHtmlContent += line;
                }

            } catch (IOException e) {

            } finally {
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                    }
                }
            }

            try {
                // If the extra is absent or the title lookup throws, the catch below skips all
                // later substitutions, and the page still loads with its placeholders unreplaced.
                screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
                setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));
                // The stage build gets a refresh button; other builds record display stats and,
                // when a tracker exists, send a view named "ClassName - title".
                if (Constants.MiraLio_Stage) {
                    setRelativeLayoutRefreshButton(context, mapLayout,
                            getIntent(), this);
                } else {
                    ScreenDisplayStats(this,
                            getLocalizedTitle(this, screenModel.getTitle()),
                            this.getClass().getSimpleName());
                    if (app.getTracker() != null) {
                        app.getTracker()
                                .sendView(
                                        this.getClass().getSimpleName()
                                                + " - "
                                                + getLocalizedTitle(this,
                                                screenModel.getTitle()));
                    }
                }

                // toCoordinate round-trips each value through a double, so only a plain number
                // reaches the script text.
                mapHtmlContent = mapHtmlContent.replace("{lat}",
                        toCoordinate(screenModel.getLattitude()));
                mapHtmlContent = mapHtmlContent.replace("{long}",
                        toCoordinate(screenModel.getLongitude()));
                mapHtmlContent = mapHtmlContent.replace("{title}",
                        TextUtils.htmlEncode(getLocalizedTitle(context, screenModel.getTitle())));

                flags = screenModel.getFlags();

                if (flags.size() > 0) {
                    for (int i = 0; i < flags.size(); i++) {
                        FlagModel flag = flags.get(i);

                        // Skipping the comma for the first entry means two flags give
                        // "[...],[...]" with no leading or trailing comma.
                        if (!locationList.equals("")) {
                            locationList += ",";
                        }
                        // Inline PNG data URI drawn as the tappable navigation icon inside each
                        // marker's popup.
                        String navigationImg = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAALEwAACxMBAJqcGAAAATVJREFUaIHtmEsKAjEQBd8hPJigMAsvkwN5LXHh3MABXWiDBDX9ku58IAXZDUlVSBYZYDKZeLEAWAHcABwbu9CcAGwAHu+x4RU0BLH8UBG/5IeISMl3HaGV7zKCle8qIle+i4hS+aYRVvJNIqzlq0ZYyIdWEVY7jxYRlsdGqBZhfeY/cY/wuLAxbhFa+TOAXe4ib8Kf+bMimJ0vlRfCnzWoiIWQ/3YkcgmJdTYAB81EKyFvFZCSl3HVTHYrDLC8xPG4aAKOKDtCzPeM/B3AXhMAcPcgN4CVp/9saCNyAtzlmQg2oJq8NoINqCqvjbAepvK1I1zka0W4yntHVJH3iqgqL1hFNJEXSiOaygu5EV3IC2xEV/KCNqJLeSEV0bW88CtiCHkhjhhKXjjg9Ya9gHhJTSYTjieLQuVY4+o+bgAAAABJRU5ErkJggg==";
                        String markerLat = toCoordinate(flag.getLattitude());
                        String markerLong = toCoordinate(flag.getLongitude());
                        // Title and detail are HTML-encoded here, before they are placed in the
                        // popup markup.
                        String title = TextUtils.htmlEncode(getLocalizedTitle(this, flag.getTitle()));
                        String detail = TextUtils.htmlEncode(getLocalizedTitle(this, flag.getDetail()));
                        // The popup's link calls getCoords with this marker's own coordinates, so
                        // each popup carries its position.
                        String contentLink = "<div id=" + "\"" + "content"
                                + "\"" + ">" + "<div id=" + "\"" + "siteNotice"
                                + "\"" + ">" + "</div>"
                                + "<h1 id=" + "\"" + "firstHeading" + "\""
                                + " class=" + "\"" + "firstHeading" + "\"" + ">"
                                + "{header}" + "</h1>"
                                + "<div id=" + "\"" + "bodyContent" + "\"" + ">"
                                + "<p>" + "{body}" + "</p>" + "<a href=" + "\""
                                + "#" + "\"" + " onclick=" + "\"" + "getCoords("
                                + markerLat + "," + markerLong + ");" + "\"" + ">"
                                + "<img " + "src=" + "\"" + navigationImg + "\""
                                + " width=" + "\"" + "36" + "\"" + " height="
                                + "\"" + "36" + "\"" + " hspace=" + "\""
                                + "5" + "\"" + " />" + "</a>" + "</div>"
                                + "</div>";
                        // Placeholders are filled before the string escaping below, so
                        // backslashes, quotes and line breaks in the title or detail are escaped
                        // too.
                        contentLink = contentLink.replace("{header}", title).replace(
                                "{body}", detail);
                        // escape for the single-quoted JavaScript string literal
                        contentLink = contentLink.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\r", "\\r").replace("\n", "\\n");
                        // Each entry reads ['popup html',lat,long, 4]; for a flag at " 10.5 " and
                        // "20" this gives ['...',10.5,20.0, 4].
                        locationList += "['" + contentLink + "'," + markerLat + ","
                                + markerLong + ", " + 4 + "]";

                    }
                }
                // With no flags, the placeholder is replaced by an empty string.
                mapHtmlContent = mapHtmlContent
                        .replace("{locations}", locationList);
            } catch (Exception ex) {
            }

            this.wvClient = new WebViewClient() {


                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {
                    // Reuses the same progress view for any later navigation inside the WebView.
                    progressView.show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressView.dismiss();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    // Stops the load on a failed request before the default handling runs.
                    webView.stopLoading();
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            };


            webView = (WebView) findViewById(R.id.map_webview);

            // leave room for the banner ad
            if(MiraLioApplication.getIsBannerAdEnabled()){
                // Keeps the map's bottom edge above the banner, using getHeightForDevice(50) as
                // the bottom margin.
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                relativeParams.setMargins(0,0,0,getHeightForDevice(50));
                webView.setLayoutParams(relativeParams);
            }


            // Clearing the cache here, together with LOAD_NO_CACHE below, means each visit renders
            // from freshly generated HTML.
            webView.clearCache(true);
            webView.clearHistory();
            webView.getSettings().setJavaScriptEnabled(true);

            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Software rendering is requested only on API levels that have setLayerType.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);


            webView.setWebViewClient(wvClient);
            webView.setWebChromeClient(new WebChromeClient() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Confirming at once lets the page's alert return without waiting for the
                    // native dialog.
                    result.confirm();
                    // The message must hold a comma; the part before it is taken as latitude and
                    // the part after it as longitude.
                    final String latitude = message.split(",", message.length())[0];
                    final String longitude = message.split(",", message.length())[1];

                    AlertDialog.Builder builder = new AlertDialog.Builder(aveMapView.this);
                    builder.setMessage(context.getString(R.string.navigate_msg))
                            .setCancelable(true)
                            .setPositiveButton(context.getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        Intent intent;

                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                // The strings are parsed as float, so coordinates
                                                // are narrowed to float precision in the navigation
                                                // URI.
                                                intent = new Intent(
                                                        android.content.Intent.ACTION_VIEW,
                                                        Uri.parse("google.navigation:q=" + Float.parseFloat(latitude) + "," + Float.parseFloat(longitude)));
                                                // Needed because the intent may be launched from a
                                                // dialog callback context.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                startActivity(intent);
                                            } catch (NumberFormatException | ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                            .setNegativeButton(context.getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            });

            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");


            // The HTML is loaded from the string in memory rather than from a file URL, so the
            // asset's contents as rewritten above are what render.
            webView.loadDataWithBaseURL("", mapHtmlContent, "text/html",
                    "utf-8", null);

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
            // mapLayout stays null on this path, so onResume adds no banner before the activity
            // closes.
            this.finish();
        }

    }

    /**
     * Throws NumberFormatException on a non-numeric value; for example " 48.8566 " becomes
     * "48.8566" and "1e2" becomes "100.0".
     */
    private static String toCoordinate(String value) {
        return String.valueOf(Double.parseDouble(value.trim()));
    }

    @Override
    public void onBackPressed() {
        // Stops any pending load and drops the cached page and history before the default back
        // handling finishes the activity.
        this.webView.stopLoading();
        webView.clearCache(true);
        webView.clearHistory();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only when onCreate took the offline branch; the ad is added again on each resume.
        if (mapLayout != null) {
            addBannerAd(context, mapLayout);
        }
    }

}
