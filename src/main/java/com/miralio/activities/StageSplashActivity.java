/*
 * Shows a splash image while it reads configuration objects from the starting intent, copies their
 * settings into the shared application object, and then opens the menu or login screen. onCreate
 * first relaxes StrictMode. If the device is connected, it sends a login log, stores the logo,
 * colours, progress style and exit setting, and starts a thread that waits three seconds before
 * choosing and launching the next activity and finishing. If the device is offline, a toast is
 * shown and the splash stays on screen. onPause and onResume replay fade-out and fade-in
 * animations on the splash image.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;
import com.miralio.MiraLioApplication;
import com.miralio.helpers.MenuHelper;
import com.miralio.helpers.NetworkHelper;
import com.miralio.models.ImageModel;
import com.miralio.models.IntroModel;
import com.miralio.models.MainModel;
import com.miralio.models.NavigationModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ImageManager;
import com.miralio.util.ProgressView;
import com.miralio.util.ServerUtilities;

/**
 * Splash activity that show's logo for couple of second while application is
 * getting ready
 */
public class StageSplashActivity extends AveActivity
{

	/**
	 * Display Splash Image With First Item Progress Bar
	 */

	private SpinKitView mProgress;

	private int mProgressStatus = 0;
	private MiraLioApplication app;
	private Handler mHandler = new Handler();
	private MainModel liveObj;
	private IntroModel introObj;
	private NavigationModel navObj;
	private ImageModel logoObj;
	public static MediaPlayer mPlayer = null;
	public ImageView dynamicSplash;
	public NetworkHelper networkHelper = new NetworkHelper(this);
	
