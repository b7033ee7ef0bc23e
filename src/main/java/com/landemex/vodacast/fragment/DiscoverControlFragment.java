/*
 * Bottom-bar tab for Discover: it passes its icon and title string resources to the base class and
 * forwards each tap to the host activity when that activity implements the nested listener
 * interface.
 */
package com.landemex.vodacast.fragment;

import android.content.Context;

import androidx.annotation.NonNull;

import com.landemex.vodacast.R;

/**
 * Discover tab of the bottom bar.
 */
public class DiscoverControlFragment extends TabControlFragment {

    private OnDiscoverControlFragmentInteractionListener mListener;

    public DiscoverControlFragment() {
        super(R.string.icon_discover, R.string.title_discover);
    }

    @Override
    protected void tapped() {
        // mListener is null before attach, after detach, or when the activity does not implement
        // the interface, and then the tap is dropped.
        if (mListener != null)
            mListener.onDiscoverControlFragmentInteraction();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnDiscoverControlFragmentInteractionListener) {
            mListener = (OnDiscoverControlFragmentInteractionListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means a detached activity is never called.
        mListener = null;
    }

    public interface OnDiscoverControlFragmentInteractionListener {
        void onDiscoverControlFragmentInteraction();
    }
}
