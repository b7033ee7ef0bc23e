/*
 * Shows one podcast, passed in as a JSON string argument, on a page with a header and two sliding
 * cards. The header holds the thumbnail, title, author, and subscribe, bookmark and settings
 * buttons. One card holds the show description and the other the episode list. Tapping a card's
 * title bar slides the cards and installs a "Done" action bar whose runnable collapses them again;
 * back presses use the same runnable. Episodes arrive from a view model's LiveData and pass
 * through the adapter's filter, which is driven by the filter buttons, the reverse toggle and the
 * search text. The adapter reports the result count back through onEpisodeFiltered. Subscription
 * changes go to storage, the device adapter and analytics, and device failures come back through
 * the IDeviceModelCallback methods.
 */
package com.landemex.vodacast.fragment;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.adapter.EpisodesRecyclerViewAdapter;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.AppPreferences;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.utility.remote.model.adapter.DeviceModelAdapter;
import com.landemex.vodacast.utility.remote.model.adapter.IDeviceModelCallback;
import com.landemex.vodacast.view.model.EpisodesViewModel;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.adapter.IEventModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The fragment itself is passed as the listener in three places: to the episodes adapter, to each
 * DeviceModelAdapter, and to the activity's search view. Episode taps, filter counts, device
 * results and query changes all come back to these methods.
 */
public class PodcastFragment extends BaseFragment implements EpisodesRecyclerViewAdapter.OnEpisodeFragmentInteractionListener, IDeviceModelCallback, SearchView.OnQueryTextListener {

    /**
     * Parsed from the "podcast" argument in setItem. It stays null if that argument is missing or
     * is not valid JSON, and nearly every method here reads it.
     */
    private JSONObject mPodcast;
    private IEventModel mEventModel;

    private TextView mSubscribe;
    private TextView mSettings;
    private TextView mBookmark;
    private CardView mShowCard;
    /**
     * The show card's resting top margin, read from its RelativeLayout params. It is the y the
     * card slides back to on collapse.
     */
    private int mShowCardTopMargin;
    /**
     * The show card's own background. It is restored after the card slides back down.
     */
    private ColorStateList mShowColorStateList;
    private CardView mEpisodesCard;
    private int mEpisodesCardTopMargin;
    /**
     * The episodes card's background. The show card borrows it while it is raised.
     */
    private ColorStateList mEpisodesColorStateList;
    private Button mShowAllEpisodesButton;
    private Button mShowDownloadedEpisodesButton;
    private Button mShowUnplayedEpisodesButton;
    private TextView mEpisodesSearchEmptyText;
    private EpisodesViewModel mEpisodesViewModel;
    private EpisodesRecyclerViewAdapter mEpisodesRecyclerViewAdapter;
    /**
     * The last search text. refreshEpisodeState reapplies it, and collapsing the episodes card
     * sets it to null so the next refresh applies no text filter.
     */
    private String mFilterText;
    private RecyclerView mRecyclerView;
    /**
     * Stays null until the first LiveData delivery assigns it. Until then, onQueryTextChange and
     * onEpisodeFiltered skip the spinner, and onEpisodeFiltered also skips the empty text and the
     * scroll to top.
     */
    private ProgressBar mEpisodesProgressBar;
    /**
     * The "source" argument. resetActionBar uses it as the back label, so "Search" gives "⟨
     * Search".
     */
    private String mSource;
    /**
     * Non-null only while a card is raised. onBackPressed and onTop use it to tell whether the
     * "Done" bar is active.
     */
    private Runnable mActionBarRunnable;
    /**
     * Set by refreshEpisodeState and read later in onEpisodeFiltered, once the asynchronous filter
     * has finished. true keeps the list where it is; false scrolls it to the top.
     */
    private boolean mKeepScrollPosition;

    public PodcastFragment() {
        // Required empty public constructor
    }

    /**
     * setItem must run before createViews, because every builder reads mPodcast. resetActionBar
     * follows setItem because it needs mSource. The activity's search view is hidden until the
     * episodes card is raised.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_podcast, container, false);

        // Create our event model
        mEventModel = new EventModelAdapter(null);

        // Set the fragment item
        setItem();

        // Create all the views
        createViews(view);

        // Reset the action bar
        resetActionBar();

        // Hide the search view
        ((MainActivity)requireActivity()).hideSearchView();

        return view;
    }

    /**
     * The show card's tap handler uses mEpisodesCard and mEpisodesColorStateList, which are set by
     * the later episodes step. They are read only when a tap happens, so this order is enough. The
     * episodes step runs last because it starts the episode load.
     */
    private void createViews(final View view)
    {
        createPodcastView(view);
        createShowCardView(view);
        createEpisodesCardView(view);
    }

