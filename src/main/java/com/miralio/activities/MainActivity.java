package com.miralio.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miralio.MiraLioApplication;
import com.miralio.preview.R;
import com.miralio.util.ImageManager;

/**
 * Tab menu (navigation type 0): a tab bar of the items at the bottom; each tab shows its screen in
 * the frame above it.
 */
public class MainActivity extends AveMenuActivity {

    private LinearLayout tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_tab);
        setStatusBar();

        if (networkHelper.isConnected()) {
            checkRateStatus();
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(MiraLioApplication.getActionBarColor()));
        startSession();

        tabBar = (LinearLayout) findViewById(R.id.tab_bar);
        // The bar is dark behind light titles (white after a normal start) and white behind dark
        // ones (the account's tint after a preview start), so the titles stay readable.
        boolean lightTitles = ColorUtils.calculateLuminance(MiraLioApplication.getTitleColor()) > 0.5;
        findViewById(R.id.tab_scroll).setBackgroundColor(lightTitles ? getResources().getColor(R.color.text_dark) : Color.WHITE);

        if (loadMenuItems()) {
            // Tabs share the width; with many items they keep a minimum width and the bar scrolls.
            int tabWidth = Math.max(getDeviceWidth() / menuTitles.length, dipToPixels(72));
            LayoutInflater inflater = getLayoutInflater();
            for (int i = 0; i < menuTitles.length; i++) {
                View tab = inflater.inflate(R.layout.menu_tab_item, tabBar, false);
                tab.setLayoutParams(new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                ((TextView) tab.findViewById(R.id.tab_title)).setText(menuTitles[i]);
                ImageView icon = (ImageView) tab.findViewById(R.id.tab_icon);
                if (!menuIcons[i].equals("null")) {
                    ImageManager.downloadImageWithPicasso(this, menuIcons[i], icon);
                } else {
                    icon.setVisibility(View.GONE);
                }
                final int position = i;
                tab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayView(position);
                    }
                });
                tabBar.addView(tab);
            }
            // After recreation the fragment manager restores the shown screen.
            if (savedInstanceState == null) {
                displayView(0);
            }
        }
        checkPushAndIntro();
    }

    private void displayView(int position) {
        Fragment fragment = getFragment(position, screenTypeList, screenIdList, isLoginActiveList, this);
        if (screenModel == null) {
            showConnectionError();
            return;
        }
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        setTitle(menuTitles[position]);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View tab = tabBar.getChildAt(i);
            boolean selected = i == position;
            tab.setAlpha(selected ? 1f : 0.6f);
            ((TextView) tab.findViewById(R.id.tab_title)).setTextColor(selected ? MiraLioApplication.getTitleSelectedColor() : MiraLioApplication.getTitleColor());
        }
    }
}
