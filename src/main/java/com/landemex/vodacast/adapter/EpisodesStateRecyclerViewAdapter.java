/*
 * Displays episode groups as rows, each a titled horizontal strip of episode thumbnails, and
 * filters them by text. Each group is a JSONObject that carries an int view type and a JSON array
 * of episodes. setItems supplies the full list and a working copy, and rows are read only from
 * that copy. The filter builds cut-down copies of the groups on Filter's worker thread;
 * publishResults then swaps them into the working copy, and notifyDataSetHasChanged reports the
 * new row count to the listener before refreshing. A tap on a row's title bar reports the whole
 * group, and a tap on a thumbnail reports only that episode.
 */
package com.landemex.vodacast.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.fragment.IEpisodeStateInteractionListener;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.view.EpisodeThumbnailView;
import com.landemex.vodacast.view.model.EpisodesStateViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodesStateRecyclerViewAdapter extends RecyclerView.Adapter<EpisodesStateRecyclerViewAdapter.ViewHolder> implements Filterable
{
    /**
     * Receives row-count changes and tap events; every use below is null-checked, so it may be
     * null.
     */
    private final IEpisodeStateInteractionListener mEpisodeStateListener;

    /**
     * Unfiltered groups, kept by reference exactly as passed to setItems. The filter reads from
     * here, so setItems must run before any filtering, because until then this field is null.
     */
    private List<JSONObject> mEpisodesStateFull;
    /**
     * Groups currently shown; getItemCount, getItemViewType and binding all read this list, and
     * publishResults refills it in place.
     */
    private List<JSONObject> mEpisodesStateFiltered = new ArrayList<>();

    /**
     * Written straight into LayoutParams.height, so it is in pixels, and it is given only to the
     * last shown row.
     */
    private int mFooterHeight;

    public EpisodesStateRecyclerViewAdapter(IEpisodeStateInteractionListener listener, int footerHeight)
    {
        mEpisodeStateListener = listener;

        mFooterHeight = footerHeight;
    }

    /**
     * Replaces both lists, and the shown list is a fresh copy, so filtering never alters the
     * caller's list. A null list counts as empty. With doDataSetChanged false, nothing is redrawn
     * and the listener is not told, so the caller must notify the adapter itself.
     */
    public void setItems(List<JSONObject> list, boolean doDataSetChanged)
    {
        mEpisodesStateFull = list == null ? new ArrayList<JSONObject>() : list;
        mEpisodesStateFiltered = new ArrayList<JSONObject>(mEpisodesStateFull);

        if (doDataSetChanged)
        {
            notifyDataSetHasChanged();
        }
    }

    /**
     * Gives the listener the row count first, then has RecyclerView rebind every row. Both
     * setItems and publishResults go through here, so the reported count follows each refresh.
     */
    private void notifyDataSetHasChanged()
    {
        if (mEpisodeStateListener != null)
        {
            mEpisodeStateListener.onEpisodesFiltered(getItemCount());
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Falls back to continue-listening when the group lacks the type key, holds a non-integer,
        // or the position is out of range, since any exception is caught.
        int viewType = EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CONTINUE_LISTENING;

        try
        {
            viewType = mEpisodesStateFiltered.get(position).getInt(EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES);
        }
        catch (Exception e)
        {

        }

        return viewType;
    }

    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v = null;

        // All five known types inflate the same horizontal strip layout; they differ only in what
        // onBindViewHolder puts into it.
        if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CONTINUE_LISTENING)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        }
        else if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_QUEUED)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        }
        else if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_DOWNLOADED)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        }
        else if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_BOOKMARKED)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        }
        else if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_HISTORY)
        {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        }

        return new ViewHolder(v);
     }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // Stored on the holder so the title bar listener hands over whichever group this holder is
        // bound to when the tap happens.
        holder.mEpisodes = mEpisodesStateFiltered.get(position);

        // The type is read again from the group itself, as text converted to an int, rather than
        // taken from getItemViewType.
        int viewType = Integer.parseInt(General.GetText(holder.mEpisodes, EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES));

        holder.mTitleBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mEpisodeStateListener != null)
                {
                    mEpisodeStateListener.onEpisodesStateInteraction(holder.mEpisodes);
                }
            }
        });

        try
        {
            // Holders are recycled, so the thumbnails of the previously bound group must be
            // removed before this group's thumbnails are added.
            holder.mContentView.removeAllViews();

            JSONArray episodes = holder.mEpisodes.getJSONArray(EpisodesStateViewModel.EPISODES);

            // Continue-listening is the only branch that gives each thumbnail a position array;
            // the other four branches give it the episode subtitle text.
            if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CONTINUE_LISTENING)
            {
                for (int i = 0; i < episodes.length(); i++)
                {
                    final JSONObject episode = episodes.getJSONObject(i);

                    EpisodeThumbnailView thumbnail = new EpisodeThumbnailView(Preferences.GetContext());

                    // The position array goes to the thumbnail only when its second element is
                    // above zero; otherwise the thumbnail is built from the episode alone.
                    Integer[] episodePosition = PodcastStateManager.GetEpisodePosition(episode);

                    if (episodePosition[1] > 0)
                    {
                        thumbnail.initialize(episode, episodePosition);
                    }
                    else
                    {
                        thumbnail.initialize(episode);
                    }

                    // episode is final per loop pass, so each listener captures its own episode,
                    // and a tap reports that episode rather than the group.
                    thumbnail.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (mEpisodeStateListener != null)
                            {
                                mEpisodeStateListener.onEpisodeStateInteraction(episode);
                            }
                        }
                    });

                    holder.mContentView.addView(thumbnail);
                }

                holder.mTitleBarIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_continue_listening));
                // Shows the section name followed by the episode count, so a group with 3 episodes
                // reads "<name> (3)". Locale.US keeps the count in ASCII digits whatever the
                // device locale.
                holder.mTitleBarText.setText(String.format(Locale.US, "%s (%d)", Preferences.GetContext().getResources().getText(R.string.episode_continue_listening_title_bar), episodes.length()));
            }
            else if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_QUEUED)
            {
                // The queued, downloaded, bookmarked and history branches repeat this same loop
                // and differ only in their icon and title strings.
                for (int i = 0; i < episodes.length(); i++)
                {
                    final JSONObject episode = episodes.getJSONObject(i);

                    EpisodeThumbnailView thumbnail = new EpisodeThumbnailView(Preferences.GetContext());

                    thumbnail.initialize(episode, General.GetText(episode, PodcastAdapter.EPISODE_SUBTITLE));

                    thumbnail.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (mEpisodeStateListener != null)
                            {
                                mEpisodeStateListener.onEpisodeStateInteraction(episode);
                            }
                        }
                    });

                    holder.mContentView.addView(thumbnail);
                }

                holder.mTitleBarIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_add_to_queue));
                holder.mTitleBarText.setText(String.format(Locale.US, "%s (%d)", Preferences.GetContext().getResources().getText(R.string.episode_queue_title_bar), episodes.length()));
            }
            else if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_DOWNLOADED)
            {
                for (int i = 0; i < episodes.length(); i++)
                {
                    final JSONObject episode = episodes.getJSONObject(i);

                    EpisodeThumbnailView thumbnail = new EpisodeThumbnailView(Preferences.GetContext());

                    thumbnail.initialize(episode, General.GetText(episode, PodcastAdapter.EPISODE_SUBTITLE));

                    thumbnail.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (mEpisodeStateListener != null)
                            {
                                mEpisodeStateListener.onEpisodeStateInteraction(episode);
                            }
                        }
                    });

                    holder.mContentView.addView(thumbnail);
                }

                holder.mTitleBarIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_download));
                holder.mTitleBarText.setText(String.format(Locale.US, "%s (%d)", Preferences.GetContext().getResources().getText(R.string.episode_downloads_title_bar), episodes.length()));
            }
            else if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_BOOKMARKED)
            {
                for (int i = 0; i < episodes.length(); i++)
                {
                    final JSONObject episode = episodes.getJSONObject(i);

                    EpisodeThumbnailView thumbnail = new EpisodeThumbnailView(Preferences.GetContext());

                    thumbnail.initialize(episode, General.GetText(episode, PodcastAdapter.EPISODE_SUBTITLE));

                    thumbnail.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (mEpisodeStateListener != null)
                            {
                                mEpisodeStateListener.onEpisodeStateInteraction(episode);
                            }
                        }
                    });

                    holder.mContentView.addView(thumbnail);
                }

                holder.mTitleBarIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_selected));
                holder.mTitleBarText.setText(String.format(Locale.US,"%s (%d)", Preferences.GetContext().getResources().getText(R.string.episode_bookmarks_title_bar), episodes.length()));
            }
            else if (viewType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_HISTORY)
            {
                for (int i = 0; i < episodes.length(); i++)
                {
                    final JSONObject episode = episodes.getJSONObject(i);

                    EpisodeThumbnailView thumbnail = new EpisodeThumbnailView(Preferences.GetContext());

                    thumbnail.initialize(episode, General.GetText(episode, PodcastAdapter.EPISODE_SUBTITLE));

                    thumbnail.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (mEpisodeStateListener != null)
                            {
                                mEpisodeStateListener.onEpisodeStateInteraction(episode);
                            }
                        }
                    });

                    holder.mContentView.addView(thumbnail);
                }

                holder.mTitleBarIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_episode_history));
                holder.mTitleBarText.setText(String.format(Locale.US, "%s (%d)", Preferences.GetContext().getResources().getText(R.string.episode_history_title_bar), episodes.length()));
            }
        }
        catch (Exception ex)
        {

        }

        // Only the last shown row gets footer space. Every other row is set back to zero because a
        // recycled holder may still carry the height from when it was last; with 4 rows, only
        // position 3 gets mFooterHeight. This runs after the try, so a failed bind still sets it.
        boolean applyFooterSpace  = (position == mEpisodesStateFiltered.size() - 1);

        holder.mFooter.getLayoutParams().height = (applyFooterSpace ? mFooterHeight : 0);
    }

    @Override
    public int getItemCount()
    {
        return mEpisodesStateFiltered.size();
    }

    /**
     * Holds the views looked up once from the strip layout, plus the group currently bound.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private View mView;

        private View mTitleBar;

        private TextView mTitleBarIcon;
        private TextView mTitleBarText;

        private ViewGroup mContentView;

        private View mFooter;

        /**
         * The group last bound to this holder; the title bar listener passes it on as a whole.
         */
        private JSONObject mEpisodes;

        ViewHolder(View view)
        {
            super(view);

            mView = view;

            mTitleBar = view.findViewById(R.id.title_bar);

            mTitleBarIcon = view.findViewById(R.id.title_bar_icon);
            // The typeface is set once at creation; recycled holders keep it, so binding does not
            // set it again.
            mTitleBarIcon.setTypeface(MainActivity.GetVodacastAppTypeface());

            mTitleBarText = view.findViewById(R.id.title_bar_text);

            mContentView = view.findViewById(R.id.content);

            mFooter = view.findViewById(R.id.footer);
        }
    }

    /**
     * Returns the same filter instance on every call.
     */
    @Override
    public Filter getFilter()
    {
        return mEpisodesFilter;
    }

    /**
     * An empty constraint restores every group. Otherwise each group is copied and cut down to its
     * matching episodes, and groups left with no episodes are dropped.
     */
    private Filter mEpisodesFilter = new Filter()
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            List<JSONObject> filteredEpisodesList = new ArrayList<>();

            // An empty or null constraint shows every group unchanged.
            if (TextUtils.isEmpty(constraint))
            {
                filteredEpisodesList.addAll(mEpisodesStateFull);
            }
            else
            {
                // Any exception ends the loop, and the groups collected up to that point become
                // the result.
                try
                {
                    // Lowercased and trimmed once, so " News " becomes "news", which is then
                    // matched as a substring against lowercased fields.
                    String filterPattern = constraint.toString().toLowerCase().trim();

                    for (JSONObject item : mEpisodesStateFull)
                    {
                        // A round trip through text makes a deep copy, so removing and replacing
                        // the episode array below never touches the group held in
                        // mEpisodesStateFull.
                        JSONObject filteredGroup = new JSONObject(item.toString());
                        JSONArray filteredEpisodes = new JSONArray();

                        // remove takes the original array out of the copy and returns it; a
                        // filtered array is put back only if at least one episode matched.
                        JSONArray episodes = ((JSONArray)filteredGroup.remove(EpisodesStateViewModel.EPISODES));

                        for (int i = 0; i < episodes.length(); i++)
                        {
                            JSONObject episode = episodes.getJSONObject(i);

                            // The episode's own title or description is checked first. Only when
                            // neither matches is its podcast looked up and that podcast's author
                            // and title checked, so "news" keeps an episode titled "Morning News"
                            // without consulting its podcast.
                            if (General.GetText(episode, PodcastAdapter.EPISODE_TITLE).toLowerCase().contains(filterPattern) ||
                                General.GetText(episode, PodcastAdapter.EPISODE_DESCRIPTION).toLowerCase().contains(filterPattern))
                            {
                                filteredEpisodes.put(episode);
                            }
                            else
                            {
                                JSONObject podcast = PodcastStateManager.GetEpisodePodcast(episode);

                                if (General.GetText(podcast, "author").toLowerCase().contains(filterPattern) ||
                                        General.GetText(podcast, "title").toLowerCase().contains(filterPattern))
                                {
                                    filteredEpisodes.put(episode);
                                }
                            }
                        }

                        // A group with no matching episodes is left out, so the row count can
                        // drop, for example from five groups to two.
                        if (filteredEpisodes.length() > 0)
                        {
                            filteredGroup.put(EpisodesStateViewModel.EPISODES, filteredEpisodes);

                            filteredEpisodesList.add(filteredGroup);
                        }
                    }
                }
                catch (Exception ex)
                {

                }
            }

            FilterResults results = new FilterResults();

            results.values = filteredEpisodesList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            mEpisodesStateFiltered.clear();
            mEpisodesStateFiltered.addAll((List)results.values);

            notifyDataSetHasChanged();
        }
    };
}
