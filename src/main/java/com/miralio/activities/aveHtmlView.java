/*
 * Shows one app screen inside a WebView and picks what to load from the screen's type and from
 * whether its title carries a tag for the device language. Catalog screens are built in Java: an
 * asset HTML template is read, its placeholders are replaced with escaped text and
 * JavaScript-style string lists, and the result is loaded with the catalog asset folder as its
 * base URL. Other screen types load asset or configured HTML pages whose query string points at a
 * JSON copy of the screen model, which onCreate writes first. JavaScript alerts of the form
 * "category=N" and "product=N" move from the catalog to a category and from a category to a
 * product. Each page built this way is pushed on backList, and onBackPressed pops that stack
 * before it leaves the activity.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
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
import com.miralio.helpers.NetworkHelper;
import com.miralio.helpers.ScreenHelper;
import com.miralio.models.CategoryItemModel;
import com.miralio.models.CategoryModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Fields below hold the template text being filled, the lists that alert indices point into, and
 * backList, a stack of complete HTML documents built in Java.
 */
public class aveHtmlView extends AveActivity {

    WebViewClient wvClient;
    RelativeLayout webLayout;
    WebView mWebView;
    private MiraLioApplication app;
    /**
     * Built with this activity as its context at construction, and used for each connectivity
     * check in onCreate.
     */
    private NetworkHelper networkHelper = new NetworkHelper(this);
    public ScreenHelper screenHelper = new ScreenHelper(this);
    /**
     * categoryContent and productContent are reset to empty before each rebuild, while
     * catalogContent is only appended to, so it relies on the constructor's empty start.
     */
    private String catalogContent,categoryContent,productContent;
    /**
     * Categories of the catalog screen, set when the catalog page is built; a "category=N" alert
     * reads entry N, so this must be filled before any category alert arrives.
     */
    public ArrayList<CategoryModel> categoryArray;
    /**
     * Items of the category shown last, set by a category alert; a "product=N" alert reads entry N
     * of this list.
     */
    public ArrayList<CategoryItemModel> productArray;
    /**
     * Newest document last; only pages built in Java are pushed, so pages loaded by URL never add
     * an entry.
     */
    private ArrayList<String> backList;
    public JSONArray jsonArray;
    /**
     * Starting the buffers as empty strings matters because string concatenation with null would
     * give text that begins with "null".
     */
    public aveHtmlView() {
        backList = new ArrayList<>();
        catalogContent = "";
        categoryContent = "";
        productContent = "";
    }

