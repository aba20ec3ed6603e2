/*
 * Builds and shows a map page in a WebView from a bundled HTML template. loadUi reads the
 * template, reads the screen model from the arguments, fills in the map centre, the title and a
 * JavaScript-array list of markers, then loads the finished string. A marker's link makes the page
 * raise a JavaScript alert carrying "lat,long"; a dialog then offers navigation and, on yes,
 * starts a navigation intent. onCreateView sets webView and mapLayout before it calls loadUi,
 * which needs both, and the host activity is cast to AveActivity throughout.
 */
package com.miralio.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.miralio.MiraLioApplication;
import com.miralio.activities.AveActivity;
import com.miralio.activities.aveMapView;
import com.miralio.models.FlagModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class aveMapViewFragment extends BaseFragment {

    private WebView webView;
    private String mapHtmlContent = "";
    private String locationList = "";
    private RelativeLayout mapLayout;
    WebViewClient wvClient;
    /**
     * Static, so every instance shares it, and each call to loadUi overwrites it with the model
     * from its own arguments.
     */
    public static ScreenModel screenModel = null;
    public  ArrayList<FlagModel> flags;

    public aveMapViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_map, container, false);
        // Shown before anything loads; onPageFinished in the WebViewClient built by loadUi
        // dismisses it.
        progressView.show();
        webView = (WebView) view.findViewById(R.id.map_webview);
        mapLayout = (RelativeLayout) view.findViewById(R.id.map_layout);
        // Any failure while hiding the toolbar is ignored, so the map still loads if that step
        // throws.
        try {
            hideToolbar((Toolbar) view.findViewById(R.id.toolbar_top));
        }catch (Exception e){

        }
        // With null arguments, bundle.getSerializable throws inside loadUi's try, so the template
        // loads with its placeholders unfilled.
        loadUi(getArguments());
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The banner is attached each time the fragment resumes, but only once the view has been
        // created.
        if(mapLayout != null){
            ((AveActivity) getActivity()).addBannerAd(getActivity(), mapLayout);
        }
    }
    public void loadUi(Bundle bundle) {

        BufferedReader reader = null;
        // Reset so that calling loadUi again does not append to text built by an earlier call.
        mapHtmlContent = "";
        locationList = "";
        try {
            reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("html/map.html")));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so lines are joined with no separator; the template
                // must not depend on newlines, for example a // script comment would swallow the
                // code after it.
                mapHtmlContent += line;
            }
        } catch (IOException e) {
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
            }
        }

        try
        {
            screenModel = (ScreenModel) bundle.getSerializable("screenModel");

            // Stats, tracking and the banner margin apply only when connected; the placeholder
            // replacement below runs either way.
            if (networkHelper.isConnected()) {

            // In stage mode a refresh button is added instead of reporting screen stats.
            if (Constants.MiraLio_Stage) {
                ((AveActivity) getActivity()).setRelativeLayoutRefreshButton(getActivity(), mapLayout, getActivity().getIntent(), getActivity());
            }
            else {
                ((AveActivity) getActivity()).ScreenDisplayStats(getActivity(),((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getTitle()), aveMapView.class.getSimpleName());
                if (app.getTracker() != null)
                    app.getTracker().sendView(aveMapView.class.getSimpleName() + " - " + ((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getTitle()));
            }
            if (MiraLioApplication.getIsBannerAdEnabled()) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                // Leaves room at the bottom for the banner: 50 passed through getHeightForDevice.
                relativeParams.setMargins(0, 0, 0, ((AveActivity) getActivity()).getHeightForDevice(50));
                webView.setLayoutParams(relativeParams);
            }
            }
            // A coordinate that is not a number throws here; the catch below skips all later
            // replacements, so the template loads with the remaining placeholders unfilled.
            mapHtmlContent = mapHtmlContent.replace("{lat}", coordinate(screenModel.getLattitude()));
            mapHtmlContent = mapHtmlContent.replace("{long}", coordinate(screenModel.getLongitude()));
            // Encoded so markup in the title shows as text instead of becoming part of the page.
            mapHtmlContent = mapHtmlContent.replace("{title}", TextUtils.htmlEncode(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getTitle())));

            flags = screenModel.getFlags();
            // With no flags, locationList stays empty and {locations} becomes an empty string.
            if (flags.size() > 0) {
                for (int i = 0; i < flags.size(); i++) {
                    FlagModel flag = flags.get(i);
                    // Adds a comma before every entry except the first, so two flags give
                    // "[...],[...]".
                    if (!locationList.equals(""))
                        locationList = locationList + ",";
                    // Inline PNG used as the navigation icon inside each marker's popup.
                    String navigationImg = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAALEwAACxMBAJqcGAAAATVJREFUaIHtmEsKAjEQBd8hPJigMAsvkwN5LXHh3MABXWiDBDX9ku58IAXZDUlVSBYZYDKZeLEAWAHcABwbu9CcAGwAHu+x4RU0BLH8UBG/5IeISMl3HaGV7zKCle8qIle+i4hS+aYRVvJNIqzlq0ZYyIdWEVY7jxYRlsdGqBZhfeY/cY/wuLAxbhFa+TOAXe4ib8Kf+bMimJ0vlRfCnzWoiIWQ/3YkcgmJdTYAB81EKyFvFZCSl3HVTHYrDLC8xPG4aAKOKDtCzPeM/B3AXhMAcPcgN4CVp/9saCNyAtzlmQg2oJq8NoINqCqvjbAepvK1I1zka0W4yntHVJH3iqgqL1hFNJEXSiOaygu5EV3IC2xEV/KCNqJLeSEV0bW88CtiCHkhjhhKXjjg9Ya9gHhJTSYTjieLQuVY4+o+bgAAAABJRU5ErkJggg==";
                    String markerLat = coordinate(flag.getLattitude());
                    String markerLong = coordinate(flag.getLongitude());
                    String title = TextUtils.htmlEncode(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),flag.getTitle()));
                    String detail = TextUtils.htmlEncode(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),flag.getDetail()));
                    // The link passes this marker's numeric coordinates to the page's getCoords
                    // function; {header} and {body} are filled in next.
                    String content = "<div id=\"content\">" + "<div id=\"siteNotice\">" + "</div>" + "<h1 id=\"firstHeading\" class=\"firstHeading\">" + "{header}" + "</h1>" + "<div id=\"bodyContent\">" + "<p>" + "{body}" + "</p>" + "<a href=\"#\" onclick=\"getCoords(" + markerLat + "," + markerLong + ");\"" + ">" + "<img src=\"" + navigationImg + "\" width=\"36\" height=\"36\" hspace=\"5\" />" + "</a>" + "</div>" + "</div>";

                    // Title and detail are already HTML-encoded, so they cannot add tags to the
                    // popup.
                    content = content.replace("{header}", title).replace("{body}", detail);
                    // The content is placed inside a single-quoted JavaScript string literal
                    content = content.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\r", "\\r").replace("\n", "\\n");

                    // Each entry has the form ['popup html',lat,long, 4]; a flag at "1.5" and "2"
                    // gives ['...',1.5,2.0, 4].
                    locationList = locationList + "['" + content + "'," + markerLat + "," + markerLong + ", 4]";
                }
            }

            // The whole list goes where the template has {locations}.
            mapHtmlContent = mapHtmlContent.replace("{locations}", locationList);

        }catch(Exception e) {
        }

        wvClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Made cancelable so the user can dismiss the progress dialog while a page loads.
                progressView.getProgressDialog().setCancelable(true);
                progressView.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressView.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Stops the load on error, then hands the error to the default handling.
                webView.stopLoading();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };

        // Together with LOAD_NO_CACHE below, clearing here makes each load come from the freshly
        // built string and not from earlier content.
        webView.clearCache(true);
        webView.clearHistory();

        // Needed for the template's map script and for the alert it raises when a marker's link is
        // clicked.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Uses software rendering for the WebView on API 11 and above.
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(wvClient);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Confirmed at once so the page's alert() returns; returning true below stops the
                // WebView from showing its own alert box.
                result.confirm();
                // The page reports the chosen marker as "latitude,longitude"
                String latitude = message.split(",", message.length())[0];
                // A positive limit keeps the split simple: "1.5,2" gives "1.5" and "2".
                String longitude = message.split(",", message.length())[1];
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getString(R.string.navigate_msg)).setCancelable(true)
                        .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            Intent intent;

                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {

                                try {
                                    // Parsing happens inside the try, so non-numeric parts are
                                    // caught as NumberFormatException; "1.5" and "2" give
                                    // q=1.5,2.0.
                                    intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse("google.navigation:q=" + Float.parseFloat(latitude) + "," + Float.parseFloat(longitude)));
                                    // Starts the navigation activity in a new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                } catch (NumberFormatException | ActivityNotFoundException e) {
                                    // A missing navigation app ends here, as
                                    // ActivityNotFoundException, and nothing else happens.
                                    e.printStackTrace();
                                }

                            }
                        }).setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // Closes the dialog without navigating.
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acts on every back event except ACTION_DOWN, so a normal press is handled on
                // key-up only. It clears the page state and then hands back navigation to the
                // activity.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() != KeyEvent.ACTION_DOWN) {
                    webView.stopLoading();
                    webView.clearCache(true);
                    webView.clearHistory();
                    getActivity().onBackPressed();
                    handled = true;
                }

                return handled;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // An empty base URL is given; the page is the string built above, decoded as UTF-8.
        webView.loadDataWithBaseURL("", mapHtmlContent, "text/html", "utf-8", null);

    }

    /**
     * Trims and reformats through Double, so "40" gives "40.0" and "0.0001" gives "1.0E-4".
     * Non-numeric text throws NumberFormatException, and null throws NullPointerException.
     */
    private static String coordinate(String value) {
        return String.valueOf(Double.parseDouble(value.trim()));
    }


}
