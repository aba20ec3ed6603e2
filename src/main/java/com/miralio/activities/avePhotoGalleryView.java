/*
 * Shows a screen's table-item images as a grid and opens a tapped one in a full-screen dialog.
 * Only items with an image URL are copied into imageUrls, and both the adapter and the click
 * handler index that list, so a grid position need not match a table item's position. In stage
 * mode a refresh button is added instead of sending display stats and a tracker view, and neither
 * happens offline.
 */
package com.miralio.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miralio.models.ScreenModel;
import com.miralio.models.TableItemsModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Photo gallery screen: the images of the screen's table items in a grid; a tap shows the image
 * over the whole screen until it is tapped again.
 */
public class avePhotoGalleryView extends AveActivity {

    private RelativeLayout galleryLayout;
    /**
     * Filled once in onCreate before the adapter is set and not changed afterwards, so the adapter
     * needs no change notification.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_gallery_view);
        galleryLayout = (RelativeLayout) findViewById(R.id.photo_gallery_layout);

        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));
        if (screenModel.getBackgroundImageName() != null) {
            setRelativeBackground(this, galleryLayout, screenModel);
        }

        for (TableItemsModel item : screenModel.getTableItems()) {
            if (item.getImageName() != null && item.getImageName().getImageURL() != null) {
                imageUrls.add(item.getImageName().getImageURL());
            }
        }

        GridView grid = (GridView) findViewById(R.id.photo_gallery_grid);
        grid.setAdapter(new GalleryAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showImage(imageUrls.get(position));
            }
        });

        if (networkHelper.isConnected()) {
            if (Constants.MiraLio_Stage) {
                setRelativeLayoutRefreshButton(context, galleryLayout, getIntent(), this);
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
        // galleryLayout is assigned in onCreate; addBannerAd is called on every resume.
        if (galleryLayout != null) {
            addBannerAd(context, galleryLayout);
        }
    }

    /**
     * Opens the image in a black full-screen dialog with no title bar; the image view's click
     * listener is what dismisses the dialog.
     */
    private void showImage(String imageUrl) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The dialog is shown right away, and Picasso fills in the image once it has loaded.
        Picasso.with(this).load(imageUrl).into(imageView);
        dialog.show();
    }

    private class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return imageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled ImageView keeps its scale type and size, so only its image is reloaded
            // below.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(avePhotoGalleryView.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A cell is as tall as the grid's column width, which makes it square; when that
                // width is not yet positive, 110 dp is used instead.
                int columnWidth = ((GridView) parent).getColumnWidth();
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, columnWidth > 0 ? columnWidth : dipToPixels(110)));
            }
            // On a recycled view, Picasso replaces the request for the item the view showed
            // before, and the placeholder covers the old image until the new one arrives.
            Picasso.with(avePhotoGalleryView.this).load(imageUrls.get(position)).placeholder(R.drawable.no_image).into(imageView);
            return imageView;
        }
    }
}
