/*
 * Hosts the app's main screen: library and discover tabs in a fragment container, an audio player
 * panel, four slide-up cards (static timeline, dynamic timeline, timeline detail, episode), an
 * optional search view and an analytics event model that is flushed on a repeating five-minute
 * countdown. Cards record whether they are up in their view tag (1 up, 0 down), and onBackPressed
 * reads those tags in a fixed order to decide what a back press closes. Showing a timeline card
 * hides the action bar, and the audio player only animates while the action bar is showing, so the
 * cards and the player share that state. onCreate must look up the control fragments and create
 * the event model before configureNavigationController runs, because selecting a tab uses both.
 */
package com.landemex.vodacast.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.room.Room;

import com.landemex.vodacast.R;
import com.landemex.vodacast.fragment.AudioControlFragment;
import com.landemex.vodacast.fragment.AudioPlayerFragment;
import com.landemex.vodacast.fragment.BaseFragment;
import com.landemex.vodacast.fragment.DiscoverControlFragment;
import com.landemex.vodacast.fragment.DiscoverFragment;
import com.landemex.vodacast.fragment.EpisodeFragment;
import com.landemex.vodacast.fragment.IAudioControl;
import com.landemex.vodacast.fragment.LibraryControlFragment;
import com.landemex.vodacast.fragment.LibraryFragment;
import com.landemex.vodacast.fragment.OnboardingPagingFragment;
import com.landemex.vodacast.fragment.PodcastFragment;
import com.landemex.vodacast.fragment.SearchFragment;
import com.landemex.vodacast.fragment.TimelineDynamicDetailFragment;
import com.landemex.vodacast.fragment.TimelineDynamicFragment;
import com.landemex.vodacast.fragment.TimelineStaticFragment;
import com.landemex.vodacast.storage.ApplicationDatabase;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.adapter.IEventModel;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.image.ImageDownloader;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the fragments' interaction listeners so child fragments route tab changes, podcast
 * and episode selection through this activity.
 */
