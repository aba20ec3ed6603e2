/*
 * Hosts a navigation drawer built from the NavigationModel passed in the launching intent under
 * "localObj", and shows one screen fragment at a time in frame_container. onCreate fills parallel
 * arrays of titles, screen ids, screen types and login flags, all indexed by drawer position.
 * displayView later reads those arrays through getFragment. A single ProgressView covers loading:
 * it is shown on a fresh start and on each drawer click, and dismissed or cancelled once
 * displayView has run. Back presses go first to the fragment registered through
 * setSelectedFragment.
 */
package com.miralio.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.miralio.MiraLioApplication;
import com.miralio.adapters.NavDrawerListAdapter;
import com.miralio.models.NavigationItemModel;
import com.miralio.models.NavigationModel;
import com.miralio.preview.R;
import com.miralio.util.BackHandledFragment;
import com.miralio.util.ProgressView;
import com.miralio.views.ItemClickSupport;
import com.miralio.views.NavDrawerItem;
import com.miralio.views.SimpleDividerItemDecoration;

import java.util.ArrayList;

/**
 * Sliding Menu Activity which displays Pages Menu.
 */

public class SlidingMenu extends AveMenuActivity implements BackHandledFragment.BackHandlerInterface {

    /**
     * Passed to getLocalizedTitle for every drawer title.
     */
    public Context context;


    // nav drawer title
    private CharSequence mTitle;


    /**
     * Both onDrawerClosed and onDrawerOpened put mTitle back on the action bar.
     */
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerList;
    /**
     * Connects the drawer to the action bar home button; it needs syncState in onPostCreate and
     * onConfigurationChanged to keep its indicator right.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Shared by the startup task, the click tasks and the connection error path in displayView, so
     * any of them may hide it.
     */
    private ProgressView progressView;
    /**
     * Stays null until a fragment registers; until then back presses get the default activity
     * behaviour.
     */
    private BackHandledFragment selectedFragment;

    /**
     * Slide menu items
     */
    private String[] navMenuTitles;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        progressView = new ProgressView(this);
        // Only a fresh start waits for its first screen; a recreated menu gets its screen back from
        // the fragment manager, and nothing would dismiss the progress then.
        if (savedInstanceState == null) {
            progressView.show();
        }
        // The user can dismiss the progress dialog by tapping outside it, even while a screen is
        // still loading.
        progressView.getProgressDialog().setCanceledOnTouchOutside(true);

        setContentView(R.layout.menu_slider);

        setStatusBar();

        // The rate status is checked only while a connection is available.
        if (networkHelper.isConnected()) {
            checkRateStatus();
        }
        mTitle = getTitle();

        ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (RecyclerView) findViewById(R.id.list_slidermenu);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mDrawerList.setLayoutManager(layoutManager);

        // A banner ad is created only once per application: ads must be enabled, no ad may exist
        // yet, and the unit id must be non-empty.
        if (MiraLioApplication.getIsBannerAdEnabled() && MiraLioApplication.getBannerAd() == null && !MiraLioApplication.getBannerAdUnitID().isEmpty()) {
            app.setBannerAd(getApplicationContext());
        }

        // enabling action bar app icon and behaving it as toggle button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(MiraLioApplication.getActionBarColor()));

