package com.miralio.util;

import android.app.Fragment;

/**
 * A fragment that gets the first chance to handle the back key: when it starts it registers
 * itself with a host activity that implements BackHandlerInterface.
 */
public abstract class BackHandledFragment extends Fragment {

    /**
     * Returns true when the fragment consumed the back press.
     */
    public abstract boolean onBackPressed();

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof BackHandlerInterface) {
            ((BackHandlerInterface) getActivity()).setSelectedFragment(this);
        }
    }

    public interface BackHandlerInterface {
        void setSelectedFragment(BackHandledFragment backHandledFragment);
    }
}
