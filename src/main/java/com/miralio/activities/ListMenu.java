/*
 * Shows the menu items as a vertical RecyclerView list with divider lines, one row per title and
 * icon, and passes the tapped row's position to openScreen. The status bar, action bar colour and
 * session are set up before the list. checkPushAndIntro runs last whether or not any items loaded.
 */
package com.miralio.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.miralio.MiraLioApplication;
import com.miralio.adapters.NavDrawerListAdapter;
import com.miralio.preview.R;
import com.miralio.views.ItemClickSupport;
import com.miralio.views.NavDrawerItem;
import com.miralio.views.SimpleDividerItemDecoration;

import java.util.ArrayList;

/**
 * List menu (navigation types other than 0, 1 and 2): one row per item; a row opens its screen's
 * activity.
 */
public class ListMenu extends AveMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_list);
        setStatusBar();

        // checkRateStatus is skipped when there is no network connection.
        if (networkHelper.isConnected()) {
            checkRateStatus();
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(MiraLioApplication.getActionBarColor()));
        startSession();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.menu_list_layout);
        RecyclerView list = (RecyclerView) findViewById(R.id.menu_list);
        list.setLayoutManager(new LinearLayoutManager(this));

        // The background, rows and tap handling are set up only when loadMenuItems returns true;
        // otherwise the list stays empty.
        if (loadMenuItems()) {
            if (navigationModel.getBackgroundImage() != null) {
                setNavRelativeBackground(this, layout, navigationModel);
            }
            if (navigationModel.getMenuBackgroundColor() != null) {
                list.setBackgroundColor(screenHelper.parseColor(navigationModel.getMenuBackgroundColor()));
            }
            ArrayList<NavDrawerItem> items = new ArrayList<>();
            // Titles and icons are paired by index, so menuIcons needs at least as many entries as
            // menuTitles.
            for (int i = 0; i < menuTitles.length; i++) {
                items.add(new NavDrawerItem(menuTitles[i], menuIcons[i]));
            }
            list.addItemDecoration(new SimpleDividerItemDecoration(getApplicationContext(), R.drawable.line_drawer));
            ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    // The adapter holds the rows in menu order, so the row position is also the
                    // index into menuTitles.
                    openScreen(position);
                }
            });
            list.setAdapter(new NavDrawerListAdapter(this, items));
        }
        checkPushAndIntro();
    }
}
