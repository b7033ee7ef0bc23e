package com.landemex.vodacast.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.adapter.CatalogRecyclerViewAdapter;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.view.model.CatalogViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discover screen: the server's catalog, one row per catalog item, and the search overlay. A
 * catalog tile opens its sub-catalog as another DiscoverFragment (the "catalog" argument), and the
 * title of a podcasts or episodes row opens the whole row in a read-only edit card that slides up
 * over the catalog. Each card's tag holds BACKGROUND or FOREGROUND, as in LibraryFragment.
 */
public class DiscoverFragment extends BaseFragment implements ICatalogInteractionListener, IPodcastStateInteractionListener, IEpisodeStateInteractionListener {
    private static final int BACKGROUND = 0;
    private static final int FOREGROUND = 1;
    /**
     * How deep each catalog request reaches: the page's rows with their items. A sub-catalog tile
     * needs only its title, art and URL; its own rows are fetched when it is opened.
     */
    private static final int CATALOG_HOPS = 1;

    private View mView;
    /**
     * The catalog tile this page was opened from; null on the root page.
     */
    private JSONObject mCatalog;
    private CatalogViewModel mCatalogViewModel;
    private CatalogRecyclerViewAdapter mCatalogRecyclerViewAdapter;
    private List<JSONObject> mCatalogItems = new ArrayList<>();
    private ProgressBar mCatalogProgressBar;
    private SearchFragment mSearchFragment;
    private CardView mPodcastEditStateCard;
    private PodcastEditStateFragment mPodcastEditStateFragment;
    private CardView mEpisodeEditStateCard;
    private EpisodeEditStateFragment mEpisodeEditStateFragment;

    public DiscoverFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setItem runs first: the action bar and the catalog request both read mCatalog.
        this.setItem();
        this.setActionBar();

        mView = inflater.inflate(R.layout.fragment_discover, container, false);

