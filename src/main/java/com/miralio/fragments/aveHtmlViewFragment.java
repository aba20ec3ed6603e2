/*
 * Shows one app screen in a WebView. onCreateView reads the screen id from the fragment arguments
 * and starts a JSON download for it. loadUi then takes the ScreenModel from the arguments when
 * online, or from local storage when offline, and loadWebViewSettings loads a page chosen by the
 * screen type and title language. For catalog screens, pages are built in Java by filling asset
 * HTML templates, and JavaScript alerts of the form "category=N" or "product=N" act as navigation
 * requests that build the next page. Each built page is pushed onto backList, and the back key
 * pops it, so categoryArray, productArray and backList are shared state across these steps.
 */
package com.miralio.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.miralio.MiraLioApplication;
import com.miralio.activities.AveActivity;
import com.miralio.activities.aveHtmlView;
import com.miralio.models.CategoryItemModel;
import com.miralio.models.CategoryModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;

import static com.miralio.activities.aveHtmlView.htmlText;

/**
 * Lint's NewApi check is off for the whole class, so newer WebView calls are not flagged; the only
 * explicit SDK check is the background-colour one in loadWebViewSettings.
 */
@SuppressLint("NewApi")
public class aveHtmlViewFragment extends BaseFragment {


	/**
	 * Static, so every instance shares it, and each loadUi call overwrites it. It stays null until
	 * loadUi runs; if it is still null when loadWebViewSettings reads its title, the
	 * NullPointerException lands in the final catch, which loads the generic HTML page.
	 */
	public static ScreenModel screenModel = null;

