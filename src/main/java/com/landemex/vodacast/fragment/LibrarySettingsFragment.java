/*
 * Builds the sheet from the settings read through PodcastStateManager, and writes the whole
 * settings object back as soon as the switch or the spinner changes. The spinner, getItemSelected
 * and onItemSelected share one index order with R.array.playback_speeds. mPlaybackSpeedSelected
 * holds the last index handled, so selection callbacks that repeat it store nothing. A speed
 * change also sends an analytics event with the old and new speeds.
 */
package com.landemex.vodacast.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.storage.LibrarySettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.utility.Preferences;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet for the library-wide settings: the playback speed used by podcasts without a
 * custom speed, and whether episodes may download over cellular data. A stored playbackSpeed of 0
 * means none was ever chosen and is shown as 1.0.
 */
public class LibrarySettingsFragment extends BottomSheetDialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Read again each time the view is created; both listeners change this same object and store
     * all of it, so a switch change and a speed change made in one sheet keep each other's values.
     */
    private LibrarySettings m_LibrarySettings;
    /**
     * The spinner index of the stored speed, so the selection the spinner reports when it is first
     * laid out stores nothing.
     */
    private int mPlaybackSpeedSelected;

    public LibrarySettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_settings, container, false);
        createView(view);
        return view;
    }

    private void createView(View view) {
        m_LibrarySettings = PodcastStateManager.GetLibrarySettings();

        TextView settingsTitle = view.findViewById(R.id.settings_title);
        settingsTitle.setText(getResources().getText(R.string.library_settings_title_bar));

        View bottomDivider = view.findViewById(R.id.bottom_divider);
        if (Preferences.DarkModeEnabled()) {
            bottomDivider.setBackgroundColor(Color.WHITE);
        } else {
            bottomDivider.setBackgroundColor(Color.DKGRAY);
        }

        TextView playbackSpeedText = view.findViewById(R.id.playback_speed_text);
        playbackSpeedText.setText(getResources().getText(R.string.library_settings_playback_speed));

        Spinner playbackSpeedSpinner = view.findViewById(R.id.playback_speed_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(Preferences.GetContext(),
                R.array.playback_speeds, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playbackSpeedSpinner.setAdapter(adapter);
        // Order matters: the index is recorded, then selected, then the listener attached, so the
        // first callback reports an index equal to the field. Example: a stored 1.5f gives index
        // 7.
        mPlaybackSpeedSelected = getItemSelected();
        playbackSpeedSpinner.setSelection(mPlaybackSpeedSelected);
        playbackSpeedSpinner.setOnItemSelectedListener(this);

        TextView downloadCellularText = view.findViewById(R.id.download_cellular_text);
        downloadCellularText.setText(getResources().getText(R.string.library_settings_download_cellular));

        Switch downloadCellularSwitch = view.findViewById(R.id.download_cellular_switch);
        // Each toggle is stored at once; the sheet has no separate confirm step.
        downloadCellularSwitch.setChecked(m_LibrarySettings.downloadCellular);
        downloadCellularSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean downloadCellular) {
                m_LibrarySettings.downloadCellular = downloadCellular;
                PodcastStateManager.SetLibrarySettings(m_LibrarySettings);
            }
        });
    }

    /**
     * Maps the stored speed to a spinner index, in the order of R.array.playback_speeds. Any
     * unlisted speed, including 0, falls back to index 3, which is 1.0.
     */
    private int getItemSelected() {
        final float playbackSpeed = m_LibrarySettings.playbackSpeed;
        // Matches only exact float values, the same literals onItemSelected writes; a value such
        // as 1.25f would fall through to 3.
        return playbackSpeed == 0.7f ? 0 :
               playbackSpeed == 0.8f ? 1 :
               playbackSpeed == 0.9f ? 2 :
               playbackSpeed == 1.0f ? 3 :
               playbackSpeed == 1.1f ? 4 :
               playbackSpeed == 1.2f ? 5 :
               playbackSpeed == 1.3f ? 6 :
               playbackSpeed == 1.5f ? 7 :
               playbackSpeed == 1.7f ? 8 :
               playbackSpeed == 2.0f ? 9 : 3;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The shown item is restyled on every callback, even when the index has not changed; a
        // null view skips only this styling.
        if (view != null) {
            ((TextView)view).setTextColor(Preferences.DarkModeEnabled() ? Color.WHITE : Color.BLACK);
            ((TextView)view).setTextSize(20);
        }
        // Example: the sheet opens on 1.0 (index 3); picking 1.5 reports position 7, which
        // differs, so 1.5f is stored and the event gets "1.0" and "1.5".
        if (position != mPlaybackSpeedSelected) {
            mPlaybackSpeedSelected = position;
            // Taken before the switch so the event can report the earlier speed; an unset speed of
            // 0 is sent as "0.0".
            final float playbackSpeedWas = m_LibrarySettings.playbackSpeed;
            // A position outside 0 to 9 leaves the speed as it was but still stores it and sends
            // the event.
            switch (position) {
                case 0: m_LibrarySettings.playbackSpeed = 0.7f; break;
                case 1: m_LibrarySettings.playbackSpeed = 0.8f; break;
                case 2: m_LibrarySettings.playbackSpeed = 0.9f; break;
                case 3: m_LibrarySettings.playbackSpeed = 1.0f; break;
                case 4: m_LibrarySettings.playbackSpeed = 1.1f; break;
                case 5: m_LibrarySettings.playbackSpeed = 1.2f; break;
                case 6: m_LibrarySettings.playbackSpeed = 1.3f; break;
                case 7: m_LibrarySettings.playbackSpeed = 1.5f; break;
                case 8: m_LibrarySettings.playbackSpeed = 1.7f; break;
                case 9: m_LibrarySettings.playbackSpeed = 2.0f; break;
            }
            PodcastStateManager.SetLibrarySettings(m_LibrarySettings);
            // No podcast id: the speed is the library's.
            new EventModelAdapter(null).eventUserPlaybackSpeed(String.valueOf(playbackSpeedWas), String.valueOf(m_LibrarySettings.playbackSpeed), null);
        }
    }

    /**
     * Nothing stored changes when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
