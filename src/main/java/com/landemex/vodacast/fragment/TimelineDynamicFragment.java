/*
 * Shows an HTML timeline for the last played episode above an embedded audio player, and keeps the
 * timeline scrolled to the item that matches playback. Playback events arrive through the
 * audio-control listener that onCreateView registers and onDestroyView removes. onTimeline
 * supplies the page and the item array, which syncAudio and loadURL search by start_seconds.
 * Following playback works only while the sync switch is checked: onShowing checks it, and the
 * first user scroll after a finger-down unchecks it and fades the player out or in. onShowing and
 * onHidden add and clear the keep-screen-on window flag and the touch hook.
 */
package com.landemex.vodacast.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimelineDynamicFragment extends BaseFragment implements ITimelineDynamic, IAudioControlListener, ITimelineDynamicListener {

    /**
     * Set only by the deferred lookup in onCreateView and cleared in onDestroyView, so it is null
     * until that posted task has run.
     */
    private IAudioControl mAudioControl = null;

    /**
     * True between onShowing and onHidden; onPodcastStopped leaves the screen only while this is
     * set.
     */
    private boolean mShowing = false;
    /**
     * Records whether the player view is faded to alpha 0, so a fade starts only when the scroll
     * direction changes, and onHidden can restore the player.
     */
    private boolean mAudioPlayerFragmentHidden = false;
    private JSONObject mPodcast = null;
    private JSONObject mEpisode = null;
    /**
     * Items passed to onTimeline, each with a start_seconds text. syncAudio scrolls to the element
     * whose id is timelineItem followed by that value. While this is null, syncAudio and loadURL
     * do nothing.
     */
    private JSONArray mTimelineItems = null;

    private View mView = null;

    private TextView mEpisodeTitle = null;
    private Switch mAutoDim = null;
    private Switch mSyncAudio = null;
    private WebView mWebView = null;
    private View mAudioPlayerFragmentView = null;
    private AudioPlayerFragment mAudioPlayerFragment = null;

    public TimelineDynamicFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_timeline_dynamic, container, false);
        createView(mView);

        final TimelineDynamicFragment listener = this;

        // The activity's audio control is fetched on a later turn of the main-thread message
        // queue, so listener registration happens after onCreateView returns.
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
        // Unregisters so the audio control stops calling into a fragment whose views are gone.
        if (mAudioControl != null)
            mAudioControl.removeListener(this);
        mAudioControl = null;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    private void createView(View view) {
        mEpisodeTitle = view.findViewById(R.id.episode_title);

        mAutoDim = view.findViewById(R.id.auto_dim);
        mAutoDim.setSwitchTypeface(MainActivity.GetVodacastAppTypeface());
        mAutoDim.setTextOn(Preferences.GetContext().getResources().getString(R.string.icon_auto_dim_off));
        mAutoDim.setTextOff(Preferences.GetContext().getResources().getString(R.string.icon_auto_dim_on));
        // Checked means auto-dim: the keep-screen-on flag is cleared so the screen may turn off,
        // while unchecked keeps the screen on. onShowing applies the same rule when the fragment
        // appears.
        mAutoDim.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else {
                    requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

        mSyncAudio = view.findViewById(R.id.sync_audio);
        mSyncAudio.setSwitchTypeface(MainActivity.GetVodacastAppTypeface());
        mSyncAudio.setTextOn(Preferences.GetContext().getResources().getString(R.string.icon_sync));
        // With an empty off-text the switch shows the sync icon only while sync is on.
        mSyncAudio.setTextOff("");

        mWebView = view.findViewById(R.id.webview);
        // JavaScript must be enabled because onScrollTimeline scrolls by running a javascript: URL
        // in this page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new BaseWebViewClient());
        ((MainActivity) requireActivity()).setWebViewDarkMode(mWebView);

        mAudioPlayerFragmentView = view.findViewById(R.id.audio_player_fragment_view);
        if (Preferences.DarkModeEnabled()) {
            mAudioPlayerFragmentView.setBackgroundColor(Color.DKGRAY);
        } else {
            mAudioPlayerFragmentView.setBackgroundColor(Color.WHITE);
        }
        // The player is a child fragment declared in this layout; if it is not found, the
        // embedding call is skipped.
        mAudioPlayerFragment = (AudioPlayerFragment) getChildFragmentManager().findFragmentById(R.id.audio_player_fragment);
        if (mAudioPlayerFragment != null) {
            mAudioPlayerFragment.onEmbedded(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Replays the stored podcast, episode and position through the same callbacks the audio
        // control uses, so the view opens in the saved state. GetEpisodePosition gives the
        // duration at index 0 and the position at index 1, in the order onPodcastPosition takes
        // them.
        JSONObject podcast = PodcastStateManager.GetLastPodcastPlayed();
        JSONObject episode = PodcastStateManager.GetLastEpisodePlayed();
        if((podcast != null) && (episode != null)) {
            onPodcastPlaying(podcast, episode);

            Integer[] time = PodcastStateManager.GetEpisodePosition(episode);
            onPodcastPosition(time[0], time[1]);
        }
    }

    @Override
    public void onPodcastPlaying(JSONObject podcast, JSONObject episode) {
        mPodcast = podcast;
        mEpisode = episode;

        mEpisodeTitle.setText(General.GetText(mEpisode, PodcastAdapter.EPISODE_TITLE));

        // Deselects the title and selects it again 3000 ms later, which restarts the marquee; a
        // TextView marquee scrolls only while the view is selected.
        mEpisodeTitle.setSelected(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mEpisodeTitle.setSelected(true);
            }
        }, 3000);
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

    @Override
    public void onPodcastPosition(int duration, int currentPosition) {
        // Positions arrive in milliseconds and are truncated to whole seconds before matching
        // start_seconds, so 90500 ms becomes 90.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(currentPosition);

        syncAudio(seconds);
    }

    /**
     * Scrolls to the last item whose start_seconds is not after the current position. Items must
     * be sorted by start_seconds ascending. For starts 0, 60, 120 at 90 s, this targets
     * "timelineItem60". Past the last start, the last item is the target, and at position 0 nothing happens.
     * Parse errors are swallowed.
     */
    private void syncAudio(long currentPosition) {
        try
        {
            if(mSyncAudio.isChecked() && (mTimelineItems != null) && (currentPosition > 0)) {
                long previousSeconds = 0;
                for(int i = 0; i < mTimelineItems.length(); i++) {
                    JSONObject timelineItem = mTimelineItems.getJSONObject(i);
                    long seconds = Long.parseLong(General.GetText(timelineItem, "start_seconds"));
                    if(seconds > currentPosition) {
                        // If the first start is already after the position, previousSeconds still
                        // holds its initial 0. Starts 30 and 60 at 10 s therefore target
                        // timelineItem0.
                        onScrollTimeline(String.format(Locale.ENGLISH, "timelineItem%d", previousSeconds));
                        break;
                    }
                    previousSeconds = seconds;
                    if(i == mTimelineItems.length() - 1)
                        onScrollTimeline(String.format(Locale.ENGLISH, "timelineItem%d", seconds));
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    private void loadURL(String url) {
        try
        {
            if((mTimelineItems != null) && url.startsWith("timeline://id=")) {
                String id = url.split("=")[1];
                for(int i = 0; i < mTimelineItems.length(); i++) {
                    JSONObject timelineItem = mTimelineItems.getJSONObject(i);
                    if(General.GetText(timelineItem, "start_seconds").equals(id)) {
                        ((MainActivity) requireActivity()).setTimelineItem(timelineItem);
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    @Override
    public void onTimeline(String htmlText, JSONArray timelineItems) {
        mTimelineItems = timelineItems;
        // The items are stored before loading, so they are ready when onPageFinished syncs the new
        // page. With a null base URL the page reports about:blank, which is the URL onPageFinished
        // checks for.
        mWebView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
    }

    @Override
    public void onScrollTimeline(String id) {
        // The user-scroll listener is removed first, so the scroll this script causes neither
        // unchecks the sync switch nor fades the player. onTouch reattaches the listener on the
        // next finger-down.
        mWebView.setOnScrollChangeListener(null);
        mWebView.loadUrl("javascript:document.getElementById('" + id + "').scrollIntoView();");
    }

    public boolean isShowing() {
        return mShowing;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void onShowing() {
        mShowing = true;
        // Touches are watched only while the fragment is shown, and each finger-down arms the
        // scroll listener.
        mWebView.setOnTouchListener(mOnTouchListener);
        if(!mAutoDim.isChecked()) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Sync is turned back on every time the fragment appears, even if a user scroll had turned
        // it off.
        mSyncAudio.setChecked(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void onHidden() {
        mShowing = false;
        // Restores the player to full opacity and drops both listeners. It then clears
        // keep-screen-on whatever the auto-dim switch says.
        if (mAudioPlayerFragmentHidden) {
            mAudioPlayerFragmentHidden = false;
            mAudioPlayerFragmentView.animate().alpha(1);
        }
        mWebView.setOnTouchListener(null);
        mWebView.setOnScrollChangeListener(null);
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mWebView.setOnScrollChangeListener(mOnScrollChangedListener);
            }
            // Returning false lets the WebView handle the touch and scroll as usual.
            return false;
        }
    };
    

    private View.OnScrollChangeListener mOnScrollChangedListener = new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // A scroll that reaches this listener follows a finger-down, so it is treated as the
            // user taking over, and auto-follow stops.
            mSyncAudio.setChecked(false);

            // Scrolling down (scrollY growing) hides the player and scrolling up shows it. The
            // flag keeps a fade from restarting on every scroll step.
            if (oldScrollY < scrollY && mAudioPlayerFragmentHidden == false) {
                mAudioPlayerFragmentHidden = true;
                mAudioPlayerFragmentView.animate().alpha(0);
            } else if (scrollY < oldScrollY && mAudioPlayerFragmentHidden == true) {
                mAudioPlayerFragmentHidden = false;
                mAudioPlayerFragmentView.animate().alpha(1);
            }
        }
    };

    private class BaseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true keeps every link inside this handler instead of letting the WebView
            // navigate. Timeline links select an item and other links are ignored.
            loadURL(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // When the page from onTimeline finishes, the saved position is applied so the
            // timeline opens at the current item. Any exception from the position lookup is
            // ignored.
            if (url.equals("about:blank")) {
                try {
                    Integer[] time = PodcastStateManager.GetEpisodePosition(mEpisode);
                    syncAudio(TimeUnit.MILLISECONDS.toSeconds(time[1]));
                } catch (Exception ignored) {}
            }
        }
    }
}
