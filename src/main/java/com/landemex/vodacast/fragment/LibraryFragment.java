/*
 * Shows the library screen as three stacked cards (bookmarks, podcasts, episodes) and two slide-up
 * edit cards. Each card records whether it is raised in a view tag holding BACKGROUND or
 * FOREGROUND. Tapping a title bar flips those tags, animates the cards' y positions and stores a
 * back runnable, which onBackPressed or the action bar later runs to undo the move. Each list is
 * fed by a ViewModel whose LiveData observer hands rows to a RecyclerView adapter and hides the
 * matching progress bar, while the refresh methods start those loads. Playback events, a local
 * broadcast and the episodes SearchView also reload or filter the episode list, and the adapter
 * reports filter results back through onEpisodesFiltered.
 */
package com.landemex.vodacast.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.adapter.BookmarksStateRecyclerViewAdapter;
import com.landemex.vodacast.adapter.EpisodesStateRecyclerViewAdapter;
import com.landemex.vodacast.adapter.PodcastsStateRecyclerViewAdapter;
import com.landemex.vodacast.service.FirebaseMessagingServiceImpl;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.view.model.BookmarksStateViewModel;
import com.landemex.vodacast.view.model.EpisodesStateViewModel;
import com.landemex.vodacast.view.model.PodcastsStateViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Registered as the listener for audio control events, list-item taps, edit fragments and the
 * episodes SearchView, so those callbacks all land on the methods below and change the same card
 * tags and fields.
 */
public class LibraryFragment extends BaseFragment implements IAudioControlListener, IPodcastStateInteractionListener, IEpisodeStateInteractionListener, SearchView.OnQueryTextListener {
    /**
     * Values kept in each card's view tag. Every tag check casts the tag to int, so each card gets
     * one of these in its create method before any click, scroll or onTop can read it.
     */
    private static final int BACKGROUND = 0;
    private static final int FOREGROUND = 1;
    /**
     * Reloads the episode list when a local broadcast with the cloud-message action arrives. It is
     * registered in onAttach and removed in onDetach.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), FirebaseMessagingServiceImpl.ACTION_FIREBASE_CLOUD_RECEIVE_MESSAGE)) {
                LibraryFragment.this.refreshEpisodeState();
            }
        }
    };
    View mView;
    /**
     * Undo action for the currently expanded card, or null when none is expanded. It must be
     * assigned before setActionBar is called, because setActionBar passes its current value to the
     * activity.
     */
    private Runnable mActionBarBackRunnable;
    /**
     * Opens the library settings dialog. It is built once, on the first setActionBar call, and
     * reused afterwards.
     */
    private Runnable mActionBarSettingsRunnable;
    private BookmarksStateViewModel mBookmarksStateViewModel;
    private BookmarksStateRecyclerViewAdapter mBookmarksStateRecyclerViewAdapter;
    private CardView mBookmarksCard;
    private ColorStateList mBookmarksColorStateList;
    /**
     * Layout top margin of the bookmarks card. It is used only to size the offset handed to the
     * bookmarks adapter, because the bookmarks card itself is never moved.
     */
    private int mBookmarksCardTopMargin;
    private ProgressBar mBookmarksStateProgressBar;
    private View mBookmarksStateEmpty;
    /**
     * Background of the episodes card, copied onto the bookmarks or podcasts card while that card
     * is expanded.
     */
    private ColorStateList mEpisodesColorStateList;
    private PodcastsStateViewModel mPodcastsStateViewModel;
    private PodcastsStateRecyclerViewAdapter mPodcastsStateRecyclerViewAdapter;
    private CardView mPodcastEditStateCard;
    private PodcastEditStateFragment mPodcastEditStateFragment;
    private CardView mPodcastsCard;
    private ColorStateList mPodcastsColorStateList;
    private EpisodesStateViewModel mEpisodesStateViewModel;
    private EpisodesStateRecyclerViewAdapter mEpisodesStateRecyclerViewAdapter;
    private CardView mEpisodeEditStateCard;
    private EpisodeEditStateFragment mEpisodeEditStateFragment;
    /**
     * Y that the podcasts card animates back to when it collapses. It is also added to the bottom
     * navigation height to form its adapter's offset.
     */
    private int mPodcastsCardTopMargin;
    private ProgressBar mPodcastsStateProgressBar;
    private View mPodcastsStateEmpty;
    private RecyclerView mRecyclerView;
    /**
     * Resting y of the episodes card, restored when the card collapses.
     */
    private int mEpisodesCardTopMargin;
    private CardView mEpisodesCard;
    /**
     * Message shown when the expanded episodes list has no filter matches. Its text is rebuilt in
     * onEpisodesFiltered.
     */
    private TextView mEpisodesSearchEmptyText;
    /**
     * Last query handed to the adapter filter. It is cleared when the episodes card collapses and
     * compared with each new query to set mKeepScrollPosition.
     */
    private String mFilterText;
    /**
     * Stays null until the first episode list arrives, because it is only looked up inside the
     * observer. The filter callbacks check for null before using it.
     */
    private ProgressBar mEpisodesStateProgressBar;
    private View mEpisodesStateEmpty;
    /**
     * True when a filter run repeats the current query, which happens when new rows arrive while
     * the card is expanded. onEpisodesFiltered then leaves the scroll position alone instead of
     * jumping to the top.
     */
    private boolean mKeepScrollPosition;
    /**
     * Null when the activity has no audio control. Both listener registration and removal check
     * for that case.
     */
    private IAudioControl mAudioControl;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation because it needs only the activity and resources. The back
        // runnable is still null here, so no side label or back action is shown.
        this.setActionBar();

