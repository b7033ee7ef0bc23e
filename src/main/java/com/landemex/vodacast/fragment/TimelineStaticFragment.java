/*
 * Shows the last played podcast's artwork, podcast title, episode title and description above an
 * embedded audio player, and refreshes them whenever the audio control reports an episode. It
 * registers with the activity's audio control after view creation, unregisters in onDestroyView,
 * and restores the stored podcast and episode in onViewCreated. Scrolling down, or swiping up on
 * the artwork or the plain-text description, fades the player out. Scrolling up or swiping down
 * fades it back, and mAudioPlayerFragmentHidden prevents repeated fades. Playback position is
 * ignored here; onShowing returns to the top and onHidden makes the player visible again.
 */
package com.landemex.vodacast.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import org.json.JSONObject;

public class TimelineStaticFragment extends BaseFragment implements ITimelineStatic, IAudioControlListener, ITimelineStaticListener {

    private IAudioControl mAudioControl = null;

    private boolean mShowing = false;
    /**
     * True while the player view is faded out. The scroll handler and both touch handlers share
     * it, so they agree on the current state.
     */
    private boolean mAudioPlayerFragmentHidden = false;
    private JSONObject mPodcast = null;
    private JSONObject mEpisode = null;

    /**
     * Shared by the artwork and description touch handlers; each gesture overwrites both values.
     */
    private float mTouchDownY = 0;
    private float mTouchUpY = 0;

    private View mView = null;

    private TextView mEpisodeTitle = null;
    private View mScrollView = null;
    private ImageView mPodcastImage = null;
    private TextView mPodcastTitle = null;
    private TextView mEpisodeDescription = null;
    private WebView mEpisodeWebviewDescription = null;
    private View mAudioPlayerFragmentView = null;
    private AudioPlayerFragment mAudioPlayerFragment = null;

