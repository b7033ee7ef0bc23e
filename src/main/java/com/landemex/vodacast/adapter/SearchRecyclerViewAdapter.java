/*
 * Shows search results as one flat list of JSON objects, each tagged with a view type: podcast
 * header, podcast result, episode header or episode result. getItemViewType reads the tag,
 * onCreateViewHolder builds a custom view for it, and onBindViewHolder fills that view. For result
 * rows, binding also decides whether the row is the last of its group. Result taps go to the
 * search fragment listener along with a label string, and setItems replaces the list and redraws
 * everything.
 */
package com.landemex.vodacast.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.fragment.SearchFragment;
import com.landemex.vodacast.view.SearchResultEpisodeView;
import com.landemex.vodacast.view.SearchResultHeaderView;
import com.landemex.vodacast.view.SearchResultPodcastView;
import com.landemex.vodacast.view.model.SearchViewModel;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchRecyclerViewAdapter extends RecyclerView.Adapter<SearchRecyclerViewAdapter.ViewHolder> {

    /**
     * May be null; both click handlers check it before calling.
     */
    private final SearchFragment.OnSearchFragmentInteractionListener mOnSearchListener;
    private List<JSONObject> mItems = new ArrayList<>();

    public SearchRecyclerViewAdapter(SearchFragment.OnSearchFragmentInteractionListener onSearchListener) {
        this.mOnSearchListener = onSearchListener;
    }

    public void setItems(List<JSONObject> items) {
        // Null becomes an empty list; a given list is held by reference, not copied.
        mItems = items == null ? new ArrayList<JSONObject>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to the base adapter's type, 0, when the item has no readable tag.
        int itemViewType = super.getItemViewType(position);
        try {
            itemViewType = mItems.get(position).getInt(SearchViewModel.ITEM_VIEW_TYPE);
        } catch (Exception ignored) {
        }

        return itemViewType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SearchViewModel.ITEM_VIEW_TYPE_EPISODE_HEADER || viewType == SearchViewModel.ITEM_VIEW_TYPE_PODCAST_HEADER) {
            return new ViewHolder(new SearchResultHeaderView(parent.getContext()));
        }

        if (viewType == SearchViewModel.ITEM_VIEW_TYPE_PODCAST_VALUE) {
            return new ViewHolder(new SearchResultPodcastView(parent.getContext()));
        }

        if (viewType == SearchViewModel.ITEM_VIEW_TYPE_EPISODE_VALUE) {
            return new ViewHolder(new SearchResultEpisodeView(parent.getContext()));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        try {
            // Works on a re-parsed copy because the episode branch removes "podcast" from it;
            // editing the stored object would lose the podcast on the next bind.
            final JSONObject item = new JSONObject(mItems.get(position).toString());
            int viewType = item.getInt(SearchViewModel.ITEM_VIEW_TYPE);

            if (viewType == SearchViewModel.ITEM_VIEW_TYPE_PODCAST_HEADER) {
                holder.mHeader = item;
                ((SearchResultHeaderView) holder.mView).setLayout(
                        Preferences.GetContext().getResources().getText(R.string.search_podcast_shows_title).toString()
                );
            } else if (viewType == SearchViewModel.ITEM_VIEW_TYPE_PODCAST_VALUE) {
                // Kept on the holder so the click listener reads the current binding at tap time.
                holder.mPodcast = item;

                // A podcast row is last in its group when it ends the list or the next item is the
                // episode header. For example, in [podcast header, A, B, episode header, e1], B at
                // position 2 sees the header at 3, so it is last. Short-circuiting prevents
                // reading past the end.
                boolean last = position == mItems.size() - 1 || new JSONObject(mItems.get(position + 1).toString())
                        .getInt(SearchViewModel.ITEM_VIEW_TYPE) == SearchViewModel.ITEM_VIEW_TYPE_EPISODE_HEADER;
                ((SearchResultPodcastView) holder.mView).setLayout(
                        holder.mPodcast,
                        last);

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnSearchListener != null) {
                            // The discover title string is passed as the label for podcast taps.
                            mOnSearchListener.onSearchFragmentPodcastInteraction(
                                    holder.mPodcast,
                                    Preferences.GetContext().getResources().getText(R.string.title_discover).toString());
                        }
                    }
                });
            } else if (viewType == SearchViewModel.ITEM_VIEW_TYPE_EPISODE_HEADER) {
                holder.mHeader = item;
                ((SearchResultHeaderView) holder.mView).setLayout(
                        Preferences.GetContext().getResources().getText(R.string.search_podcast_episodes_title).toString()
                );
            } else if (viewType == SearchViewModel.ITEM_VIEW_TYPE_EPISODE_VALUE) {
                // Takes the nested podcast out of the copy, leaving only episode fields for
                // FormatEpisode.
                holder.mPodcast = (JSONObject) item.remove("podcast");
                holder.mEpisode = PodcastAdapter.FormatEpisode(item);

                // For episodes, only the final list position counts as last.
                boolean last = position == mItems.size() - 1;
                ((SearchResultEpisodeView) holder.mView).setLayout(
                        holder.mPodcast,
                        holder.mEpisode,
                        last);

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnSearchListener != null) {
                            // Episode taps pass the search action string as their label.
                            mOnSearchListener.onSearchFragmentEpisodeInteraction(
                                    holder.mPodcast,
                                    holder.mEpisode,
                                    Preferences.GetContext().getResources().getText(R.string.action_search)
                                            .toString());
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holds the bound JSON for click handlers plus the root view that binding casts to its
     * concrete type.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private JSONObject mHeader;
        private JSONObject mPodcast;
        private JSONObject mEpisode;
        private View mView;

        ViewHolder(View view) {
            super(view);

            mView = view;
        }
    }
}
