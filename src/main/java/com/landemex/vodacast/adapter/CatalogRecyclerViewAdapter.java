/*
 * Lays out a scrolling page of catalog rows. Each row is a JSON object that names a layout (list,
 * grid or horizontal), an item type (catalog, podcast or episode), an item array and an optional
 * title. getItemViewType picks which row shell to inflate from the layout name. onBindViewHolder
 * then clears that shell's content group and fills it through the bind method chosen by layout and
 * item type. The bind methods build thumbnail views per item, or per group of two or three, and
 * wire each one to a callback on the listener. Episode items are deep-copied, stripped of their
 * nested podcast and reformatted before display, and the podcast is passed to PodcastStateManager.
 */
package com.landemex.vodacast.adapter;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.fragment.ICatalogInteractionListener;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.view.CatalogThumbnailOneGridView;
import com.landemex.vodacast.view.CatalogThumbnailTwoGridView;
import com.landemex.vodacast.view.CatalogThumbnailView;
import com.landemex.vodacast.view.EpisodeEditStateView;
import com.landemex.vodacast.view.EpisodeThumbnailThreeGridView;
import com.landemex.vodacast.view.EpisodeThumbnailTwoGridView;
import com.landemex.vodacast.view.EpisodeThumbnailView;
import com.landemex.vodacast.view.PodcastEditStateView;
import com.landemex.vodacast.view.PodcastThumbnailThreeGridView;
import com.landemex.vodacast.view.PodcastThumbnailTwoGridView;
import com.landemex.vodacast.view.PodcastThumbnailView;
import com.landemex.vodacast.view.model.CatalogViewModel;
import com.landemex.vodacast.view.model.EpisodesStateViewModel;
import com.landemex.vodacast.view.model.PodcastsStateViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row content is rebuilt from scratch on every bind instead of reusing child views. A recycled
 * holder therefore carries over only its shell, title bar and footer from the previous row.
 */
public class CatalogRecyclerViewAdapter extends RecyclerView.Adapter<CatalogRecyclerViewAdapter.ViewHolder> {
    
    /**
     * Receives every tap. Each click handler checks it for null at tap time, so a null listener
     * turns all taps into no-ops.
     */
    private final ICatalogInteractionListener mCatalogListener;
    
    /**
     * Rows exactly as given to setItems; the list is held, not copied. This class's own code never
     * modifies these objects, because each reshaping for display or for the listener works on a
     * copy.
     */
    private List<JSONObject> mItems = new ArrayList<>();
    /**
     * Extra height given only to the footer of the last row; fixed at construction.
     */
    private int mFooterHeight;
    
    public CatalogRecyclerViewAdapter(ICatalogInteractionListener listener, int footerHeight) {
        mCatalogListener = listener;
        mFooterHeight = footerHeight;
    }
    
    /**
     * Replaces all rows and rebinds the whole list. A null argument becomes an empty list, so
     * getItemCount and the get calls in the bind code never see null.
     */
    public void setItems(List<JSONObject> items){
        mItems = items != null ? items : new ArrayList<JSONObject>();
        notifyDataSetChanged();
    }
    
    /**
     * Maps the row's layout name to a view type. The horizontal name gives the horizontal value
     * and the grid name gives the grid value. Anything else, including a row without a layout key,
     * falls back to the list value.
     */
    @Override
    public int getItemViewType(int position) {
        
        try {
            String layout = mItems.get(position).getString(CatalogViewModel.CATALOG_LAYOUT);
            return layout.equals(CatalogViewModel.CATALOG_LAYOUT_HORIZONTAL_NAME) ? CatalogViewModel.CATALOG_LAYOUT_HORIZONTAL_VALUE : layout.equals(CatalogViewModel.CATALOG_LAYOUT_GRID_NAME) ? CatalogViewModel.CATALOG_LAYOUT_GRID_VALUE : CatalogViewModel.CATALOG_LAYOUT_LIST_VALUE;
        }
        catch(Exception ignored) {
        }
        
        // Reached when reading the layout threw, such as when the key is absent.
        return CatalogViewModel.CATALOG_LAYOUT_LIST_VALUE;
    }
    
