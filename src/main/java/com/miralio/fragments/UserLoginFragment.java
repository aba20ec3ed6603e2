/*
 * Runs a login flow inside a WebView. Bundled HTML pages in the asset login folder are loaded with
 * their settings passed as query parameters, and the pages answer by navigating to pseudo-URLs
 * that shouldOverrideUrlLoading intercepts. onCreateView first uses the "screenType" argument to
 * pick the fragment that replaces this one once a "success" URL delivers the user's email,
 * password, remember flag and role, which are stored on the application object. A call-now screen
 * with a phone number opens the dialer instead and yields no view. The chrome client drives
 * progress display and image picking for file inputs, whose result returns through
 * onActivityResult, and onResume maps the back key to WebView history.
 */
package com.miralio.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.activities.AveActivity;
import com.miralio.activities.UserLogin;
import com.miralio.models.NavigationModel;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.views.EmptyFragment;

import java.io.File;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class UserLoginFragment extends BaseFragment
{
	private AlertDialog.Builder dialog;
	WebView mWebView;
	private Intent newIntent;
	public JSONArray jsonArray;
	RelativeLayout relLayout;
	WebViewClient wvClient;
	private Boolean isClassicMenu = false;

	/**
	 * Request code that ties the chooser started by openFileChooser to the matching branch in
	 * onActivityResult.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Pending WebView file-input callback. It is set when a chooser opens and cleared after
	 * onActivityResult hands it a value.
	 */
	private ValueCallback<Uri> mUploadMessage;

    /**
     * Screen shown after a successful login. It is chosen from screenType in onCreateView and
     * falls back to EmptyFragment for unknown types.
     */
    private Fragment fragment;
    private Bundle newBundle;
    private NavigationModel navObj;
    private ScreenModel screenModel;

    /**
     * Camera output file for the current chooser. It is returned when the activity result carries
     * no data Uri.
     */
    private Uri mCapturedImageURI = null;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
        // Inflating through a clone of the inflater themed with AppTheme styles the layout the
        // same way whatever theme the host activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		View rootView = localInflater.inflate(R.layout.web_view, container,
				false);
		// A layout without toolbar_top yields null, and the resulting exception from hideToolbar
		// is ignored.
		try
		{
			Toolbar toolbarTop = (Toolbar) rootView.findViewById(R.id.toolbar_top);
			hideToolbar(toolbarTop);
		} catch (Exception e){}

        // Arguments must be present and carry "screenType". A missing type makes the first equals
        // call throw.
        Bundle bundle = getArguments();
        screenModel = (ScreenModel) bundle.getSerializable("screenModel");
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog = new AlertDialog.Builder(new ContextThemeWrapper(
				getActivity(), R.style.AlertDialogCustom),
				AlertDialog.THEME_HOLO_DARK);
		dialog.setNeutralButton(getResources().getString(R.string.close),
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
		relLayout = (RelativeLayout) rootView.findViewById(R.id.web_layout);

		// In staging mode the host must be an AveActivity, which adds a refresh button to the web
		// layout.
		if (Constants.MiraLio_Stage)
		{
            ((AveActivity)getActivity()).setRelativeLayoutRefreshButton(getActivity(), relLayout, getActivity().getIntent(), getActivity());
		}


        // Only the listed types map to a real screen; anything else, aveCallNowView included,
        // keeps EmptyFragment.
        fragment = new EmptyFragment();
        if (bundle.getString("screenType").equals("aveWebView")) {
            fragment = new aveWebViewFragment();
        } else if (bundle.getString("screenType").equals("aveMainListView")) {
            fragment = new aveMainListViewFragment();
        } else if (bundle.getString("screenType").equals("aveRSSView")) {
            fragment = new aveRSSViewFragment();
        } else if (bundle.getString("screenType").equals("aveHtmlView")) {
            fragment = new aveHtmlViewFragment();
        } else if (bundle.getString("screenType").equals("aveFormView")) {
            fragment = new aveFormViewFragment();
        } else if (bundle.getString("screenType").equals("aveCustomScreenView")) {
            fragment = new aveCustomScreenViewFragment();
        } else if (bundle.getString("screenType").equals("aveMapView")) {
            fragment = new aveMapViewFragment();
        } else if (bundle.getString("screenType").equals("aveTweetView")) {
            fragment = new aveTweetViewFragment();
        } else if (bundle.getString("screenType").equals("aveYoutubeView")) {
            fragment = new aveYoutubeViewFragment();
        } else if (bundle.getString("screenType").equals("avePhotoGalleryView")) {
            fragment = new avePhotoGalleryViewFragment();
        } else if (bundle.getString("screenType").equals("aveRadioBroadcastView")) {
            fragment = new aveRadioBroadcastViewFragment();
        } else if (bundle.getString("screenType").equals("aveTvBroadcastView")) {
            fragment = new aveTVBroadcastViewFragment();
        } else if (bundle.getString("screenType").equals("aveMP3View")) {
            fragment = new aveMP3ViewFragment();
        }

        newBundle = new Bundle();
        // The class name is built from the type, so "aveMapView" becomes
        // "com.miralio.activities.aveMapView".
        newBundle.putString("class", "com.miralio.activities." + bundle.getString("screenType"));
        newBundle.putInt("screenId", bundle.getInt("screenId"));
        newBundle.putSerializable("screenModel", screenModel);

        // A call-now screen with a number only opens the dialer and returns no view, which is why
        // onResume checks getView. Without a number it falls through to the normal login page.
        if (bundle.getString("screenType").equals("aveCallNowView")) {
            if (screenModel.getPhoneNumber() != null) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + screenModel.getPhoneNumber()));
                getActivity().startActivity(callIntent);
                return null;
            }
        }
        fragment.setArguments(newBundle);

        // The progress dialog opens when each page starts loading and closes when it finishes.
        wvClient = new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				progressView.getProgressDialog().setCancelable(true);
				progressView.show();
			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
				progressView.dismiss();
			}
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Web URLs load inside the WebView by returning false. Every other URL is handled
				// here, and the method returns true so the WebView does not load it.
				if (url.startsWith("http:") || url.startsWith("https:"))
					return false;
				// The login pages signal actions with pseudo-URLs: register, resetpassword, login,
				// guest, back and success. Each online action loads the matching local page with
				// its settings in the query string.
				if (url.startsWith("register"))
				{
					if (networkHelper.isConnected())
					{
						mWebView.loadUrl("file:///android_asset/html/login/sign-up.html?filePath=../.."
								+ Constants.Miralio_Preferences_FilePath
								+ "/&profileItemsURL="
								+ Constants.MiraLio_UserLogin_HybridUserProfileItemsURL
								+ "&udid="
								+ app.getAndroidId()
								+ "&key="
								+ getResources().getString(R.string.reg_key)
								+ "&registerURL="
								+ Constants.MiraLio_UserLogin_HybridRegisterUser
								+ "&accountEmail="
								+ app.getUsername() + "&lang=" + app.getDeviceLang().toUpperCase());
					} else
					{
						// When offline, no page is loaded; the dialog is closed and the user gets
						// a connection toast.
						progressView.dismiss();
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
					}
				} else if (url.startsWith("resetpassword"))
				{
					if (networkHelper.isConnected())
					{
						mWebView.loadUrl("file:///android_asset/html/login/reset-password.html?filePath=../.."
								+ Constants.Miralio_Preferences_FilePath
								+ "/&forgotPassURL="
								+ Constants.MiraLio_UserLogin_HybridForgotPassURL
								+ "&accountEmail="
								+ app.getUsername() + "&lang=" + app.getDeviceLang().toUpperCase());
					}else
					{
						progressView.dismiss();
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
					}
				} else if (url.startsWith("login"))
				{
					if (networkHelper.isConnected())
					{
						// Stored email and password are URI-encoded so that characters such as &
						// or = do not break the query string.
						mWebView.loadUrl("file:///android_asset/html/login/sign-in.html?filePath=../.."
								+ Constants.Miralio_Preferences_FilePath
								+ "/&loginURL="
								+ Constants.MiraLio_UserLogin_HybridLoginUserProfileURL
								+ "&logoURL="
								+ app.getLogoURL()
								+ "&udid="
								+ app.getAndroidId()
								+ "&email="
								+ Uri.encode(app.getUserLoginMail())
								+ "&password="
								+ Uri.encode(app.getUserLoginPass())
								+ "&registration="
								+ app.getUserLoginRegistrationActive()
								+ "&accountEmail="
								+ app.getUsername() + "&lang=" + app.getDeviceLang().toUpperCase());
					}else
					{
						progressView.dismiss();
						Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
					}
				} else if (url.startsWith("guest"))
				{
					// Guest access clears the role. Only a UserLogin host is told to continue as a
					// guest; other hosts just show the toast.
					app.setUserRole("");
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.empty_role_message), Toast.LENGTH_LONG).show();
					if (getActivity() instanceof UserLogin)
						((UserLogin) getActivity()).onGuest();
				} else if (url.startsWith("back"))
				{
					// The back link steps back in WebView history when there is any history;
					// otherwise it only stops loading.
					mWebView.stopLoading();
					if (mWebView.canGoBack())
					{
						mWebView.goBack();
					}
				}else if (url.startsWith("file:///android_asset/html/login/success"))
				{
					String tempData[] = url.toString().replace("file:///android_asset/html/login/success?email=","").split("&pass=");
					String email = tempData[0];
					String pass = tempData[1].split("&rememberme=")[0];
					String rememberMe = tempData[1].split("&rememberme=")[1].split("&roleID=")[0];
                    String roleID = tempData[1].split("&rememberme=")[1].split("&roleID=")[1];
                    app.setUserLoginMail(email);
					app.setUserRole(roleID);
					// parseBoolean accepts "true" in any case. Any other value stores an empty
					// password, so only a remembered password is sent back to the sign-in page
					// next time.
					if(Boolean.parseBoolean(rememberMe))
						app.setUserLoginPass(pass);
					else
						app.setUserLoginPass("");
					app.setUserLoginStatus(getActivity(),true);
                    if (fragment != null) {
                        FragmentManager fragmentManager = getFragmentManager();
                        // The host layout must contain frame_container. Replacing it swaps this
                        // login screen for the target screen.
                        fragmentManager.beginTransaction()
                                .replace(R.id.frame_container, fragment)
                                .commit();
                    }
				} else
				{
					// Other schemes, such as mailto or tel, go to an external app. If no app can
					// handle them, the error is only logged.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}

		};

		mWebView = (WebView) rootView.findViewById(R.id.web_view);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			// On versions before Jelly Bean the WebView gets an almost transparent background:
			// alpha 1 out of 255.
			mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}

		WebSettings settings = mWebView.getSettings();
		settings.setUseWideViewPort(false);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setAllowFileAccessFromFileURLs(true);
		mWebView.setWebViewClient(wvClient);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.getSettings().setDomStorageEnabled(true);

		final ProgressBar loadingProgressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar);

		mWebView.setWebChromeClient(new WebChromeClient()
		{
			// Runs on every progress update. Each update shows the dialog again and clears the
			// cache. The thin bar follows the value: at 40 it is visible and reads 40, and at 100
			// the dialog closes and the bar hides.
			public void onProgressChanged(WebView view, int progress)
			{
				progressView.getProgressDialog().setCancelable(true);
				progressView.show();
				mWebView.clearCache(true);
				super.onProgressChanged(view, progress);
				loadingProgressBar.setProgress(progress);
				if (progress == 100)
				{
					progressView.dismiss();
					loadingProgressBar.setVisibility(View.INVISIBLE);
				} else
				{
					loadingProgressBar.setVisibility(View.VISIBLE);
				}
			}

			// These methods carry no @Override because they match the undocumented callbacks that
			// older WebView versions call for file inputs. This variant offers gallery pickers
			// with the camera as an extra choice.
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType)
			{
				mUploadMessage = uploadMsg; 
				try
				{
					// The photo goes to the public Pictures folder, under a subfolder named after
					// the app, as IMG_ plus the current time in milliseconds and ".jpg".
					File imageStorageDir = new File(
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							getResources().getString(R.string.app_name));
					if (!imageStorageDir.exists())
					{
						imageStorageDir.mkdirs();
					} 
					
					File file = new File(imageStorageDir + File.separator + "IMG_"
							+ String.valueOf(System.currentTimeMillis())
							+ ".jpg");
					mCapturedImageURI = Uri.fromFile(file); 
					Intent captureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							mCapturedImageURI);

					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*"); 
					Intent chooserIntent = Intent.createChooser(i,
							getResources().getString(R.string.choose_image));
					// EXTRA_INITIAL_INTENTS puts the camera capture intent next to the content
					// pickers in one chooser.
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							new Parcelable[] { captureIntent });

					startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
				} catch (Exception e)
				{
				}

			}

			// This variant offers pickers only, with no camera, so mCapturedImageURI keeps
			// whatever value an earlier chooser set.
			public void openFileChooser(ValueCallback<Uri> uploadMsg)
			{
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				startActivityForResult(
						Intent.createChooser(i,
								getResources().getString(R.string.choose_image)),
						FILECHOOSER_RESULTCODE);
			}

			// The capture hint is ignored; this call behaves like the two-argument variant.
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture)
			{
				openFileChooser(uploadMsg, acceptType);
			}
		});

		// Opens the sign-in page with the stored credentials. Any exception, such as a null device
		// language at toUpperCase, is ignored and leaves the page blank.
		try{
		if (networkHelper.isConnected())
		{
			mWebView.loadUrl("file:///android_asset/html/login/sign-in.html?filePath=../.."
					+ Constants.Miralio_Preferences_FilePath
					+ "/&loginURL="
					+ Constants.MiraLio_UserLogin_HybridLoginUserProfileURL
					+ "&logoURL="
					+ app.getLogoURL()
					+ "&udid="
					+ app.getAndroidId()
					+ "&email="
					+ Uri.encode(app.getUserLoginMail())
					+ "&password="
					+ Uri.encode(app.getUserLoginPass())
					+ "&registration="
					+ app.getUserLoginRegistrationActive()
					+ "&accountEmail="
					+ app.getUsername() + "&lang=" + app.getDeviceLang().toUpperCase());
		}else
		{
			progressView.dismiss();
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
		}
		}catch(Exception e){}

		mWebView.requestFocus(View.FOCUS_DOWN);
		// Returning false lets the WebView still handle every touch after the focus request.
		mWebView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					// Give the web view focus on touch so its inputs can receive the keyboard
					if (!v.hasFocus())
					{
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

        return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The call-now screen only dials and shows no page.
		if (getView() == null)
			return;
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		// Back is handled on release: any key action other than ACTION_DOWN goes through, and the
		// down event returns false.
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
					mWebView.stopLoading();
					AudioManager audioManager = (AudioManager) getActivity()
							.getSystemService(Context.AUDIO_SERVICE);
					// Asking for transient audio focus with an empty listener makes other players
					// pause or lower their volume, which stops sound started by the page.
					audioManager
							.requestAudioFocus(
									new AudioManager.OnAudioFocusChangeListener() {
										public void onAudioFocusChange(
												int focusChange) {
										}
									}, AudioManager.STREAM_MUSIC,
									AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					// Back walks WebView history first. Only when no history remains is the
					// activity's own back handling used.
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						mWebView.removeAllViews();
						getActivity().onBackPressed();
					}
					return true;
				}
				return false;
			}
		});
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Once a callback is pending, it receives exactly one value and is then cleared, so the
		// WebView can open a chooser again. A cancelled or failed pick delivers null.
		if (requestCode == FILECHOOSER_RESULTCODE)
		{
			if (null == mUploadMessage)
				return;
			Uri result = null; 
			
			try
			{ 
				// Without returned data the picture came from the camera and is at mCapturedImageURI
				result = resultCode != getActivity().RESULT_OK ? null
						: ( intent == null || intent.getData() == null?mCapturedImageURI:intent.getData());
			} catch (Exception e)
			{
			}
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}

	}
}
