/*
 * Builds the grid menu: after the base setup and session start, it lays out the loaded menu titles
 * and icons in three columns sized for the device and opens an item's screen on tap. The adapter
 * reads menuTitles and menuIcons by the same position, so both arrays need an entry for every
 * item. When loadMenuItems returns false the grid gets no adapter and stays empty, but the push
 * and intro checks still run.
 */
package com.miralio.activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ImageManager;

/**
 * Grid menu (navigation type 1): the items' icons and titles in a grid over the navigation
 * background; an item opens its screen's activity.
 */
public class aveNavigationActivity extends AveMenuActivity {

    /**
     * Sets the grid's column count and is also passed to the cell and icon size helpers, so
     * changing it resizes the cells too.
     */
    private static final int COLUMNS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_grid);
        setStatusBar();

        // The rate check runs only with a network; the session starts either way.
        if (networkHelper.isConnected()) {
            checkRateStatus();
        }
        startSession();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.menu_grid_layout);
        GridView grid = (GridView) findViewById(R.id.menu_grid);

        if (loadMenuItems()) {
            if (navigationModel.getBackgroundImage() != null) {
                setNavRelativeBackground(this, layout, navigationModel);
            }
            Drawable itemBackground = null;
            if (navigationModel.getItemBackgroundImage() != null) {
                itemBackground = ImageManager.imageFromPath(Constants.Miralio_Preferences_FilePath + "/" + navigationModel.getItemBackgroundImage().getName() + ".png");
            }
            // Each cell later builds its own Drawable from this shared state, because one Drawable
            // set as the background of several views would share its bounds between them.
            final Drawable.ConstantState itemBackgroundState = itemBackground != null ? itemBackground.getConstantState() : null;

            final int cellSize = getParamForColumns(COLUMNS);
            final int iconSize = getIconScale(COLUMNS);
            // Ceiling division: 7 items give (7 + 2) / 3 = 3 rows, 6 give 8 / 3 = 2, and 0 give 0.
            int rows = (menuTitles.length + COLUMNS - 1) / COLUMNS;
            int gap = getWidthForDevice(10);
            // Rows that fit are centred vertically; the rest scroll.
            int topSpace = Math.max(getTopSpace(rows, cellSize) / 2, getHeightForDevice(10));

            grid.setNumColumns(COLUMNS);
            grid.setColumnWidth(cellSize);
            // Columns keep the given width, and any leftover width is spread evenly as spacing
            // between and around them.
            grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
            grid.setHorizontalSpacing(gap);
            grid.setVerticalSpacing(getHeightForDevice(10));
            grid.setPadding(gap, topSpace, gap, getHeightForDevice(10));
            // Lets the top padding scroll away with the cells instead of clipping them at the
            // padding edge.
            grid.setClipToPadding(false);
            grid.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return menuTitles.length;
                }

                @Override
                public Object getItem(int position) {
                    return menuTitles[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View cell = convertView;
                    // Cell size, icon size and background are set only on a freshly inflated cell;
                    // a recycled cell already has them.
                    if (cell == null) {
                        cell = getLayoutInflater().inflate(R.layout.menu_grid_item, parent, false);
                        cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                        ImageView icon = (ImageView) cell.findViewById(R.id.menu_grid_icon);
                        icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
                        if (itemBackgroundState != null) {
                            cell.setBackgroundDrawable(itemBackgroundState.newDrawable());
                        }
                    }
                    // Title and icon are set on every call because a recycled cell still shows the
                    // item it was last bound to.
                    TextView title = (TextView) cell.findViewById(R.id.menu_grid_title);
                    title.setText(menuTitles[position]);
                    title.setShadowLayer(2, 1, 1, Color.BLACK);
                    ImageView icon = (ImageView) cell.findViewById(R.id.menu_grid_icon);
                    // The string "null" marks an item with no icon; INVISIBLE rather than GONE
                    // keeps the icon's space, so titles stay level across cells.
                    if (!menuIcons[position].equals("null")) {
                        icon.setVisibility(View.VISIBLE);
                        ImageManager.downloadImageWithPicasso(aveNavigationActivity.this, menuIcons[position], icon);
                    } else {
                        icon.setVisibility(View.INVISIBLE);
                    }
                    return cell;
                }
            });
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid position is the index into menuTitles, so openScreen gets the same
                    // index the cell was built from.
                    openScreen(position);
                }
            });
        }
        checkPushAndIntro();
    }
}