public class MainActivity extends BaseActivity
        implements OnboardingPagingFragment.OnOnboardingPagingFragmentInteractionListener
        , LibraryControlFragment.OnLibraryControlFragmentInteractionListener
        , DiscoverControlFragment.OnDiscoverControlFragmentInteractionListener
        , EpisodeFragment.OnEpisodeFragmentInteractionListener
        , SearchFragment.OnSearchFragmentInteractionListener {

    private static final int BACKGROUND = 0;
    private static final int FOREGROUND = 1;

    /**
     * A 4x5 colour matrix in Android's ColorMatrix row layout: each colour channel becomes 255
     * minus its value and alpha is kept, so a red of 100 becomes -100 + 255 = 155.
     */
    public static final float[] NEGATIVE = {
            -1.0f,     0,     0,    0, 255, // red
            0, -1.0f,     0,    0, 255, // green
            0,     0, -1.0f,    0, 255, // blue
            0,     0,     0, 1.0f, 0  // alpha
    };

    /**
     * Container of the audio player fragment; it starts invisible when there is no last played
     * podcast and episode to resume.
     */
    private View mAudioPlayer;
    private AudioPlayerFragment mAudioPlayerFragment;

    private LibraryControlFragment mLibraryControlFragment;
    private DiscoverControlFragment mDiscoverControlFragment;
    private View mNavigationView;
    /**
     * True after hideNavigationBar slid the bar down; a back press on the library or discover page
     * restores the bar before doing anything else.
     */
    private boolean mNavigationBarHidden;

    private AudioControlFragment mAudioControlFragment;

    private CardView mStaticTimelineCard;
    private TimelineStaticFragment mTimelineStaticFragment;

    private CardView mDynamicTimelineCard;
    private TimelineDynamicFragment mTimelineDynamicFragment;

    private CardView mDynamicDetailTimelineCard;
    private TimelineDynamicDetailFragment mTimelineDynamicDetailFragment;

    private CardView mEpisodeCard;
    private EpisodeFragment mEpisodeFragment;

    /**
     * Built lazily by GetApplicationDatabase and shared by every instance, since it is static.
     */
    private static ApplicationDatabase applicationDatabase;

    /**
     * 300 seconds, turned into 300000 ms when the countdown is created.
     */
    private static final long FLUSH_EVENTS_SECONDS = 60 * 5;   // 5 minutes
    /**
     * Static, so it outlives this instance; it is replaced on each restart of the countdown and
     * cleared through cancelFlushEventsCountdown, or in onDestroy when the screen is recreated.
     */
    private static CountDownTimer FlushEventsTimer = null;

    /**
     * Receives every analytics event of the screen; created in onCreate before anything that logs
     * through it.
     */
    IEventModel mEventModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must exist before startFlushEventsCountdown, which does nothing while the model is null,
        // and before configureNavigationController, whose tab selection logs a view event.
        mEventModel = new EventModelAdapter(null);
        mEventModel.eventAppStart(true);

        startFlushEventsCountdown();

        mAudioPlayer = findViewById(R.id.audio_player);
        // Both the last podcast and the last episode are needed; with either missing the player is
        // hidden with INVISIBLE, which keeps its layout space.
        boolean hasPlayable = PodcastStateManager.GetLastPodcastPlayed() != null && PodcastStateManager.GetLastEpisodePlayed() != null;
        if (!hasPlayable) mAudioPlayer.setVisibility(View.INVISIBLE);
        mLibraryControlFragment = (LibraryControlFragment) getSupportFragmentManager().findFragmentById(R.id.library_control_fragment);
        mDiscoverControlFragment = (DiscoverControlFragment) getSupportFragmentManager().findFragmentById(R.id.discover_control_fragment);

        mAudioPlayerFragment = (AudioPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.audio_player_fragment);
        if (mAudioPlayerFragment != null) {
            // Marks the player as showing from the start, so a later showAudioPlayer takes its
            // non-animating branch instead of sliding it up a second time.
            mAudioPlayerFragment.onEmbedded(false);
            mAudioPlayerFragment.onShowing();
        }

        mAudioControlFragment = (AudioControlFragment)getSupportFragmentManager().findFragmentById(R.id.audio_fragment);

        // Runs after the control fragments are found, since choosing the initial tab selects and
        // unselects them.
        configureNavigationController();
        createStaticTimelineCardView();
        createDynamicTimelineCardView();
        createDynamicTimelineDetailCardView();
        createEpisodeCardView();
    }

    /**
     * Calls onFinish by hand after cancelling so one last flush is posted; called while finishing,
     * that runnable passes true to flush and does not restart the countdown.
     */
    private void cancelFlushEventsCountdown() {
        if (FlushEventsTimer != null) {
            FlushEventsTimer.cancel();
            FlushEventsTimer.onFinish();
            FlushEventsTimer = null;
        }
    }

    /**
     * Each countdown runs five minutes with an empty tick, and its finish flushes the events and
     * starts the next one, so flushes repeat every five minutes until the activity is finishing.
     */
    final void startFlushEventsCountdown() {
        if (mEventModel != null) {
            FlushEventsTimer = new CountDownTimer(FLUSH_EVENTS_SECONDS * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {}
                @Override
                public void onFinish() {
                    // Posting to the main looper keeps both the flush and the restart on the main
                    // thread, where isFinishing is read.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (mEventModel != null)
                            mEventModel.flush(MainActivity.this.isFinishing());
                        if (!MainActivity.this.isFinishing())
                            startFlushEventsCountdown();
                    });
                }
            };
            FlushEventsTimer.start();
        }
    }

    public void showAudioPlayer() {
        // Ignored while a show or hide animation is running; the animating flag is cleared 500 ms
        // after it was set.
        if (! mAudioPlayerFragment.isAnimating()) {
            if (! mAudioPlayerFragment.isShowing()) {

                ActionBar actionBar = getSupportActionBar();
                // A hidden action bar means a timeline card is up, and then the player is not
                // moved.
                if (actionBar != null && actionBar.isShowing()) {

                    mAudioPlayerFragment.onAnimating(true);
                    mAudioPlayer.clearAnimation();

                    mAudioPlayer.setVisibility(View.VISIBLE);
                    mAudioPlayer.animate().scaleX(1.0f);
                    mAudioPlayer.animate().scaleY(1.0f);
                    mAudioPlayer.animate().alpha(1.0f);
                    // Moves up by its height minus 5 px, the reverse of hideAudioPlayer's move;
                    // for a 200 px player that is 195 px up.
                    mAudioPlayer.animate().yBy((-mAudioPlayer.getHeight() + 5.0f));

                    mAudioPlayerFragment.onShowing();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAudioPlayerFragment.onAnimating(false);
                        }
                    }, 500);
                }
            } else {
                // Marked showing at start even when it was made invisible for want of a playable
                // episode.
                mAudioPlayer.setVisibility(View.VISIBLE);
                mAudioPlayerFragment.onShowing();
            }
        }
    }

    /**
     * Only acts when the player is showing and no animation runs, and like showAudioPlayer only
     * while the action bar is showing.
     */
    public void hideAudioPlayer() {
        if (! mAudioPlayerFragment.isAnimating() && mAudioPlayerFragment.isShowing()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {

                mAudioPlayerFragment.onAnimating(true);
                mAudioPlayer.clearAnimation();

                // With something playable the player shrinks to 10% and stays visible; without, it
                // scales to 0, fades out and is made invisible.
                boolean hasPlayable = PodcastStateManager.GetLastPodcastPlayed() != null && PodcastStateManager.GetLastEpisodePlayed() != null;
                mAudioPlayer.animate().scaleX(hasPlayable ? 0.1f : 0.0f);
                mAudioPlayer.animate().scaleY(hasPlayable ? 0.1f : 0.0f);
                if (! hasPlayable)
                    mAudioPlayer.animate().alpha(0.0f);
                // Moves down by height minus 5 px, e.g. 195 px for a 200 px player, which
                // showAudioPlayer later reverses.
                mAudioPlayer.animate().yBy((mAudioPlayer.getHeight() - 5.0f));

                if (! hasPlayable)
                    mAudioPlayer.setVisibility(View.INVISIBLE);
                mAudioPlayerFragment.onHidden();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAudioPlayerFragment.onAnimating(false);
                    }
                }, 500);
            }
        }
    }

    private void configureNavigationController() {

        mNavigationView = findViewById(R.id.nav_view);

        // The launching intent must carry extras with "selected_item_id"; an id matching neither
        // tab leaves the container empty.
        int selectedId = getIntent().getExtras().getInt("selected_item_id");

        if (selectedId == R.id.navigation_library) {
            onLibraryControlFragmentInteraction();
        } else if (selectedId == R.id.navigation_discover) {
            onDiscoverControlFragmentInteraction();
        }

        // Tapping the bottom app bar brings the player back up.
        findViewById(R.id.bottom_app_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioPlayer();
            }
        });
    }

    /**
     * Does nothing if the fragment already reports showing; otherwise slides the card to the top
     * and hides the action bar, which also keeps the player from animating underneath it.
     */
    public void showStaticTimelineCard() {
        if (! mTimelineStaticFragment.isShowing()) {
            mStaticTimelineCard.setVisibility(View.VISIBLE);
            mStaticTimelineCard.animate().y(0);
            // Tag 1 is what onBackPressed checks to close this card first.
            mStaticTimelineCard.setTag(1);
            mTimelineStaticFragment.onShowing();
            hideActionBar();
        }
    }

    public void hideStaticTimelineCard() {
        hideStaticTimelineCard(true);
    }

    /**
     * Slides the card down by its own height and marks it down; showActionBar is false when the
     * card is being swapped for the dynamic one, so the action bar stays hidden.
     */
    private void hideStaticTimelineCard(boolean showActionBar) {
        if (mTimelineStaticFragment.isShowing()) {
            mStaticTimelineCard.animate().y(mStaticTimelineCard.getHeight());
            mStaticTimelineCard.setTag(0);
            mTimelineStaticFragment.onHidden();
            if (showActionBar)
                showActionBar();
        }
    }

    /**
     * The card starts invisible and tagged down; 500 ms later the delayed hide moves it below the
     * screen if its fragment reports showing, and showStaticTimelineCard makes it visible again.
     */
    private void createStaticTimelineCardView() {

        mStaticTimelineCard = findViewById(R.id.static_timeline_card);
        mStaticTimelineCard.setTag(0);

        mTimelineStaticFragment = (TimelineStaticFragment)getSupportFragmentManager().findFragmentById(R.id.timeline_static_fragment);
        mStaticTimelineCard.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideStaticTimelineCard();
            }
        }, 500);
    }

    /**
     * Hands the timeline and chapters to the dynamic fragment; if the static card is up, the
     * dynamic card is shown first and the static one hidden without restoring the action bar.
     */
    public void setTimeline(String timeline, JSONArray chapters) {
        if (mTimelineDynamicFragment != null) {
            mTimelineDynamicFragment.onTimeline(timeline, chapters);
            if (mTimelineStaticFragment.isShowing()) {
                showDynamicTimelineCard();
                hideStaticTimelineCard(false);
            }
        }
    }

    public void showDynamicTimelineCard() {
        // Same steps as the static card, with the dynamic card's fragment and tag.
        if (! mTimelineDynamicFragment.isShowing()) {
            mDynamicTimelineCard.setVisibility(View.VISIBLE);
            mDynamicTimelineCard.animate().y(0);
            mDynamicTimelineCard.setTag(1);
            mTimelineDynamicFragment.onShowing();
            hideActionBar();
        }
    }

    public void hideDynamicTimelineCard() {
        hideDynamicTimelineCard(true);
    }

    /**
     * Same as the static hide; showActionBar false keeps the bar hidden when another card takes
     * over.
     */
    private void hideDynamicTimelineCard(boolean showActionBar) {
        if (mTimelineDynamicFragment.isShowing()) {
            mDynamicTimelineCard.animate().y(mDynamicTimelineCard.getHeight());
            mDynamicTimelineCard.setTag(0);
            mTimelineDynamicFragment.onHidden();
            if (showActionBar)
                showActionBar();
        }
    }

    /**
     * Starts invisible and tagged down, with the same delayed hide as the static card.
     */
    private void createDynamicTimelineCardView() {

        mDynamicTimelineCard = findViewById(R.id.dynamic_timeline_card);
        mDynamicTimelineCard.setTag(0);

        mTimelineDynamicFragment = (TimelineDynamicFragment)(getSupportFragmentManager().findFragmentById(R.id.timeline_dynamic_fragment));
        mDynamicTimelineCard.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideDynamicTimelineCard();
            }
        }, 500);
    }

    /**
     * Loads one timeline item into the detail fragment and slides its card up over the dynamic
     * timeline.
     */
    public void setTimelineItem(JSONObject item) {
        if (mTimelineDynamicDetailFragment != null) {
            mTimelineDynamicDetailFragment.onTimelineItem(item);
            showDynamicDetailTimelineCard();
        }
    }

    /**
     * Unlike the timeline cards, the detail card leaves the action bar alone, since it opens over
     * a card that already hid it.
     */
    public void showDynamicDetailTimelineCard() {
        if (! mTimelineDynamicDetailFragment.isShowing()) {
            mDynamicDetailTimelineCard.setVisibility(View.VISIBLE);
            mDynamicDetailTimelineCard.animate().y(0);
            mDynamicDetailTimelineCard.setTag(1);
            mTimelineDynamicDetailFragment.onShowing();
        }
    }

    private void hideDynamicDetailTimelineCard() {
        if (mTimelineDynamicDetailFragment.isShowing()) {
            mDynamicDetailTimelineCard.animate().y(mDynamicDetailTimelineCard.getHeight());
            mDynamicDetailTimelineCard.setTag(0);
            mTimelineDynamicDetailFragment.onHidden();
        }
    }

    /**
     * Starts invisible and tagged down, with the same 500 ms delayed hide as the other cards.
     */
    private void createDynamicTimelineDetailCardView() {

        mDynamicDetailTimelineCard = findViewById(R.id.dynamic_timeline_detail_card);
        mDynamicDetailTimelineCard.setTag(0);

        mTimelineDynamicDetailFragment = (TimelineDynamicDetailFragment)(getSupportFragmentManager().findFragmentById(R.id.timeline_dynamic_detail_fragment));
        mDynamicDetailTimelineCard.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideDynamicDetailTimelineCard();
            }
        }, 500);
    }


    /**
     * From the episode fragment this only acts while the episode card is up; the card is hidden
     * and the timeline waits 750 ms so its slide down runs first, while other callers get a delay
     * of 0.
     */
    public void showTimeline(BaseFragment baseFragment) {
        if (baseFragment instanceof EpisodeFragment) {
            if ((int)mEpisodeCard.getTag() != 1) return;
            hideEpisodeCard();
        }
        long delay = (baseFragment instanceof EpisodeFragment) ? 750 : 0;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAudioPlayerFragment.initializeInteractionHandler();

                // A timeline known to the audio control opens the dynamic card, otherwise the
                // static one.
                if (mAudioControlFragment.hasTimeline())
                    showDynamicTimelineCard();
                else
                    showStaticTimelineCard();
            }
        }, delay);
    }

    private void showEpisodeCard() {
        mEpisodeCard.setVisibility(View.VISIBLE);
        mEpisodeCard.animate().y(0);
        mEpisodeCard.setTag(1);
    }

    private void hideEpisodeCard() {
        // Moves the card below by its own height plus the bottom navigation height in pixels, so
        // it also clears the navigation bar, e.g. 600 + 168 = 768 px.
        mEpisodeCard.animate().y(mEpisodeCard.getHeight() + getResources().getDimension(R.dimen.bottom_navigation_view_height));
        mEpisodeCard.setTag(0);
    }

    private void createEpisodeCardView() {
        mEpisodeCard = findViewById(R.id.episode_card);
        mEpisodeCard.setTag(0);
        // Tapping the card closes it and tells the page beneath that it is on top again.
        mEpisodeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEpisodeCard();
                fragmentOnTop();
            }
        });
        mEpisodeFragment = (EpisodeFragment)getSupportFragmentManager().findFragmentById(R.id.episode_fragment);

        mEpisodeCard.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideEpisodeCard();
            }
        }, 500);
    }

    /**
     * Tells the fragment in the container, 250 ms later, that it is on top again; nothing happens
     * when the container is empty.
     */
    private void fragmentOnTop() {
        BaseFragment currentFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentFragment.onTop();
                }
            }, 250);
        }
    }

    /**
     * Closes, in order: the static timeline card, the detail card, the dynamic timeline card, the
     * episode card, then lets the page handle back, then restores the navigation bar, and only
     * then pops the back stack.
     */
    @Override
    public void onBackPressed() {

        if ((int)mStaticTimelineCard.getTag() == 1) {
            // The player's showing flag is set again so it counts as showing once the timeline
            // card is down.
            mAudioPlayerFragment.onShowing();
            hideStaticTimelineCard();
            fragmentOnTop();
            return;
        }

        // Checked before the dynamic card because the detail card lies above it.
        if ((int)mDynamicDetailTimelineCard.getTag() == 1) {
            hideDynamicDetailTimelineCard();
            fragmentOnTop();
            return;
        }

        if ((int)mDynamicTimelineCard.getTag() == 1) {
            mAudioPlayerFragment.onShowing();
            hideDynamicTimelineCard();
            fragmentOnTop();
            return;
        }

        if ((int)mEpisodeCard.getTag() == 1) {
            hideEpisodeCard();
            fragmentOnTop();
            return;
        }

        BaseFragment currentFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A fragment returning true has handled the press itself; an empty container does nothing.
        if (currentFragment == null || currentFragment.onBackPressed()) return;

        if ((currentFragment instanceof LibraryFragment || currentFragment instanceof DiscoverFragment) && mNavigationBarHidden) {
            showNavigationBar();
        } else {
            super.onBackPressed();
            // An empty back stack after the pop finishes the activity; otherwise the new top page
            // gets onTop.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 0) this.finish();
            else fragmentOnTop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mEventModel != null) mEventModel.eventAppStartFocus(true);

        BaseFragment currentFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The search view is shown again only while the discover page is current; onStop hides it
        // whatever the page.
        if (currentFragment instanceof DiscoverFragment)
            showSearchView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while finishing, because onDestroy sends stop focus together with app stop.
        if (! isFinishing() && mEventModel != null) mEventModel.eventAppStopFocus(true);
        hideSearchView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // Any failure during the final events or cache trimming is swallowed so destruction
            // still completes.
            try {
                if (mEventModel != null) {
                    mEventModel.eventAppStopFocus(true);
                    mEventModel.eventAppStop(true);
                    // Triggers the last flush of the events sent just before.
                    cancelFlushEventsCountdown();
                }
                // 604800000 ms is 7 × 24 × 3600 × 1000.
                ImageDownloader.trimPrivateCache(this, 604800000);      // 7 days
                ImageDownloader.trimSharedCache(this, 86400000);        // 1 day
            } catch (Exception ignored) { }
        }
        // The search timer's thread would otherwise outlive this instance.
        if (mSearchTimer != null) {
            mSearchTimer.cancel();
            mSearchTimer = null;
        }
        if (! isFinishing() && FlushEventsTimer != null) {
            // Recreated, e.g. on rotation: the new instance starts its own countdown, so this
            // one's is stopped without the last flush that would restart it here.
            FlushEventsTimer.cancel();
            FlushEventsTimer = null;
        }
    }

    public IAudioControl getAudioControl() {
        return mAudioControlFragment;
    }

    public static ApplicationDatabase GetApplicationDatabase() {
        if (applicationDatabase == null) {
            // Built on the first call and reused after, from the context held by Preferences
            // rather than this activity; main-thread queries are allowed so callers may query on
            // the UI thread.
            applicationDatabase = Room.databaseBuilder(Preferences.GetContext(),
                ApplicationDatabase.class, ApplicationDatabase.APPLICATION_DATABASE_NAME)
                .allowMainThreadQueries()
                .build();
        }
        return applicationDatabase;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (super.onOptionsItemSelected(item)) return true;

        // The home arrow goes through the same back logic as the system back button.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                break;
        }

        return false;
    }

    public void setActionBar(CharSequence title) {
        setActionBar(title, null);
    }

    public void setActionBar(CharSequence title, CharSequence back) {
        setActionBar(title, back, null);
    }

    public void setActionBar(CharSequence title, CharSequence back, Runnable backCallback) {
        setActionBar(title, back, backCallback, null, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setActionBar(CharSequence title, CharSequence back, Runnable backCallback, CharSequence settings, Runnable settingsCallback) {

        ActionBar actionBar = configureActionBar();
        if (actionBar != null) {

            TextView titleView = actionBar.getCustomView().findViewById(R.id.title);
            titleView.setText(title);

            // re-select after a delay so a long title starts scrolling
            titleView.setSelected(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.setSelected(true);
                }
            }, 3000);

            TextView backView = actionBar.getCustomView().findViewById(R.id.back);
            if (back != null) {
                backView.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorDarkBlue));
                backView.setTypeface(backView.getTypeface(), Typeface.BOLD);
                backView.setText(back);
                backView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // The back listener removes itself on the first press, so one touch
                            // triggers a single back action; the settings listener stays.
                            backView.setOnTouchListener(null);
                            if (backCallback != null)
                                backCallback.run();
                            else
                                MainActivity.this.onBackPressed();
                        }
                        // Returning true consumes every touch on the view, not just the press.
                        return true;
                    }
                });
                backView.setVisibility(View.VISIBLE);
            } else {
                backView.setText("");
                backView.setVisibility(View.GONE);
            }

            TextView optionsView = actionBar.getCustomView().findViewById(R.id.settings);
            optionsView.setTypeface(GetVodacastAppTypeface());
            if (settings != null) {
                optionsView.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorDarkBlue));
                optionsView.setText(settings);
                optionsView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (settingsCallback != null)
                                settingsCallback.run();
                            else
                                MainActivity.this.onBackPressed();
                        }
                        return true;
                    }
                });
                optionsView.setVisibility(View.VISIBLE);
            } else {
                optionsView.setText("");
                optionsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates a fresh custom view with the app name as title and a transparent background each
     * time; returns null when there is no action bar.
     */
    private ActionBar configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar);
            ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(getResources().getString(R.string.app_name));
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return actionBar;
    }

    private void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Show and hide act only when the state would change.
        if (actionBar != null && ! actionBar.isShowing()) {
            actionBar.show();
        }
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.hide();
        }
    }

    /**
     * The caller's listener, which gets each debounced query through onQueryTextChange, submits
     * included.
     */
    private SearchView.OnQueryTextListener mSearchViewQueryTextListener;
    private SearchView mSearchView;
    private Timer mSearchTimer;
    /**
     * Last trimmed query scheduled; a new query equal to it is dropped, and null lets the next one
     * through.
     */
    private String mSearchQuery;

    /**
     * The caller's listener never gets submit calls; both typing and submit go through
     * scheduleSearch.
     */
    public void setSearchView(SearchView searchView, boolean iconifiedByDefault, String hint, SearchView.OnQueryTextListener searchViewQueryTextListener) {

        mSearchView = searchView;
        mSearchView.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getComponentName()));

        mSearchView.setIconifiedByDefault(iconifiedByDefault);
        mSearchView.setQueryHint((hint == null) ? mSearchView.getQueryHint() : hint);

        mSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                scheduleSearch(query, false);
                // Returning false leaves the default change handling in place, while submit
                // returns true to consume the event.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                hideSoftKeyboard();
                if (iconifiedByDefault) {
                    searchView.onActionViewCollapsed();
                    searchView.setQuery("", false);
                }

                // Cleared so a submit runs even when it equals the query already scheduled while
                // typing.
                mSearchQuery = null;
                scheduleSearch(query, true);
                return true;
            }
        });

        mSearchViewQueryTextListener = searchViewQueryTextListener;
    }

    // debounces typing; a submit or an empty query fires at once
    private void scheduleSearch(String query, boolean immediately) {
        // The query must not be null; typing "jazz " after "jazz" trims to the same text and
        // schedules nothing.
        if (mSearchQuery != null && mSearchQuery.equals(query.trim())) return;
        if (mSearchTimer != null) {
            mSearchTimer.cancel();
            mSearchTimer = null;
        }
        mSearchQuery = query.trim();
        // Typing "jazz" quickly cancels each pending timer, and 500 ms after the last key the
        // listener gets "jazz" once.
        mSearchTimer = new Timer();
        mSearchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Reads mSearchQuery when it runs on the UI thread, so it sees the latest
                        // scheduled text.
                        mSearchViewQueryTextListener.onQueryTextChange(mSearchQuery);
                    }});}}, (immediately || mSearchQuery.length() == 0) ? 0 : 500);
    }

    public void showSearchView() {
        if (mSearchView != null)
            mSearchView.setVisibility(View.VISIBLE);
    }

    public void hideSearchView() {
        if (mSearchView != null)
            mSearchView.setVisibility(View.GONE);
    }

    public void showNavigationBar() {
        if (mNavigationBarHidden) {
            mNavigationBarHidden = false;
            // Moves the navigation view's y to 0 when shown and to its own height when hidden; the
            // flag keeps repeated calls from animating again.
            mNavigationView.animate().y(0);
        }
    }

    public void hideNavigationBar() {
        if (! mNavigationBarHidden) {
            mNavigationBarHidden = true;
            mNavigationView.animate().y(mNavigationView.getHeight());
        }
    }

    @Override
    public void onOnboardingPagingFragmentInteraction() {
        addToFragmentBackStack(new OnboardingPagingFragment(), new Bundle(), true);
    }

    public String getSource() {
        // Library title while the library control is selected, otherwise the discover title.
        return mLibraryControlFragment.isSelected() ? getResources().getText(R.string.title_library).toString() : getResources().getText(R.string.title_discover).toString();
    }

    @Override
    public void onLibraryControlFragmentInteraction() {
        // Clearing first makes the library page the only entry on the back stack.
        clearFragmentBackStack();
        mLibraryControlFragment.selected();
        mDiscoverControlFragment.unSelected();
        addToFragmentBackStack(new LibraryFragment(), new Bundle(), true);

        mEventModel.eventLibraryView();
    }

    @Override
    public void onDiscoverControlFragmentInteraction() {
        // Same as the library tab: clear the stack, swap the selection, add the root page and log
        // the view.
        clearFragmentBackStack();
        mDiscoverControlFragment.selected();
        mLibraryControlFragment.unSelected();
        addToFragmentBackStack(new DiscoverFragment(), new Bundle(), true);

        mEventModel.eventDiscoverView();
    }

    @Override
    public void onEpisodeFragmentPodcastInteraction(JSONObject podcast, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("podcast", podcast.toString());
        bundle.putString("source", source);
        BaseFragment currentFragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (! (currentFragment instanceof DiscoverFragment)) {
            // Unless the current page is discover, back is sent to it until it has nothing left to
            // handle; a null page is not allowed here.
            while (currentFragment.onBackPressed()) {
                // keep going back inside the fragment until it has nothing left to handle
            }
        }
        if ((int) mEpisodeCard.getTag() == 1)
            hideEpisodeCard();
        // A current podcast page is popped first and the new one added 250 ms later, so it
        // replaces the old page instead of stacking on it.
        long delay = (currentFragment instanceof PodcastFragment) ? 250 : 0;
        if (currentFragment instanceof PodcastFragment)
            onBackPressed();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.addToFragmentBackStack(new PodcastFragment(), bundle, true);
            }
        }, delay);
    }

    @Override
    public void onSearchFragmentPodcastInteraction(JSONObject podcast, String source) {
        hideSoftKeyboard();
        Bundle bundle = new Bundle();
        bundle.putString("podcast", podcast.toString());
        bundle.putString("source", source);
        // Opens the podcast page on top of the search results without popping anything.
        addToFragmentBackStack(new PodcastFragment(), bundle, true);
    }

    @Override
    public void onSearchFragmentEpisodeInteraction(JSONObject podcast, JSONObject episode, String source) {
        hideSoftKeyboard();
        // Episodes from a podcast page or a search result carry their podcast's key, as the catalog's do.
        try { episode.put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(podcast)); } catch (Exception ignored) { }
        // Loads the episode, then slides its card up; the card closes by a tap, a back press or
        // showTimeline.
        mEpisodeFragment.load(podcast, episode , source);
        showEpisodeCard();
    }
}