	/**
	 * Set to true only when the intro object from the intent differs from the one already stored
	 * in the application, or none was stored; it is passed on as the introMsg extra.
	 */
	private boolean showIntroMsg = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Allow network access on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
				permitAll().build();
		// Applies the permissive policy to the current main thread before any request below is
		// made from it.
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Adding layout
		setContentView(R.layout.splash);
		// startAnimating looks up the splash view itself, so it can run before the field is
		// assigned on the next line.
		startAnimating();
		dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);

		app = (MiraLioApplication) getApplication();
		// The login status is reset to false each time the splash is created.
		app.setUserLoginStatus(this, false);
		// Progress View
		mProgress = (SpinKitView) findViewById(R.id.progress_bar);
		
			// When offline, the activity neither advances nor finishes.
			if (networkHelper.isConnected())
			{
				// Preview Login Log
				ServerUtilities.sendUserData(context, apiRequestManager.getIPAddress(context), null, app.getDeviceModel(), null, MiraLioApplication.getUsername(), Constants.PREVIEW_LOGIN_LOG_URL);

				// Receiving Data from the starting intent
				liveObj = (MainModel) getIntent().getSerializableExtra("liveObj");
				introObj = (IntroModel) getIntent().getSerializableExtra("introObj");
				navObj = (NavigationModel) getIntent().getSerializableExtra("navObj");

				// Get Logo Image from proper Object Field
				if(liveObj != null && liveObj.getLogoImage() != null)
				{
					if(liveObj.getLogoImage() != null)
					{
						logoObj = liveObj.getLogoImage();
						app.setLogoURL(logoObj.getImageURL().replace("http://","").replace("https://", ""));
					}
					else app.setLogoURL("");
				}
				else app.setLogoURL("");


				// Set Splash Image
				Drawable splashDrawable = ImageManager.getImage(liveObj.getSplashImage(), this);

				// Intro Message Controls
				if (introObj != null)
					if(introObj.getIntroMessage() != null && !introObj.getIntroMessage().equals("null"))
						if (app.getIntroMessage() != null)
						{
							// A message equal to the literal string "null" counts as missing. A
							// repeat of the stored intro, judged by IntroModel.equals, sets no
							// flag.
							if (!app.getIntroMessage().equals(introObj))
							{
								app.setIntroMessage(introObj);
								showIntroMsg = true;
							}
						}
						else
						{
							app.setIntroMessage(introObj);
							showIntroMsg = true;
						}

				if (liveObj.getNavBarTintColor() != null)
				{
					app.setActionBarColor(this, screenHelper.parseColor(liveObj.getNavBarTintColor()));
				}

				// Set Progress Animation Type
				if (liveObj.getProgressAnimationType() != 0)
				{
					// Zero counts as unset and keeps the application's existing animation type.
					app.setProgressAnimationType(liveObj.getProgressAnimationType());
				}

				// Set Ask Before Exit
				app.setAskBeforeExit(liveObj.isAskBeforeExit());

				// Add Progress Animation Color
				if (liveObj.getProgressAnimationColor() != null)
				{
					// A colour string that fails to parse is logged and skipped, leaving the
					// previous progress colour in place.
					try
					{
						int progressColor = screenHelper.parseColor(liveObj.getProgressAnimationColor());
						app.setProgressAnimationColor(progressColor);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				mProgress.setIndeterminateDrawable(ProgressView.getProgressDrawable());

				int titleColor = screenHelper.parseColor(liveObj.getNavBarTintColor());
				// Both the title colour and the selected title colour come from the nav bar tint.
				int titleSelectedColor = titleColor;
				app.setTitleColor(titleColor);
				app.setTitleSelectedColor(titleSelectedColor);
				
				dynamicSplash.setImageDrawable(splashDrawable);
				mProgress = (SpinKitView) findViewById(R.id.progress_bar);

				// Show Inner Page Image Default
				app.setInnerDefault();

				// Thread For Application Side
				Thread myThread = new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							// The three-second sleep is what keeps the splash visible. An
							// interrupt only shortens the wait, because the finally block still
							// runs the navigation.
							sleep(3000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						finally
						{
							// Set Default language
							try {
								// No Ads for shows
								app.setIsBannerAdEnabled(false);
								app.setIsAdEnabled(false);

								app.setDefaultLang(StageSplashActivity.this, liveObj.getDefaultLanguage());
								app.setLocaleCodes(StageSplashActivity.this, liveObj.getLocaleCodes());
							}catch (Exception e){
								e.printStackTrace();
								// If reading the language data throws, the default language falls
								// back to "TR" and the locale codes are left unchanged.
								app.setDefaultLang(StageSplashActivity.this, "TR");
							}

							app.setDeviceLang(StageSplashActivity.this);

							// Get menu data with proper intent
							Intent getMenu = null;
							try
							{
								// Any exception in this block, including a null navObj, leaves
								// getMenu null. In that case no activity starts, but the splash
								// still finishes.
								app.setUserLoginRegistrationActive(context, navObj.isRegistrationActive());
								// Tab menu
								if (navObj.getType() == 0)
								{
									// Type 0 selects the tab menu.
									app.setIsTabMenu(StageSplashActivity.this, true);
									app.setTabActive(StageSplashActivity.this, true);
									// If login is required at app start, the user goes to
									// UserLogin instead of the menu.
									if (!navObj.isAppStartLogin())
									{
										getMenu = new Intent(StageSplashActivity.this, MainActivity.class);
									}
									else
									{
										getMenu = new Intent(StageSplashActivity.this, UserLogin.class);
									}

									// localObj carries navObj as returned by
									// MenuHelper.checkNavItems. introMsg carries the flag computed
									// on the main thread before the thread started.
									getMenu.putExtra("localObj", MenuHelper.checkNavItems(navObj, StageSplashActivity.this));
									getMenu.putExtra("introMsg", showIntroMsg);

								}
								else
								{
									app.setIsTabMenu(StageSplashActivity.this, false);
									app.setTabActive(StageSplashActivity.this, false);
									if (!navObj.isAppStartLogin())
									{
										// For non-tab types, 1 opens aveNavigationActivity, 2
										// opens SlidingMenu, and any other value opens ListMenu.
										if (navObj.getType() == 1)
										{
											getMenu = new Intent(StageSplashActivity.this, aveNavigationActivity.class);
										}
										else if (navObj.getType() == 2)
											getMenu = new Intent(StageSplashActivity.this, SlidingMenu.class);
										else
											getMenu = new Intent(StageSplashActivity.this, ListMenu.class);
									}
									else
										getMenu = new Intent(StageSplashActivity.this, UserLogin.class);

									getMenu.putExtra("localObj", MenuHelper.checkNavItems(navObj, StageSplashActivity.this));
									getMenu.putExtra("introMsg", showIntroMsg);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							if (getMenu != null)
								startActivity(getMenu);

							// Finish Current Layout
							finish();
						}
					}
				};

				// This replaces the fade-in started at the top of onCreate, so the splash fades
				// out while the thread waits.
				Animation FadeOut = AnimationUtils.loadAnimation(
						this, R.anim.fade_out);
				dynamicSplash.startAnimation(FadeOut);
				// Run Thread
				myThread.start();

			}
			else
			{
				Toast.makeText(context, context.getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
			}
	} // OnCreate

	/**
	 * Looks up the splash view again on each call, so it works both before and after onCreate
	 * assigns the field.
	 */
	private void startAnimating()
	{
		dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);
		Animation FadeIn = AnimationUtils.loadAnimation(
				this, R.anim.fade_in);
		dynamicSplash.startAnimation(FadeIn);
	}

	protected void onPause()
	{
		super.onPause();
		dynamicSplash = (ImageView) findViewById(R.id.dynamic_splash);
		Animation FadeOut = AnimationUtils.loadAnimation(
				this, R.anim.fade_out);
		dynamicSplash.startAnimation(FadeOut);
	}

	/**
	 * The fade-in replays each time the activity returns to the foreground, including right after
	 * onCreate.
	 */
	protected void onResume()
	{
		super.onResume();
		startAnimating();
	}
} // Class