    /**
     * List and grid rows share the vertical shell; horizontal rows get the horizontally scrolling
     * shell. Both layouts must contain every id the ViewHolder looks up, the title bar icon
     * included, because its constructor uses that view at once.
     */
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        
        View view = null;
        
        if(viewType == CatalogViewModel.CATALOG_LAYOUT_LIST_VALUE || viewType == CatalogViewModel.CATALOG_LAYOUT_GRID_VALUE)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_verticle, parent, false);
        else if(viewType == CatalogViewModel.CATALOG_LAYOUT_HORIZONTAL_VALUE)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        
        // getItemViewType returns only the three values tested above, so one of the two branches
        // has set view before it reaches the holder.
        return new ViewHolder(view);
    }
    
    /**
     * Binds a row in three steps: the title-bar click handler, then the content built for its
     * layout and item type, then the footer height. The item type and layout are read once here
     * and captured by the handler, while the row itself is read from holder.mItem when the tap
     * happens. Both are replaced on every bind, so they stay in step.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        
        holder.mItem = mItems.get(position);
        
        final String itemType = General.GetText(holder.mItem, CatalogViewModel.CATALOG_ITEM_TYPE);
        final String layout = General.GetText(holder.mItem, CatalogViewModel.CATALOG_LAYOUT);
        
        // Only podcast and episode rows react to a title-bar tap. Catalog rows and unknown types
        // fall through without calling the listener.
        holder.mTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                
                if(mCatalogListener == null)
                    return;
                
                // A failure while building the payload is swallowed, so the tap simply does
                // nothing.
                try {
                    if(itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_PODCAST))
                        onCatalogPodcastsInteraction(holder);
                    
                    else if(itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_EPISODE))
                        onCatalogEpisodesInteraction(holder);
                }
                catch (Exception e) {
                }
            }
        });
        
        
        // Any failure from here, such as a row without an item array, ends this block silently and
        // skips the title update too. Thumbnails added before the failure stay in place.
        try {
            
            // Removes the previous row's children, because every bind method only appends.
            holder.mContentView.removeAllViews();
            JSONArray items = holder.mItem.getJSONArray(CatalogViewModel.CATALOG_ITEMS);
            
            // A layout name that matches none of the three branches leaves the content empty, even
            // though getItemViewType inflated the row as a list.
            if(layout.equals(CatalogViewModel.CATALOG_LAYOUT_LIST_NAME)) {
                
                // Catalog rows have no list form of their own; they reuse the grid binder exactly
                // as grid rows do.
                if( itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_CATALOG))
                    bindGridCatalogs(holder, items);
                
                else if( itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_PODCAST))
                    bindListPodcasts(holder, items);
                
                else if( itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_EPISODE))
                    bindListEpisodes(holder, items);
            }
            
            else if(layout.equals(CatalogViewModel.CATALOG_LAYOUT_GRID_NAME)) {
                
                if( itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_CATALOG))
                    bindGridCatalogs(holder, items);
                
                else if( itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_PODCAST))
                    bindGridPodcasts(holder, items);
                
                else if( itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_EPISODE))
                    bindGridEpisodes(holder, items);
            }
            
            else if(layout.equals(CatalogViewModel.CATALOG_LAYOUT_HORIZONTAL_NAME)) {
                
                // A recycled holder may still have the centred params of a short row; these are
                // the scroll content's own.
                holder.mContentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                
                // The same three item types as above, each drawn as a horizontal strip. Podcast
                // and episode strips may switch to a centred grid when they are short.
                if( itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_CATALOG))
                    bindHorizontalCatalogs(holder, items);
                
                else if( itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_PODCAST))
                    bindHorizontalPodcasts(holder, items);
                
                else if( itemType.equals(CatalogViewModel.CATALOG_ITEM_TYPE_EPISODE))
                    bindHorizontalEpisodes(holder, items);
            }
            
            
            // A null or empty title hides the bar. Otherwise the bar is made visible again, since
            // a recycled holder may have hidden it for an earlier row.
            String title = General.GetText(holder.mItem, CatalogViewModel.CATALOG_TITLE);
            if(TextUtils.isEmpty(title))
                holder.mTitleBar.setVisibility(View.GONE);
            else {
                holder.mTitleBar.setVisibility(View.VISIBLE);
                holder.mTitleBarText.setText(title);
            }
            
        }
        catch (Exception e) {
        }
        
        // With 5 rows, lastPosition is 4: row 4 gets mFooterHeight and rows 0 to 3 get 0. An empty
        // list never binds, so the value -1 is never compared.
        int lastPosition = mItems.size() - 1;
        
        // Only the last row gets the footer height; the others are set to 0, as holders are
        // recycled.
        holder.mFooter.getLayoutParams().height = (position == lastPosition ? mFooterHeight : 0);
    }
    
    
    /**
     * Builds the podcast-list payload from a deep copy of the row, made with toString and then
     * parsing. This leaves holder.mItem and the row in mItems with their item array for later
     * binds. The copy is tagged with the catalog podcasts view type, and its item array is moved
     * to the podcasts key. Any JSON error drops the tap silently.
     */
    private void onCatalogPodcastsInteraction(final ViewHolder holder) {
        
        if(mCatalogListener == null)
            return;
        
        try {
            JSONObject item = new JSONObject(holder.mItem.toString());
            
            item.put(PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS, PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_CATALOG);
            // remove returns the array and drops the old key in one step. If the row had no items,
            // put receives null, which org.json treats as removing the podcasts key.
            item.put(PodcastsStateViewModel.PODCASTS, item.remove(CatalogViewModel.CATALOG_ITEMS));
            
            mCatalogListener.onCatalogPodcastsInteraction(item);
        }
        catch (Exception e) {
        }
    }
    /**
     * Builds the episode-list payload the same way, but also copies and reshapes each episode just
     * as the bound episode thumbnails are. The single catch covers the loop, so one episode that
     * fails to parse or format cancels the whole tap.
     */
    private void onCatalogEpisodesInteraction(final ViewHolder holder) {
        
        if(mCatalogListener == null)
            return;
        
        try {
            JSONObject item = new JSONObject(holder.mItem.toString());
            
            item.put(EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES, EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_CATALOG);
            
            // A row without items yields null here, so the payload carries an empty episodes
            // array.
            JSONArray episodes = (JSONArray)item.remove(CatalogViewModel.CATALOG_ITEMS);
            JSONArray clonedEpisodes = new JSONArray();
            
            if(episodes != null)
                for(int i = 0; i < episodes.length(); i++) {
                    JSONObject clonedEpisode = new JSONObject(episodes.getJSONObject(i).toString());
                    // Strips the nested podcast from the episode copy and reformats the rest with
                    // PodcastAdapter.FormatEpisode. The episode is then linked back to its podcast
                    // by key and thumbnail URL.
                    JSONObject podcast = (JSONObject)clonedEpisode.remove("podcast");
                    clonedEpisode = PodcastAdapter.FormatEpisode(clonedEpisode);
                    
                    // Each episode's podcast is cached here, so all podcasts referenced by the
                    // payload have passed through the cache before the listener is called.
                    PodcastStateManager.SetCachedPodcast(podcast);
                    
                    clonedEpisode.put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(podcast));
                    clonedEpisode.put(PodcastAdapter.EPISODE_PODCAST_IMAGE, General.GetText(podcast, "thumbnail_url"));
                    
                    clonedEpisodes.put(clonedEpisode);
                }
            
            item.put(EpisodesStateViewModel.EPISODES, clonedEpisodes);
            
            mCatalogListener.onCatalogEpisodesInteraction(item);
        }
        catch (Exception e) {
        }
    }
    
    
    
    /**
     * Adds one thumbnail per catalog to the scrolling content, in array order. A tap passes that
     * catalog's own JSON object to the listener. An exception partway through keeps the thumbnails
     * already added.
     */
    private void bindHorizontalCatalogs(final ViewHolder holder, final JSONArray items) {
        try {
            
            for(int i = 0; i < items.length(); i++) {
                
                final JSONObject catalog = items.getJSONObject(i);
                CatalogThumbnailView v = new CatalogThumbnailView(Preferences.GetContext());
                v.initialize(catalog);
                
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mCatalogListener != null)
                            mCatalogListener.onCatalogCatalogInteraction(catalog);
                    }
                });
                
                holder.mContentView.addView(v);
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * A single catalog gets a one-cell row; otherwise catalogs are paired two per row. For 5
     * catalogs the rows are (0,1), (2,3) and (4, empty), and only the third row gets last(). An
     * empty array adds nothing, because it fails the one-item test and the loop never runs.
     */
    private void bindGridCatalogs(final ViewHolder holder, final JSONArray items) {
        try {
            
            if(items.length() == 1) {
                
                final JSONObject catalog = items.getJSONObject(0);
                
                CatalogThumbnailOneGridView v = new CatalogThumbnailOneGridView(Preferences.GetContext());
                v.initialize(catalog);
                
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mCatalogListener != null)
                            mCatalogListener.onCatalogCatalogInteraction(catalog);
                    }
                });
                
                holder.mContentView.addView(v);
            }
            else {
                int i = 0;
                while(i < items.length()) {
                    
                    CatalogThumbnailTwoGridView v = new CatalogThumbnailTwoGridView(Preferences.GetContext());
                    
                    final JSONObject firstCatalog = items.getJSONObject(i);
                    
                    // The handler is set on the object that initializeFirst returns, and it
                    // captures firstCatalog. Each cell therefore reports its own catalog, not
                    // whatever the loop reaches later.
                    v.initializeFirst(firstCatalog).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mCatalogListener != null)
                                mCatalogListener.onCatalogCatalogInteraction(firstCatalog);
                        }
                    });
                    
                    // i moves past each slot whether or not it was filled, so after a row it
                    // points at the next row's first item or past the end.
                    i++;
                    if(i < items.length()) {
                        final JSONObject secondCatalog = items.getJSONObject(i);
    
                        v.initializeSecond(secondCatalog).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(mCatalogListener != null)
                                    mCatalogListener.onCatalogCatalogInteraction(secondCatalog);
                            }
                        });
                    }
                    else
                        v.initializeSecond(null);
                    
                    // Once i has passed both slots of this row, reaching the length means no
                    // further row will be built.
                    i++;
                    if(i >= items.length())
                        v.last();
                    
                    holder.mContentView.addView(v);
                }
            }
        }
        catch (Exception e) {
        }
    }
    
    
    
    
    /**
     * Adds one edit-state row per podcast, calling last() only on the final one. A tap passes the
     * podcast's JSON object to the listener as it is.
     */
    private void bindListPodcasts(final ViewHolder holder, final JSONArray items) {
        try {
            int i = 0;
            while(i < items.length()) {
                
                final JSONObject podcast = items.getJSONObject(i);
                
                PodcastEditStateView v = new PodcastEditStateView(Preferences.GetContext());
                v.initialize(podcast);
                
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mCatalogListener != null)
                            mCatalogListener.onCatalogPodcastInteraction(podcast);
                    }
                });
                
                i++;
                if(i >= items.length())
                    v.last();
                
                holder.mContentView.addView(v);
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * Three or fewer podcasts are centred and drawn as a grid row instead of a scrolling strip;
     * four or more become one thumbnail each. With 3 podcasts, bindGridPodcasts picks the
     * three-cell layout and yields one row; with 2, it yields one two-cell row.
     */
    private void bindHorizontalPodcasts(final ViewHolder holder, final JSONArray items) {
        try {
            
            if(items.length() <= 3) {
                
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                holder.mContentView.setLayoutParams(params);
                
                bindGridPodcasts(holder, items);
            }
            
            else
                for(int i = 0; i < items.length(); i++) {
                    
                    final JSONObject podcast = items.getJSONObject(i);
    
                    PodcastThumbnailView v = new PodcastThumbnailView(Preferences.GetContext());
                    v.initialize(podcast);
    
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mCatalogListener != null)
                                mCatalogListener.onCatalogPodcastInteraction(podcast);
                        }
                    });
    
                    holder.mContentView.addView(v);
                }
        }
        catch (Exception e) {
        }
    }
    /**
     * Two or fewer podcasts go into two-cell rows and three or more into three-cell rows. For
     * example, 4 podcasts give rows (0,1,2) and (3, empty, empty). This method has no catch of its
     * own; each callee catches its own failures.
     */
    private void bindGridPodcasts(final ViewHolder holder, final JSONArray items) {
        
        if(items.length() <= 2)
            bindGridTwoPodcasts(holder, items);
        else
            bindGridThreePodcasts(holder, items);
    }
    /**
     * Pairs podcasts two per row, passing null to fill an empty second cell. For 1 podcast the
     * single row is (0, empty) and gets last(). Only bindGridPodcasts calls this, with at most two
     * podcasts, so it builds one row at most, or none for an empty array.
     */
    private void bindGridTwoPodcasts(final ViewHolder holder, final JSONArray items) {
        try {
            
            int i = 0;
            while(i < items.length()) {
                
                PodcastThumbnailTwoGridView v = new PodcastThumbnailTwoGridView(Preferences.GetContext());
                
                final JSONObject firstPodcast = items.getJSONObject(i);
                
                v.initializeFirst(firstPodcast).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mCatalogListener != null)
                            mCatalogListener.onCatalogPodcastInteraction(firstPodcast);
                    }
                });
                
                i++;
                if(i < items.length()) {
                    final JSONObject secondPodcast = items.getJSONObject(i);
                    
                    v.initializeSecond(secondPodcast).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mCatalogListener != null)
                                mCatalogListener.onCatalogPodcastInteraction(secondPodcast);
                        }
                    });
                }
                else
                    v.initializeSecond(null);
                
                i++;
                if(i >= items.length())
                    v.last();
                
                holder.mContentView.addView(v);
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * Groups podcasts three per row and initializes each missing cell with null. For 7 podcasts
     * the rows are (0,1,2), (3,4,5) and (6, empty, empty), and only the third row gets last().
     */
    private void bindGridThreePodcasts(final ViewHolder holder, final JSONArray items) {
        try {
            
            int i = 0;
            while(i < items.length()) {
                
                PodcastThumbnailThreeGridView v = new PodcastThumbnailThreeGridView(Preferences.GetContext());
                
                final JSONObject firstPodcast = items.getJSONObject(i);
                
                v.initializeFirst(firstPodcast).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mCatalogListener != null)
                            mCatalogListener.onCatalogPodcastInteraction(firstPodcast);
                    }
                });
                
                i++;
                if(i < items.length()) {
                    final JSONObject secondPodcast = items.getJSONObject(i);
                    
                    v.initializeSecond(secondPodcast).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mCatalogListener != null)
                                mCatalogListener.onCatalogPodcastInteraction(secondPodcast);
                        }
                    });
                }
                else
                    v.initializeSecond(null);
                
                // The third slot is filled or nulled just like the second, so a short final row
                // still has all three cells initialized.
                i++;
                if(i < items.length()) {
                    final JSONObject thirdPodcast = items.getJSONObject(i);
                    
                    v.initializeThird(thirdPodcast).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mCatalogListener != null)
                                mCatalogListener.onCatalogPodcastInteraction(thirdPodcast);
                        }
                    });
                }
                else
                    v.initializeThird(null);
                
                // i has now passed three slots, so the row is last once i reaches or passes the
                // array length.
                i++;
                if(i >= items.length())
                    v.last();
                
                holder.mContentView.addView(v);
            }
        }
        catch (Exception e) {
        }
    }
    
    
    
    
    
    /**
     * Adds one edit-state row per episode, calling last() only on the final one. A tap caches the
     * episode's podcast and passes the formatted episode to the listener.
     */
    private void bindListEpisodes(final ViewHolder holder, final JSONArray items) {
        try {
            int i = 0;
            while(i < items.length()) {
                
                // The episode is deep-copied before its podcast is removed. Otherwise the row in
                // mItems would lose the podcast key, and the next bind of this row would find no
                // podcast.
                JSONObject clonedItem = new JSONObject(items.getJSONObject(i).toString());
                
                final JSONObject podcast = (JSONObject)clonedItem.remove("podcast");
                final JSONObject episode = PodcastAdapter.FormatEpisode(clonedItem);
                
                // In this binder the podcast is cached while binding as well as on tap. The
                // horizontal and grid episode binders cache it only on tap.
                PodcastStateManager.SetCachedPodcast(podcast);
                
                episode.put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(podcast));
                episode.put(PodcastAdapter.EPISODE_PODCAST_IMAGE, General.GetText(podcast, "thumbnail_url"));
                
                EpisodeEditStateView v = new EpisodeEditStateView(Preferences.GetContext());
                
                v.initialize(episode);
    
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mCatalogListener != null) {
                            
                            // The podcast is cached again at tap time, right before the listener
                            // gets the episode, not only when the row was bound.
                            PodcastStateManager.SetCachedPodcast(podcast);
                            
                            mCatalogListener.onCatalogEpisodeInteraction(episode);
                        }
                    }
                });
                
                
                i++;
                if(i >= items.length())
                    v.last();
                
                holder.mContentView.addView(v);
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * Works like bindHorizontalPodcasts: three or fewer episodes are centred and drawn as one grid
     * row, and four or more become scrolling thumbnails. Each thumbnail is built from a copy with
     * its podcast removed, and the podcast is cached only when the thumbnail is tapped.
     */
    private void bindHorizontalEpisodes(final ViewHolder holder, final JSONArray items) {
        try {
            
            if(items.length() <= 3) {
                
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                holder.mContentView.setLayoutParams(params);
                
                bindGridEpisodes(holder, items);
            }
            else
                for(int i = 0; i < items.length(); i++) {
                    
                    // The copy keeps the row in mItems unchanged for later binds of this row.
                    JSONObject clonedItem = new JSONObject(items.getJSONObject(i).toString());
                    
                    final JSONObject podcast = (JSONObject)clonedItem.remove("podcast");
                    final JSONObject episode = PodcastAdapter.FormatEpisode(clonedItem);
                    
                    episode.put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(podcast));
                    episode.put(PodcastAdapter.EPISODE_PODCAST_IMAGE, General.GetText(podcast, "thumbnail_url"));
                    
                    EpisodeThumbnailView v = new EpisodeThumbnailView(Preferences.GetContext());
                    v.initialize(episode);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mCatalogListener != null) {
                                
                                PodcastStateManager.SetCachedPodcast(podcast);
                                
                                mCatalogListener.onCatalogEpisodeInteraction(episode);
                            }
                        }
                    });
                    
                    holder.mContentView.addView(v);
                }
        }
        catch (Exception e) {
        }
    }
    /**
     * Uses the same split as bindGridPodcasts: up to two episodes in two-cell rows, three or more
     * in three-cell rows.
     */
    private void bindGridEpisodes(final ViewHolder holder, final JSONArray items) {
        
        if(items.length() <= 2)
            bindGridTwoEpisodes(holder, items);
        else
            bindGridThreeEpisodes(holder, items);
    }
    /**
     * Pairs episodes two per row. Each filled cell is a fresh copy with its podcast removed, then
     * formatted, linked by podcast key and thumbnail URL, and cached on tap. It is only called
     * with two or fewer episodes, so it builds one row at most, and none for an empty array.
     */
    private void bindGridTwoEpisodes(final ViewHolder holder, final JSONArray items) {
        try {
            int i = 0;
            while(i < items.length()) {
                
                JSONObject clonedItem = new JSONObject(items.getJSONObject(i).toString());
                
                final JSONObject firstPodcast = (JSONObject)clonedItem.remove("podcast");
                final JSONObject firstEpisode = PodcastAdapter.FormatEpisode(clonedItem);
                
                firstEpisode.put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(firstPodcast));
                firstEpisode.put(PodcastAdapter.EPISODE_PODCAST_IMAGE, General.GetText(firstPodcast, "thumbnail_url"));
                
                EpisodeThumbnailTwoGridView v = new EpisodeThumbnailTwoGridView(Preferences.GetContext());
                
                // The handler captures firstPodcast and firstEpisode as final locals, so reusing
                // clonedItem for the second cell below does not change what this cell reports.
                v.initializeFirst(firstEpisode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mCatalogListener != null) {
                            
                            PodcastStateManager.SetCachedPodcast(firstPodcast);
                            
                            mCatalogListener.onCatalogEpisodeInteraction(firstEpisode);
                        }
                    }
                });
                
                
                // An empty second cell is initialized with null, so a single episode gives the row
                // (0, empty).
                i++;
                if(i < items.length()) {
                    clonedItem = new JSONObject(items.getJSONObject(i).toString());
                    
                    final JSONObject secondPodcast = (JSONObject)clonedItem.remove("podcast");
                    final JSONObject secondEpisode = PodcastAdapter.FormatEpisode(clonedItem);
                    
                    secondEpisode.put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(secondPodcast));
                    secondEpisode.put(PodcastAdapter.EPISODE_PODCAST_IMAGE, General.GetText(secondPodcast, "thumbnail_url"));
                    
                    
                    v.initializeSecond(secondEpisode).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mCatalogListener != null) {
                                
                                PodcastStateManager.SetCachedPodcast(secondPodcast);
                                
                                mCatalogListener.onCatalogEpisodeInteraction(secondEpisode);
                            }
                        }
                    });
                }
                else
                    v.initializeSecond(null);
                
                
                // After two slots, i at or past the length marks this as the final row.
                i++;
                if(i >= items.length())
                    v.last();
                
                holder.mContentView.addView(v);
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * Groups episodes three per row, cloning and stripping each one as in bindGridTwoEpisodes. As
     * there, each cell caches its podcast on click before notifying the listener.
     */
    private void bindGridThreeEpisodes(final ViewHolder holder, final JSONArray items) {
        // A failure while copying or formatting any episode ends the loop. Rows already added stay
        // in place, but the row being built is dropped, because addView comes last in each pass.
        try {
            int i = 0;
            // For 5 episodes the rows are (0,1,2) and (3,4, empty), and the second row gets
            // last().
            while(i < items.length()) {
                
                JSONObject clonedItem = new JSONObject(items.getJSONObject(i).toString());
                
                final JSONObject podcast = (JSONObject)clonedItem.remove("podcast");
                final JSONObject firstEpisode = PodcastAdapter.FormatEpisode(clonedItem);
                
                firstEpisode.put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(podcast));
                firstEpisode.put(PodcastAdapter.EPISODE_PODCAST_IMAGE, General.GetText(podcast, "thumbnail_url"));
                
                EpisodeThumbnailThreeGridView v = new EpisodeThumbnailThreeGridView(Preferences.GetContext());
                
                v.initializeFirst(firstEpisode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mCatalogListener != null) {
                            
                            PodcastStateManager.SetCachedPodcast(podcast);
                            
                            mCatalogListener.onCatalogEpisodeInteraction(firstEpisode);
                        }
                    }
                });
                
                
                i++;
                if(i < items.length()) {
                    clonedItem = new JSONObject(items.getJSONObject(i).toString());
                    
                    final JSONObject secondPodcast = (JSONObject)clonedItem.remove("podcast");
                    final JSONObject secondEpisode = PodcastAdapter.FormatEpisode(clonedItem);
                    
                    secondEpisode.put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(secondPodcast));
                    secondEpisode.put(PodcastAdapter.EPISODE_PODCAST_IMAGE, General.GetText(secondPodcast, "thumbnail_url"));
                    
                    v.initializeSecond(secondEpisode).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mCatalogListener != null) {
                                
                                PodcastStateManager.SetCachedPodcast(secondPodcast);
                                
                                mCatalogListener.onCatalogEpisodeInteraction(secondEpisode);
                            }
                        }
                    });
                }
                else
                    v.initializeSecond(null);
                
                
                // The third cell follows the same copy, strip, format and link steps, with its own
                // captured podcast and episode.
                i++;
                if(i < items.length()) {
                    clonedItem = new JSONObject(items.getJSONObject(i).toString());
                    
                    final JSONObject thirdPodcast = (JSONObject)clonedItem.remove("podcast");
                    final JSONObject thirdEpisode = PodcastAdapter.FormatEpisode(clonedItem);
                    
                    thirdEpisode.put(PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey(thirdPodcast));
                    thirdEpisode.put(PodcastAdapter.EPISODE_PODCAST_IMAGE, General.GetText(thirdPodcast, "thumbnail_url"));
                    
                    v.initializeThird(thirdEpisode).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mCatalogListener != null) {
                                
                                PodcastStateManager.SetCachedPodcast(thirdPodcast);
                                
                                mCatalogListener.onCatalogEpisodeInteraction(thirdEpisode);
                            }
                        }
                    });
                }
                else
                    v.initializeThird(null);
                
                // i has passed three slots, so reaching the length means this row is the final
                // one.
                i++;
                if(i >= items.length())
                    v.last();
                
                holder.mContentView.addView(v);
            }
        }
        catch (Exception e) {
        }
    }
    
    
    
    
    
    
    /**
     * Counts rows only. The extra footer space lives inside the last row, not in a separate item.
     */
    @Override
    public int getItemCount() {
        return mItems.size();
    }
    
    
    /**
     * Caches the shell's child views so binds do not look them up again. mItem is the row most
     * recently bound, which the title-bar click handler reads at tap time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        
        private View mView;
        private View mTitleBar;
        private TextView mTitleBarIcon;
        private TextView mTitleBarText;
        private ViewGroup mContentView;
        private View mFooter;
        
        /**
         * Replaced on every bind; the payload builders copy it before reshaping, so it always
         * matches the row in mItems.
         */
        private JSONObject mItem;
        
        ViewHolder(View view) {
            super(view);
            
            mView = view;
            mTitleBar = view.findViewById(R.id.title_bar);
            mTitleBarIcon = view.findViewById(R.id.title_bar_icon);
            // The icon gets the app typeface and is then hidden; no bind method in this adapter
            // shows it again.
            mTitleBarIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
            mTitleBarIcon.setVisibility(View.GONE);
            mTitleBarText = view.findViewById(R.id.title_bar_text);
            mContentView = view.findViewById(R.id.content);
            // Footer whose height onBindViewHolder rewrites on every bind, either mFooterHeight or
            // 0.
            mFooter = view.findViewById(R.id.footer);
        }
    }
}
