/*
 * Passes a tap on this tab to the host context, but only when that context implements the nested
 * listener. The listener is taken in onAttach and dropped in onDetach, so a tap while detached
 * does nothing.
 */
package com.landemex.vodacast.fragment;

import android.content.Context;

import androidx.annotation.NonNull;

import com.landemex.vodacast.R;

/**
 * Library tab of the bottom bar.
 */
public class LibraryControlFragment extends TabControlFragment {

    private OnLibraryControlFragmentInteractionListener mListener;

    public LibraryControlFragment() {
        super(R.string.icon_my_library_selected, R.string.title_library);
    }

    @Override
    protected void tapped() {
        if (mListener != null)
            mListener.onLibraryControlFragmentInteraction();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null instead of failing
        // the attach.
        if (context instanceof OnLibraryControlFragmentInteractionListener) {
            mListener = (OnLibraryControlFragmentInteractionListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the host once detached.
        mListener = null;
    }

    public interface OnLibraryControlFragmentInteractionListener {
        void onLibraryControlFragmentInteraction();
    }
}
