package com.miralio.views;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stands in the menu's frame for a screen type that has its own activity: it opens the activity
 * named by its "class" argument, with the screenModel and screenId extras, and shows nothing.
 */
public class EmptyFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened once: a fragment restored by the fragment manager does not open it again, and a
        // host that is closing opens nothing.
        if (savedInstanceState == null && !getActivity().isFinishing()) {
            Bundle bundle = getArguments();
            try {
                Intent intent = new Intent(getActivity(), Class.forName(bundle.getString("class")));
                intent.putExtra("screenModel", bundle.getSerializable("screenModel"));
                intent.putExtra("screenId", bundle.getInt("screenId"));
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the state so that a restored fragment is told apart from a new one.
        outState.putBoolean("opened", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }
}