    /**
     * Fills the header from the "thumbnail_url", "title" and "author" keys, then wires the three
     * header buttons.
     */
    private void createPodcastView(final View view) {
        // Load thumbnail
        final ImageView thumbnailView = view.findViewById(R.id.thumbnail_image);
        Preferences.GetSharedImageManager().download(General.GetText(mPodcast, "thumbnail_url"), -1, -1, thumbnailView, null, null);

        // Set title
        final TextView title = view.findViewById(R.id.title);
        title.setText(General.GetText(mPodcast, "title"));

        // Set author
        final TextView author = view.findViewById(R.id.author);
        author.setText(General.GetText(mPodcast, "author"));

        // Configure subscribe button
        configureSubscribeButton(view);

        // configure bookmark button
        configureBookmarkButton(view);

        // configure settings button
        configureSettingsButton(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureSubscribeButton(final View view)
    {
        // Setup subscribed
        mSubscribe = view.findViewById(R.id.subscribe);
        mSubscribe.setTypeface(MainActivity.GetVodacastAppTypeface());
        // Acts on ACTION_DOWN and returns true for every event, so the toggle fires on press and
        // the view never gets a click.
        mSubscribe.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    displaySubscribeDialog(PodcastStateManager.GetPodcastSubscribed(mPodcast));

                return true;
            }
        });
        // The first icon comes from stored state, not from the button's last state.
        configureSubscribedButtonState(PodcastStateManager.GetPodcastSubscribed(mPodcast));
    }

    /**
     * The icon shows the action a tap will take: a subscribed podcast shows the unsubscribe icon.
     */
    private void configureSubscribedButtonState(final boolean subscribed)
    {
        if (subscribed)
            mSubscribe.setText(Preferences.GetContext().getResources().getString(R.string.icon_unsubscribe));
        else
            mSubscribe.setText(Preferences.GetContext().getResources().getString(R.string.icon_subscribe));
    }

    /**
     * Toggles the subscription. The button is flipped first, before storage or the device call, so
     * the UI changes at once. If the device call fails, onSubscribeException leaves the podcast
     * unsubscribed in storage and on the button.
     */
    private void displaySubscribeDialog(final boolean subscribed)
    {
        // Set this podcast as active podcast
        PodcastStateManager.SetCachedPodcast(mPodcast);

        configureSubscribedButtonState(!subscribed);
        if (subscribed)
        {
            // Clearing the flag also sets playbackSpeed to 0, and both are written back in one
            // update.
            final PodcastSubscriptionSettings settings = PodcastStateManager.GetPodcastSubscription(mPodcast);
            settings.subscribed = false;
            settings.playbackSpeed = 0.0f;

            PodcastStateManager.UpdatePodcastSubscription(settings);

            // Unsubscribe from Device
            new DeviceModelAdapter(this).unsubscribe(mPodcast);

            // This is the user-action event logged at tap time. onUnsubscribed logs a separate
            // event once the device call reports back.
            mEventModel.eventUserPodcastsUnsubscribed(PodcastStateManager.GetPodcastKey(mPodcast));
            final Toast toast = Toast.makeText(Preferences.GetContext(), "Unsubscribed from Podcast", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else
        {
            final PodcastSubscriptionSettings settings = PodcastStateManager.GetPodcastSubscription(mPodcast);
            // There are three cases. With no stored record, a new one is created keyed by the
            // podcast key. With a record that is not subscribed, its flag is set and updated. With
            // a record already subscribed, storage is left alone, but the device subscribe call
            // and event still run.
            if (settings == null)
            {
                final PodcastSubscriptionSettings newSettings = new PodcastSubscriptionSettings(PodcastStateManager.GetPodcastKey(mPodcast));
                newSettings.subscribed = true;
                PodcastStateManager.SetPodcastSubscription(newSettings);
            }
            else if (!settings.subscribed)
            {
                settings.subscribed = true;
                PodcastStateManager.UpdatePodcastSubscription(settings);
            }

            // Subscribe on Device
            new DeviceModelAdapter(this).subscribe(mPodcast);

            mEventModel.eventUserPodcastsSubscribed(PodcastStateManager.GetPodcastKey(mPodcast));
            final Toast toast = Toast.makeText(Preferences.GetContext(), "Subscribed to Podcast", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Subscribing opens the settings dialog straight away. Unsubscribing does not.
            displayPodcastSubscriptionSettings();
        }

        // configure the settings button
        configureSettingsButtonState();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureBookmarkButton(final View view)
    {
        mBookmark = view.findViewById(R.id.bookmark);
        mBookmark.setTypeface(MainActivity.GetVodacastAppTypeface());
        mBookmark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Set this podcast as active podcast
                    PodcastStateManager.SetCachedPodcast(mPodcast);
                    // The button text is not changed here. The LiveData observer set up in
                    // configureBookmarkButtonState redraws it when the stored bookmark state
                    // changes.
                    PodcastStateManager.SetPodcastBookmarked(mPodcast);
                }
                return true;
            }
        });
        configureBookmarkButtonState();
    }

    private void configureBookmarkButtonState()
    {
        // The observer is bound to the view lifecycle, so it stops with this view. A null value
        // counts as not bookmarked.
        PodcastStateManager.GetPodcastBookmarkedLive(mPodcast).observe(getViewLifecycleOwner(), bookmarked -> {
            if ((bookmarked == null) || !bookmarked)
                mBookmark.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_deselected));
            else
                mBookmark.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_selected));
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureSettingsButton(final View view)
    {
        mSettings = view.findViewById(R.id.settings);
        mSettings.setTypeface(MainActivity.GetVodacastAppTypeface());
        mSettings.setText(Preferences.GetContext().getResources().getString(R.string.icon_show_settings));
        mSettings.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    displayPodcastSubscriptionSettings();

                return true;
            }
        });
        configureSettingsButtonState();
    }

    /**
     * Fades the button rather than removing it. Alpha 1 means subscribed, alpha 0 means not; only
     * a subscribed podcast's button takes taps.
     */
    private void configureSettingsButtonState()
    {
        // setEnabled(false) stops the touch listener from firing, so only the alpha animation
        // differs visibly between the two states.
        mSettings.setEnabled(PodcastStateManager.GetPodcastSubscribed(mPodcast));
        if (PodcastStateManager.GetPodcastSubscribed(mPodcast))
            mSettings.animate().alpha(1.0f);
        else
            mSettings.animate().alpha(0.0f);
    }

    private void displayPodcastSubscriptionSettings()
    {
        // getFragmentManager returns null when the fragment is not attached; in that case the
        // dialog is skipped.
        if (getFragmentManager() != null)
        {
            final DialogFragment dialog = new PodcastSubscriptionSettingsFragment();

            final Bundle args = new Bundle();
            // The podcast travels as its JSON string under "podcast", the same key setItem reads.
            args.putString("podcast", mPodcast.toString());

            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "podcast_subscription_settings_dialog");
        }
    }

    /**
     * The show card tag is BACKGROUND when collapsed and FOREGROUND when expanded over the
     * episodes. The starting top margin is saved so the card can slide back to it.
     */
    private void createShowCardView(final View view)
    {
        mShowCard = view.findViewById(R.id.show_card);
        mShowCard.setTag(BACKGROUND);
        if (Preferences.DarkModeEnabled())
            mShowCard.setCardBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorDarkBlue));
        else
            mShowCard.setCardBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorGrayishBlue));
        // The background is read back after it is set, so the dark-mode or light colour is what
        // gets restored later.
        mShowColorStateList = mShowCard.getCardBackgroundColor();

        final RelativeLayout.LayoutParams showLayoutParams = (RelativeLayout.LayoutParams)mShowCard.getLayoutParams();
        // The cast requires the card's parent to be a RelativeLayout; any other parent throws
        // ClassCastException here.
        mShowCardTopMargin = showLayoutParams.topMargin;

        LinearLayout showTitleBar = mShowCard.findViewById(R.id.show_title_bar);
        showTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if ((Integer) mShowCard.getTag() == BACKGROUND)
                {
                    // show the navigation bar
                    ((MainActivity)requireActivity()).showNavigationBar();

                    mShowCard.setTag(FOREGROUND);
                    // Both card tags are always set as a pair. Raising either card leaves show
                    // FOREGROUND and episodes BACKGROUND, so while the episodes card is raised, a
                    // tap on this title bar also takes the collapse branch.
                    mEpisodesCard.setTag(BACKGROUND);

                    // Scroll to top
                    ScrollView scrollView = mShowCard.findViewById(R.id.show_description_layout);
                    // The description is shown from its start each time the card is raised.
                    scrollView.scrollTo(0, 0);

                    // Bring show description up
                    mShowCard.setCardBackgroundColor(mEpisodesColorStateList);
                    // y(0) slides the card to the top of its parent. The episodes card moves down
                    // by its own height to make room.
                    mShowCard.animate().y(0);
                    mEpisodesCard.animate().y(mEpisodesCard.getHeight());

                    // The action bar "Done" action and onBackPressed both run this. It clicks the
                    // title bar again, and because the tag is now FOREGROUND, that takes the
                    // collapse branch.
                    mActionBarRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // performClick runs the tap handler synchronously, so the collapse
                            // happens before resetActionBar replaces the "Done" bar.
                            showTitleBar.performClick();
                            resetActionBar();
                            mActionBarRunnable = null;
                        }
                    };
                    ((MainActivity)requireActivity()).setActionBar(General.GetText(mPodcast, "title"), "⟨ Done", mActionBarRunnable);
                }
                else
                {
                    mShowCard.setTag(BACKGROUND);
                    mEpisodesCard.setTag(FOREGROUND);

                    // Send show description down
                    mShowCard.animate().y(mShowCardTopMargin);
                    mEpisodesCard.animate().y(mEpisodesCardTopMargin);
                    // The original colour comes back 300 ms later, so the card keeps the borrowed
                    // colour while it slides down.
                    mShowCard.postOnAnimationDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mShowCard.setCardBackgroundColor(mShowColorStateList);
                        }
                    }, 300);
                    // Clearing the runnable means the next back press leaves the fragment instead
                    // of collapsing a card.
                    mActionBarRunnable = null;
                    resetActionBar();
                }
            }
        });

        TextView showIcon = showTitleBar.findViewById(R.id.show_title_bar_icon);
        showIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        showIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_show));


        TextView showTitle = showTitleBar.findViewById(R.id.show_title_bar_text);
        showTitle.setText(getResources().getText(R.string.show_title_bar));

        ImageView showThumbnailView = mShowCard.findViewById(R.id.show_thumbnail_image);
        // The header uses "thumbnail_url", but this card uses the "image_url" key.
        Preferences.GetSharedImageManager().download(General.GetText(mPodcast, "image_url"), -1, -1, showThumbnailView, null, null);

        TextView descriptionText = mShowCard.findViewById(R.id.show_description);
        descriptionText.setText(Html.fromHtml(General.GetText(mPodcast, "description")));
    }

    /**
     * The episodes card tag is FOREGROUND when down in its resting place and BACKGROUND when
     * raised to the top. Scroll, empty-text and onTop logic all depend on it.
     */
    private void createEpisodesCardView(final View view)
    {
        mEpisodesCard = view.findViewById(R.id.episodes_card);
        mEpisodesCard.setTag(FOREGROUND);

        mEpisodesColorStateList = mEpisodesCard.getCardBackgroundColor();

        final RelativeLayout.LayoutParams episodesLayoutParams = (RelativeLayout.LayoutParams)mEpisodesCard.getLayoutParams();
        // The same resting margin is passed to the episodes adapter at construction.
        mEpisodesCardTopMargin = episodesLayoutParams.topMargin;

        final SearchView searchView = view.findViewById(R.id.episodes_search);
        ((MainActivity)requireActivity()).setSearchView(searchView, false, "Search", this);

        // The reverse button tag is SELECTED when the order is reversed and UNSELECTED when it is
        // normal. It is hidden until the episodes card is raised.
        final Button reverseButton = view.findViewById(R.id.reverse_episodes_button);
        // The reverse button stays hidden until the episodes card is raised. Its tag and colour
        // come from the order stored for this podcast key.
        reverseButton.setVisibility(View.GONE);
        if (AppPreferences.GetEpisodesReversed(PodcastStateManager.GetPodcastKey(mPodcast)))
        {
            reverseButton.setTag(SELECTED);
            reverseButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorDarkBlue));
        }
        else
        {
            reverseButton.setTag(UNSELECTED);
            reverseButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorGrayishBlue));
        }
        reverseButton.setTypeface(MainActivity.GetVodacastAppTypeface());
        reverseButton.setText(Preferences.GetContext().getResources().getString(R.string.icon_reorder));
        reverseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the stored flag and the tag together. The refresh then reloads
                // the raw episodes and reapplies the filter, and scrolls to the top.
                if ((Integer)reverseButton.getTag() == SELECTED)
                {
                    AppPreferences.SetEpisodesReversed(PodcastStateManager.GetPodcastKey(mPodcast), false);
                    reverseButton.setTag(UNSELECTED);
                    reverseButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorGrayishBlue));
                }
                else
                {
                    AppPreferences.SetEpisodesReversed(PodcastStateManager.GetPodcastKey(mPodcast), true);
                    reverseButton.setTag(SELECTED);
                    reverseButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorDarkBlue));
                }

                refreshEpisodeState(false);
            }
        });

        final View filterButtons = view.findViewById(R.id.filter_buttons);
        // Hidden together with the reverse button, and shown only while the episodes card is
        // raised.
        filterButtons.setVisibility(View.GONE);

        // Set search empty text
        mEpisodesSearchEmptyText = mEpisodesCard.findViewById(R.id.episodes_search_empty_text);

        final LinearLayout episodesTitleBar = mEpisodesCard.findViewById(R.id.episodes_title_bar);
        final TextView episodesIcon = episodesTitleBar.findViewById(R.id.episodes_title_bar_icon);
        episodesIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
        episodesIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_episodes));

        final TextView episodesTitle = episodesTitleBar.findViewById(R.id.episodes_title_bar_text);
        episodesTitle.setText(getResources().getText(R.string.episodes_title_bar));
        episodesTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // BACKGROUND means the episodes card is raised, so this branch sends it back down
                // and undoes everything the raise branch set up.
                if ((Integer) mEpisodesCard.getTag() == BACKGROUND)
                {
                    mEpisodesCard.setTag(FOREGROUND);
                    mShowCard.setTag(BACKGROUND);

                    // Send episodes list down
                    mEpisodesCard.animate().y(mEpisodesCardTopMargin);
                    mActionBarRunnable = null;
                    resetActionBar();

                    // Reset filter
                    mFilterText = null;
                    // mFilterText is cleared before the show-all click below. That click's refresh
                    // then filters with null and the list returns unfiltered. setQuery with false
                    // updates the text without submitting it.
                    searchView.setQuery(mFilterText, false);

                    // Select show all episodes
                    mShowAllEpisodesButton.performClick();

                    // Hide the search view
                    ((MainActivity)requireActivity()).hideSearchView();

                    reverseButton.setVisibility(View.GONE);
                    filterButtons.setVisibility(View.GONE);
                }
                else
                {
                    // Show the navigation bar
                    ((MainActivity)requireActivity()).showNavigationBar();

                    mEpisodesCard.setTag(BACKGROUND);
                    mShowCard.setTag(FOREGROUND);

                    // Bring episode list up
                    mEpisodesCard.animate().y(0);

                    // Same pattern as the show card: back or "Done" re-taps this title bar, and
                    // the BACKGROUND tag routes that tap to the collapse branch.
                    mActionBarRunnable = new Runnable() {
                        public void run() {
                            episodesTitleBar.performClick();
                            resetActionBar();
                            mActionBarRunnable = null;
                        }
                    };
                    ((MainActivity)requireActivity()).setActionBar(General.GetText(mPodcast, "title"), "⟨ Done", mActionBarRunnable);

                    // Show the search view
                    ((MainActivity)requireActivity()).showSearchView();

                    reverseButton.setVisibility(View.VISIBLE);
                    filterButtons.setVisibility(View.VISIBLE);
                }
            }
        });

        // The adapter gets the podcast key, this fragment as listener, and the card's resting
        // margin.
        mEpisodesRecyclerViewAdapter = new EpisodesRecyclerViewAdapter(PodcastStateManager.GetPodcastKey(mPodcast), this, mEpisodesCardTopMargin);

        mRecyclerView = mEpisodesCard.findViewById(R.id.episodes_state_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(Preferences.GetContext()));
        mRecyclerView.setAdapter(mEpisodesRecyclerViewAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The navigation bar follows scroll direction only while the episodes card rests
                // in place. A positive dy hides the bar, a negative one shows it, and zero leaves
                // it.
                if ((Integer) mEpisodesCard.getTag() == FOREGROUND)
                {
                    if (dy > 0)
                        ((MainActivity)requireActivity()).hideNavigationBar();
                    else if (dy < 0)
                        ((MainActivity)requireActivity()).showNavigationBar();
                }
            }
        });

        // Setup view model
        mEpisodesViewModel = ViewModelProviders.of(this).get(EpisodesViewModel.class);
        // Each delivery replaces the adapter's items with the new list. The progress bar is first
        // looked up here, which makes mEpisodesProgressBar non-null from the first delivery on.
        mEpisodesViewModel.getEpisodes().observe(getViewLifecycleOwner(), new Observer<List<JSONObject>>() {
            @Override
            public void onChanged(List<JSONObject> newEpisodeList) {
                mEpisodesRecyclerViewAdapter.setItems(newEpisodeList, true);
                mEpisodesProgressBar = mEpisodesCard.findViewById(R.id.episodes_state_progress);
                mEpisodesProgressBar.setVisibility(View.GONE);
            }
        });

        mShowAllEpisodesButton = view.findViewById(R.id.show_episodes_button);
        mShowAllEpisodesButton.setTransformationMethod(null);
        mShowAllEpisodesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShowAllEpisodesButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorDarkBlue));
                mShowDownloadedEpisodesButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorGrayishBlue));
                mShowUnplayedEpisodesButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorGrayishBlue));

                // Filter button tags are SELECTED for the selected button and UNSELECTED for the
                // others. onEpisodeFiltered picks the label to update from these tags.
                mShowAllEpisodesButton.setTag(SELECTED);
                mShowDownloadedEpisodesButton.setTag(UNSELECTED);
                mShowUnplayedEpisodesButton.setTag(UNSELECTED);

                mEpisodesRecyclerViewAdapter.setAll();

                refreshEpisodeState(false);
            }
        });

        mShowDownloadedEpisodesButton = view.findViewById(R.id.show_downloads_button);
        mShowDownloadedEpisodesButton.setTransformationMethod(null);
        mShowDownloadedEpisodesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShowAllEpisodesButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorGrayishBlue));
                mShowDownloadedEpisodesButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorDarkBlue));
                mShowUnplayedEpisodesButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorGrayishBlue));

                // The same pattern as show-all, with the downloaded button selected and
                // setDownloaded applied.
                mShowAllEpisodesButton.setTag(UNSELECTED);
                mShowDownloadedEpisodesButton.setTag(SELECTED);
                mShowUnplayedEpisodesButton.setTag(UNSELECTED);

                mEpisodesRecyclerViewAdapter.setDownloaded();

                refreshEpisodeState(false);
            }
        });

        mShowUnplayedEpisodesButton = view.findViewById(R.id.show_unplayed_button);
        mShowUnplayedEpisodesButton.setTransformationMethod(null);
        mShowUnplayedEpisodesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShowAllEpisodesButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorGrayishBlue));
                mShowDownloadedEpisodesButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorGrayishBlue));
                mShowUnplayedEpisodesButton.setBackgroundColor(ContextCompat.getColor(Preferences.GetContext(),R.color.colorDarkBlue));

                // The same pattern again for unplayed. Exactly one of the three filter buttons
                // holds SELECTED after any click.
                mShowAllEpisodesButton.setTag(UNSELECTED);
                mShowDownloadedEpisodesButton.setTag(UNSELECTED);
                mShowUnplayedEpisodesButton.setTag(SELECTED);

                mEpisodesRecyclerViewAdapter.setUnplayed();

                refreshEpisodeState(false);
            }
        });

        // Default select all
        mShowAllEpisodesButton.performClick();

        getEpisodeState();
    }

    /**
     * Hides any stale empty message, then asks the view model to load by podcast key, the "url"
     * field and the app name. Results come back only through the LiveData.
     */
    private void getEpisodeState()
    {
        mEpisodesSearchEmptyText.setVisibility(View.INVISIBLE);
        mEpisodesViewModel.get(PodcastStateManager.GetPodcastKey(mPodcast), General.GetText(mPodcast, "url"), requireActivity().getString(R.string.app_name));
    }

    /**
     * Puts the view model's raw episodes back into the adapter, then reruns the current text
     * through onQueryTextChange. This shows the spinner and starts the filter, whose count is then
     * reported to onEpisodeFiltered.
     */
    private void refreshEpisodeState(final boolean keepScrollPosition)
    {
        mKeepScrollPosition = keepScrollPosition;
        mEpisodesRecyclerViewAdapter.setItems(mEpisodesViewModel.getRawEpisodes(), false);
        onQueryTextChange(mFilterText);
    }

    /**
     * Sets the plain page bar, with no runnable and mSource as the back label.
     */
    private void resetActionBar()
    {
        ((MainActivity)requireActivity()).setActionBar(getResources().getText(R.string.title_podcast), String.format("⟨ %s", mSource));
    }

    /**
     * Any exception, such as malformed JSON, is swallowed. mPodcast then stays null and mSource
     * may stay null.
     */
    private void setItem()
    {
        try
        {
            final Bundle args = getArguments();
            if (args != null)
            {
                String podcastString = args.getString("podcast");
                if (podcastString != null)
                    mPodcast = new JSONObject(podcastString);
                mSource = args.getString("source");
            }
        }
        catch (final Exception ex) {
        }
    }

    /**
     * Restores the navigation bar, which scrolling or card taps may have left hidden.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        ((MainActivity)requireActivity()).showNavigationBar();
    }

    /**
     * While a card is raised, back collapses it and consumes the press. Otherwise the search view
     * hidden in onCreateView is shown again before the base class handles back.
     */
    @Override
    public boolean onBackPressed() {
        if (mActionBarRunnable != null)
        {
            mActionBarRunnable.run();
            return true;
        }
        ((MainActivity)requireActivity()).showSearchView();
        return super.onBackPressed();
    }

    /**
     * Rebuilds the bar that matches the card state. Only the episodes tag is checked, which is
     * enough because a raised show card also leaves that tag BACKGROUND. The refresh keeps the
     * scroll position.
     */
    @Override
    public void onTop()
    {
        if ((Integer) mEpisodesCard.getTag() == FOREGROUND)
            resetActionBar();
        else
            ((MainActivity)requireActivity()).setActionBar(General.GetText(mPodcast, "title"), "⟨ Done", mActionBarRunnable);

        // Re-render current episode/filter state
        refreshEpisodeState(true);
    }

    /**
     * Passes the tapped episode, this podcast and the page title to the activity.
     */
    @Override
    public void onEpisodeFragmentInteraction(final JSONObject episode)
    {
        // Call interaction listener
        ((MainActivity)requireActivity()).onSearchFragmentEpisodeInteraction(mPodcast, episode, getResources().getText(R.string.title_podcast).toString());
    }

    /**
     * All three labels are first reset to plain text. Then only the SELECTED button gets the count
     * appended with no space, so a count of 12 gives its label followed by "(12)".
     */
    @Override
    public void onEpisodeFiltered(int count)
    {
        // Reset all button text
        mShowAllEpisodesButton.setText(Preferences.GetContext().getResources().getText(R.string.action_show_all_episodes).toString());
        mShowDownloadedEpisodesButton.setText(Preferences.GetContext().getResources().getText(R.string.action_show_downloaded_episodes).toString());
        mShowUnplayedEpisodesButton.setText(Preferences.GetContext().getResources().getText(R.string.action_show_unplayed_episodes).toString());

        // Handle all episodes button
        if ((Integer) mShowAllEpisodesButton.getTag() == SELECTED)
        {
            // Locale.ENGLISH keeps the count in ASCII digits whatever the device locale.
            mShowAllEpisodesButton.setText(String.format(Locale.ENGLISH, "%s(%d)", Preferences.GetContext().getResources().getText(R.string.action_show_all_episodes).toString(), count));
            // The format's two arguments are a match clause and a from clause. With filter text
            // "news", the first is match "news"; with no text, it is empty.
            mEpisodesSearchEmptyText.setText(String.format(Preferences.GetContext().getResources().getText(R.string.show_all_episodes_empty).toString(), TextUtils.isEmpty(mFilterText) ? "" : String.format("match \"%s\"", mFilterText), String.format("from \"%s\"", General.GetText(mPodcast, "title"))));

            // The empty message shows only when the episodes card is raised (BACKGROUND), the
            // count is zero, and episodes have been delivered at least once.
            mEpisodesSearchEmptyText.setVisibility(((Integer) mEpisodesCard.getTag() == BACKGROUND) && (count == 0) && (mEpisodesProgressBar != null) ? View.VISIBLE : View.INVISIBLE);
        }
        // Handle downloaded button
        else if ((Integer) mShowDownloadedEpisodesButton.getTag() == SELECTED)
        {
            mShowDownloadedEpisodesButton.setText(String.format(Locale.ENGLISH, "%s(%d)", Preferences.GetContext().getResources().getText(R.string.action_show_downloaded_episodes).toString(), count));
            // Unlike the all-episodes case, the title comes first here and the match clause
            // second. Its clause also ends with "...".
            mEpisodesSearchEmptyText.setText(String.format(Preferences.GetContext().getResources().getText(R.string.show_downloaded_episodes_empty).toString(), General.GetText(mPodcast, "title"), TextUtils.isEmpty(mFilterText) ? "" : String.format("that match \"%s\"...", mFilterText)));

            mEpisodesSearchEmptyText.setVisibility(((Integer) mEpisodesCard.getTag() == BACKGROUND) && (count == 0) && (mEpisodesProgressBar != null) ? View.VISIBLE : View.INVISIBLE);
        }
        // Handle unplayed button
        else if ((Integer) mShowUnplayedEpisodesButton.getTag() == SELECTED)
        {
            mShowUnplayedEpisodesButton.setText(String.format(Locale.ENGLISH, "%s(%d)", Preferences.GetContext().getResources().getText(R.string.action_show_unplayed_episodes).toString(), count));
            // The same argument order as the downloaded case, without the trailing dots.
            mEpisodesSearchEmptyText.setText(String.format(Preferences.GetContext().getResources().getText(R.string.show_unplayed_episodes_empty).toString(), General.GetText(mPodcast, "title"), TextUtils.isEmpty(mFilterText) ? "" : String.format("that match \"%s\"", mFilterText)));

            mEpisodesSearchEmptyText.setVisibility(((Integer) mEpisodesCard.getTag() == BACKGROUND) && (count == 0) && (mEpisodesProgressBar != null) ? View.VISIBLE : View.INVISIBLE);
        }

        // Before the first delivery nothing is touched. After it, the list jumps to the top unless
        // the refresh asked to keep the scroll position.
        if (mEpisodesProgressBar != null)
        {
            if (!mKeepScrollPosition)
                mRecyclerView.scrollToPosition(0);

            mEpisodesProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returning false lets the SearchView run its default submit handling. Filtering happens on
     * each text change instead.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Don't perform query upon submission
        return false;
    }

    /**
     * Filter.filter runs on a worker thread and publishes on the UI thread, so the spinner shown
     * here is hidden later in onEpisodeFiltered. Returning false leaves the SearchView's default
     * handling in place.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (mEpisodesProgressBar != null)
            mEpisodesProgressBar.setVisibility(View.VISIBLE);

        final Filter filter = mEpisodesRecyclerViewAdapter.getFilter();
        mFilterText = newText;
        filter.filter(mFilterText);
        return false;
    }

    /**
     * A device-level event, logged separately from the user event sent when the button was tapped.
     */
    @Override
    public void onSubscribed(final JSONObject podcast) {
        // Podcast subscribed event
        mEventModel.eventPodcastsSubscribed(PodcastStateManager.GetPodcastKey(podcast));
    }

    @Override
    public void onUnsubscribed(final JSONObject podcast) {
        // Podcast unsubscribed event
        mEventModel.eventPodcastsUnsubscribed(PodcastStateManager.GetPodcastKey(podcast));
    }

    /**
     * Called when the device subscribe or unsubscribe call fails. When storage says subscribed,
     * the flag is cleared; either way the subscribe icon is shown, as storage says unsubscribed.
     * The settings button visibility is then updated to match.
     */
    @Override
    public void onSubscribeException(final Exception ex, final JSONObject podcast) {
        // This uses the callback's podcast, not mPodcast. Only the subscribed flag is cleared;
        // playbackSpeed is left as stored.
        boolean subscribed = PodcastStateManager.GetPodcastSubscribed(podcast);
        if (subscribed)
        {
            final PodcastSubscriptionSettings settings = PodcastStateManager.GetPodcastSubscription(podcast);
            settings.subscribed = false;
            PodcastStateManager.UpdatePodcastSubscription(settings);
        }
        configureSubscribedButtonState(false);
        configureSettingsButtonState();
    }

    /**
     * Tag values: SELECTED and UNSELECTED for the filter and reverse buttons, FOREGROUND and
     * BACKGROUND for the show and episodes cards.
     */
    private static final int UNSELECTED = 1;
    /**
     * SELECTED equals BACKGROUND and UNSELECTED equals FOREGROUND. Each view only ever gets tags
     * from one pair, so the shared values never mix.
     */
    private static final int SELECTED = 0;
    private static final int FOREGROUND = 1;
    private static final int BACKGROUND = 0;
}