        // These three steps all read mView, so they must follow the inflate.
        this.createCatalogView();
        this.createEditStateCardViews();
        this.createSearchView();

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The edit cards start invisible and are moved off the screen once they have a height.
        this.mPodcastEditStateCard.setVisibility(View.INVISIBLE);
        this.mEpisodeEditStateCard.setVisibility(View.INVISIBLE);
        // The 250 ms lets the cards be laid out first. Before that their height is 0, and the hide
        // would move them to y 0, over the top of the catalog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hidePodcastEditStateCard();
                hideEpisodeEditStateCard();
            }
        }, 250);
    }

    @Override
    public void onTop() {
        // An open edit card keeps the action bar it set.
        if ((int) this.mPodcastEditStateCard.getTag() == BACKGROUND && (int) this.mEpisodeEditStateCard.getTag() == BACKGROUND)
            this.setActionBar();

        // The search view is handed to the activity again each time this fragment returns to the
        // top.
        this.createSearchView();
        ((MainActivity) requireActivity()).showSearchView();
    }

    /**
     * Reads the sub-catalog from the "catalog" argument. A missing or unparsable argument leaves
     * mCatalog null, which is the root page.
     */
    private void setItem() {
        try {
            Bundle args = getArguments();
            if (args != null) {
                // This is the key that onCatalogCatalogInteraction writes when it opens a
                // sub-catalog page.
                String catalogString = args.getString("catalog");
                if (catalogString != null)
                    mCatalog = new JSONObject(catalogString);
            }
        } catch (Exception ignored) {
        }
    }

    private void createCatalogView() {
        mCatalogRecyclerViewAdapter = new CatalogRecyclerViewAdapter(this, (int) getResources().getDimension(R.dimen.bottom_navigation_view_height));

        RecyclerView catalogList = mView.findViewById(R.id.catalog_list);
        catalogList.setLayoutManager(new LinearLayoutManager(Preferences.GetContext()));
        catalogList.setAdapter(mCatalogRecyclerViewAdapter);
        catalogList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // A dy of 0, as in a callback after a layout change, leaves the navigation bar as it
            // is.
            @Override
            public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
                // Scrolling down hides the navigation bar and scrolling up shows it again.
                if (dy > 0) {
                    ((MainActivity) requireActivity()).hideNavigationBar();
                } else if (dy < 0) {
                    ((MainActivity) requireActivity()).showNavigationBar();
                }
            }
        });

        mCatalogProgressBar = mView.findViewById(R.id.catalog_progress);

        // Each DiscoverFragment gets its own view model, so a sub-catalog page never shares the
        // catalog of the page below it. The observer is tied to the view's lifecycle and ends with
        // the view.
        mCatalogViewModel = ViewModelProviders.of(this).get(CatalogViewModel.class);
        // The root catalog may arrive twice: first from the cache, then from the server. A failed
        // load arrives as an object without items and leaves an empty list.
        mCatalogViewModel.getCatalog().observe(getViewLifecycleOwner(), new Observer<JSONObject>() {
            @Override
            public void onChanged(JSONObject catalog) {
                // A new list on every change replaces mCatalogItems rather than mutating it.
                // getEpisodePodcast therefore reads the same rows the adapter was given.
                List<JSONObject> items = new ArrayList<>();
                try {
                    // A missing items key throws here and leaves the list empty. A bad entry part
                    // way through keeps the entries before it.
                    JSONArray list = catalog.getJSONArray(CatalogViewModel.CATALOG_ITEMS);
                    for (int n = 0; n < list.length(); n++) {
                        items.add(list.getJSONObject(n));
                    }
                } catch (Exception ignored) {
                }
                mCatalogItems = items;
                mCatalogRecyclerViewAdapter.setItems(items);
                // Hidden on the first change, whether that came from the cache, the server or a
                // failed load.
                mCatalogProgressBar.setVisibility(View.GONE);
            }
        });

        // A sub-catalog is fetched from the URL its tile carries.
        if (mCatalog == null)
            mCatalogViewModel.get(CatalogViewModel.CATALOG_ROOT, CATALOG_HOPS);
        else
            mCatalogViewModel.get(General.GetText(mCatalog, "url"), CATALOG_HOPS);
    }

    private void createEditStateCardViews() {
        mPodcastEditStateCard = mView.findViewById(R.id.podcast_edit_state_card);
        // The tag must be set before onTop, onBackPressed or the interaction callbacks cast it to
        // int. An untagged card would throw there.
        mPodcastEditStateCard.setTag(BACKGROUND);
        mPodcastEditStateFragment = (PodcastEditStateFragment) getChildFragmentManager().findFragmentById(R.id.podcast_edit_state_fragment);

        mEpisodeEditStateCard = mView.findViewById(R.id.episode_edit_state_card);
        mEpisodeEditStateCard.setTag(BACKGROUND);
        mEpisodeEditStateFragment = (EpisodeEditStateFragment) getChildFragmentManager().findFragmentById(R.id.episode_edit_state_fragment);
    }

    private void createSearchView() {
        // Looked up again on every call, because onTop calls this each time the fragment comes
        // back to the top.
        mSearchFragment = (SearchFragment) getChildFragmentManager().findFragmentById(R.id.search_fragment);

        SearchView searchView = mView.findViewById(R.id.discover_search);
        ((MainActivity) requireActivity()).setSearchView(searchView, true, "Search", mSearchFragment);
    }

    private void showPodcastEditStateCard() {
        mPodcastEditStateCard.animate().y(0);
        // The tag changes at once, before the slide ends. A back press during the animation
        // already sees the card as open.
        mPodcastEditStateCard.setTag(FOREGROUND);
    }

    private void hidePodcastEditStateCard() {
        // Moves the card down by its own height so it sits just below the visible area.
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
        // An edit card closes first, then the search overlay; one per press.
        if ((int) this.mPodcastEditStateCard.getTag() == FOREGROUND) {
            this.hidePodcastEditStateCard();
            // Closing a card puts back this page's title, which the edit fragment replaced when it
            // loaded.
            this.setActionBar();
            return true;
        } else if ((int) this.mEpisodeEditStateCard.getTag() == FOREGROUND) {
            this.hideEpisodeEditStateCard();
            this.setActionBar();
            return true;
        } else if (this.mSearchFragment != null && this.mSearchFragment.onBackPressed()) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * The root page is titled Discover. A sub-catalog shows its own title and a back label that
     * returns to the page it was opened from.
     */
    private void setActionBar() {
        // The back label prefixes the Discover title. For example, a title of "Discover" gives "⟨
        // Discover".
        if (mCatalog == null)
            ((MainActivity) requireActivity()).setActionBar(getResources().getText(R.string.title_discover));
        else
            ((MainActivity) requireActivity()).setActionBar(General.GetText(mCatalog, CatalogViewModel.CATALOG_TITLE), String.format("⟨ %s", getResources().getText(R.string.title_discover)));
    }

    /**
     * The episodes a catalog hands over carry only their podcast's key. The adapter caches the
     * podcast on a background thread, and its three-column grid not at all, so a podcast not cached
     * yet is taken from the episode rows of this page's catalog, which still embed it.
     */
    private JSONObject getEpisodePodcast(JSONObject episode) {
        String podcastKey = General.GetText(episode, PodcastAdapter.EPISODE_PODCAST_KEY);
        JSONObject podcast = PodcastStateManager.GetCachedPodcast(podcastKey);
        if (podcast == null) {
            // Only rows typed as episode rows are searched. Podcast and catalog rows are skipped
            // even when they carry items.
            for (JSONObject item : mCatalogItems) {
                JSONArray episodes = item.optJSONArray(CatalogViewModel.CATALOG_ITEMS);
                if (episodes != null && CatalogViewModel.CATALOG_ITEM_TYPE_EPISODE.equals(General.GetText(item, CatalogViewModel.CATALOG_ITEM_TYPE))) {
                    for (int i = 0; i < episodes.length(); i++) {
                        JSONObject itemEpisode = episodes.optJSONObject(i);
                        JSONObject itemPodcast = itemEpisode != null ? itemEpisode.optJSONObject("podcast") : null;
                        if (itemPodcast != null && podcastKey.equals(PodcastStateManager.GetPodcastKey(itemPodcast)))
                            return itemPodcast;
                    }
                }
            }
        }
        // When neither the cache nor the rows hold the podcast, null is handed on to the episode
        // screen.
        return podcast;
    }

    @Override
    public void onCatalogPodcastsInteraction(JSONObject item) {
        // The edit fragment gets the navigation bar height as its bottom inset and this fragment
        // as its listener.
        this.mPodcastEditStateFragment.load(item, (int) getResources().getDimension(R.dimen.bottom_navigation_view_height), this);
        // VISIBLE is set here because onViewCreated left the card INVISIBLE. The hide methods only
        // move the card, so it stays VISIBLE afterwards.
        mPodcastEditStateCard.setVisibility(View.VISIBLE);
        this.showPodcastEditStateCard();
        ((MainActivity) requireActivity()).showNavigationBar();
    }

    @Override
    public void onCatalogEpisodesInteraction(JSONObject item) {
        // The episode fragment sets its own title and, for library types, shows a swipe hint. Type
        // 0 here gives a read-only list.
        this.mEpisodeEditStateFragment.load(item, (int) getResources().getDimension(R.dimen.bottom_navigation_view_height), this);
        mEpisodeEditStateCard.setVisibility(View.VISIBLE);
        this.showEpisodeEditStateCard();
        ((MainActivity) requireActivity()).showNavigationBar();
    }

    @Override
    public void onCatalogCatalogInteraction(JSONObject catalog) {
        Bundle bundle = new Bundle();
        // A Bundle cannot hold a JSONObject, so the tile travels as a string, and setItem parses
        // it back.
        bundle.putString("catalog", catalog.toString());
        ((MainActivity) requireActivity()).addToFragmentBackStack(new DiscoverFragment(), bundle, true);
    }

    /**
     * The Discover title is passed as the source, so the opened page knows where it was reached
     * from.
     */
    @Override
    public void onCatalogPodcastInteraction(JSONObject podcast) {
        ((MainActivity) requireActivity()).onSearchFragmentPodcastInteraction(podcast, getResources().getText(R.string.title_discover).toString());
    }

    @Override
    public void onCatalogEpisodeInteraction(JSONObject episode) {
        ((MainActivity) requireActivity()).onSearchFragmentEpisodeInteraction(this.getEpisodePodcast(episode), episode, getResources().getText(R.string.title_discover).toString());
    }

    @Override
    public void onPodcastStateInteraction(JSONObject podcast) {
        // An open edit card is closed first, through the same path as a back press.
        if ((int) this.mPodcastEditStateCard.getTag() == FOREGROUND) {
            // Going through onBackPressed also puts back this page's action bar before the podcast
            // page opens.
            this.onBackPressed();
        }

        this.onCatalogPodcastInteraction(podcast);
        ((MainActivity) requireActivity()).showNavigationBar();
    }

    @Override
    public void onPodcastsStateInteraction(JSONObject uiModel) {
    }

    @Override
    public void onEpisodeStateInteraction(JSONObject episode) {
        if ((int) this.mEpisodeEditStateCard.getTag() == FOREGROUND) {
            // This closes the card and restores the action bar before the episode screen opens.
            this.onBackPressed();
        }

        this.onCatalogEpisodeInteraction(episode);
    }

    @Override
    public void onEpisodesStateInteraction(JSONObject uiModel) {
    }

    @Override
    public void onEpisodesFiltered(int count) {
    }
}
