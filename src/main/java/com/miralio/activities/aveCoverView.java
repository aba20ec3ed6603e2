/*
 * Shows a screen's table items as a cover-flow carousel of cover images. Tapping a cover loads the
 * target screen on a background thread and opens an activity whose class comes from the item's
 * screen type. onCreate reads the ScreenModel from the intent and turns its table items into
 * jsonArray. The ImageAdapter constructor then fills parallel per-position arrays (drawables,
 * screen ids, screen types, names, descriptions) held on the activity, which the click listener
 * indexes by position. So the adapter must be built after jsonArray is set. When the screen cannot
 * be loaded or its class is not found, a connection error dialog is posted to the UI thread.
 */
package com.miralio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.miralio.MiraLioApplication;
import com.miralio.adapters.CoverAdapterView;
import com.miralio.helpers.NetworkHelper;
import com.miralio.layouts.CoverFlow;
import com.miralio.models.ScreenModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.util.ProgressView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aveCoverView extends AveActivity {

    /**
     * One drawable per table item, indexed by carousel position; its length is the adapter's item
     * count.
     */
    public Drawable[] coverImageList;
    public String[] coverImages;
    private MiraLioApplication app;
    /**
     * Target screen id per position. An id of -1 skips the progress dialog, but the lookup and
     * launch attempt still run.
     */
    public int[] screenIdList;
    /**
     * Simple class name per position, appended to the activities package to pick which activity to
     * start.
     */
    public String[] screenTypeList;
    public JSONArray jsonArray;
    private NetworkHelper networkHelper = new NetworkHelper(this);
    public ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coverflow);
        app = (MiraLioApplication) getApplication();
        final CoverFlow coverFlow = (CoverFlow) findViewById(R.id.coverflow);
        progressView = new ProgressView(this);
        progressView.dismiss();
        // screenModel is an inherited field. The intent must carry a serializable "screenModel"
        // extra, otherwise the getTitle call fails on null.
        screenModel = (ScreenModel) getIntent().getSerializableExtra("screenModel");
        setToolbarTitle(getLocalizedTitle(this, screenModel.getTitle()));
        RelativeLayout coverLayout = (RelativeLayout) findViewById(R.id.coverLayout);
        setRelativeBackground(this, coverLayout, screenModel);
        // The adapter sizes every per-item array from jsonArray, the screen's table items as JSON.
        try {
            jsonArray = new JSONArray(new Gson().toJson(screenModel.getTableItems()));
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }
        // The constructor allocates and fills the shared per-position arrays, so it has to run
        // here, after jsonArray is assigned and before any click can arrive.
        final ImageAdapter coverImageAdapter = new ImageAdapter(this);
        coverFlow.setAdapter(coverImageAdapter);

        coverFlow.setSpacing(-15);
        coverFlow.recycleAllViews();
        coverFlow.dispatchUnpress();

        coverFlow.setOnItemClickListener(new CoverAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(CoverAdapterView<?> parent, View view, final int position, long id) {

                if (screenIdList[position] != -1) {

                    progressView.show();
                    progressView.getProgressDialog().setCanceledOnTouchOutside(true);
                    progressView.getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                        }
                    });
                }

                // The screen lookup runs off the UI thread; only the error dialog is posted back
                // with runOnUiThread.
                Thread myThread = new Thread() {

                    @Override
                    public void run() {
                        try {

                            Class<?> act = null;
                            try {
                                // The class name is built from the item's screenType, so a type
                                // with no matching class leaves act null and no Intent is built.
                                act = Class.forName(Constants.Miralio_Preferences_PackageName_Activities + "." + screenTypeList[position]);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }

                            // A missing activity class only logs a stack trace, and the null
                            // Intent then sends control to the error dialog branch.
                            Intent newIntent = act == null ? null : new Intent(context, act);

                            // The id is passed as a string; a null result or no Intent shows the
                            // connection error dialog instead of opening the screen.
                            ScreenModel jObj = jParserNew.getScreenJSONFromLocalByID(context, String.valueOf(screenIdList[position]), true, networkHelper.isConnected(), false);

                            if (jObj != null && newIntent != null) {
                                newIntent.putExtra("screenModel", jObj);
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The numeric id travels as an int extra next to the loaded model,
                                // while the lookup above received it as a string.
                                newIntent.putExtra("screenId", screenIdList[position]);
                                MiraLioApplication.setInnerStep(1);
                                context.startActivity(newIntent);
                            } else {
                                aveCoverView.this.runOnUiThread(new Runnable() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void run() {
                                        progressView.dismiss();
                                        new AlertDialog.Builder(aveCoverView.this, AlertDialog.THEME_HOLO_DARK).setTitle(context.getResources().getString(R.string.connection_error))
                                                .setCancelable(false)
                                                .setMessage(context.getResources().getString(R.string.please_try_again_later))
                                                .setPositiveButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                    }
                                                }).show();
                                    }
                                });
                            }
                        } finally {
                            // Runs on every path, both after startActivity and after the error
                            // dialog is posted, so the progress view never stays up once the
                            // thread ends.
                            progressView.dismiss();
                        }
                    }
                };
                myThread.start();
            }
        });
    }

    /**
     * Reads jsonArray once in its constructor and exposes positions as items and ids. Each cover's
     * drawable comes from a local file path derived from the item's image URL.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        private ImageView[] mImages;

        public GestureDetector gestureDetector;
        private String[] desc;

        public ImageAdapter(Context c) {
            this.mContext = c;
            this.gestureDetector = new GestureDetector(mContext, new CoverFlow(c));
            mImages = new ImageView[jsonArray.length()];

            coverImageList = new Drawable[jsonArray.length()];
            coverImages = new String[jsonArray.length()];
            screenIdList = new int[jsonArray.length()];
            screenTypeList = new String[jsonArray.length()];
            desc = new String[jsonArray.length()];

            // The fields are read in a fixed order: image, id, type, name, description. A
            // JSONException on one field leaves that position's later fields at their defaults.
            // For example, a missing "screenType" leaves screenTypeList[i], coverImages[i] and
            // desc[i] null, while screenIdList[i] keeps its parsed value.
            for (int i = 0; i < jsonArray.length(); i++) {
                String img_url = null;
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.getString("imageName") != "null") {
                        String[] arr = jsonObject.getJSONObject("imageName").getString("imageURL").split("/");
                        // Only the last path segment of the URL is kept. For example,
                        // ".../media/covers/cover.png" splits on "/" to "cover.png" and maps to
                        // FilePath + "/cover.png", so the image must already exist locally under
                        // that file name.
                        img_url = Constants.Miralio_Preferences_FilePath + "/" + arr[arr.length - 1];
                    }
                    coverImageList[i] = Drawable.createFromPath(img_url);
                    screenIdList[i] = Integer.parseInt(jsonObject.getString("accountScreenID"));
                    screenTypeList[i] = jsonObject.getString("screenType");
                    coverImages[i] = jsonObject.getJSONObject("imageName").getString("name");
                    desc[i] = jsonObject.getString("description");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Equals jsonArray.length(), since every array was allocated with that length.
         */
        public int getCount() {
            return coverImageList.length;
        }

        /**
         * Returns the boxed position rather than item data; callers read the activity's arrays by
         * position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh 160-unit square view showing the item's cover is built each call and
            // convertView is never reused.
            ImageView i = new ImageView(mContext);
            i.setImageDrawable(coverImageList[position]);
            // The 160 by 160 size is scaled per device by the inherited width and height helpers.
            CoverFlow.LayoutParams layoutParams = new CoverFlow.LayoutParams(getWidthForDevice(160), getHeightForDevice(160));
            i.setLayoutParams(layoutParams);

            return i;
        }

        /**
         * Halves the scale for each step away from the centre: offset 0 gives 1.0, ±1 gives 0.5,
         * ±2 gives 0.25. The result always lies in (0, 1].
         */
        public float getScale(boolean focused, int offset) {
            return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }
    }

}