        mView = inflater.inflate(R.layout.fragment_library, container, false);
        // Must come before createEpisodesCardView, which passes mAudioControl to the episodes
        // ViewModel.
        this.startListeningToAudioControl();
        // The bookmarks and podcasts click handlers refer to cards created after them. They only
        // run on taps, after onCreateView has built every card.
        this.createBookmarksCardView();

        this.createPodcastsCardView();
        this.createPodcastEditStateCardView();

        this.createEpisodesCardView();

        this.createEpisodeEditStateCardView();


        ((MainActivity) requireActivity()).hideSearchView();
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The edit cards stay invisible until an item is loaded into one of them, so they never
        // flash at their layout position.
        this.mPodcastEditStateCard.setVisibility(View.INVISIBLE);
        this.mEpisodeEditStateCard.setVisibility(View.INVISIBLE);
        // Start the edit state cards off the screen
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after a 250 ms delay so getHeight reads a laid-out height. Before layout a
                // view reports zero and the card would not move off screen. Each card moves to a y
                // equal to its own height and is tagged BACKGROUND.
                hidePodcastEditStateCard();
                hideEpisodeEditStateCard();
            }
        }, 250);
    }

    @Override
    public void onTop() {
        // Restores the action bar and reloads the lists for whichever tag reads FOREGROUND,
        // checking bookmarks, then podcasts, then episodes. While the episodes card is expanded
        // its own tag is BACKGROUND and the podcasts tag is FOREGROUND, so that case takes the
        // second branch and keeps the Done label.
        if ((int) LibraryFragment.this.mBookmarksCard.getTag() == FOREGROUND) {
            setActionBar("⟨ Done");
            this.refreshBookmarkState();
            this.refreshPodcastState();
            this.refreshEpisodeState();
        } else if ((int) LibraryFragment.this.mPodcastsCard.getTag() == FOREGROUND) {
            setActionBar("⟨ Done");
            this.refreshBookmarkState();
            this.refreshPodcastState();
            this.refreshEpisodeState();
        } else if ((int) LibraryFragment.this.mEpisodesCard.getTag() == FOREGROUND) {
            // Resting state: no side label. Only bookmarks and episodes are reloaded here, not
            // podcasts.
            setActionBar();
            this.refreshBookmarkState();
            this.refreshEpisodeState();
        }


        // Hands the search view back to the activity with this fragment as its listener each time
        // the fragment returns to the top.
        SearchView
                searchView = mView.findViewById(R.id.episodes_search);
        ((MainActivity) requireActivity()).setSearchView(searchView, false, "Search", this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends audio callbacks together with the view, because those callbacks touch views that
        // are now gone.
        this.stopListeningToAudioControl();
        ((MainActivity) requireActivity()).showNavigationBar();
    }


    private void createBookmarksCardView() {
        /// Bookmarks Card View
        mBookmarksCard = mView.findViewById(R.id.bookmarks_card);
        // Starts collapsed. Only its own title bar click raises it.
        mBookmarksCard.setTag(BACKGROUND);

        // The colors are the reverse of the podcasts card's choice, so the two stacked cards
        // always differ.
        if (Preferences.DarkModeEnabled()) {
            mBookmarksCard.setCardBackgroundColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        } else {
            mBookmarksCard.setCardBackgroundColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorDarkBlue));
        }

        // Saved so the collapse branch can restore it after the card has worn the episodes color
        // while expanded.
        mBookmarksColorStateList = mBookmarksCard.getCardBackgroundColor();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mBookmarksCard.getLayoutParams();
        // Read from the layout params before any animation changes the card's position.
        mBookmarksCardTopMargin = params.topMargin;


        /// Bookmarks Card View - Title Bar
        LinearLayout bookmarksTitleBar = mBookmarksCard.findViewById(R.id.bookmarks_title_bar);
        bookmarksTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expand branch: the bookmarks card becomes the only FOREGROUND card and takes the
                // episodes color. The other two cards each move to a y equal to their own height,
                // leaving the bookmarks card where it sits.
                if ((int) mBookmarksCard.getTag() == BACKGROUND) {
                    ((MainActivity) requireActivity()).showNavigationBar();

                    mBookmarksCard.setTag(FOREGROUND);
                    mPodcastsCard.setTag(BACKGROUND);
                    mEpisodesCard.setTag(BACKGROUND);

                    mBookmarksCard.setCardBackgroundColor(mEpisodesColorStateList);
                    mPodcastsCard.animate().y(mPodcastsCard.getHeight());
                    mEpisodesCard.animate().y(mEpisodesCard.getHeight());


                    // Back action: performClick re-enters this listener while the tag is
                    // FOREGROUND, so the collapse branch runs, and the runnable then clears
                    // itself.
                    mActionBarBackRunnable = new Runnable() {
                        @Override
                        public void run() {
                            bookmarksTitleBar.performClick();
                            setActionBar();
                            mActionBarBackRunnable = null;
                        }
                    };

                    // Called after the runnable is assigned so the activity receives it together
                    // with the Done label.
                    setActionBar("⟨ Done");
                } else {
                    // Collapse branch: the episodes card returns to FOREGROUND, which is its
                    // resting state, and both cards slide back to their saved margins.
                    mBookmarksCard.setTag(BACKGROUND);
                    mPodcastsCard.setTag(BACKGROUND);
                    mEpisodesCard.setTag(FOREGROUND);

                    mPodcastsCard.animate().y(mPodcastsCardTopMargin);
                    mEpisodesCard.animate().y(mEpisodesCardTopMargin);
                    // Restores the saved color 300 ms later rather than at once, while the other
                    // cards slide back over it.
                    mEpisodesCard.postOnAnimationDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBookmarksCard.setCardBackgroundColor(mBookmarksColorStateList);
                        }
                    }, 300);

                    // Cleared before setActionBar so the action bar loses its back action.
                    mActionBarBackRunnable = null;

                    setActionBar();
                }
            }
        });

        TextView titleIcon = bookmarksTitleBar.findViewById(R.id.bookmarks_title_bar_icon);
        titleIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        titleIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_selected));

        TextView titleText = bookmarksTitleBar.findViewById(R.id.bookmarks_title_bar_text);
        titleText.setText(getResources().getText(R.string.bookmarks_title_bar));


        /// Bookmarks Card View - State
        mBookmarksStateRecyclerViewAdapter = new BookmarksStateRecyclerViewAdapter(this, this, mBookmarksCardTopMargin + (int) getResources().getDimension(R.dimen.bottom_navigation_view_height));

        RecyclerView stateList = mBookmarksCard.findViewById(R.id.bookmarks_state_list);
        stateList.setLayoutManager(new LinearLayoutManager(Preferences.GetContext()));
        stateList.setAdapter(mBookmarksStateRecyclerViewAdapter);
        stateList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
                // Only while this card is expanded: scrolling down (dy > 0) hides the navigation
                // bar, scrolling up shows it, and dy of 0 changes nothing.
                if ((int) mBookmarksCard.getTag() == FOREGROUND) {
                    if (dy > 0) {
                        ((MainActivity) requireActivity()).hideNavigationBar();
                    } else if (dy < 0) {
                        ((MainActivity) requireActivity()).showNavigationBar();
                    }
                }
            }
        });

        // Scoped to this fragment, so the ViewModel and its LiveData outlive view recreation.
        this.mBookmarksStateViewModel = ViewModelProviders.of(this).get(BookmarksStateViewModel.class);
        this.mBookmarksStateViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<List<JSONObject>>() {
            @Override
            public void onChanged(List<JSONObject> list) {
                // Every delivery hides the progress bar. The empty view is only ever shown here,
                // because refreshBookmarkState hides it again before each load.
                mBookmarksStateRecyclerViewAdapter.setItems(list);
                mBookmarksStateProgressBar.setVisibility(View.GONE);
                if (list.size() == 0)
                    mBookmarksStateEmpty.setVisibility(View.VISIBLE);
            }
        });
        // Both views must be found before the refreshBookmarkState call at the end of this method,
        // which changes their visibility.
        this.mBookmarksStateProgressBar = mBookmarksCard.findViewById(R.id.bookmarks_state_progress);
        this.mBookmarksStateEmpty = mBookmarksCard.findViewById(R.id.bookmarks_state_empty);

        TextView emptyText = mBookmarksCard.findViewById(R.id.bookmarks_state_empty_text);
        emptyText.setText(Preferences.GetContext().getResources().getText(R.string.bookmark_state_empty).toString());

        TextView emptyIcon = mBookmarksCard.findViewById(R.id.bookmarks_state_empty_images_icon);
        emptyIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        emptyIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_add_image));

        emptyIcon = mBookmarksCard.findViewById(R.id.bookmarks_state_empty_links_icon);
        emptyIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        emptyIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_link));

        emptyIcon = mBookmarksCard.findViewById(R.id.bookmarks_state_empty_podcasts_icon);
        emptyIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        emptyIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_podcasts));

        emptyIcon = mBookmarksCard.findViewById(R.id.bookmarks_state_empty_episodes_icon);
        emptyIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        emptyIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_episodes));

        // Starts the first bookmarks load as soon as the card is built.
        this.refreshBookmarkState();
    }

    private void createPodcastsCardView() {
        /// Podcasts Card View
        mPodcastsCard = mView.findViewById(R.id.podcasts_card);
        // Starts collapsed, like the bookmarks card.
        mPodcastsCard.setTag(BACKGROUND);

        if (Preferences.DarkModeEnabled()) {
            mPodcastsCard.setCardBackgroundColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorDarkBlue));
        } else {
            mPodcastsCard.setCardBackgroundColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        }

        // Saved for the collapse branch, which restores it 300 ms after the slide back.
        mPodcastsColorStateList = mPodcastsCard.getCardBackgroundColor();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mPodcastsCard.getLayoutParams();
        mPodcastsCardTopMargin = params.topMargin;

        /// Podcasts Card View - Title Bar
        LinearLayout podcastsTitleBar = mPodcastsCard.findViewById(R.id.podcasts_title_bar);
        podcastsTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expand branch: the podcasts card slides to y 0 and takes the episodes color, and
                // the episodes card moves down by its own height. The bookmarks tag is left
                // unchanged.
                if ((int) mPodcastsCard.getTag() == BACKGROUND) {
                    ((MainActivity) requireActivity()).showNavigationBar();

                    mPodcastsCard.setTag(FOREGROUND);
                    mEpisodesCard.setTag(BACKGROUND);

                    mPodcastsCard.setCardBackgroundColor(mEpisodesColorStateList);
                    mPodcastsCard.animate().y(0);
                    mEpisodesCard.animate().y(mEpisodesCard.getHeight());

                    // performClick re-enters this listener with the tag FOREGROUND, so the
                    // collapse branch undoes the expansion.
                    mActionBarBackRunnable = new Runnable() {
                        @Override
                        public void run() {
                            podcastsTitleBar.performClick();
                            setActionBar();
                            mActionBarBackRunnable = null;
                        }
                    };

                    setActionBar("⟨ Done");
                } else {
                    // Collapse branch: both cards return to their layout margins and the episodes
                    // card becomes FOREGROUND again.
                    mPodcastsCard.setTag(BACKGROUND);
                    mEpisodesCard.setTag(FOREGROUND);

                    mPodcastsCard.animate().y(mPodcastsCardTopMargin);
                    mEpisodesCard.animate().y(mEpisodesCardTopMargin);
                    mEpisodesCard.postOnAnimationDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPodcastsCard.setCardBackgroundColor(mPodcastsColorStateList);
                        }
                    }, 300);

                    mActionBarBackRunnable = null;

                    setActionBar();
                }
            }
        });

        TextView titleIcon = podcastsTitleBar.findViewById(R.id.podcasts_title_bar_icon);
        titleIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        titleIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_podcasts));

        TextView titleText = podcastsTitleBar.findViewById(R.id.podcasts_title_bar_text);
        titleText.setText(getResources().getText(R.string.podcasts_title_bar));

        /// Podcasts Card View - State
        mPodcastsStateRecyclerViewAdapter = new PodcastsStateRecyclerViewAdapter(this, mPodcastsCardTopMargin + (int) getResources().getDimension(R.dimen.bottom_navigation_view_height));

        RecyclerView stateList = mPodcastsCard.findViewById(R.id.podcasts_state_list);
        stateList.setLayoutManager(new LinearLayoutManager(Preferences.GetContext()));
        stateList.setAdapter(mPodcastsStateRecyclerViewAdapter);
        stateList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
                // Navigation bar follows the scroll direction only while this card is expanded.
                if ((int) mPodcastsCard.getTag() == FOREGROUND) {
                    if (dy > 0) {
                        ((MainActivity) requireActivity()).hideNavigationBar();
                    } else if (dy < 0) {
                        ((MainActivity) requireActivity()).showNavigationBar();
                    }
                }
            }
        });
        this.mPodcastsStateViewModel = ViewModelProviders.of(this).get(PodcastsStateViewModel.class);
        this.mPodcastsStateViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<List<JSONObject>>() {
            @Override
            public void onChanged(List<JSONObject> list) {
                // Rows replace the adapter contents, and an empty list reveals the empty-state
                // view that refreshPodcastState had hidden.
                mPodcastsStateRecyclerViewAdapter.setItems(list);
                mPodcastsStateProgressBar.setVisibility(View.GONE);
                if (list.size() == 0)
                    mPodcastsStateEmpty.setVisibility(View.VISIBLE);
            }
        });
        // Must exist before the refreshPodcastState call below, which sets their visibility.
        this.mPodcastsStateProgressBar = mPodcastsCard.findViewById(R.id.podcasts_state_progress);
        this.mPodcastsStateEmpty = mPodcastsCard.findViewById(R.id.podcasts_state_empty);

        TextView emptyIcon = mPodcastsCard.findViewById(R.id.podcasts_state_empty_icon);
        emptyIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        emptyIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_my_library_selected));

        TextView emptyText = mPodcastsCard.findViewById(R.id.podcasts_state_empty_text);
        emptyText.setText(Preferences.GetContext().getResources().getText(R.string.podcast_state_empty).toString());

        TextView emptySubscriptionsIcon = mPodcastsCard.findViewById(R.id.podcasts_state_empty_subscriptions_icon);
        emptySubscriptionsIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        emptySubscriptionsIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_subscribe));

        TextView emptySubscriptionsText = mPodcastsCard.findViewById(R.id.podcasts_state_empty_subscriptions_text);
        emptySubscriptionsText.setText(Preferences.GetContext().getResources().getString(R.string.podcast_state_empty_subscriptions));

        TextView emptyBookmarksIcon = mPodcastsCard.findViewById(R.id.podcasts_state_empty_bookmarks_icon);
        emptyBookmarksIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        emptyBookmarksIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_deselected));

        TextView emptyBookmarksText = mPodcastsCard.findViewById(R.id.podcasts_state_empty_bookmarks_text);
        emptyBookmarksText.setText(Preferences.GetContext().getResources().getString(R.string.podcast_state_empty_bookmarks));


        // Starts the first podcasts load once the card and its views are wired.
        this.refreshPodcastState();
    }

    private void createPodcastEditStateCardView() {
        /// Podcast Edit State Card View
        mPodcastEditStateCard = mView.findViewById(R.id.podcast_edit_state_card);
        // Tagged BACKGROUND so onBackPressed ignores the card until showPodcastEditStateCard
        // raises it.
        mPodcastEditStateCard.setTag(BACKGROUND);

        // Looked up by container id among the child fragments. The cast expects that container to
        // hold a PodcastEditStateFragment.
        mPodcastEditStateFragment = (PodcastEditStateFragment) getChildFragmentManager().findFragmentById(R.id.podcast_edit_state_fragment);
    }

    private void createEpisodesCardView() {
        /// Episodes Card View
        mEpisodesCard = mView.findViewById(R.id.episodes_card);
        // FOREGROUND is this card's resting, stacked state. Expanding it to full height sets its
        // tag to BACKGROUND.
        mEpisodesCard.setTag(FOREGROUND);

        // Captured before any other card copies it while expanded.
        mEpisodesColorStateList = mEpisodesCard.getCardBackgroundColor();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mEpisodesCard.getLayoutParams();
        mEpisodesCardTopMargin = params.topMargin;

        SearchView
                searchView = mView.findViewById(R.id.episodes_search);
        ((MainActivity) requireActivity()).setSearchView(searchView, false, "Search", this);
        // Must be found before refreshEpisodeState at the end of this method, which hides it.
        mEpisodesSearchEmptyText = mEpisodesCard.findViewById(R.id.episodes_search_empty_text);

        /// Episodes Card View - Title Bar
        LinearLayout episodesTitleBar = mEpisodesCard.findViewById(R.id.episodes_title_bar);
        episodesTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapse branch: the tag is BACKGROUND only while the card is expanded. The card
                // returns to its margin, the podcasts tag drops back and the search view is
                // hidden.
                if ((int) mEpisodesCard.getTag() == BACKGROUND) {
                    mEpisodesCard.setTag(FOREGROUND);
                    mPodcastsCard.setTag(BACKGROUND);

                    mEpisodesCard.animate().y(mEpisodesCardTopMargin);

                    mActionBarBackRunnable = null;
                    setActionBar();

                    ((MainActivity) requireActivity()).hideSearchView();
                    // Returns the list to the first row so the collapsed card shows the top of the
                    // list.
                    mRecyclerView.scrollToPosition(0);

                    mEpisodesCard.postOnAnimationDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The assignment inside the call clears mFilterText, and that same
                            // null becomes the query. The list is therefore unfiltered once the
                            // card has slid back 300 ms later.
                            searchView.setQuery(mFilterText = null, true);
                        }
                    }, 300);
                } else {
                    ((MainActivity) requireActivity()).showNavigationBar();

                    // Expand branch: the card slides to y 0 and the podcasts tag becomes
                    // FOREGROUND, which onTop relies on to keep the Done label.
                    mEpisodesCard.setTag(BACKGROUND);
                    mPodcastsCard.setTag(FOREGROUND);

                    mEpisodesCard.animate().y(0);

                    // performClick re-enters this listener with the tag BACKGROUND and takes the
                    // collapse branch, which also clears the filter.
                    mActionBarBackRunnable = new Runnable() {
                        @Override
                        public void run() {
                            episodesTitleBar.performClick();
                            setActionBar();
                            mActionBarBackRunnable = null;
                        }
                    };

                    setActionBar("⟨ Done");

                    // Search is offered only when there are rows to search.
                    if (mEpisodesStateRecyclerViewAdapter.getItemCount() > 0) {
                        ((MainActivity) requireActivity()).showSearchView();
                        mRecyclerView.scrollToPosition(0);
                    }
                }
            }
        });

        TextView titleIcon = episodesTitleBar.findViewById(R.id.episodes_title_bar_icon);
        titleIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        titleIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_episodes));

        TextView titleText = episodesTitleBar.findViewById(R.id.episodes_title_bar_text);
        titleText.setText(getResources().getText(R.string.episodes_title_bar));

        /// Episodes Card View - State
        mEpisodesStateRecyclerViewAdapter = new EpisodesStateRecyclerViewAdapter(this, mEpisodesCardTopMargin + (int) getResources().getDimension(R.dimen.bottom_navigation_view_height));

        this.mRecyclerView = mEpisodesCard.findViewById(R.id.episodes_state_list);
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(Preferences.GetContext()));
        this.mRecyclerView.setAdapter(mEpisodesStateRecyclerViewAdapter);
        // Navigation bar follows the scroll only while the card rests in its stacked FOREGROUND
        // state.
        this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
                if ((int) mEpisodesCard.getTag() == FOREGROUND) {
                    if (dy > 0) {
                        ((MainActivity) requireActivity()).hideNavigationBar();
                    } else if (dy < 0) {
                        ((MainActivity) requireActivity()).showNavigationBar();
                    }
                }
            }
        });
        this.mEpisodesStateViewModel = ViewModelProviders.of(this).get(EpisodesStateViewModel.class);
        // The current audio control is passed to the ViewModel here. It may be null if the
        // activity had none.
        this.mEpisodesStateViewModel.getItems(this.mAudioControl).observe(getViewLifecycleOwner(), new Observer<List<JSONObject>>() {
            @Override
            public void onChanged(List<JSONObject> list) {
                // Count taken before setItems replaces the rows, so a first non-empty load can be
                // told apart from a refresh.
                int itemCount = mRecyclerView.getAdapter().getItemCount();
                // The second argument is true while the card rests collapsed.
                mEpisodesStateRecyclerViewAdapter.setItems(list, (int) mEpisodesCard.getTag() == FOREGROUND);
                // While expanded, the stored query is run again over the new rows. Because the
                // query is unchanged, mKeepScrollPosition becomes true and the user's scroll
                // position survives the refresh.
                if ((int) mEpisodesCard.getTag() == BACKGROUND) {
                    onQueryTextChange(mFilterText);
                }
                // Found here, so the field stays null until the first delivery. The filter methods
                // use that null as a sign that no data has arrived yet.
                mEpisodesStateProgressBar = mEpisodesCard.findViewById(R.id.episodes_state_progress);
                mEpisodesStateProgressBar.setVisibility(View.GONE);
                if (list.size() == 0) {
                    mEpisodesStateEmpty.setVisibility(View.VISIBLE);
                } else {
                    // First non-empty load: for example, going from 0 to 12 rows hides the list,
                    // jumps to index 11, smooth-scrolls up to 0 and raises alpha by 1 so the list
                    // fades in while scrolling.
                    if (itemCount == 0) {
                        mRecyclerView.setAlpha(0);
                        mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
                        mRecyclerView.smoothScrollToPosition(0);
                        mRecyclerView.animate().alphaBy(1);
                    }
                }
            }
        });
        // Must be assigned before refreshEpisodeState below, which sets its visibility.
        mEpisodesStateEmpty = mEpisodesCard.findViewById(R.id.episodes_state_empty);

        TextView text = mEpisodesCard.findViewById(R.id.episodes_state_empty_icon);
        text.setTypeface(MainActivity.GetVodacastAppTypeface());
        text.setText(Preferences.GetContext().getResources().getString(R.string.icon_discover));

        // Initial text only. onEpisodesFiltered replaces it with the filter message on each run.
        text = mEpisodesCard.findViewById(R.id.episodes_search_empty_text);
        text.setText(Preferences.GetContext().getResources().getText(R.string.episode_state_empty).toString());

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_continue_listening_icon);
        text.setTypeface(MainActivity.GetVodacastAppTypeface());
        text.setText(Preferences.GetContext().getResources().getString(R.string.icon_continue_listening));

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_continue_listening_text);
        text.setText(Preferences.GetContext().getResources().getString(R.string.episode_state_empty_contnue_listening));

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_new_episodes_icon);
        text.setTypeface(MainActivity.GetVodacastAppTypeface());
        text.setText(Preferences.GetContext().getResources().getString(R.string.icon_new_episode));

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_new_episodes_text);
        text.setText(Preferences.GetContext().getResources().getString(R.string.episode_state_empty_new_episodes));

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_up_next_icon);
        text.setTypeface(MainActivity.GetVodacastAppTypeface());
        text.setText(Preferences.GetContext().getResources().getString(R.string.icon_add_to_queue));

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_up_next_text);
        text.setText(Preferences.GetContext().getResources().getString(R.string.episode_state_empty_up_next));

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_bookmarks_icon);
        text.setTypeface(MainActivity.GetVodacastAppTypeface());
        text.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_deselected));

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_bookmarks_text);
        text.setText(Preferences.GetContext().getResources().getString(R.string.episode_state_empty_bookmarks));

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_downloads_icon);
        text.setTypeface(MainActivity.GetVodacastAppTypeface());
        text.setText(Preferences.GetContext().getResources().getString(R.string.icon_download));

        text = mEpisodesCard.findViewById(R.id.episodes_state_empty_downloads_text);
        text.setText(Preferences.GetContext().getResources().getString(R.string.episode_state_empty_downloads));

        // Schedules the first episode load, which refreshEpisodeState delays by one second.
        this.refreshEpisodeState();
    }

    private void createEpisodeEditStateCardView() {
        /// Episode Edit State Card View
        mEpisodeEditStateCard = mView.findViewById(R.id.episode_edit_state_card);
        // Tagged BACKGROUND until showEpisodeEditStateCard raises it.
        mEpisodeEditStateCard.setTag(BACKGROUND);

        mEpisodeEditStateFragment = (EpisodeEditStateFragment) getChildFragmentManager().findFragmentById(R.id.episode_edit_state_fragment);
    }

    private void startListeningToAudioControl() {
        // Fetched from the activity when the view is created and kept so
        // stopListeningToAudioControl removes the same instance.
        this.mAudioControl = ((MainActivity) requireActivity()).getAudioControl();
        if (this.mAudioControl != null)
            this.mAudioControl.addListener(this);
    }

    private void stopListeningToAudioControl() {
        if (this.mAudioControl != null)
            this.mAudioControl.removeListener(this);
    }

    private void refreshBookmarkState() {
        // Shows the spinner and hides the empty view, then posts the load to the next turn of the
        // main looper. The observer reverses both once rows arrive.
        this.mBookmarksStateProgressBar.setVisibility(View.VISIBLE);
        this.mBookmarksStateEmpty.setVisibility(View.INVISIBLE);
        new Handler().post(() -> mBookmarksStateViewModel.get());
    }

    private void refreshPodcastState() {
        this.mPodcastsStateProgressBar.setVisibility(View.VISIBLE);
        this.mPodcastsStateEmpty.setVisibility(View.INVISIBLE);
        new Handler().post(() -> mPodcastsStateViewModel.get());
    }

    private void refreshEpisodeState() {
        // No spinner is shown here. The load runs one second later, and each call from playback
        // events, broadcasts or back presses schedules its own load.
        this.mEpisodesStateEmpty.setVisibility(View.INVISIBLE);
        this.mEpisodesSearchEmptyText.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(() -> mEpisodesStateViewModel.get(), 1000);
    }

    private void showPodcastEditStateCard() {
        // The FOREGROUND tag is what onBackPressed and onPodcastStateInteraction check to know the
        // card is up.
        mPodcastEditStateCard.animate().y(0);
        mPodcastEditStateCard.setTag(FOREGROUND);
    }

    private void hidePodcastEditStateCard() {
        // Moves the card to a y equal to its own height, which places it just below a card that
        // starts at y 0.
        mPodcastEditStateCard.animate().y(mPodcastEditStateCard.getHeight());
        mPodcastEditStateCard.setTag(BACKGROUND);
    }

    private void showEpisodeEditStateCard() {
        mEpisodeEditStateCard.animate().y(0);
        mEpisodeEditStateCard.setTag(FOREGROUND);
    }

    private void hideEpisodeEditStateCard() {
        mEpisodeEditStateCard.animate().y(mEpisodeEditStateCard.getHeight());
        mEpisodeEditStateCard.setTag(BACKGROUND);
    }

    @Override
    public boolean onBackPressed() {
        // Order of handling: an open podcast edit card, then an open episode edit card, then an
        // expanded card's back runnable, and only then the base class. Returning true marks the
        // press as consumed.
        if ((int) this.mPodcastEditStateCard.getTag() == FOREGROUND) {
            // Closing the edit card reloads the lists its edits could have changed.
            this.refreshBookmarkState();
            this.refreshPodcastState();
            this.hidePodcastEditStateCard();
            setActionBar("⟨ Done");
            return true;
        } else if ((int) this.mEpisodeEditStateCard.getTag() == FOREGROUND) {
            this.refreshBookmarkState();
            this.refreshEpisodeState();
            this.hideEpisodeEditStateCard();
            // The Done label stays while the episodes card is expanded (tag BACKGROUND) and goes
            // away in its resting state.
            if ((int) this.mEpisodesCard.getTag() == BACKGROUND) {
                setActionBar("⟨ Done");
            } else {
                setActionBar();
            }
            return true;
        } else if (this.mActionBarBackRunnable != null) {
            // The runnable collapses the card and clears itself, so a second press falls through
            // to the base class.
            mActionBarBackRunnable.run();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    private void setActionBar() {
        setActionBar(null);
    }

    private void setActionBar(CharSequence side) {
        // Built once and reused, so each setActionBar call passes the same settings action.
        if (mActionBarSettingsRunnable == null) {
            mActionBarSettingsRunnable = new Runnable() {
                @Override
                public void run() {
                    // getFragmentManager is null when the fragment is detached, and the dialog is
                    // skipped in that case.
                    if (getFragmentManager() != null) {
                        LibrarySettingsFragment fragment = new LibrarySettingsFragment();
                        fragment.show(getFragmentManager(), "library_settings_dialog");
                    }
                }
            };
        }

        ((MainActivity) requireActivity()).setActionBar(getResources().getText(R.string.title_library), side, mActionBarBackRunnable, Preferences.GetContext().getResources().getString(R.string.icon_settings), mActionBarSettingsRunnable);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.registerBroadcastReceivers();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.unregisterBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        // Unregisters first so a second onAttach cannot register the same receiver twice.
        this.unregisterBroadcastReceivers();

        IntentFilter filter = new IntentFilter();
        filter.addAction(FirebaseMessagingServiceImpl.ACTION_FIREBASE_CLOUD_RECEIVE_MESSAGE);
        LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(this.broadcastReceiver, filter);
    }

    private void unregisterBroadcastReceivers() {
        // Any exception from unregistering is swallowed, so this can run before the receiver was
        // ever registered.
        try {
            LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(this.broadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Position ticks are ignored. Only playback starting and stopping reload the episode list.
     */
    @Override
    public void onPodcastPosition(int duration, int position) {

    }

    @Override
    public void onPodcastPlaying(JSONObject podcast, JSONObject episode) {
        // Reloads the episodes so the list reflects the episode now playing.
        refreshEpisodeState();
    }

    @Override
    public void onPodcastStopped() {
        refreshEpisodeState();
    }

    @Override
    public void onPodcastStateInteraction(JSONObject podcast) {
        // An open edit card is closed first through onBackPressed, which also reloads bookmarks
        // and podcasts, before the activity opens the podcast.
        if ((int) this.mPodcastEditStateCard.getTag() == FOREGROUND) {
            this.onBackPressed();
        }

        ((MainActivity) requireActivity()).onSearchFragmentPodcastInteraction(podcast, Preferences.GetContext().getResources().getText(R.string.title_library).toString());
        ((MainActivity) requireActivity()).showNavigationBar();
    }

    @Override
    public void onPodcastsStateInteraction(JSONObject podcast) {
        // The edit fragment receives the podcast, the bottom navigation height and this fragment
        // as its listener. The card is then made visible and slid up to y 0.
        this.mPodcastEditStateFragment.load(podcast, (int) getResources().getDimension(R.dimen.bottom_navigation_view_height), this);
        mPodcastEditStateCard.setVisibility(View.VISIBLE);
        this.showPodcastEditStateCard();
        ((MainActivity) requireActivity()).showNavigationBar();
    }

    @Override
    public void onEpisodeStateInteraction(JSONObject episode) {
        if ((int) this.mEpisodeEditStateCard.getTag() == FOREGROUND) {
            this.onBackPressed();
        }

        // The podcast is found in the cache by the text stored under the episode's podcast key,
        // then passed with the episode and the library title to the activity.
        JSONObject podcast = PodcastStateManager.GetCachedPodcast(General.GetText(episode, PodcastAdapter.EPISODE_PODCAST_KEY));
        ((MainActivity) requireActivity()).onSearchFragmentEpisodeInteraction(podcast, episode, Preferences.GetContext().getResources().getText(R.string.title_library).toString());
    }

    @Override
    public void onEpisodesStateInteraction(JSONObject episode) {
        // Same flow as the podcast edit card, except the navigation bar is left as it is.
        this.mEpisodeEditStateFragment.load(episode, (int) getResources().getDimension(R.dimen.bottom_navigation_view_height), this);
        mEpisodeEditStateCard.setVisibility(View.VISIBLE);
        this.showEpisodeEditStateCard();
    }

    @Override
    public void onEpisodesFiltered(int matchCount) {
        // The message gets two arguments. With filter "jazz" the first is match "jazz" and the
        // second is empty, while a null or empty filter makes both empty.
        this.mEpisodesSearchEmptyText.setText(String.format(Preferences.GetContext().getResources().getText(R.string.show_all_episodes_empty).toString(), TextUtils.isEmpty(this.mFilterText) ? "" : String.format("match \"%s\"", this.mFilterText), ""));
        // Shown only when the card is expanded, nothing matched and data has arrived, which a
        // non-null progress bar indicates.
        this.mEpisodesSearchEmptyText.setVisibility((int) this.mEpisodesCard.getTag() == BACKGROUND && matchCount == 0 && this.mEpisodesStateProgressBar != null ? View.VISIBLE : View.INVISIBLE);

        // A null progress bar means no rows have arrived yet, so neither the scroll nor the
        // spinner is touched.
        if (this.mEpisodesStateProgressBar != null) {
            // A new query scrolls to the top, but re-running the same query after a refresh keeps
            // the position.
            if (!mKeepScrollPosition)
                this.mRecyclerView.scrollToPosition(0);
            this.mEpisodesStateProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String filter) {
        // Shows the spinner during filtering, and onEpisodesFiltered hides it again.
        if (this.mEpisodesStateProgressBar != null)
            this.mEpisodesStateProgressBar.setVisibility(View.VISIBLE);

        if ((int) this.mEpisodesCard.getTag() == BACKGROUND) {
            // Null and empty count as equal. For example, mFilterText "news" and a refresh calling
            // this with "news" gives true, while typing "new" gives false.
            mKeepScrollPosition = (TextUtils.isEmpty(filter) ? "" : filter).equals(TextUtils.isEmpty(this.mFilterText) ? "" : this.mFilterText);
        } else {
            mKeepScrollPosition = false;
        }

        Filter adapterFilter = this.mEpisodesStateRecyclerViewAdapter.getFilter();
        // Stored before filtering starts so onEpisodesFiltered builds its message from the new
        // query.
        this.mFilterText = filter;
        adapterFilter.filter(this.mFilterText);
        return false;
    }
}
