package com.landemex.vodacast.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.miravo.clip.utility.Preferences;

/**
 * A tab of the bottom bar: its icon and label, tinted while the tab is selected. A tap is passed to
 * the host (tapped()), which switches the root page and then calls selected() or unSelected().
 */
public abstract class TabControlFragment extends Fragment {

    private final int mIconResource;
    private final int mTitleResource;
    private TextView mIcon;
    private TextView mText;
    private boolean mSelected;

    /**
     * iconResource is a string resource holding a glyph of the app typeface; titleResource is the
     * label.
     */
    protected TabControlFragment(int iconResource, int titleResource) {
        mIconResource = iconResource;
        mTitleResource = titleResource;
    }

    protected abstract void tapped();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_control, container, false);

        mIcon = view.findViewById(R.id.tab_control_icon);
        // The icon is text drawn in the app typeface, so its string must be a glyph of that font.
        mIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        mIcon.setText(Preferences.GetContext().getResources().getString(mIconResource));

        mText = view.findViewById(R.id.tab_control_text);
        mText.setText(getResources().getText(mTitleResource));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the host; the selected state changes only when the host calls
                // selected() or unSelected().
                tapped();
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
        // Null until onCreateView, which sets mIcon and mText together. Before then only mSelected
        // is recorded, and onCreateView applies it.
        if (mIcon != null) {
            int color = ContextCompat.getColor(Preferences.GetContext(), mSelected ? R.color.colorDarkBlue : android.R.color.darker_gray);
            mIcon.setTextColor(color);
            mText.setTextColor(color);
        }
    }
}
