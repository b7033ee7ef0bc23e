/*
 * Fills one episode card from podcast and episode JSON and drives playback through the activity's
 * audio control. load stores the podcast, episode and source, registers as an audio listener once
 * a control is available, and fills every view. configurePlayButtonState then sets the play icon
 * and the timeline button, and it runs again on each playing or stopped callback. The play button
 * stops this episode when it is the one playing; otherwise it starts it, from the downloaded file
 * when there is one. Podcast clicks pass the stored source to the host activity. onDestroyView
 * drops the audio listener so a new view registers again.
 */
package com.landemex.vodacast.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import org.json.JSONObject;

/**
 * Episode card: one episode's art, titles, date, duration and description, with a play/stop
 * button. While this episode is the one playing, a timeline button opens its timeline. The art
 * and the podcast title open the podcast page.
 */
public class EpisodeFragment extends BaseFragment implements IAudioControlListener {

    /**
     * This is the host activity when it implements the interface. It is null otherwise, and after
     * detach.
     */
    private OnEpisodeFragmentInteractionListener mListener;
    /**
     * Obtained lazily in load and released in onDestroyView.
     */
    private IAudioControl mAudioControl;

    private JSONObject mPodcast;
    private JSONObject mEpisode;
    /**
     * Handed back unchanged with podcast clicks.
     */
    private String mSource;

    private ImageView mThumbnail;
    private TextView mEpisodeTitle;
    private TextView mPodcastTitle;
    private TextView mEpisodeDateText;
    private View mEpisodeDuration;
    private TextView mEpisodeDurationText;
    private ScrollView mEpisodeDescriptionLayout;
    private TextView mEpisodeDescription;
    private TextView mPlay;
    private TextView mTimeline;

