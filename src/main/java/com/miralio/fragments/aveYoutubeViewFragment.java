/*
 * Shows a screen's YouTube video entries as a scrollable list and opens the tapped entry in
 * VideoActivity. onCreateView inflates the layout and reads the ScreenModel from the fragment
 * arguments. When online, it either sets up a refresh button or records screen stats and a tracker
 * view. onResume, which runs after it, adds a banner ad and copies each table item's fields into a
 * map for the adapter, keeping the URLs in urlList at the same index. It then wires item clicks to
 * those URLs, or shows a toast and finishes the host when offline. The host must be an
 * AveActivity, since both methods cast to it.
 */
package com.miralio.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miralio.MiraLioApplication;
import com.miralio.activities.AveActivity;
import com.miralio.activities.VideoActivity;
import com.miralio.activities.aveYoutubeView;
import com.miralio.adapters.YoutubeAdapter;
import com.miralio.models.ScreenModel;
import com.miralio.models.TableItemsModel;
import com.miralio.preview.R;
import com.miralio.util.Constants;
import com.miralio.views.ItemClickSupport;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class aveYoutubeViewFragment extends BaseFragment {

    /**
     * Map keys under which each video's fields are stored in the rows handed to YoutubeAdapter.
     */
    public static final String KEY_VIDEO_URL = "video_url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_THUMB_URL = "thumb_url";

    private View view;

    private RecyclerView list;
    private YoutubeAdapter adapter;

    public ArrayList<TableItemsModel> jsonArray;
    public ScreenModel screenModel = null;

    private RelativeLayout video_relative_layout;

    /**
     * Holds each item's YouTube URL at the same index as its list row, so a click position maps
     * straight to a URL; it is rebuilt on every resume.
     */
    public String[] urlList;

    private Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.video_list, container, false);
        try {
            // A failed toolbar lookup or cast is only printed, so view creation still continues.
            hideToolbar((Toolbar) view.findViewById(R.id.toolbar_top));
        } catch (Exception e) {
            e.printStackTrace();
        }
        bundle = getArguments();
        video_relative_layout = (RelativeLayout) view.findViewById(R.id.video_relative_overlay);
        // The arguments are expected to hold the ScreenModel under "screenModel"; onResume reads
        // its title and table items from this field.
        screenModel = (ScreenModel) bundle.getSerializable("screenModel");
        if (networkHelper.isConnected()) {
            // In stage mode only the refresh button is attached; stats and tracking happen only
            // outside stage mode, and neither runs when offline.
            if (Constants.MiraLio_Stage) {
                ((AveActivity) getActivity()).setRelativeLayoutRefreshButton(getActivity(), video_relative_layout, getActivity().getIntent(), getActivity());
            } else {
                ((AveActivity) getActivity()).ScreenDisplayStats(getActivity(), ((AveActivity) getActivity()).getLocalizedTitle(getActivity(), screenModel.getTitle()), aveYoutubeView.class.getSimpleName());
                // The tracked view name is the class's simple name, " - ", and the localized
                // screen title, e.g. "aveYoutubeView - Videos" for a title localized to Videos.
                if (app.getTracker() != null) {
                    app.getTracker().sendView(aveYoutubeView.class.getSimpleName() + " - " + ((AveActivity) getActivity()).getLocalizedTitle(getActivity(), screenModel.getTitle()));
                }
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The overlay is found in onCreateView, so the banner is added on each resume once the
        // view exists.
        if (video_relative_layout != null) {
            ((AveActivity) getActivity()).addBannerAd(getActivity(), video_relative_layout);
        }
        // Built fresh on each resume, so the adapter never receives rows from an earlier pass.
        ArrayList<HashMap<String, String>> videoList = new ArrayList<>();

        if (networkHelper.isConnected()) {

            // Initialize list
            try {
                LinearLayout youtubeLayout = (LinearLayout) view.findViewById(R.id.video_layout);
                ((AveActivity) getActivity()).setLinearListBackground(getActivity(), youtubeLayout, screenModel);
                // Any exception in this block is only logged and the list is still built from the
                // rows already added; a failure on the third of five items leaves two rows, while
                // urlList keeps five slots with the last three null.
                jsonArray = screenModel.getTableItems();
                urlList = new String[jsonArray.size()];
                for (int i = 0; i < jsonArray.size(); i++) {

                    TableItemsModel jsonObject = jsonArray.get(i);
                    urlList[i] = jsonObject.getYoutubeURL();
                    String video_url = jsonObject.getYoutubeURL();
                    String title = jsonObject.getTitle();
                    String duration = jsonObject.getDuration();
                    String subtitle = jsonObject.getSubtitle();
                    String thumbUrl = jsonObject.getThumb();


                    // creating new HashMap
                    HashMap<String, String> map = new HashMap<String, String>();

                    // adding each item field to HashMap key => value
                    map.put(KEY_VIDEO_URL, video_url);
                    map.put(KEY_TITLE, title);
                    map.put(KEY_SUBTITLE, subtitle);
                    map.put(KEY_DURATION, duration);
                    map.put(KEY_THUMB_URL, thumbUrl);


                    // adding HashMap to ArrayList
                    videoList.add(map);

                }
            } catch (Exception e) {
                Log.d("aveYoutubeView", String.valueOf(e.getLocalizedMessage()));
            }
            list = (RecyclerView) view.findViewById(R.id.video_list);
            adapter = new YoutubeAdapter(getActivity(), videoList, screenModel);
            list.setAdapter(adapter);
            list.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Copies the list's current layout params into LinearLayout params so that a bottom
            // margin can be set on them.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(list.getLayoutParams());
            if (MiraLioApplication.getIsBannerAdEnabled()) {
                // With banner ads enabled, the bottom margin is whatever getHeightForDevice
                // returns for 50.
                params.setMargins(0, 0, 0, ((AveActivity) getActivity()).getHeightForDevice(50));
            }
            list.setLayoutParams(params);


            ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    // getting values from selected ListItem
                    String url = urlList[position];
                    // Starting new intent
                    Intent newIntent = new Intent(getActivity(),
                            VideoActivity.class);
                    // VideoActivity receives the YouTube URL under the "web_url" extra.
                    newIntent.putExtra("web_url", url);

                    // With CLEAR_TOP, if a VideoActivity is already in the task, the activities
                    // above it are cleared and that instance is reused instead of another one
                    // being stacked.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(newIntent);

                }
            });
        } else {
            Toast.makeText(getActivity().getApplicationContext(), this.getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
            // When offline, the host activity is closed right after the toast, so no list is
            // built.
            getActivity().finish();
        }

    }
}