        // Both accessibility descriptions use the app name.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.app_name, // nav drawer open - description for accessibility
                R.string.app_name // nav drawer close - description for accessibility
        ) {
            // Invalidating the options menu makes onPrepareOptionsMenu run again.
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                // calling onPrepareOptionsMenu() again
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mTitle);
                // calling onPrepareOptionsMenu() again
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };
        // Without this registration the open, close and slide callbacks would never fire.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        startSession();



        // The intent extras drive the whole menu. The model supplies the items, and the boolean
        // extras default to false when they are absent.
        navigationModel = (NavigationModel) getIntent().getSerializableExtra("localObj");
        showIntro = getIntent().getBooleanExtra("introMsg", false);
        navigationItemModels = navigationModel.getNavigationItems();

        pushNotified = getIntent().getBooleanExtra("pushNotified", false);
        int drawerColor = MiraLioApplication.getActionBarColor();
        // A menu background colour set in the model overrides the action bar colour for the drawer
        // list.
        if (navigationModel.getMenuBackgroundColor() != null) {
            drawerColor = screenHelper.parseColor(navigationModel.getMenuBackgroundColor());
        }
        mDrawerList.setBackgroundColor(drawerColor);
        mDrawerList.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext(), R.drawable.line_drawer));
        if (navigationModel != null) {
            navigationItemModels = navigationModel.getNavigationItems();
        }
        getValidItems();



        // An empty item list ends in an error message. If validNavItems exists and is empty, the
        // user sees the role message; if it is null or non-empty, they see the empty-content
        // warning.
        if (navigationItemModels.size() == 0) {
            if (validNavItems != null && validNavItems.size() == 0) {
                showErrorMessage(getString(R.string.empty_role_message));
            } else {
                showErrorMessage(getString(R.string.empty_content_warning));
            }

        } else {
            // All four arrays are sized to the item count and filled in one loop, so index i
            // refers to the same item in each of them and to row i in the drawer.
            navMenuTitles = new String[navigationItemModels.size()];
            screenIdList = new int[navigationItemModels.size()];
            screenTypeList = new String[navigationItemModels.size()];
            isLoginActiveList = new Boolean[navigationItemModels.size()];
            String tabImgURL;
            for (int i = 0; i < navigationItemModels.size(); i++) {
                NavigationItemModel row = navigationItemModels.get(i);

                navMenuTitles[i] = getLocalizedTitle(context, row.getTitle());

                // A non-numeric account screen id throws NumberFormatException here, which ends
                // onCreate.
                screenIdList[i] = Integer.parseInt(row.getAccountScreenID());
                screenTypeList[i] = row.getScreenType();
                isLoginActiveList[i] = row.isLoginActive();
                if (row.getIconImage() != null) {
                    tabImgURL = row.getIconImage().getImageURL();
                } else {
                    // A missing icon is stored as the literal text "null", not as a null
                    // reference.
                    tabImgURL = "null";
                }
                navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], tabImgURL));


            }
            ItemClickSupport.addTo(mDrawerList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, final int position, final View v) {
                    // doInBackground only posts a runnable to the clicked view, and the view runs
                    // it on the main thread. So displayView and the cancel happen about 500 ms
                    // after the drawer starts closing. onPostExecute has nothing to do, because
                    // the task returns before that work runs.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            progressView.show();
                            // The drawer is closed right away; on success displayView closes it
                            // again, which does no harm.
                            mDrawerLayout.closeDrawer(Gravity.LEFT);

                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    displayView(position);
                                    progressView.cancel();
                                }
                            }, 500);
                            return null;
                        }
                    }.execute();
                }
            });
            // setting the nav drawer list adapter
            NavDrawerListAdapter adapter = new NavDrawerListAdapter(this,
                    navDrawerItems);
            mDrawerList.setAdapter(adapter);

            // A recreated activity keeps the fragment the FragmentManager restored, so the first
            // item is shown only on a fresh start.
            if (savedInstanceState == null) {
                // on first time display view for first nav item
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        progressView.show();

                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        progressView.dismiss();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The runnable is queued on the main thread before doInBackground returns.
                        // displayView(0) is therefore queued ahead of the dismiss in
                        // onPostExecute.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayView(0);
                            }
                        });
                        return null;
                    }
                }.execute();
            }

        }
        // Runs on every path, including the empty-menu error paths.
        checkPushAndIntro();

    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when no fragment is registered or the registered
        // one returns false.
        if (selectedFragment == null || !selectedFragment.onBackPressed()) {
            // Selected fragment did not consume the back press event.

            super.onBackPressed();


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnVal;
        // toggle nav drawer on selecting action bar app icon/title
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            returnVal = true;
        } else {
            // Only the default case exists, so every other item goes to the superclass.
            switch (item.getItemId()) {
                default:
                    returnVal = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return returnVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Displaying fragment view for selected nav drawer list item
     */
    private void displayView(int position) {
        // getFragment receives the parallel arrays and this activity so it can pick the screen for
        // the given position.
        Fragment fragment = getFragment(position, screenTypeList, screenIdList, isLoginActiveList, this);
        // The fragment is swapped in and the title changed only when both the fragment and
        // screenModel are non-null. A null fragment leaves the current screen as it is.
        if (fragment != null && screenModel != null) {

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment).commit();
            // update selected item and title, then close the drawer
            setTitle(navMenuTitles[position]);
            mDrawerLayout.closeDrawer(mDrawerList);
        } else if (fragment != null && screenModel == null) {

            // A fragment without a screenModel is treated as a connection failure. The progress is
            // hidden and a non-cancelable dialog shows the error; its close button only dismisses
            // the dialog, and the current screen stays.
            this.runOnUiThread(new Runnable() {

                public void run() {
                    progressView.dismiss();
                    new AlertDialog.Builder(SlidingMenu.this)
                            .setTitle(getResources().getString(R.string.connection_error))
                            .setCancelable(false)
                            .setMessage(
                                    getResources().getString(
                                            R.string.please_try_again_later))
                            .setPositiveButton(
                                    getResources().getString(R.string.close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).show();
                }
            });

        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Storing the title in mTitle lets the drawer callbacks restore it after opening or
        // closing.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void setSelectedFragment(BackHandledFragment backHandledFragment) {
        // A fragment calls this to register itself, and onBackPressed then consults it first.
        selectedFragment = backHandledFragment;
    }
}