    public EpisodeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episode, container, false);
        createView(view);
        return view;
    }

    private void createView(View view) {
        // The art and the podcast title share one listener.
        View.OnClickListener podcastClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the first load, when no podcast is set, do nothing.
                if (mListener != null && mPodcast != null)
                    mListener.onEpisodeFragmentPodcastInteraction(mPodcast, mSource);
            }
        };

        mThumbnail = view.findViewById(R.id.thumbnail_image);
        mThumbnail.setOnClickListener(podcastClickListener);
        mEpisodeTitle = view.findViewById(R.id.episode_title);
        mPodcastTitle = view.findViewById(R.id.podcast_title);
        mPodcastTitle.setOnClickListener(podcastClickListener);

        // Each icon view gets the app typeface before its glyph string is set, so the glyph
        // renders as an icon.
        TextView episodeDateIcon = view.findViewById(R.id.episode_date_icon);
        episodeDateIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        episodeDateIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_calendar));
        mEpisodeDateText = view.findViewById(R.id.episode_date_text);

        mEpisodeDuration = view.findViewById(R.id.episode_duration);
        TextView episodeDurationIcon = view.findViewById(R.id.episode_duration_icon);
        episodeDurationIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        episodeDurationIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_time));
        mEpisodeDurationText = view.findViewById(R.id.episode_duration_text);

        mEpisodeDescriptionLayout = view.findViewById(R.id.episode_description_layout);
        mEpisodeDescription = view.findViewById(R.id.episode_description);

        mPlay = view.findViewById(R.id.play);
        mPlay.setTypeface(MainActivity.GetVodacastAppTypeface());
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored before an episode is loaded, or when no audio control could be
                // obtained.
                if (mAudioControl == null || mEpisode == null)
                    return;

                // Pressing during this episode's playback stops it outright.
                if (mAudioControl.isPlayingPodcastEpisode(mPodcast, mEpisode)) {
                    mAudioControl.stopPlayingPodcastEpisode();
                } else {
                    // A downloaded episode plays from its local file; a null URL leaves the
                    // service to use the episode's remote URL.
                    if (FileDownloader.IsDownloaded(
                            PodcastAdapter.EPISODE_URL,
                            General.GetText(mEpisode, PodcastAdapter.EPISODE_URL)) != -1) {
                        // This branch runs when IsDownloaded returns anything but -1. The file
                        // lookup uses the same field name and URL pair.
                        String episodeFileURL = FileDownloader.GetDownloadedFileURL(
                                PodcastAdapter.EPISODE_URL,
                                General.GetText(mEpisode, PodcastAdapter.EPISODE_URL));
                        mAudioControl.playPodcastEpisode(mPodcast, mEpisode, episodeFileURL);
                    } else {
                        mAudioControl.playPodcastEpisode(mPodcast, mEpisode, null);
                    }
                }
            }
        });

        mTimeline = view.findViewById(R.id.timeline);
        // The timeline icon uses the same app typeface as the other icons.
        mTimeline.setTypeface(MainActivity.GetVodacastAppTypeface());
        mTimeline.setText(Preferences.GetContext().getResources().getString(R.string.icon_show));
        mTimeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timeline cards follow the playing episode, so they open only for it.
                ((MainActivity) requireActivity()).showTimeline(EpisodeFragment.this);
            }
        });
    }

    /**
     * Shows an episode on the card. The source is the page the episode was picked on; it is handed
     * on when the podcast page is opened from here.
     */
    public void load(JSONObject podcast, JSONObject episode, String source) {
        mPodcast = podcast;
        mEpisode = episode;
        mSource = source;

        // Listens from the first load on; the audio control does not exist yet while the activity
        // inflates this fragment.
        if (mAudioControl == null) {
            // getAudioControl can return null. The field then stays null, and the next load tries
            // again.
            mAudioControl = ((MainActivity) requireActivity()).getAudioControl();
            if (mAudioControl != null)
                mAudioControl.addListener(this);
        }

        // The art comes from the podcast's thumbnail_url, not from the episode.
        Preferences.GetSharedImageManager().download(General.GetText(mPodcast, "thumbnail_url"), -1, -1, mThumbnail, null, null);

        mEpisodeTitle.setText(General.GetText(mEpisode, PodcastAdapter.EPISODE_TITLE));
        // The marquee of a long title starts after 3 s, so it is first read from its beginning.
        mEpisodeTitle.setSelected(false);
        // Each load posts its own 3 s callback, so an earlier one can still fire during a later
        // episode.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mEpisodeTitle.setSelected(true);
            }
        }, 3000);

        // Podcast titles can hold HTML entities or tags, so they are rendered through
        // Html.fromHtml.
        mPodcastTitle.setText(Html.fromHtml(General.GetText(mPodcast, "title")));
        mEpisodeDateText.setText(General.GetText(mEpisode, PodcastAdapter.EPISODE_SUBTITLE));

        // If FormatDuration returns empty text, the duration row is hidden.
        String duration = PodcastAdapter.FormatDuration(General.GetText(mEpisode, PodcastAdapter.EPISODE_DURATION), "100");
        // INVISIBLE keeps the row's space, so the layout below does not move.
        mEpisodeDuration.setVisibility(TextUtils.isEmpty(duration) ? View.INVISIBLE : View.VISIBLE);
        mEpisodeDurationText.setText(duration);

        mEpisodeDescription.setText(Html.fromHtml(General.GetText(mEpisode, PodcastAdapter.EPISODE_DESCRIPTION)));
        // Resets the scroll so a newly loaded description starts at its top.
        mEpisodeDescriptionLayout.scrollTo(0, 0);

        // The button state is set last, after mAudioControl may have been obtained above.
        configurePlayButtonState();
    }

    /**
     * The play icon shows pause while this episode plays, "continue listening" when a saved
     * position exists, and otherwise play. The timeline button is shown only while it plays.
     */
    private void configurePlayButtonState() {
        if (mEpisode == null)
            return;

        // A missing audio control counts as not playing.
        boolean playing = mAudioControl != null && mAudioControl.isPlayingPodcastEpisode(mPodcast, mEpisode);
        if (playing) {
            mPlay.setText(Preferences.GetContext().getResources().getString(R.string.icon_pause));
        } else {
            // The continue icon needs index 1 of the saved position above 0. For example, a pair
            // with 0 at index 1 shows the play icon.
            Integer[] position = PodcastStateManager.GetEpisodePosition(mEpisode);
            mPlay.setText(position[1] > 0
                    ? Preferences.GetContext().getResources().getString(R.string.icon_continue_listening)
                    : Preferences.GetContext().getResources().getString(R.string.icon_play));
        }
        // INVISIBLE keeps the button's space, so the card does not shift when playback starts or
        // stops.
        mTimeline.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPodcastPlaying(JSONObject podcast, JSONObject episode) {
        // Any episode starting reruns the check, so this card returns to play or continue when a
        // different episode takes over.
        configurePlayButtonState();
    }

    @Override
    public void onPodcastStopped() {
        configurePlayButtonState();
    }

    /**
     * Playback progress is not shown on this card.
     */
    @Override
    public void onPodcastPosition(int duration, int position) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so the control stops calling into a destroyed view. Setting the field to
        // null makes the next load register again.
        if (mAudioControl != null)
            mAudioControl.removeListener(this);
        mAudioControl = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Other hosts leave mListener null, and podcast clicks are then ignored.
        if (context instanceof OnEpisodeFragmentInteractionListener) {
            mListener = (OnEpisodeFragmentInteractionListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Podcast clicks after detach find mListener null and do nothing.
        mListener = null;
    }

    public interface OnEpisodeFragmentInteractionListener {
        void onEpisodeFragmentPodcastInteraction(JSONObject podcast, String source);
    }
}
