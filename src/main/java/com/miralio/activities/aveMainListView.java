/*
 * Lists the table items of the "screenModel" extra in a RecyclerView with dividers.
 * MainListAdapter binds each item's localized title, optional subtitle and optional image. A tap
 * resolves an activity class from the item's screenType and loads the item's screen model on a
 * worker thread behind a progress view. Back on the UI thread, it starts that activity with the
 * model and the numeric screen id, or shows a connection error dialog. When online, stage builds
 * get a refresh button while other builds report the view to stats and the tracker. The banner ad
 * is added on every resume.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miralio.MiraLioApplication;
import com.miralio.models.ScreenModel;
import com.miralio.models.TableItemsModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;
import com.miralio.views.ItemClickSupport;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A list of sub-screens: each table item names a screen by its accountScreenID and screenType,
 * and a tap opens that screen's activity.
 */
public class aveMainListView extends AveActivity {

    private RelativeLayout mainListLayout;
    private ArrayList<TableItemsModel> tableItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_list_view);
        mainListLayout = (RelativeLayout) findViewById(R.id.main_list_layout);
        progressView = new ProgressView(this);

        // The extra must be present, because its title and background are read straight away.
        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));
        if (screenModel.getBackgroundImageName() != null) {
            setRelativeBackground(this, mainListLayout, screenModel);
        }
        // The adapter and the click handler both index this one list, so a row position is also
        // the item's index.
        tableItems = screenModel.getTableItems();

        RecyclerView list = (RecyclerView) findViewById(R.id.main_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        list.setAdapter(new MainListAdapter());
        ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                openScreen(tableItems.get(position));
            }
        });

        // Stage builds show a refresh button instead of reporting stats. Offline, neither happens.
        if (networkHelper.isConnected()) {
            if (Constants.MiraLio_Stage) {
                setRelativeLayoutRefreshButton(context, mainListLayout, getIntent(), this);
            } else {
                ScreenDisplayStats(this, getLocalizedTitle(this, screenModel.getTitle()), this.getClass().getSimpleName());
                if (app.getTracker() != null) {
                    app.getTracker().sendView(this.getClass().getSimpleName() + " - " + getLocalizedTitle(this, screenModel.getTitle()));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, including the first one right after onCreate.
        if (mainListLayout != null) {
            addBannerAd(context, mainListLayout);
        }
    }

    /**
     * Loads the item's screen document off the UI thread and opens the activity its screen type
     * names; a document that cannot be loaded shows the connection error dialog.
     */
    private void openScreen(final TableItemsModel item) {
        final Class<?> act;
        try {
            // screenType must be the simple name of a class in the activities package held by the
            // constant. For example, screenType "aveCallNowView" resolves to that package followed
            // by ".aveCallNowView". An unknown name only logs the stack trace and returns, with no
            // progress view or message.
            act = Class.forName(Constants.Miralio_Preferences_PackageName_Activities + "." + item.getScreenType());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The progress view appears only once the class is known, and the blocking load runs off
        // the UI thread.
        progressView.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // The current connectivity is passed along with the item's screen ID. A null
                    // result takes the error dialog path below.
                    final ScreenModel jObj = jParserNew.getScreenJSONFromLocalByID(aveMainListView.this, item.getAccountScreenID(), true, networkHelper.isConnected(), false);
                    runOnUiThread(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            if (jObj != null) {
                                Intent newIntent = new Intent(aveMainListView.this, act);
                                newIntent.putExtra("screenModel", jObj);
                                // accountScreenID is a string that must hold a decimal integer;
                                // for example, "42" is sent as the int 42.
                                newIntent.putExtra("screenId", Integer.parseInt(item.getAccountScreenID()));
                                MiraLioApplication.setInnerStep(1);
                                startActivity(newIntent);
                            } else {
                                // Back presses and outside taps cannot cancel the dialog. Its
                                // close button only dismisses it, leaving the list as it was.
                                new AlertDialog.Builder(aveMainListView.this, AlertDialog.THEME_HOLO_DARK).setTitle(getResources().getString(R.string.connection_error))
                                        .setCancelable(false)
                                        .setMessage(getResources().getString(R.string.please_try_again_later))
                                        .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                        }
                    });
                } finally {
                    // Runs on the worker thread right after the UI runnable is posted, and also
                    // when the load throws, so the progress view is dismissed both after a result
                    // and after an exception.
                    progressView.dismiss();
                }
            }
        }.start();
    }

    /**
     * Binds tableItems by position into main_list_item rows. It reads the outer field, so it
     * reflects that list as it is at bind time.
     */
    private class MainListAdapter extends RecyclerView.Adapter<MainListAdapter.ItemViewHolder> {

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_list_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            TableItemsModel item = tableItems.get(position);
            // A null title shows as an empty string rather than leaving the recycled row's old
            // text.
            holder.title.setText(item.getTitle() != null ? getLocalizedTitle(aveMainListView.this, item.getTitle()) : "");
            // Visibility is set in both branches because holders are recycled. A null or empty
            // subtitle hides the row's subtitle view.
            if (item.getSubtitle() != null && !item.getSubtitle().isEmpty()) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(getLocalizedTitle(aveMainListView.this, item.getSubtitle()));
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }
            // An image shows only when both the image name and its URL are non-null. Picasso loads
            // the URL into the view asynchronously.
            if (item.getImageName() != null && item.getImageName().getImageURL() != null) {
                holder.image.setVisibility(View.VISIBLE);
                Picasso.with(aveMainListView.this).load(item.getImageName().getImageURL()).into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return tableItems.size();
        }

        /**
         * Looks up the three child views once per inflated row, so binding does not search the
         * view tree again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView title;
            TextView subtitle;

            ItemViewHolder(View v) {
                super(v);
                image = (ImageView) v.findViewById(R.id.main_list_item_image);
                title = (TextView) v.findViewById(R.id.main_list_item_title);
                subtitle = (TextView) v.findViewById(R.id.main_list_item_subtitle);
            }
        }
    }
}
