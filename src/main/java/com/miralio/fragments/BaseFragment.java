/*
 * Gives each screen fragment a shared set of helpers. The JSON parser and file downloader are made
 * with the instance. The network, screen and progress-dialog helpers and the application object
 * are bound to the host activity in onCreate, so subclasses can use those fields only after it has
 * run.
 */
package com.miralio.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.miralio.MiraLioApplication;
import com.miralio.helpers.FileDownloader;
import com.miralio.helpers.JSONParser;
import com.miralio.helpers.NetworkHelper;
import com.miralio.helpers.ScreenHelper;
import com.miralio.util.ProgressView;

public class BaseFragment extends Fragment{
	
	public JSONParser jParserNew = new JSONParser();
	public FileDownloader fileDownloader = new FileDownloader();
	public NetworkHelper networkHelper;
	public MiraLioApplication app;
	public ProgressView progressView;
    public ScreenHelper screenHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        networkHelper = new NetworkHelper(getActivity());
		screenHelper =  new ScreenHelper(getActivity());
        progressView = new ProgressView(getActivity());
		progressView.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
		// The cast requires the host's Application object to be a MiraLioApplication; any other
		// type throws ClassCastException here.
		app =(MiraLioApplication)getActivity().getApplication();
	}
	
	public void hideToolbar(Toolbar toolbar) {
		toolbar.setVisibility(View.GONE);
	}
}