    public TimelineStaticFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_timeline_static, container, false);
        createView(mView);

        final TimelineStaticFragment listener = this;

        // Registration is posted to the main-thread queue, so it happens after onCreateView
        // returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mAudioControl = ((MainActivity) requireActivity()).getAudioControl();
                if(mAudioControl != null) {
                    mAudioControl.addListener(listener);
                }
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAudioControl != null)
            mAudioControl.removeListener(this);
        mAudioControl = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createView(View view) {
        mEpisodeTitle = view.findViewById(R.id.episode_title);

        mScrollView = view.findViewById(R.id.scroll_view);
        mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // A downward scroll hides the player and an upward scroll shows it again, so it
                // stays hidden while scrolling down and shown while scrolling up.
                if (scrollY > oldScrollY && mAudioPlayerFragmentHidden == false) {
                    mAudioPlayerFragmentHidden = true;
                    mAudioPlayerFragmentView.animate().alpha(0);
                } else if (scrollY < oldScrollY && mAudioPlayerFragmentHidden == true) {
                    mAudioPlayerFragmentHidden = false;
                    mAudioPlayerFragmentView.animate().alpha(1);
                }
            }
        });

        mPodcastImage = view.findViewById(R.id.podcast_image);
        mPodcastImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Consuming ACTION_DOWN by returning true is what makes this view receive the
                // matching ACTION_UP.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchDownY = event.getY();
                    return true;
                }
                else
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    mTouchUpY = event.getY();

                    // Y grows downward, so a finger moving up the screen (down at 400, up at 250)
                    // hides the player, and one moving down shows it. Equal values change nothing.
                    if (mTouchDownY > mTouchUpY && mAudioPlayerFragmentHidden == false) {
                        mAudioPlayerFragmentHidden = true;
                        mAudioPlayerFragmentView.animate().alpha(0);
                    } else if (mTouchUpY > mTouchDownY && mAudioPlayerFragmentHidden == true) {
                        mAudioPlayerFragmentHidden = false;
                        mAudioPlayerFragmentView.animate().alpha(1);
                    }
                    return true;
                }
                // Other actions, such as ACTION_MOVE, are not consumed.
                return false;
            }
        });

        mPodcastTitle = view.findViewById(R.id.podcast_title);

        mEpisodeDescription = view.findViewById(R.id.episode_description);
        // Same swipe rule as the artwork; it applies only while the plain-text view is visible.
        mEpisodeDescription.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    mTouchDownY = event.getY();
                    return true;
                }
                else
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    mTouchUpY = event.getY();

                    if (mTouchDownY > mTouchUpY && mAudioPlayerFragmentHidden == false) {
                        mAudioPlayerFragmentHidden = true;
                        mAudioPlayerFragmentView.animate().alpha(0);
                    } else if (mTouchUpY > mTouchDownY && mAudioPlayerFragmentHidden == true) {
                        mAudioPlayerFragmentHidden = false;
                        mAudioPlayerFragmentView.animate().alpha(1);
                    }
                    return true;
                }
                return false;
            }
        });

        mEpisodeWebviewDescription = view.findViewById(R.id.episode_webview_description);

        mAudioPlayerFragmentView = view.findViewById(R.id.audio_player_fragment_view);
        if (Preferences.DarkModeEnabled()) {
            mAudioPlayerFragmentView.setBackgroundColor(Color.DKGRAY);
        } else {
            mAudioPlayerFragmentView.setBackgroundColor(Color.WHITE);
        }
        mAudioPlayerFragment = (AudioPlayerFragment) getChildFragmentManager().findFragmentById(R.id.audio_player_fragment);
        if (mAudioPlayerFragment != null) {
            mAudioPlayerFragment.onEmbedded(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        JSONObject podcast = PodcastStateManager.GetLastPodcastPlayed();
        JSONObject episode = PodcastStateManager.GetLastEpisodePlayed();
        if((podcast != null) && (episode != null)) {
            onPodcastPlaying(podcast, episode);

            // onPodcastPosition is empty on this screen, so the stored position has no visible
            // effect here.
            Integer[] time = PodcastStateManager.GetEpisodePosition(episode);
            onPodcastPosition(time[0], time[1]);
        }
    }

    @Override
    public void onPodcastPlaying(JSONObject podcast, JSONObject episode) {
        mPodcast = podcast;
        mEpisode = episode;

        // The shared image manager loads the podcast's thumbnail_url into mPodcastImage.
        Preferences.GetSharedImageManager().download(General.GetText(mPodcast, "thumbnail_url"), -1, -1, mPodcastImage, null, null);
        mEpisodeTitle.setText(General.GetText(mEpisode, PodcastAdapter.EPISODE_TITLE));

        mEpisodeTitle.setSelected(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mEpisodeTitle.setSelected(true);
            }
        }, 3000);

        // Titles may contain HTML markup or entities, which Html.fromHtml renders as styled text.
        mPodcastTitle.setText(Html.fromHtml(General.GetText(mPodcast, "title")));

        // A description that starts with < is treated as HTML and shown in the WebView with the
        // activity's dark-mode setting. Any other description is rendered to plain text in the
        // TextView. Only one of the two views is visible at a time.
        if(General.GetText(mEpisode, PodcastAdapter.EPISODE_DESCRIPTION).startsWith("<")) {
            mEpisodeWebviewDescription.setVisibility(View.VISIBLE);
            mEpisodeDescription.setVisibility(View.GONE);
            ((MainActivity) requireActivity()).setWebViewDarkMode(mEpisodeWebviewDescription);
            mEpisodeWebviewDescription.loadDataWithBaseURL(null, General.GetText(mEpisode, PodcastAdapter.EPISODE_DESCRIPTION), "text/html", "utf-8", null);
        } else {
            mEpisodeDescription.setVisibility(View.VISIBLE);
            mEpisodeWebviewDescription.setVisibility(View.GONE);
            // Blank lines are collapsed in a single pass that turns each non-overlapping pair of
            // newlines into one, so three newlines become two.
            mEpisodeDescription.setText(Html.fromHtml(General.GetText(mEpisode, PodcastAdapter.EPISODE_DESCRIPTION)).toString().replaceAll("\n\n", "\n"));
        }
    }

    @Override
    public void onPodcastStopped() {
        // Playback counts as ended only when no last podcast or episode is stored. If the fragment
        // is shown at that point, it pops back and, 300 ms later, asks the activity to hide the
        // audio player.
        Boolean playing = false;
        if((PodcastStateManager.GetLastPodcastPlayed() != null) && (PodcastStateManager.GetLastEpisodePlayed() != null)) {
            playing = true;
        }
        if(!playing && mShowing) {
            requireActivity().onBackPressed();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) requireActivity()).hideAudioPlayer();
                }
            },300);
        }
    }

    /**
     * No part of this screen depends on the playback position, so position updates are ignored.
     */
    @Override
    public void onPodcastPosition(int duration, int currentPosition) {
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void onShowing() {
        mShowing = true;
        // Each time the screen appears, it starts from the top of the content.
        mScrollView.scrollTo(0,0);
    }

    public void onHidden() {
        mShowing = false;
        // Brings a faded player back, so it is visible the next time the screen is shown.
        if (mAudioPlayerFragmentHidden) {
            mAudioPlayerFragmentHidden = false;
            mAudioPlayerFragmentView.animate().alpha(1);
        }
    }
}