	WebViewClient wvClient;
	WebView mWebView;
	ProgressBar loadingProgressBar;
	RelativeLayout relativeLayout;
	/**
	 * Read from the "screenId" argument; used as the private file name "<screenId>.json" and as
	 * the jsonData query value for the asset pages.
	 */
	int screenId;
	/**
	 * These three hold the HTML page currently being built. Each is reset to "" before its
	 * template is read, because template lines are appended to it.
	 */
	private String catalogContent = "";
	private String categoryContent = "";
	private String productContent = "";
	public JSONArray jsonArray;
	/**
	 * Set from screenModel when the catalog root page is built; a "category=N" alert indexes into
	 * it.
	 */
	private ArrayList<CategoryModel> categoryArray;
	/**
	 * Replaced with the chosen category's items whenever a category page is built, so a
	 * "product=N" index always refers to the category opened most recently. It stays null until a
	 * category has been opened.
	 */
	private ArrayList<CategoryItemModel> productArray;
	/**
	 * Stack of complete HTML pages, with the current page last. The catalog root clears it before
	 * pushing itself, so the root is always at index 0.
	 */
	private ArrayList<String> backList = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.web_view, container, false);

		relativeLayout = (RelativeLayout) rootView
				.findViewById(R.id.web_layout);
		mWebView = (WebView) rootView.findViewById(R.id.web_view);
		loadingProgressBar=(ProgressBar) rootView.findViewById(R.id.progressBar);
		
		// Any exception from finding or hiding the toolbar is ignored, so creation goes on even
		// when the layout has no such toolbar.
		try {
			Toolbar appToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_top);
			hideToolbar(appToolbar);
		} catch (Exception e) {

		}
		// The progress dialog stays up until a page callback dismisses it, or until the
		// no-connection branches do.
		progressView.show();
		Bundle bundle = this.getArguments();
		// getArguments() must be non-null here; a missing "screenId" key gives 0.
		screenId = bundle.getInt("screenId");
		try {
			// The current connectivity flag is passed along. An IOException is only printed, so
			// the UI still loads from whatever the model sources provide.
			fileDownloader.downloadJsonFromId(Integer.toString(screenId), getActivity() , networkHelper.isConnected(), jParserNew);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The same arguments bundle is used to get the ScreenModel when the device is online.
		loadUi(bundle);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume. The cast means the host activity must be an AveActivity, as it
		// must everywhere else in this class.
		if (relativeLayout != null) {
			((AveActivity) getActivity()).addBannerAd(getActivity(), relativeLayout);
		}

	}

	public void loadUi(Bundle bundle) {
		// Online, the model comes from the arguments and is also saved locally. Offline, it is
		// read back from local storage by id.
		if (networkHelper.isConnected()) {
			screenModel = (ScreenModel) bundle
					.getSerializable("screenModel");
			// In stage mode only a refresh button is added; screen stats, tracker views and the
			// banner margin are skipped.
			if (Constants.MiraLio_Stage) {
				((AveActivity) getActivity())
						.setRelativeLayoutRefreshButton(getActivity(),
								relativeLayout, getActivity().getIntent(),
								getActivity());
			} else {
				((AveActivity) getActivity())
						.ScreenDisplayStats(getActivity(),
								((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getTitle()),
								aveHtmlView.class.getSimpleName());
				if (app.getTracker() != null) {
					app.getTracker()
							.sendView(aveHtmlView.class.getSimpleName() + " - " + ((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getTitle()));
				}
				// When banner ads are on, the WebView gets a bottom margin of
				// getHeightForDevice(50) so the banner does not cover page content. This cast
				// requires the WebView's parent to be a RelativeLayout.
				if (MiraLioApplication.getIsBannerAdEnabled()) {
					RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mWebView
							.getLayoutParams();
					relativeParams.setMargins(
							0,
							0,
							0,
							((AveActivity) getActivity())
									.getHeightForDevice(50));
					mWebView.setLayoutParams(relativeParams);
				}

			}

			// The model is written with Gson to the app's private storage as "<screenId>.json",
			// replacing any earlier file. Write errors are only printed.
			Gson gson = new Gson();
			String jsonList = gson.toJson(screenModel);
			try {
				FileOutputStream fos = getActivity().openFileOutput(
						screenId + ".json", Context.MODE_PRIVATE);
				Writer out = new OutputStreamWriter(fos);
				out.write(jsonList);
				out.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// The connectivity flag passed here is false on this branch.
			screenModel = jParserNew.getScreenJSONFromLocalByID(getActivity(),
					String.valueOf(screenId), true,
					networkHelper.isConnected(), false);
		}

		// Runs after screenModel has been set on either branch; loadWebViewSettings reads it to
		// choose what to load.
		loadWebViewSettings();

	}
	/**
	 * Configures the WebView, installs the page and chrome clients, loads the page for this screen
	 * type, and attaches the back-key handler that walks backList.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void loadWebViewSettings()
	{
		
		// Shows a cancelable progress dialog when each page starts and dismisses it when the page
		// finishes.
		wvClient=new  WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressView.getProgressDialog().setCancelable(true);
				progressView.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressView.dismiss();
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http, https and file URLs stay in this WebView (false). Any other scheme, for
				// example "tel:112" or "mailto:", is handed to an ACTION_VIEW intent.
				if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				// Returns true even when no activity can handle the intent, so the WebView never
				// tries to load that URL itself; the failure is only printed.
				return true;
			}
		
		};
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Before Jelly Bean the background is set to black with alpha 1 out of 255, which is
			// nearly transparent.
			mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript must be on, because the catalog pages navigate by raising alerts that
		// onJsAlert intercepts.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(false);
		
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setDisplayZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(wvClient);

		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// The message must be exactly the prefix followed by a decimal index. For example,
				// "category=2" becomes "2" and then categoryArray.get(2). Any other text left over
				// makes parseInt throw.
				if (message.contains("category=")) {
					int categoryNo = Integer.parseInt(message.replace(
							"category=", ""));
					CategoryModel categoryObject = categoryArray
							.get(categoryNo);
					// Cancelling the JsResult closes the alert without a native dialog, and
					// returning true marks it as handled.
					result.cancel();

					categoryContent = "";
					BufferedReader reader = null;

					// readLine drops line terminators, so the template is joined into one line. A
					// read failure is ignored and leaves the content empty or partial.
					try {
						reader = new BufferedReader(new InputStreamReader(
								getActivity().getAssets().open(
										"html/catalog/categories_new.html")));
						String line = null;
						while ((line = reader.readLine()) != null) {
							categoryContent += line;
						}
					} catch (IOException ex) {
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
							}
						}
					}

					// Guards against a null entry in the list. An out-of-range index has already
					// thrown in get().
					if (categoryObject != null) {
						String categoryImage = "<div id=\"slider\" style=\"background-image:url("
								+ htmlText(categoryObject.getCategoryImage()
										.getImageURL())
								+ ")\" ><div class=\"sliderdesc\"><div class=\"title\" >"
								+ htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),
										categoryObject.getCategoryTitle())) + "</div>" + "<div class=\"subtitle\" >" + htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),
												categoryObject.getCategorySubTitle())) + "</div>"
								+ "</div></div>";
						categoryContent = categoryContent.replace(
								"{categoryImage}", categoryImage);

						String productList = "";
						String thumbList = "";
						String titleList = "";
						String subTitleList = "";
						String priceList = "";

						// From here on, "product=N" alerts index into this category's items.
						productArray = categoryObject.getCategoryItems();

						if ((productArray != null) && (productArray.size() > 0)) {
							for (int i = 0; i < productArray.size(); i++) {
								CategoryItemModel productObject = productArray.get(i);

								// The lists become comma-separated JavaScript string literals with
								// inner double quotes backslash-escaped. For example, titles A and
								// B"C give "A","B\"C".
								titleList = titleList
										+ "\"" +((AveActivity) getActivity()).getLocalizedTitle(getActivity(),productObject.getItemTitle()).replace("\"", "\\\"")
										+ "\"";
								subTitleList = subTitleList
										+ "\"" +((AveActivity) getActivity()).getLocalizedTitle(getActivity(),productObject.getItemSubTitle()).replace("\"", "\\\"")
										+ "\"";
								// Uses only the first table image of each item, or "" when the
								// item has none.
								thumbList = thumbList
										+ "\""
										+ ((productObject.getTableImages()
												.size() > 0) ? productObject
												.getTableImages().get(0) : "")
										+ "\"";
								
								// Gives price, space and currency, for example "9.99 EUR", or ""
								// when the price is null.
								priceList = priceList + "\"" + ((productObject.getItemPrice() != null)?productObject.getItemPrice() + " " + productObject.getCurrency():"").replace("\"", "\\\"") + "\"";

								// A comma is added only between items, so the last entry has no
								// trailing comma.
								if (i + 1 < productArray.size()) {
									titleList = titleList + ",";
									subTitleList = subTitleList + ",";
									thumbList = thumbList + ",";
									priceList = priceList + ",";
								}

							}
						}

						categoryContent = categoryContent.replace("{title}",
								htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),categoryObject.getCategoryTitle())));
						categoryContent = categoryContent.replace(
								"{productList}", productList);
						categoryContent = categoryContent.replace("{thumbList}",
								thumbList);
						categoryContent = categoryContent.replace("{titleList}",
								titleList);
						categoryContent = categoryContent.replace(
								"{subTitleList}", subTitleList);
						categoryContent = categoryContent.replace(
								"{priceList}", priceList);
						// The text placeholders are filled from string resources, so the page
						// follows the app's locale.
						categoryContent = categoryContent.replace("{loading}",
								getResources().getString(R.string.loading));
						categoryContent = categoryContent.replace(
								"{no_results_found}", getResources().getString(
										R.string.no_results_found));
						categoryContent = categoryContent.replace(
								"{no_product}", getResources().getString(
										R.string.no_products));

						// Pushed before loading, so the back handler can return to the previous
						// page.
						backList.add(categoryContent);

						WebSettings settings = mWebView.getSettings();
						settings.setDefaultTextEncodingName("utf-8");
						// The asset catalog directory is used as the base and history URL, so
						// relative CSS, script and image paths in the template resolve there.
						mWebView.loadDataWithBaseURL(
								"file:///android_asset/html/catalog/",
								categoryContent, "text/html", "utf-8",
								"file:///android_asset/html/catalog/");
					}

					return true;
				} else if (message.contains("product=")) {
					int productNo = Integer.parseInt(message.replace(
							"product=", ""));
					// Indexes into the items of the last category opened; "product=3" gives
					// productArray.get(3).
					CategoryItemModel productObject = productArray.get(productNo);
					result.cancel();

					productContent = "";
					BufferedReader reader = null;

					try {
						reader = new BufferedReader(new InputStreamReader(
								getActivity().getAssets().open(
										"html/catalog/product.html")));
						String line = null;
						while ((line = reader.readLine()) != null) {
							productContent += line;
						}
					} catch (IOException ex) {
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
							}
						}
					}

					if (productObject != null) {
						ArrayList<String> productImagesArray = productObject
								.getTableImages();

						String productSlider = "";
						String productPopup = "";
						String productPrice = "";

						// Each image yields one slide linking to "#popupN" and one popup with id
						// "popupN". For example, three images give popup0, popup1 and popup2, each
						// paired with its slide.
						for (int i = 0; i < productImagesArray.size(); i++) {
							productSlider = productSlider
									+ "<div class=\"swiper-slide\"><a href=\"#popup"
									+ i + "\" data-rel=\"popup\" "
									+ "data-position-to=\"window\"><img class=\"popphoto\" src=\""
									+ htmlText(productImagesArray.get(i))
									+ "\" ></a></div>";

							productPopup = productPopup
									+ "<div data-role=\"popup\" id=\"popup"
									+ i
									+ "\" data-overlay-theme=\"a\" data-theme=\"d\" data-corners=\"false\" class=\"photopopup\">"
									+ "<a href=\"#\" data-rel=\"back\" data-role=\"button\" class=\"ui-btn ui-corner-all ui-shadow ui-btn-a ui-icon-delete ui-btn-icon-notext ui-btn-right\">Close</a>"
									+ "<img class=\"popphoto\" src=\""
									+ htmlText(productImagesArray.get(i)) + "\" >"
									+ "</div>";
						}

						// The price block is built only when there is a price or a buy link.
						// Column ui-block-a holds the price and ui-block-b holds the buy button,
						// and each part is added only when its value exists.
						if ((productObject.getItemLink() != null)
								|| (productObject.getItemPrice() != null)) {
							productPrice = productPrice
									+ "<div id=\"product-currency\" class=\"ui-grid-a\" ><div class=\"ui-block-a\" style=\"line-height: 25px;margin-top: 10px;\">";
							if (productObject.getItemPrice() != null) {
								productPrice = productPrice
										+ "<div style=\"font-size: 13px;font-weight: bold;\">"
										+ getResources().getString(R.string.product_price)
										+ " : </div>"
										+ "<div style=\"font-size: 26px;font-weight: bold;\">"
										+ htmlText(productObject.getItemPrice()) +"<span style=\"font-size: 15px;\">"+htmlText(productObject.getCurrency())+"</span></div>";
							}

							productPrice = productPrice + "</div>";

							if (productObject.getItemLink() != null) {

								productPrice = productPrice
										+ "<div class=\"ui-block-b\">"
										+ "<p><a href=\""
										+ htmlText(productObject.getItemLink())
										+ "\" rel=\"external\" data-role=\"button\">"
										+ getResources().getString(R.string.buy) + "</a></p></div>";
							}

							// Closes the outer ui-grid-a div opened above, after the optional link
							// column.
							productPrice = productPrice + "</div>";
						}

						productContent = productContent.replace("{title}",
								htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),productObject.getItemTitle())));
						productContent = productContent.replace(
								"{productSlider}", productSlider);
						productContent = productContent.replace("{loading}",
								getResources().getString(R.string.loading));
						productContent = productContent.replace(
								"{productPopup}", productPopup);
						productContent = productContent.replace(
								"{productPrice}", productPrice);
						productContent = productContent.replace(
								"{productDescription}", htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),productObject.getItemDescription())));

						// Pushed like category pages, so back from a product returns to its
						// category.
						backList.add(productContent);

						WebSettings settings = mWebView.getSettings();
						settings.setDefaultTextEncodingName("utf-8");
						mWebView.loadDataWithBaseURL(
								"file:///android_asset/html/catalog/",
								productContent, "text/html", "utf-8",
								"file:///android_asset/html/catalog/");

					}

					return true;
				} else {
					// Alerts without a category or product prefix get the default WebChromeClient
					// handling.
					return super.onJsAlert(view, url, message, result);
				}
			}
			
			// On every progress update this shows the dialog, clears the WebView cache including
			// disk files, and moves the bar. At 100 the dialog is dismissed and the bar hidden.
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressView.getProgressDialog().setCancelable(true);
				progressView.show();
				mWebView.clearCache(true);
				super.onProgressChanged(view, progress);
				loadingProgressBar.setProgress(progress);
				if (progress == 100) {
				    progressView.dismiss();
					loadingProgressBar.setVisibility(View.INVISIBLE);
				} else {
					loadingProgressBar.setVisibility(View.VISIBLE);
				}
			}

		});
		try {
			// A title is treated as localized when it contains the device language tag in upper
			// case, for example "<EN>" for "en". Localized screens pass the device language as
			// lang, and the other branch passes the default language.
			if (screenModel
					.getTitle()
					.contains("<"
							+ app.getDeviceLang().toUpperCase() + ">")) {
				// localized
				if (screenModel.getScreenType() != null
						&& screenModel.getScreenType().equalsIgnoreCase(
								"aveEmergencyCallView")) {

					// The asset page gets the preferences file path (prefixed "../.."), the screen
					// id as jsonData, and the language in its query string.
					mWebView.loadUrl("file:///android_asset/html/EmergencyCalls.html?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + app.getDeviceLang().toUpperCase());
				} else if (screenModel.getScreenType() != null
						&& screenModel.getScreenType().equalsIgnoreCase(
								"aveCatalogView")) {
					
					// Catalog pages need a connection. Without one, the dialog is dismissed, a
					// toast is shown and the hosting activity finishes.
					if (networkHelper.isConnected()) {
						catalogContent = "";
						// Clearing backList first makes this catalog page the bottom of the back
						// stack.
						backList.clear();
						BufferedReader reader = null;

						try {
							reader = new BufferedReader(
									new InputStreamReader(getActivity()
											.getAssets().open(
													"html/catalog/index_new.html")));
							String line = null;
							while ((line = reader.readLine()) != null) {
								catalogContent += line;
							}
						} catch (IOException ex) {
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException e) {
								}
							}
						}

						categoryArray = screenModel.getTableCategories();

						String catalogImage = "";
						if (screenModel.getCatalogImageName() != null) {
							// The slider header is built only when the catalog has an image;
							// otherwise the placeholder is replaced with "".
							catalogImage = "<div id=\"slider\" style=\"background-image:url("
									+ htmlText(screenModel.getCatalogImageName()
											.getImageURL())
									+ ")\" ><div class=\"sliderdesc\"><div class=\"title\" >"
									+ htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getTitle())) + "</div>"
									+ "<div class=\"subtitle\">"
									+ htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getSubTitle())) + "</div>"
									+ "</div></div>";
						}
						catalogContent = catalogContent.replace(
								"{catalogImage}", catalogImage);

						String categoryList = "";
						String thumbList = "";
						String titleList = "";
						String subTitleList = "";

						if ((categoryArray != null) && (categoryArray.size() > 0)) {
							for (int i = 0; i < categoryArray.size(); i++) {
								CategoryModel categoryObject = categoryArray
										.get(i);

								// Built the same way as the product lists: quoted, quote-escaped,
								// comma-separated entries, with one entry per category in
								// categoryArray order, so the index the page raises matches
								// categoryArray.
								titleList = titleList
										+ "\"" +((AveActivity) getActivity()).getLocalizedTitle(getActivity(),categoryObject.getCategoryTitle()).replace("\"", "\\\"") + "\"";
								subTitleList = subTitleList
										+ "\"" +((AveActivity) getActivity()).getLocalizedTitle(getActivity(),categoryObject.getCategorySubTitle()).replace("\"", "\\\"") + "\"";
								thumbList = thumbList
										+ "\""
										+ categoryObject
												.getCategoryThumbImage()
												.getImageURL() + "\"";

								if (i + 1 < categoryArray.size()) {
									titleList = titleList + ",";
									subTitleList = subTitleList + ",";
									thumbList = thumbList + ",";
								}

							}
						}

						catalogContent = catalogContent.replace("{title}",
								htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getTitle())));
						catalogContent = catalogContent.replace(
								"{categoryList}", categoryList);
						catalogContent = catalogContent.replace("{titleList}",
								titleList);
						catalogContent = catalogContent.replace(
								"{subTitleList}", subTitleList);
						catalogContent = catalogContent.replace("{thumbList}",
								thumbList);
						catalogContent = catalogContent.replace("{loading}",
								getResources().getString(R.string.loading));
						catalogContent = catalogContent.replace(
								"{no_results_found}", getResources().getString(
										R.string.no_results_found));
						catalogContent = catalogContent.replace(
								"{no_categories}", getResources().getString(
										R.string.no_categories));
						// The root page is the single entry in backList, so pressing back here
						// leaves the screen.
						backList.add(catalogContent);

						WebSettings settings = mWebView.getSettings();
						settings.setDefaultTextEncodingName("utf-8");
						mWebView.loadDataWithBaseURL(
								"file:///android_asset/html/catalog/",
								catalogContent, "text/html", "utf-8",
								"file:///android_asset/html/catalog/");
					} else {
						progressView.dismiss();
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.please_check_your_internet_connection),
								Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
				} else if (screenModel.getScreenType() != null
						&& screenModel.getScreenType().equalsIgnoreCase(
								"aveWeatherView")) {
					if (networkHelper.isConnected()) {
						// Weather pages also get the model's city as a query value.
						mWebView.loadUrl("file:///android_asset/html/weather/weather.html?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + app.getDeviceLang().toUpperCase() + "&city=" + screenModel.getCity());
					} else {
						progressView.dismiss();
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.please_check_your_internet_connection),
								Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
				} else {
					// Every other screen type loads the configured generic HTML page with the same
					// query values.
					mWebView.loadUrl(Constants.Miralio_Preferences_HtmlFilePath + "?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + app.getDeviceLang().toUpperCase());
				}

			} else {
				// non-localized

				if (screenModel.getScreenType() != null
						&& screenModel.getScreenType().equalsIgnoreCase(
								"aveEmergencyCallView")) {

					// Same as the localized branch but passes the app's default language.
					mWebView.loadUrl("file:///android_asset/html/EmergencyCalls.html?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + app.getDefaultLang().toUpperCase());
				} else if (screenModel.getScreenType() != null
						&& screenModel.getScreenType().equalsIgnoreCase(
								"aveCatalogView")) {
					// Mirrors the localized catalog build; only the surrounding branch differs, so
					// changes to the page build must be made in both places.
					if (networkHelper.isConnected()) {
						catalogContent = "";
						backList.clear();
						BufferedReader reader = null;

						try {
							reader = new BufferedReader(
									new InputStreamReader(getActivity()
											.getAssets().open(
													"html/catalog/index_new.html")));
							String line = null;
							while ((line = reader.readLine()) != null) {
								catalogContent += line;
							}
						} catch (IOException ex) {
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException e) {
								}
							}
						}

						categoryArray = screenModel.getTableCategories();

						String catalogImage = "";
						if (screenModel.getCatalogImageName() != null) {
							catalogImage = "<div id=\"slider\" style=\"background-image:url("
									+ htmlText(screenModel.getCatalogImageName()
											.getImageURL())
									+ ")\" ><div class=\"sliderdesc\"><div class=\"title\" >"
									+ htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getTitle())) + "</div>"
									+ "<div class=\"subtitle\">"
									+ htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getSubTitle())) + "</div>"
									+ "</div></div>";
						}
						catalogContent = catalogContent.replace(
								"{catalogImage}", catalogImage);

						String categoryList = "";
						String thumbList = "";
						String titleList = "";
						String subTitleList = "";

						if ((categoryArray != null) && (categoryArray.size() > 0)) {
							for (int i = 0; i < categoryArray.size(); i++) {
								CategoryModel categoryObject = categoryArray
										.get(i);

								titleList = titleList
										+ "\"" +((AveActivity) getActivity()).getLocalizedTitle(getActivity(),categoryObject.getCategoryTitle()).replace("\"", "\\\"") + "\"";
								subTitleList = subTitleList
										+ "\"" +((AveActivity) getActivity()).getLocalizedTitle(getActivity(),categoryObject.getCategorySubTitle()).replace("\"", "\\\"") + "\"";
								thumbList = thumbList
										+ "\""
										+ categoryObject
												.getCategoryThumbImage()
												.getImageURL() + "\"";

								if (i + 1 < categoryArray.size()) {
									titleList = titleList + ",";
									subTitleList = subTitleList + ",";
									thumbList = thumbList + ",";
								}

							}
						}

						catalogContent = catalogContent.replace("{title}",
								htmlText(((AveActivity) getActivity()).getLocalizedTitle(getActivity(),screenModel.getTitle())));
						catalogContent = catalogContent.replace(
								"{categoryList}", categoryList);
						catalogContent = catalogContent.replace("{titleList}",
								titleList);
						catalogContent = catalogContent.replace(
								"{subTitleList}", subTitleList);
						catalogContent = catalogContent.replace("{thumbList}",
								thumbList);
						catalogContent = catalogContent.replace("{loading}",
								getResources().getString(R.string.loading));
						catalogContent = catalogContent.replace(
								"{no_results_found}", getResources().getString(
										R.string.no_results_found));
						catalogContent = catalogContent.replace(
								"{no_categories}", getResources().getString(
										R.string.no_categories));
						backList.add(catalogContent);

						WebSettings settings = mWebView.getSettings();
						settings.setDefaultTextEncodingName("utf-8");
						mWebView.loadDataWithBaseURL(
								"file:///android_asset/html/catalog/",
								catalogContent, "text/html", "utf-8",
								"file:///android_asset/html/catalog/");
					} else {
						progressView.dismiss();
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.please_check_your_internet_connection),
								Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
				} else if (screenModel.getScreenType() != null
						&& screenModel.getScreenType().equalsIgnoreCase(
								"aveWeatherView")) {
					// Same connection requirement and city parameter as the localized weather
					// branch, with the default language.
					if (networkHelper.isConnected()) {
						mWebView.loadUrl("file:///android_asset/html/weather/weather.html?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + app.getDefaultLang().toUpperCase() + "&city=" + screenModel.getCity());
					} else {
						progressView.dismiss();
						Toast.makeText(
								getActivity(),
								getResources()
										.getString(
												R.string.please_check_your_internet_connection),
								Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
				} else {
					// The generic page again, with the default language as lang.
					mWebView.loadUrl(Constants.Miralio_Preferences_HtmlFilePath + "?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + app.getDefaultLang().toUpperCase());
				}
			}
			// The listener is attached only when the whole page selection above completed; an
			// exception skips straight to the fallback load.
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Acts only on back events that are not ACTION_DOWN, so each press is handled
					// once, on release.
					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& event.getAction() != KeyEvent.ACTION_DOWN) {
						mWebView.stopLoading();

						// With zero or one page there is nothing to go back to. The WebView is
						// emptied and destroyed, then back is passed to the activity; the WebView
						// must not be used after this.
						if (backList.isEmpty() || backList.size() <= 1) {
							mWebView.removeAllViews();

							mWebView.destroy();

							getActivity().onBackPressed();
						} else {
							// Loads the page below the top and then pops the top. For example,
							// [catalog, category, product] loads category and leaves [catalog,
							// category].
							mWebView.loadDataWithBaseURL(
									"file:///android_asset/html/catalog/",
									backList.get(backList.size() - 2),
									"text/html", "utf-8", "");

							backList.remove(backList.size() - 1);

							// Once only the root remains, the WebView history is cleared so it
							// holds no older entries.
							if (backList.size() <= 1) {
								mWebView.clearHistory();
							}
						}

						// Consumes the back release. Other keys, and back's ACTION_DOWN, return
						// false so the default handling continues.
						return true;
					}

					return false;
				}
			});
		} catch (Exception e) {
			// Any exception during page selection, such as a null screenModel or title, falls back
			// to the generic HTML page with the device language.
			mWebView.loadUrl(Constants.Miralio_Preferences_HtmlFilePath + "?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + app.getDeviceLang().toUpperCase());
		}
		
	
	}

}