    /**
     * Sets up the layout and progress dialog, reads screenId and screenModel from the intent
     * extras, writes the JSON copy, runs the optional download, installs both WebView clients and
     * settings, and finally picks the page to load from the screen type.
     */
    @Override
	@SuppressLint({ "ResourceAsColor", "NewApi" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

        // The dialog stays up until a page finishes, progress reaches 100, or the no-network path
        // dismisses it.
        progressView = new ProgressView(this);
		progressView.show();
		
		webLayout = (RelativeLayout) findViewById(R.id.web_layout);
		app = (MiraLioApplication) getApplication();
		// The extras bundle must be present; screenId names the JSON file written below and is
		// passed to pages as jsonData.
		final int screenId = getIntent().getExtras().getInt("screenId");
		mWebView = (WebView) findViewById(R.id.web_view);
		screenModel = (ScreenModel)getIntent().getSerializableExtra("screenModel");

		setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));
		if (getSupportActionBar() != null) {
			Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_top);
			// The toolbar's navigation button goes through onBackPressed, so it pops the in-page
			// stack just as the back key does.
			myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					onBackPressed();
				}
			});
		}
		
		
		// The screen model is serialized with Gson and saved in private app storage as
		// "<screenId>.json", so screen 12 gives "12.json"; the page URLs below pass the same id as
		// jsonData.
		Gson gson = new Gson();
		String jsonList = gson.toJson(screenModel);
		FileOutputStream fos;
		try {
			// MODE_PRIVATE replaces any earlier file with the same name, so each visit writes the
			// current model.
			fos = openFileOutput(String.valueOf(screenId) + ".json", Context.MODE_PRIVATE);
			Writer out = new OutputStreamWriter(fos);
			out.write(jsonList);
			// Closing the writer flushes its encoded text into the file stream, so the file is
			// complete before any page asks for it. A write failure only prints a stack trace and
			// loading still goes on.
			out.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs only when connected. In stage mode the intent gets a model read back from local
		// JSON and is handed to setRelativeLayoutRefreshButton; the screenModel field is not
		// replaced, so the rest of onCreate still uses the model from the original extras.
		if (networkHelper.isConnected()) {
			try {
				fileDownloader.downloadJsonFromId(String.valueOf(screenId), this, networkHelper.isConnected(), jParserNew);
				if (Constants.MiraLio_Stage == true) {
					Intent newIntent = getIntent();
					newIntent.putExtra("screenModel", jParserNew.getScreenJSONFromLocalByID(context, Integer.toString(screenId), true, networkHelper.isConnected(), false));
					setRelativeLayoutRefreshButton(context, webLayout, newIntent, this);
				} else {
					ScreenDisplayStats(this, getLocalizedTitle(this, screenModel.getTitle()), getClass().getSimpleName());
					if (app.getTracker() != null) {
						app.getTracker().sendView(getClass().getSimpleName() + " - " + getLocalizedTitle(this, screenModel.getTitle()));
					}
					// The ad margin is applied only on this connected, non-stage path; 50 is
					// scaled for the device by getHeightForDevice.
					if (MiraLioApplication.getIsAdEnabled() == true) {
						// Leave room at the bottom for the banner ad
						RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
						relativeParams.setMargins(0, 0, 0, getHeightForDevice(50));
						mWebView.setLayoutParams(relativeParams);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		// Shows the progress dialog, made cancelable, at every page start and dismisses it at
		// every page finish.
		wvClient = new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressView.getProgressDialog().setCancelable(true);
				progressView.show();

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressView.dismiss();
			}

			// These two overrides only call the default implementation, so requests and resources
			// load unchanged.
			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			// Returns false for http, https and file URLs so the WebView loads them itself. Any
			// other scheme, such as "tel:123", goes to an ACTION_VIEW intent and is reported as
			// handled even when no app accepts it; in that case only a stack trace is printed.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean handled = false;
				if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {

				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					handled = true;
				}
				return handled;
			}
		};

		// Below Jelly Bean the background becomes black with alpha 1 of 255, which is almost fully
		// transparent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}
		// JavaScript must stay on, because catalog navigation arrives here as JavaScript alerts.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(false);
		// Pages load from file URLs and receive a relative filePath, so file URLs are allowed to
		// access other file URLs.
		mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(wvClient);
		// Declared final so the anonymous chrome client below can update it.
		@SuppressWarnings("deprecation")
		final ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Turns category and product alerts into page builds; every other alert gets default
		// handling.
		mWebView.setWebChromeClient(new WebChromeClient() {
		        @Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
					
		        	// The test uses contains, but the index is parsed from the whole message with
		        	// the prefix removed. So "category=3" gives 3, while any extra text, e.g. "x
		        	// category=3", makes parseInt throw NumberFormatException.
		        	if(message.contains("category=")){
		        		BufferedReader reader = null;
						final StringBuilder builder = new StringBuilder();
						int categoryNo = Integer.parseInt(message.replace("category=", ""));
		        		CategoryModel categoryObject = categoryArray.get(categoryNo);
						// Returning true means this client owns the alert, so it must be
						// completed; cancel closes it without showing a dialog.
						result.cancel();
						categoryContent = "";
						try {
							// readLine strips line ends and lines are joined with nothing between
							// them, so the template must not depend on line breaks. A read error
							// is swallowed and leaves the template empty or partial.
							reader = new BufferedReader(new InputStreamReader(getAssets().open("html/catalog/categories_new.html")));
							String line;
							while ((line = reader.readLine()) != null) {
								categoryContent =  categoryContent + line;
							}
						} catch (final IOException e) {
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (final IOException e) {
								}
							}
						}
						if (categoryObject != null){
							// The category image URL and both titles pass through htmlText before
							// they go into the header markup.
							String categoryImage = "<div id=\"slider\" style=\"background-image:url(" + htmlText(categoryObject.getCategoryImage().getImageURL()) + ")\" ><div class=\"sliderdesc\"><div class=\"title\" >" + htmlText(getLocalizedTitle(context, categoryObject.getCategoryTitle())) + "</div><div class=\"subtitle\" >" + htmlText(getLocalizedTitle(context, categoryObject.getCategorySubTitle())) + "</div></div></div>";
							categoryContent = categoryContent.replace("{categoryImage}", categoryImage);
							String productList = "";
							String thumbList = "";
							String titleList = "";
							String subTitleList = "";
							String priceList = "";
							
							// Stored in the field so a later "product=N" alert resolves against
							// this category.
							productArray = categoryObject.getCategoryItems();
							if (productArray != null && productArray.size() > 0){
								// Builds four parallel lists of quoted strings joined by commas,
								// so items A and B give titleList "A","B" with the quotes. The
								// thumbnail is the first table image or an empty string, and the
								// price is price, a space and currency, such as "9.99 EUR", or
								// empty when the price is null. Position i in each list matches
								// index i in productArray.
								for (int i = 0; i < productArray.size(); i++) {
									CategoryItemModel productObject = productArray.get(i);
									titleList = titleList + jsText(getLocalizedTitle(context, productObject.getItemTitle()));
									subTitleList = subTitleList + jsText(getLocalizedTitle(context, productObject.getItemSubTitle()));
									thumbList = thumbList + jsText((productObject.getTableImages().size() > 0)?productObject.getTableImages().get(0):"");
									priceList = priceList + jsText((productObject.getItemPrice() != null)?productObject.getItemPrice() + " " + productObject.getCurrency():"");
									if ((i + 1) < productArray.size()) {
										titleList = titleList + ",";
										subTitleList = subTitleList + ",";
										thumbList = thumbList + ",";
										priceList = priceList + ",";
									}
								}
							}
							categoryContent = categoryContent.replace("{title}", htmlText(getLocalizedTitle(context, categoryObject.getCategoryTitle())));
							// productList is never filled, so this replace simply removes the
							// {productList} placeholder.
							categoryContent = categoryContent.replace("{productList}", productList);
							categoryContent = categoryContent.replace("{thumbList}", thumbList);
							categoryContent = categoryContent.replace("{titleList}", titleList);
							categoryContent = categoryContent.replace("{subTitleList}", subTitleList);
							categoryContent = categoryContent.replace("{priceList}", priceList);
							categoryContent = categoryContent.replace("{loading}", getResources().getString(R.string.loading));
							categoryContent = categoryContent.replace("{no_results_found}", getResources().getString(R.string.no_results_found));
							categoryContent = categoryContent.replace("{no_product}", getResources().getString(R.string.no_products));
							// The page is pushed before it loads so that back can return to it; a
							// category page sits above the catalog page.
							backList.add(categoryContent);
							WebSettings settings = mWebView.getSettings();
				            settings.setDefaultTextEncodingName("utf-8");
							// With the asset folder as base URL, relative links, scripts and
							// images in the template resolve inside html/catalog; the same URL is
							// used as the history URL.
							mWebView.loadDataWithBaseURL("file:///android_asset/html/catalog/", categoryContent, "text/html", "utf-8", "file:///android_asset/html/catalog/");
						}
		        		// true is returned even when the category is null; the alert is still
		        		// cancelled but nothing loads.
		        		return true;
		        	} else if(message.contains("product=")){
		        		BufferedReader reader = null;
						final StringBuilder builder = new StringBuilder();
						int productNo = Integer.parseInt(message.replace("product=", ""));
		        		CategoryItemModel productObject = productArray.get(productNo);
						result.cancel();
						productContent = "";
						try {
							reader = new BufferedReader(new InputStreamReader(getAssets().open("html/catalog/product.html")));
							String line;
							while ((line = reader.readLine()) != null) {
								productContent =  productContent + line;
							}
						} catch (final IOException e) {
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (final IOException e) {
								}
							}
						}
						if (productObject != null){
							// For each image index i, a slider slide links to "#popup" + i and a
							// popup div gets the matching id, so slide 0 opens popup0.
							ArrayList<String> productImagesArray = productObject.getTableImages();
							String productSlider = "";
							String productPopup = "";
							String productPrice = "";
							
							for (int i = 0; i < productImagesArray.size(); i++) {
								productSlider = productSlider + 
										"<div class=\"swiper-slide\">" +
											"<a href=\"#popup" + i + "\" data-rel=\"popup\" data-position-to=\"window\">" +
												"<img class=\"popphoto\" src=\"" + htmlText(productImagesArray.get(i)) + "\" >" +
											"</a>" +
										"</div>";
								productPopup = productPopup + 
										"<div data-role=\"popup\" id=\"popup" + i + "\" data-overlay-theme=\"a\" data-theme=\"d\" data-corners=\"false\" class=\"photopopup\">" +
											"<a href=\"#\" data-rel=\"back\" data-role=\"button\" class=\"ui-btn ui-corner-all ui-shadow ui-btn-a ui-icon-delete ui-btn-icon-notext ui-btn-right\">Close</a>" +
											"<img class=\"popphoto\" src=\"" + htmlText(productImagesArray.get(i)) + "\" >" +
										"</div>";
							}
							// The price block appears when either a link or a price exists. Block
							// a holds the price, or stays empty when there is none, and block b is
							// added only when there is a link.
							if (productObject.getItemLink() != null || productObject.getItemPrice() != null){
								productPrice = productPrice + "<div id=\"product-currency\" class=\"ui-grid-a\" >";
								productPrice = productPrice + "<div class=\"ui-block-a\" style=\"line-height: 25px;margin-top: 10px;\">";
								if (productObject.getItemPrice() != null){
									productPrice = productPrice + "<div style=\"font-size: 13px;font-weight: bold;\">" + getResources().getString(R.string.product_price) + " : </div><div style=\"font-size: 26px;font-weight: bold;\">" + htmlText(productObject.getItemPrice()) + "<span style=\"font-size: 15px;\">" + htmlText(productObject.getCurrency()) + "</span></div>";
								}
								productPrice = productPrice + "</div>";
								if (productObject.getItemLink() != null){
									productPrice = productPrice + "<div class=\"ui-block-b\"><p><a href=\"" + htmlText(productObject.getItemLink()) + "\" rel=\"external\" data-role=\"button\">" + getResources().getString(R.string.buy) + "</a></p></div>";
								}
								productPrice = productPrice + "</div>";
							}
							
							productContent = productContent.replace("{title}", htmlText(getLocalizedTitle(context, productObject.getItemTitle())));
							productContent = productContent.replace("{productSlider}", productSlider);
							productContent = productContent.replace("{loading}", getResources().getString(R.string.loading));
							productContent = productContent.replace("{productPopup}", productPopup);
							productContent = productContent.replace("{productPrice}", productPrice);
							productContent = productContent.replace("{productDescription}", htmlText(getLocalizedTitle(context, productObject.getItemDescription())));
							// The product page becomes the top of the stack, so back from it
							// returns to its category page.
							backList.add(productContent);
							WebSettings settings = mWebView.getSettings();
				            settings.setDefaultTextEncodingName("utf-8");
							mWebView.loadDataWithBaseURL("file:///android_asset/html/catalog/", productContent, "text/html", "utf-8", "file:///android_asset/html/catalog/");
						}
		        		return true;
		        	}
		            // Messages without either prefix get the default alert behaviour.
		            return super.onJsAlert(view, url, message, result);
		        }

		        // Clears the cache on every progress step, then copies the page title to the
		        // framework action bar only if it is non-empty, does not start with "&" and does
		        // not contain ".html".
		        @Override
		        public void onProgressChanged(WebView view, int newProgress) {
		        	mWebView.clearCache(true);
		        	if(view.getTitle() != null && view.getTitle() != "" && !view.getTitle().isEmpty() && !view.getTitle().startsWith("&") && !view.getTitle().contains(".html")){
		        		if(getActionBar() != null){
		        			getActionBar().setDisplayShowHomeEnabled(false);
		        			getActionBar().setTitle(view.getTitle());
		        			getActionBar().setBackgroundDrawable(new ColorDrawable(MiraLioApplication.getActionBarColor()));
		        			centerActionBarTitle(aveHtmlView.this);
		        		}
		        	}
		        	super.onProgressChanged(view, newProgress);
		        	loadingProgressBar.setProgress(newProgress);
		            // At 100 the dialog is dismissed and the bar hidden; any lower value shows the
		            // bar again.
		            if(newProgress == 100)
		            {
						progressView.dismiss();
		            	loadingProgressBar.setVisibility(View.INVISIBLE);
		            }else
		            {
		            	loadingProgressBar.setVisibility(View.VISIBLE);
		            }


		        }               
		    });
		try {
			// Looks for a tag built from the upper-cased device language, such as "<EN>" for "en".
			// With the tag, pages get lang from the device language; without it, from the default
			// language, except weather, which uses the device language in both branches. Any
			// exception here falls back to the generic page.
			if(screenModel.getTitle().contains("<"+MiraLioApplication.getDeviceLang().toUpperCase()+">")){
				if(screenModel.getScreenType() != null && screenModel.getScreenType().equalsIgnoreCase("aveEmergencyCallView")){
					mWebView.loadUrl("file:///android_asset/html/EmergencyCalls.html?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + MiraLioApplication.getDeviceLang().toUpperCase());
				} else if(screenModel.getScreenType() != null && screenModel.getScreenType().equalsIgnoreCase("aveCatalogView")){
					// Catalog pages need a connection; when offline the dialog is dismissed, a
					// toast is shown and the activity finishes.
					if (networkHelper.isConnected()) {
						BufferedReader reader = null;
						final StringBuilder builder = new StringBuilder();
						
						try {
							reader = new BufferedReader(new InputStreamReader(getAssets().open("html/catalog/index_new.html")));
							String line;
							while ((line = reader.readLine()) != null) {
								catalogContent =  catalogContent + line;
							}
						} catch (final IOException e) {
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (final IOException e) {
								}
							}
						}

						// Stored in the field so that "category=N" alerts can index it later.
						categoryArray = screenModel.getTableCategories();
						String catalogImage = "";
						
						if (screenModel.getCatalogImageName() != null){
							catalogImage = "<div id=\"slider\" style=\"background-image:url(" + htmlText(screenModel.getCatalogImageName().getImageURL()) + ")\" ><div class=\"sliderdesc\"><div class=\"title\" >" + htmlText(getLocalizedTitle(aveHtmlView.this, screenModel.getTitle())) + "</div><div class=\"subtitle\">" + htmlText(getLocalizedTitle(aveHtmlView.this, screenModel.getSubTitle())) + "</div></div></div>";
						}
						
						catalogContent = catalogContent.replace("{catalogImage}", catalogImage);
						
						String categoryList = "";
						String thumbList = "";
						String titleList = "";
						String subTitleList = "";
						
						if (categoryArray != null && categoryArray.size() > 0){
							// Builds three comma-joined lists of quoted strings from each
							// category's title, subtitle and thumbnail URL; position i matches the
							// index a "category=i" alert sends back.
							for (int i = 0; i < categoryArray.size(); i++) {
								CategoryModel categoryObject = categoryArray.get(i);
								titleList = titleList + jsText(getLocalizedTitle(aveHtmlView.this, categoryObject.getCategoryTitle()));
								subTitleList = subTitleList + jsText(getLocalizedTitle(aveHtmlView.this, categoryObject.getCategorySubTitle()));
								thumbList = thumbList + jsText(categoryObject.getCategoryThumbImage().getImageURL());
								if ((i + 1) < categoryArray.size()) {
									titleList = titleList + ",";
									subTitleList = subTitleList + ",";
									thumbList = thumbList + ",";
								}
							}
						}
						catalogContent = catalogContent.replace("{title}", htmlText(getLocalizedTitle(aveHtmlView.this, screenModel.getTitle())));
						// categoryList stays empty, so this replace only clears the placeholder.
						catalogContent = catalogContent.replace("{categoryList}", categoryList);
						catalogContent = catalogContent.replace("{titleList}", titleList);
						catalogContent = catalogContent.replace("{subTitleList}", subTitleList);
						catalogContent = catalogContent.replace("{thumbList}", thumbList);
						catalogContent = catalogContent.replace("{loading}", getResources().getString(R.string.loading));
						catalogContent = catalogContent.replace("{no_results_found}", getResources().getString(R.string.no_results_found));
						catalogContent = catalogContent.replace("{no_categories}", getResources().getString(R.string.no_categories));
						// The catalog page is the bottom of the stack, and onBackPressed never
						// pops its last entry.
						backList.add(catalogContent);
						WebSettings settings = mWebView.getSettings();
						                    settings.setDefaultTextEncodingName("utf-8");
						mWebView.loadDataWithBaseURL("file:///android_asset/html/catalog/", catalogContent, "text/html", "utf-8", "file:///android_asset/html/catalog/");
					}else{
						progressView.dismiss();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
						finish();
					}
				} else if(screenModel.getScreenType() != null && screenModel.getScreenType().equalsIgnoreCase("aveWeatherView")){
					if (networkHelper.isConnected()) {
						// Weather pages also need a connection and receive the screen's city as
						// the city parameter.
						mWebView.loadUrl("file:///android_asset/html/weather/weather.html?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + MiraLioApplication.getDeviceLang().toUpperCase() + "&city=" + screenModel.getCity());
					}else{
						progressView.dismiss();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
						finish();
					}
				} else{
					// Every other screen type loads the configured HTML path with the same
					// filePath, jsonData and lang parameters.
					mWebView.loadUrl(Constants.Miralio_Preferences_HtmlFilePath + "?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + MiraLioApplication.getDeviceLang().toUpperCase());
				}
			} else {
				// Same dispatch as above, but lang comes from the default language for every type
				// except weather.
				if(screenModel.getScreenType() != null && screenModel.getScreenType().equalsIgnoreCase("aveEmergencyCallView")){
					mWebView.loadUrl("file:///android_asset/html/EmergencyCalls.html?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + MiraLioApplication.getDefaultLang().toUpperCase());
				}  else if (screenModel.getScreenType() != null && screenModel.getScreenType().equalsIgnoreCase("aveCatalogView")) {
					if (networkHelper.isConnected()) {
						BufferedReader reader = null;
						final StringBuilder builder = new StringBuilder();

						try {
							reader = new BufferedReader(new InputStreamReader(getAssets().open("html/catalog/index_new.html")));
							String line;
							while ((line = reader.readLine()) != null) {
								catalogContent =  catalogContent + line;
							}
						} catch (final IOException e) {
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (final IOException e) {
								}
							}
						}

						categoryArray = screenModel.getTableCategories();
						String catalogImage = "";

						if (screenModel.getCatalogImageName() != null) {
							catalogImage = "<div id=\"slider\" style=\"background-image:url(" + htmlText(screenModel.getCatalogImageName().getImageURL()) + ")\" ><div class=\"sliderdesc\"><div class=\"title\" >" + htmlText(getLocalizedTitle(aveHtmlView.this, screenModel.getTitle())) + "</div><div class=\"subtitle\">" + htmlText(getLocalizedTitle(aveHtmlView.this, screenModel.getSubTitle())) + "</div></div></div>";
						}

						catalogContent = catalogContent.replace("{catalogImage}", catalogImage);

						String categoryList = "";
						String thumbList = "";
						String titleList = "";
						String subTitleList = "";

						if (categoryArray != null && categoryArray.size() > 0){
							for (int i = 0; i < categoryArray.size(); i++) {
								CategoryModel categoryObject = categoryArray.get(i);
								titleList = titleList + jsText(getLocalizedTitle(aveHtmlView.this, categoryObject.getCategoryTitle()));
								subTitleList = subTitleList + jsText(getLocalizedTitle(aveHtmlView.this, categoryObject.getCategorySubTitle()));
								thumbList = thumbList + jsText(categoryObject.getCategoryThumbImage().getImageURL());
								if ((i + 1) < categoryArray.size()) {
									titleList = titleList + ",";
									subTitleList = subTitleList + ",";
									thumbList = thumbList + ",";
								}
							}
						}
						catalogContent = catalogContent.replace("{title}", htmlText(getLocalizedTitle(aveHtmlView.this, screenModel.getTitle())));
						catalogContent = catalogContent.replace("{categoryList}", categoryList);
						catalogContent = catalogContent.replace("{titleList}", titleList);
						catalogContent = catalogContent.replace("{subTitleList}", subTitleList);
						catalogContent = catalogContent.replace("{thumbList}", thumbList);
						catalogContent = catalogContent.replace("{loading}", getResources().getString(R.string.loading));
						catalogContent = catalogContent.replace("{no_results_found}", getResources().getString(R.string.no_results_found));
						catalogContent = catalogContent.replace("{no_categories}", getResources().getString(R.string.no_categories));
						backList.add(catalogContent);
						WebSettings settings = mWebView.getSettings();
						settings.setDefaultTextEncodingName("utf-8");
						mWebView.loadDataWithBaseURL("file:///android_asset/html/catalog/", catalogContent, "text/html", "utf-8", "file:///android_asset/html/catalog/");
					}else{
						progressView.dismiss();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
						finish();
					}
				}else if(screenModel.getScreenType() != null && screenModel.getScreenType().equalsIgnoreCase("aveWeatherView")){
					if (networkHelper.isConnected()) {
						mWebView.loadUrl("file:///android_asset/html/weather/weather.html?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + MiraLioApplication.getDeviceLang().toUpperCase() + "&city=" + screenModel.getCity());
					}else{
						progressView.dismiss();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
						finish();
					}
				} else {
					mWebView.loadUrl(Constants.Miralio_Preferences_HtmlFilePath + "?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + MiraLioApplication.getDefaultLang().toUpperCase());
				}


			}
		} catch (Exception e) {
			// The fallback always uses the generic page with the device language, whatever the
			// screen type.
			mWebView.loadUrl(Constants.Miralio_Preferences_HtmlFilePath + "?filePath=../.." + Constants.Miralio_Preferences_FilePath + "/&jsonData=" + screenId + "&lang=" + MiraLioApplication.getDeviceLang().toUpperCase());
		}


	}
	
	/**
	 * Returns the screen model read from the intent extras in onCreate.
	 */
	public ScreenModel load () {
		return screenModel;
	}

	/**
	 * String.valueOf turns null into the text "null" before encoding, and markup characters become
	 * entities, so a<b gives a&lt;b.
	 */
	public static String htmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	private static String jsText(String value) {
		String text = String.valueOf(value);
		text = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
				.replace("<", "\\u003c").replace(">", "\\u003e").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		return "\"" + text + "\"";
	}
	
	/**
	 * Adds a newline after every line, so the result ends with one even when the input did not.
	 * The stream is closed, and a read error returns whatever text was collected so far.
	 */
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * With more than one stacked page, this reloads the second from the top and then pops the top,
	 * so [catalog, category, product] shows the category page and leaves two entries. Once one
	 * page is left, the WebView history is cleared. Otherwise the WebView is destroyed and the
	 * activity handles back.
	 */
	@Override
	public void onBackPressed() {
		mWebView.stopLoading();
		if(!backList.isEmpty() && backList.size() > 1){
			mWebView.loadDataWithBaseURL("file:///android_asset/html/catalog/", backList.get(backList.size() - 2) , "text/html", "utf-8", "");
			backList.remove(backList.size() - 1);
			if(backList.size() <=1){
				mWebView.clearHistory();
			}
		}else{
			mWebView.removeAllViews();
			mWebView.destroy();
			super.onBackPressed();
		}
	}

	/**
	 * Adds the banner ad on every resume once the layout exists, including the first resume after
	 * onCreate.
	 */
	@Override
	protected void onResume() {
        super.onResume();
		if (webLayout != null) {
			addBannerAd(context, webLayout);
		}

	}

}
