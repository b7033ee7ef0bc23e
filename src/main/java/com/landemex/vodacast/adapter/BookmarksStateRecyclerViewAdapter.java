/*
 * Shows bookmark sections as a vertical list, where each item is a JSON object holding a
 * podcast-bookmark or episode-bookmark type number and an array of entries. Each row has a title
 * bar with an icon and an entry count, above a horizontal strip of thumbnails. getItemViewType
 * reads the type number from the item, and onCreateViewHolder inflates one shared horizontal
 * layout for both bookmark types. onBindViewHolder rebuilds the strip from the item's array. A tap
 * on the title bar goes to the section-level listener callback with the whole item, while a tap on
 * a thumbnail goes to the per-entry callback with that single podcast or episode.
 */
package com.landemex.vodacast.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.fragment.IEpisodeStateInteractionListener;
import com.landemex.vodacast.fragment.IPodcastStateInteractionListener;
import com.landemex.vodacast.view.EpisodeThumbnailView;
import com.landemex.vodacast.view.PodcastThumbnailView;
import com.landemex.vodacast.view.model.EpisodesStateViewModel;
import com.landemex.vodacast.view.model.PodcastsStateViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarksStateRecyclerViewAdapter extends RecyclerView.Adapter<BookmarksStateRecyclerViewAdapter.ViewHolder> {

    /**
     * Section objects in display order. It starts empty and setItems never leaves it null, so
     * getItemCount and get can use it directly.
     */
    private List<JSONObject> mBookmarksState = new ArrayList<>();
    /**
     * May be null; every podcast callback below checks it first.
     */
    private final IPodcastStateInteractionListener mPodcastStateListener;
    /**
     * May be null; every episode callback below checks it first.
     */
    private final IEpisodeStateInteractionListener mEpisodeStateListener;
    /**
     * Only the last row's footer gets this height; every other row gets zero.
     */
    private int mFooterHeight;

    public BookmarksStateRecyclerViewAdapter(final IPodcastStateInteractionListener podcastStateListener, final IEpisodeStateInteractionListener episodeStateListener, final int footerHeight) {
        this.mPodcastStateListener = podcastStateListener;
        this.mEpisodeStateListener = episodeStateListener;
        this.mFooterHeight = footerHeight;
    }

    /**
     * A null list becomes an empty one. The list passed in is stored as is, not copied, and the
     * whole list is then rebound.
     */
    public void setItems(final List<JSONObject> items) {
        this.mBookmarksState = (items == null ? new ArrayList<>() : items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(final int position) {
        // Falls back to the base adapter's default when the item has neither key, or when reading
        // the value throws and the empty catch below swallows it.
        int itemViewType = super.getItemViewType(position);
        try {
            final JSONObject item = this.mBookmarksState.get(position);
            // The podcast key is checked first, so an item carrying both keys is typed as a
            // podcast section.
            if (item.has(PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS)) {
                itemViewType = item.getInt(PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS);
            }
            else if (item.has(EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES)) {
                itemViewType = item.getInt(EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES);
            }
        }
        catch (final Exception e) {
        }
        return itemViewType;
    }

    // View type 2 holds podcast bookmarks, view type 4 holds episode bookmarks.
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = null;
        // Both bookmark types inflate the same layout; they differ only in what onBindViewHolder
        // puts into it.
        if (viewType == PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        }
        else if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_BOOKMARKED) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BookmarksStateRecyclerViewAdapter.ViewHolder holder, final int position) {
        // The holder keeps the bound item so the title-bar listener reads whatever item the holder
        // shows at tap time.
        holder.mBookmarks = this.mBookmarksState.get(position);

        // The type is read again here from the item's text form. It stays 0 when neither key is
        // present, and 0 matches neither bookmark constant, so both the click branch and the
        // content branch do nothing.
        int type = 0;
        if (holder.mBookmarks.has(PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS)) {
            type = Integer.parseInt(General.GetText(holder.mBookmarks, PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS));
        }
        else if (holder.mBookmarks.has(EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES)) {
            type = Integer.parseInt(General.GetText(holder.mBookmarks, EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES));
        }

        // Copied to a final local so the anonymous listener can capture it.
        final int finalType = type;
        // The listener is replaced on every bind, so a recycled holder does not keep routing taps
        // by an earlier item's type.
        holder.mTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalType == PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED) {
                    if (mPodcastStateListener != null) {
                        mPodcastStateListener.onPodcastsStateInteraction(holder.mBookmarks);
                    }
                }
                else if (finalType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_BOOKMARKED) {
                    if (mEpisodeStateListener != null) {
                        mEpisodeStateListener.onEpisodesStateInteraction(holder.mBookmarks);
                    }
                }
            }
        });

        try {
            // Holders are recycled, so thumbnails from the previously bound item must be removed
            // before this item's are added, or they would pile up.
            holder.mContentView.removeAllViews();

            if (type == PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED) {
                // If the array is missing or is not an array, this throws, the catch below ends
                // the content step and the strip stays empty.
                final JSONArray podcasts = holder.mBookmarks.getJSONArray(PodcastsStateViewModel.PODCASTS);

                for (int i = 0; i < podcasts.length(); ++i) {
                    final JSONObject podcast = podcasts.getJSONObject(i);

                    // A new thumbnail view is created for each array entry on every bind.
                    final PodcastThumbnailView podcastThumbnailView = new PodcastThumbnailView(Preferences.GetContext());

                    podcastThumbnailView.initialize(podcast);

                    // Each listener captures its own podcast because the loop variable is a fresh
                    // final per iteration.
                    podcastThumbnailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPodcastStateListener != null) {
                                mPodcastStateListener.onPodcastStateInteraction(podcast);
                            }
                        }
                    });

                    holder.mContentView.addView(podcastThumbnailView);
                }

                holder.mTitleBarIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_selected));
                // The count is the array length, so three podcasts give the title text followed by
                // " (3)". Locale.US keeps the digits in ASCII on every device locale.
                holder.mTitleBarText.setText(String.format(Locale.US, "%s (%d)", Preferences.GetContext().getResources().getText(R.string.bookmark_podcast_bookmarks_title_bar), podcasts.length()));
            }
            else if (type == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_BOOKMARKED) {
                final JSONArray episodes = holder.mBookmarks.getJSONArray(EpisodesStateViewModel.EPISODES);

                for (int i = 0; i < episodes.length(); ++i) {
                    final JSONObject episode = episodes.getJSONObject(i);

                    final EpisodeThumbnailView episodeThumbnailView = new EpisodeThumbnailView(Preferences.GetContext());

                    episodeThumbnailView.initialize(episode);

                    episodeThumbnailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mEpisodeStateListener != null) {
                                mEpisodeStateListener.onEpisodeStateInteraction(episode);
                            }
                        }
                    });

                    holder.mContentView.addView(episodeThumbnailView);
                }

                holder.mTitleBarIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_selected));
                holder.mTitleBarText.setText(String.format(Locale.US, "%s (%d)", Preferences.GetContext().getResources().getText(R.string.bookmark_episode_bookmarks_title_bar), episodes.length()));
            }
        }
        catch (final Exception e) {
        }

        // With one item, position 0 equals size minus 1, so that single row counts as last.
        boolean lastItem = (position == (this.mBookmarksState.size() - 1));
        // Set on every bind, in both cases, so a recycled holder that was last does not carry its
        // footer height to another position.
        holder.mFooter.getLayoutParams().height = (lastItem ? this.mFooterHeight : 0);
    }

    @Override
    public int getItemCount() {
        return this.mBookmarksState.size();
    }

    /**
     * Looks up child views once per inflated row. The title-bar icon's typeface is set here
     * because it does not depend on the item.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private View mTitleBar;
        private TextView mTitleBarIcon;
        private TextView mTitleBarText;
        private ViewGroup mContentView;
        /**
         * The item currently bound, written by onBindViewHolder and read by the title-bar click
         * listener.
         */
        private JSONObject mBookmarks;
        private View mFooter;

        ViewHolder(final View view) {
            super(view);
            this.mView = view;
            this.mTitleBar = view.findViewById(R.id.title_bar);
            this.mTitleBarIcon = view.findViewById(R.id.title_bar_icon);
            this.mTitleBarIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
            this.mTitleBarText = view.findViewById(R.id.title_bar_text);
            this.mContentView = view.findViewById(R.id.content);
            this.mFooter = view.findViewById(R.id.footer);
        }
    }
}
