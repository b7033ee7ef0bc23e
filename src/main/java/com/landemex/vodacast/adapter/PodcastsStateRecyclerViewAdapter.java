/*
 * Shows the My Podcasts section as a vertical list of rows, where each row is a JSON object whose
 * view-type field picks subscribed or bookmarked and whose podcasts array becomes a horizontal
 * strip of thumbnails. setItems swaps in the whole row list and triggers a full rebind.
 * getItemViewType reads each row's type, and onCreateViewHolder inflates the same
 * horizontal-scroll layout for the subscribed and bookmarked types. onBindViewHolder fills the
 * title bar, the thumbnails and the footer. A title bar tap reports the whole row to the listener,
 * a thumbnail tap reports one podcast, and only the last row gets the footer height.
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
import com.landemex.vodacast.fragment.IPodcastStateInteractionListener;
import com.landemex.vodacast.view.PodcastThumbnailView;
import com.landemex.vodacast.view.model.PodcastsStateViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for handling Podcasts and Bookmarks in the My Podcasts Section.
 */
public class PodcastsStateRecyclerViewAdapter extends RecyclerView.Adapter<PodcastsStateRecyclerViewAdapter.ViewHolder> {

    /**
     * May be null; every click handler checks it before calling, so taps then do nothing.
     */
    private final IPodcastStateInteractionListener mPodcastStateListener;
    private List<JSONObject> mPodcastsState = new ArrayList<>();
    /**
     * Applied as the footer height of the last row only; every other row's footer is set to zero
     * during binding.
     */
    private int mFooterHeight;

    /**
     * Initializes the adapter
     *
     * @param podcastStateListener listener callback
     * @param footerHeight         footer height
     */
    public PodcastsStateRecyclerViewAdapter(IPodcastStateInteractionListener podcastStateListener, int footerHeight) {
        this.mPodcastStateListener = podcastStateListener;
        this.mFooterHeight = footerHeight;
    }

    /**
     * Sets the adapter items
     *
     * @param items items to set
     */
    public void setItems(List<JSONObject> items) {
        // Null becomes an empty list so getItemCount and get never see null; a non-null list is
        // kept by reference, not copied.
        mPodcastsState = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Fallback used when the row has no readable type field, since the exception below is
        // swallowed.
        int type = PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_SUBSCRIBED;
        try {
            // getInt throws when the key is missing or the value is not numeric, leaving the
            // subscribed default in place.
            type = mPodcastsState.get(position).getInt(PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS);
        } catch (Exception ignored) {
        }

        return type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;

        // Both known types inflate the same layout; they differ only in how binding fills it.
        if (viewType == PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_SUBSCRIBED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        } else if (viewType == PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_thumbnail_scroll_horizontal, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the title bar listener reads whichever row the holder shows at
        // tap time, not a row captured at an earlier bind.
        holder.mPodcasts = mPodcastsState.get(position);

        // Read again from the row's text rather than taken from getItemViewType; it selects which
        // branch below fills the row.
        final int type = Integer.parseInt(General.GetText(holder.mPodcasts, PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS));
        holder.mTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPodcastStateListener != null) {
                    mPodcastStateListener.onPodcastsStateInteraction(holder.mPodcasts);
                }
            }
        });

        try {
            // Holders are recycled, so old thumbnails must be cleared first; otherwise a reused
            // row would keep views from its previous row.
            holder.mContentView.removeAllViews();
            final JSONArray podcastsArray = holder.mPodcasts.getJSONArray(PodcastsStateViewModel.PODCASTS);

            if (type == PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_SUBSCRIBED) {
                for (int i = 0; i < podcastsArray.length(); i++) {
                    // A final local per iteration, so each thumbnail's listener reports its own
                    // podcast.
                    final JSONObject podcast = podcastsArray.getJSONObject(i);
                    PodcastThumbnailView view = new PodcastThumbnailView(Preferences.GetContext());
                    view.initialize(podcast);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mPodcastStateListener != null) {
                                mPodcastStateListener.onPodcastStateInteraction(podcast);
                            }
                        }
                    });

                    holder.mContentView.addView(view);
                }

                holder.mTitleBarIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_subscribe));
                // Title text followed by the count in parentheses, e.g. three entries give
                // "<title> (3)"; Locale.US keeps the digits ASCII whatever the device locale.
                holder.mTitleBarText.setText(String.format(
                        Locale.US,
                        "%s (%d)",
                        Preferences.GetContext().getResources().getText(R.string.podcast_subscriptions_title_bar),
                        podcastsArray.length()));
            } else if (type == PodcastsStateViewModel.ITEM_VIEW_TYPE_PODCASTS_BOOKMARKED) {
                for (int i = 0; i < podcastsArray.length(); i++) {
                    final JSONObject podcast = podcastsArray.getJSONObject(i);
                    PodcastThumbnailView view = new PodcastThumbnailView(Preferences.GetContext());
                    view.initialize(podcast);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mPodcastStateListener != null) {
                                mPodcastStateListener.onPodcastStateInteraction(podcast);
                            }
                        }
                    });

                    holder.mContentView.addView(view);
                }

                holder.mTitleBarIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_bookmark_selected));
                holder.mTitleBarText.setText(String.format(
                        Locale.US,
                        "%s (%d)",
                        Preferences.GetContext().getResources().getText(R.string.podcast_bookmarks_title_bar),
                        podcastsArray.length()));
            }
        } catch (Exception ignored) {
        }

        // For example, with two rows only position 1 is last.
        boolean isLastItem = position == mPodcastsState.size() - 1;
        // Set on every bind, not just the last, because a recycled holder that was last before
        // must have its footer reset to zero.
        holder.mFooter.getLayoutParams().height = isLastItem ? mFooterHeight : 0;
    }

    @Override
    public int getItemCount() {
        return mPodcastsState.size();
    }

    /**
     * Caches the row's subviews, looked up once per created view.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private JSONObject mPodcasts;
        private View mView;
        private View mTitleBar;
        private TextView mTitleBarText;
        private TextView mTitleBarIcon;
        private ViewGroup mContentView;
        private View mFooter;

        ViewHolder(View view) {
            super(view);

            mView = view;

            mTitleBar = view.findViewById(R.id.title_bar);
            mTitleBarIcon = view.findViewById(R.id.title_bar_icon);
            // The icon strings set during binding are drawn with this typeface.
            mTitleBarIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
            mTitleBarText = view.findViewById(R.id.title_bar_text);
            mContentView = view.findViewById(R.id.content);
            mFooter = view.findViewById(R.id.footer);
        }
    }
}
