/*
 * Lists podcasts as rows showing the HTML-rendered title and description, the author and a
 * downloaded thumbnail, and passes a tapped row's podcast to the listener. The four-argument
 * setPodcasts stores the type, footer height and listener, then hands off to the one-argument
 * form, which swaps in the data and refreshes. As the item touch helper adapter it is told of
 * dismissals and only announces them to RecyclerView; the data list itself stays the caller's.
 */
package com.landemex.vodacast.adapter;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.fragment.IPodcastStateInteractionListener;
import com.landemex.vodacast.view.IItemTouchHelperAdapter;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PodcastEditStateRecyclerViewAdapter extends RecyclerView.Adapter<PodcastEditStateRecyclerViewAdapter.ViewHolder> implements IItemTouchHelperAdapter
{
    /**
     * Kept by reference to the caller's list, so the caller's changes to that list appear here
     * once the adapter is notified.
     */
    private List<JSONObject> mPodcasts = new ArrayList<>();

    private int mPodcastsType;
    private int mFooterHeight;

    private IPodcastStateInteractionListener mPodcastStateInteractionListener;

    /**
     * A null list becomes an empty one, and every call rebinds all rows.
     */
    public void setPodcasts(List<JSONObject> podcasts)
    {
        mPodcasts = podcasts == null ? new ArrayList<JSONObject>() : podcasts;

        notifyDataSetChanged();
    }

    /**
     * This is the only place the listener is assigned, so this overload must run before any row
     * can be tapped.
     */
    public void setPodcasts(List<JSONObject> podcasts, int podcastsType, int footerHeight, IPodcastStateInteractionListener listener)
    {
        mPodcastsType = podcastsType;

        mFooterHeight = footerHeight;

        mPodcastStateInteractionListener = listener;

        setPodcasts(podcasts);
    }


    @Override
    public int getItemViewType(int position)
    {
        // Returns the default type for every row, so all rows share one layout.
        return super.getItemViewType(position);
    }

    @Override
    public @NonNull
    ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_podcast_edit_state, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        holder.mPodcast = mPodcasts.get(position);

        // The title and description are parsed as HTML, so their markup and entities render as
        // styled text instead of raw tags.
        holder.mPodcastTitle.setText(Html.fromHtml(General.GetText(holder.mPodcast, "title")));

        holder.mPodcastAuthor.setText(General.GetText(holder.mPodcast, "author"));

        holder.mPodcastDescription.setText(Html.fromHtml(General.GetText(holder.mPodcast, "description")));

        Preferences.GetSharedImageManager().download(General.GetText(holder.mPodcast, "thumbnail_url"), -1, -1, holder.mPodcastThumbnail, null, null);

        holder.mView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mPodcastStateInteractionListener.onPodcastStateInteraction(holder.mPodcast);
            }
        });

        // The divider is hidden on the last row and shown on all others. It is set both ways
        // because recycled holders keep their previous visibility, and the footer height is zeroed
        // on every row.
        boolean lastItem = (position == mPodcasts.size() - 1);

        holder.mBottomDivider.setVisibility(lastItem ? View.GONE : View.VISIBLE);
        holder.mFooter.getLayoutParams().height = 0;
    }

    @Override
    public int getItemCount()
    {
        return mPodcasts.size();
    }

    /**
     * Unlike mPodcasts.get, an out-of-range position returns null instead of throwing.
     */
    public JSONObject getItem(int position)
    {
        JSONObject podcast = null;

        try
        {
            podcast = mPodcasts.get(position);
        }
        catch (Exception e)
        {

        }

        return podcast;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition)
    {

    }

    @Override
    public void onItemDismiss(int position)
    {
        notifyItemRemoved(position);
    }

    /**
     * Holds the views found once per inflated row, plus the podcast currently bound, which the
     * click listener reads.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private View mView;

        private ImageView mPodcastThumbnail;
        private TextView mPodcastTitle;
        private TextView mPodcastDescription;
        private TextView mPodcastAuthor;

        private View mBottomDivider;
        private View mFooter;

        private JSONObject mPodcast;

        ViewHolder(View view)
        {
            super(view);

            mView = view;

            mPodcastThumbnail = view.findViewById(R.id.thumbnail_image);
            mPodcastTitle = view.findViewById(R.id.episode_description);
            mPodcastDescription = view.findViewById(R.id.podcast_description);
            mPodcastAuthor = view.findViewById(R.id.podcast_author);

            mBottomDivider = view.findViewById(R.id.podcast_bottom_divider);
            mFooter = view.findViewById(R.id.footer);

            // The divider colour is set once at creation, since it does not vary per row.
            mBottomDivider.setBackgroundColor(Color.LTGRAY);
        }
    }
}
