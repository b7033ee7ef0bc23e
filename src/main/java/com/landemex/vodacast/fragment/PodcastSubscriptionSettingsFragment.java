/*
 * A bottom sheet that edits one podcast's subscription settings: custom playback speed,
 * auto-download, download notifications, auto-queue and queue-to-front. onCreateView parses the
 * podcast JSON from the "podcast" argument, and createView then loads the stored settings through
 * PodcastStateManager. It wires each control to change a field of that one shared settings object
 * and save the whole object through UpdatePodcastSubscription. While the custom-speed switch is
 * off, the chosen speed stays in memory but is stored as 0. The spinner callback maps each
 * position to a speed, saves it and logs a speed-change event.
 */
package com.landemex.vodacast.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.storage.LibrarySettings;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONObject;

public class PodcastSubscriptionSettingsFragment extends BottomSheetDialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Podcast parsed from the "podcast" argument; it stays null when the argument is missing or is
     * not valid JSON.
     */
    private JSONObject m_Podcast;
    /**
     * Single settings object shared by every listener; each one changes a field and then saves the
     * whole object.
     */
    private PodcastSubscriptionSettings m_PodcastSubscriptionSettings;
    private Switch mCustomPlaybackSpeedSwitch;
    private Spinner mCustomPlaybackSpeedSpinner;
    /**
     * Selected item view of the spinner; it is null until onItemSelected first runs, and the
     * custom-speed switch listener recolors it.
     */
    private TextView mSpinnerTextView;
    /**
     * Custom speed held when the switch was last turned off; onItemSelected reports it as the
     * previous speed.
     */
    private float mCustomPlaybackSpeedWas;
    /**
     * Marks mCustomPlaybackSpeedWas as pending; onItemSelected clears both fields once the speed
     * really changes.
     */
    private boolean mCustomPlaybackSpeedWasChecked;
    /**
     * Row for the queue-to-front option, shown only while auto-queue is on.
     */
    private View mQueueFront;

    public PodcastSubscriptionSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podcast_subscription_settings, container, false);
        // setItem must run first, because createView reads m_Podcast.
        setItem();
        createView(view);
        return view;
    }

    private void createView(View view) {
        m_PodcastSubscriptionSettings = PodcastStateManager.GetPodcastSubscription(m_Podcast);

        final TextView title = view.findViewById(R.id.title);
        title.setText(General.GetText(m_Podcast, "title"));
        title.setSelected(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                title.setSelected(true);
            }
        }, 3000);

        TextView settingsTitle = view.findViewById(R.id.settings_title);
        settingsTitle.setText(getResources().getText(R.string.podcast_subscription_settings_title_bar));

        ImageView thumbnailImage = view.findViewById(R.id.thumbnail_image);
        Preferences.GetSharedImageManager().download(General.GetText(m_Podcast, "thumbnail_url"), -1, -1, thumbnailImage, null, null);

        View bottomDivider = view.findViewById(R.id.bottom_divider);
        if (Preferences.DarkModeEnabled()) {
            bottomDivider.setBackgroundColor(Color.WHITE);
        } else {
            bottomDivider.setBackgroundColor(Color.DKGRAY);
        }

        TextView customPlaybackSpeedText = view.findViewById(R.id.custom_playback_speed_text);
        customPlaybackSpeedText.setText(getResources().getText(R.string.podcast_subscription_settings_custom_playback_speed));

        mCustomPlaybackSpeedSpinner = view.findViewById(R.id.custom_playback_speed_spinner);
        // The positions of R.array.playback_speeds must match the ten-entry speed tables in
        // getItemSelected and onItemSelected (positions 0 to 9).
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(Preferences.GetContext(),
                R.array.playback_speeds, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCustomPlaybackSpeedSpinner.setAdapter(adapter);
        // The listener is attached before the initial selection, and onItemSelected is what first
        // fills mSpinnerTextView.
        mCustomPlaybackSpeedSpinner.setOnItemSelectedListener(this);
        mCustomPlaybackSpeedSpinner.setSelection(getItemSelected());
        // A stored speed of 0 means no custom speed, so the spinner starts disabled and
        // getItemSelected shows the library speed instead.
        mCustomPlaybackSpeedSpinner.setEnabled(m_PodcastSubscriptionSettings.playbackSpeed > 0);

        mCustomPlaybackSpeedSwitch = view.findViewById(R.id.custom_playback_speed_switch);
        // The switch is set before its listener is attached, so loading the stored state does not
        // trigger a save.
        mCustomPlaybackSpeedSwitch.setChecked(m_PodcastSubscriptionSettings.playbackSpeed > 0);
        mCustomPlaybackSpeedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The save runs first. When the switch is turned off, isChecked is already false,
                // so speed 0 is stored. When it is turned on, the speed held in memory is stored.
                UpdatePodcastSubscription();
                if (checked == false) {
                    // The custom speed is kept so that the next selection callback reports it as
                    // the previous speed.
                    mCustomPlaybackSpeedWasChecked = true;
                    mCustomPlaybackSpeedWas = m_PodcastSubscriptionSettings.playbackSpeed;
                    // Zeroing makes getItemSelected fall back to the library speed. The selection
                    // callback then writes that speed back into memory, but it is stored as 0
                    // while the switch stays off. The spinner calls back only when its position
                    // changes, so at the same position the custom speed is kept in memory.
                    m_PodcastSubscriptionSettings.playbackSpeed = 0;
                    // Example: the custom speed is 1.5 and the library speed is also 1.5. Both map
                    // to position 7, so no callback comes and 1.5 is put back in memory.
                    if (getItemSelected() == mCustomPlaybackSpeedSpinner.getSelectedItemPosition()) {
                        m_PodcastSubscriptionSettings.playbackSpeed = mCustomPlaybackSpeedWas;
                    }
                    mCustomPlaybackSpeedSpinner.setSelection(getItemSelected());
                }
                // The spinner and its item text are enabled together, and setSpinnerTextView then
                // picks the color for the new state.
                mCustomPlaybackSpeedSpinner.setEnabled(checked);
                mSpinnerTextView.setEnabled(checked);
                setSpinnerTextView();
            }
        });

        TextView autoDownloadText = view.findViewById(R.id.auto_download_text);
        autoDownloadText.setText(getResources().getText(R.string.podcast_subscription_settings_auto_download));

        Switch autoDownloadSwitch = view.findViewById(R.id.auto_download_switch);
        autoDownloadSwitch.setChecked(m_PodcastSubscriptionSettings.autoDownload);
        autoDownloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean autoDownload) {
                // The field is set before saving, because UpdatePodcastSubscription writes the
                // whole object.
                m_PodcastSubscriptionSettings.autoDownload = autoDownload;
                UpdatePodcastSubscription();
            }
        });

        TextView notificationsText = view.findViewById(R.id.notifications_text);
        notificationsText.setText(getResources().getText(R.string.podcast_subscription_settings_notifications));
        Switch notificationsSwitch = view.findViewById(R.id.notifications_switch);
        notificationsSwitch.setChecked(m_PodcastSubscriptionSettings.downloadNotifications);
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean downloadNotifications) {
                m_PodcastSubscriptionSettings.downloadNotifications = downloadNotifications;
                UpdatePodcastSubscription();
            }
        });

        TextView autoQueue = view.findViewById(R.id.auto_queue);
        autoQueue.setText(getResources().getText(R.string.podcast_subscription_settings_auto_queue));
        Switch autoQueueSwitch = view.findViewById(R.id.auto_queue_switch);
        autoQueueSwitch.setChecked(m_PodcastSubscriptionSettings.autoQueue);
        autoQueueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean autoQueue) {
                m_PodcastSubscriptionSettings.autoQueue = autoQueue;
                UpdatePodcastSubscription();
                // INVISIBLE keeps the row's space in the layout, so nothing below it shifts.
                mQueueFront.setVisibility(m_PodcastSubscriptionSettings.autoQueue ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // The auto-queue listener above reads this field only when it is invoked, which happens
        // after this assignment.
        mQueueFront = view.findViewById(R.id.queue_front);
        mQueueFront.setVisibility(m_PodcastSubscriptionSettings.autoQueue ? View.VISIBLE : View.INVISIBLE);

        TextView queueFront = view.findViewById(R.id.auto_queue_front);
        queueFront.setText(getResources().getText(R.string.podcast_subscription_settings_auto_queue_front));
        Switch queueFrontSwitch = view.findViewById(R.id.auto_queue_front_switch);
        queueFrontSwitch.setChecked(m_PodcastSubscriptionSettings.autoQueueFront);
        queueFrontSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean autoQueueFront) {
                m_PodcastSubscriptionSettings.autoQueueFront = autoQueueFront;
                UpdatePodcastSubscription();
            }
        });
    }

    /**
     * Saves the settings. While the custom-speed switch is off, speed 0 is written and the
     * in-memory speed is then restored. Example: memory holds 1.3 and the switch is off, so 0 is
     * stored and memory holds 1.3 again.
     */
    private void UpdatePodcastSubscription() {
        if (mCustomPlaybackSpeedSwitch.isChecked()) {
            PodcastStateManager.UpdatePodcastSubscription(m_PodcastSubscriptionSettings);
        } else {
            final float playbackSpeedWas = m_PodcastSubscriptionSettings.playbackSpeed;
            m_PodcastSubscriptionSettings.playbackSpeed = 0;
            PodcastStateManager.UpdatePodcastSubscription(m_PodcastSubscriptionSettings);
            m_PodcastSubscriptionSettings.playbackSpeed = playbackSpeedWas;
        }
    }

    /**
     * Parses the "podcast" argument into m_Podcast. A missing bundle, a missing key or bad JSON
     * leaves m_Podcast as it was, and the parse error is swallowed.
     */
    private void setItem() {
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                final String podcastString = bundle.getString("podcast");
                if (null != podcastString) {
                    m_Podcast = new JSONObject(podcastString);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Text is white in dark mode or black in light mode while enabled, and gray in either mode
     * while disabled. setTextSize(float) takes sp units.
     */
    private void setSpinnerTextView() {
        if (Preferences.DarkModeEnabled()) {
            if (mSpinnerTextView.isEnabled()) {
                mSpinnerTextView.setTextColor(Color.WHITE);
            } else {
                mSpinnerTextView.setTextColor(Color.GRAY);
            }
        } else {
            if (mSpinnerTextView.isEnabled()) {
                mSpinnerTextView.setTextColor(Color.BLACK);
            } else {
                mSpinnerTextView.setTextColor(Color.GRAY);
            }
        }
        mSpinnerTextView.setTextSize(20);
    }

    /**
     * Uses the podcast's own speed if it is above 0, else the library speed. The value is compared
     * exactly against the same float literals that onItemSelected writes. Example: podcast speed 0
     * and library speed 1.5 give position 7. A value not in the list, such as 1.25, falls back to
     * position 3 (1.0).
     */
    private int getItemSelected() {
        LibrarySettings librarySettings = PodcastStateManager.GetLibrarySettings();
        final float playbackSpeed = m_PodcastSubscriptionSettings.playbackSpeed > 0 ? m_PodcastSubscriptionSettings.playbackSpeed : librarySettings.playbackSpeed;
        // if custom playback speed matches an item in the spinner then use it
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

    /**
     * A null item view dismisses the sheet. Otherwise the method records and recolors the view,
     * writes the speed for the position, and saves. Positions outside 0 to 9 leave the speed
     * unchanged.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (view == null) {
            dismiss();
        } else {
            mSpinnerTextView = (TextView)view;
            setSpinnerTextView();
            // Example: custom speed 1.5, library speed 1.0, switch turned off. setSelection(3)
            // calls back here with a previous speed of 1.5. Memory then holds 1.0, 0 is stored,
            // and a change from 1.5 to 1.0 is logged.
            final float playbackSpeedWas = mCustomPlaybackSpeedWasChecked ? mCustomPlaybackSpeedWas : m_PodcastSubscriptionSettings.playbackSpeed;
            switch (position) {
                case 0: m_PodcastSubscriptionSettings.playbackSpeed = 0.7f; break;
                case 1: m_PodcastSubscriptionSettings.playbackSpeed = 0.8f; break;
                case 2: m_PodcastSubscriptionSettings.playbackSpeed = 0.9f; break;
                case 3: m_PodcastSubscriptionSettings.playbackSpeed = 1.0f; break;
                case 4: m_PodcastSubscriptionSettings.playbackSpeed = 1.1f; break;
                case 5: m_PodcastSubscriptionSettings.playbackSpeed = 1.2f; break;
                case 6: m_PodcastSubscriptionSettings.playbackSpeed = 1.3f; break;
                case 7: m_PodcastSubscriptionSettings.playbackSpeed = 1.5f; break;
                case 8: m_PodcastSubscriptionSettings.playbackSpeed = 1.7f; break;
                case 9: m_PodcastSubscriptionSettings.playbackSpeed = 2.0f; break;
            }
            UpdatePodcastSubscription();

            // A change is logged only while the switch is on or a switch-off speed is pending. The
            // previous speed, the new speed and the podcast key are sent as strings.
            if (mCustomPlaybackSpeedWasChecked || mCustomPlaybackSpeedSwitch.isChecked()) {
                if (playbackSpeedWas != m_PodcastSubscriptionSettings.playbackSpeed) {
                    mCustomPlaybackSpeedWasChecked = false;
                    mCustomPlaybackSpeedWas = 0;
                    new EventModelAdapter(null).eventUserPlaybackSpeed(String.valueOf(playbackSpeedWas), String.valueOf(m_PodcastSubscriptionSettings.playbackSpeed), PodcastStateManager.GetPodcastKey(m_Podcast));
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
