package com.landemex.vodacast.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.miravo.clip.utility.Preferences;

/**
 * Library tab of the bottom bar: its icon and label, tinted while the tab is selected. A tap is
 * passed to the host, which switches the root page and then calls selected() or unSelected().
 */
public class LibraryControlFragment extends Fragment {

    private OnLibraryControlFragmentInteractionListener mListener;
    private TextView mIcon;
    private TextView mText;
    private boolean mSelected;

    public LibraryControlFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_control, container, false);

        mIcon = view.findViewById(R.id.library_control_icon);
        mIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        mIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_my_library_selected));

        mText = view.findViewById(R.id.library_control_text);
        mText.setText(getResources().getText(R.string.title_library));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.onLibraryControlFragmentInteraction();
            }
        });

        // The host may select the tab before or after the view exists, so the state is applied
        // here as well.
        configureSelectedState();
        return view;
    }

    public void selected() {
        mSelected = true;
        configureSelectedState();
    }

    public void unSelected() {
        mSelected = false;
        configureSelectedState();
    }

    public boolean isSelected() {
        return mSelected;
    }

    private void configureSelectedState() {
        if (mIcon != null) {
            int color = ContextCompat.getColor(Preferences.GetContext(), mSelected ? R.color.colorDarkBlue : android.R.color.darker_gray);
            mIcon.setTextColor(color);
            mText.setTextColor(color);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnLibraryControlFragmentInteractionListener) {
            mListener = (OnLibraryControlFragmentInteractionListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnLibraryControlFragmentInteractionListener {
        void onLibraryControlFragmentInteraction();
    }
}
