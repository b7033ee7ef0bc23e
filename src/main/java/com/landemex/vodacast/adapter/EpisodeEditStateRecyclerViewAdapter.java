/*
 * Shows an editable list of episodes, one row per JSON episode, with texts, a thumbnail and a
 * playback-progress bar. The podcast title and thumbnail come from a cached podcast looked up by
 * the episode's podcast key. The caller supplies the list, type, footer height and row listener
 * through the four-argument setEpisodes; the one-argument form swaps only the list and keeps the
 * earlier settings. Through IItemTouchHelperAdapter, drag moves reorder the stored list in place,
 * and touching a row's drag handle asks the edit listener to start the drag. Rows with a saved
 * position above zero register for position broadcasts and update their bar while their episode
 * plays.
 */
package com.landemex.vodacast.adapter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.fragment.AudioControlFragment;
import com.landemex.vodacast.fragment.IEditListener;
import com.landemex.vodacast.fragment.IEpisodeStateInteractionListener;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.view.IItemTouchHelperAdapter;
import com.landemex.vodacast.view.model.EpisodesStateViewModel;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class EpisodeEditStateRecyclerViewAdapter extends RecyclerView.Adapter<EpisodeEditStateRecyclerViewAdapter.ViewHolder> implements IItemTouchHelperAdapter {

    private List<JSONObject> mEpisodes = new ArrayList<>();
    /**
     * Compared with the queued type to decide whether drag handles show. It is 0 until the
     * four-argument setEpisodes runs.
     */
    private int mEpisodesType;
    private int mFooterHeight;
    /**
     * Must be set through the four-argument setEpisodes before any row is tapped, since the row
     * click handler calls it without a null check.
     */
    private IEpisodeStateInteractionListener mEpisodeStateInteractionListener;
    private IEditListener mEditListener;

    /**
     * The edit listener receives drag starts from the handle's touch listener.
     */
    public EpisodeEditStateRecyclerViewAdapter(IEditListener editListener) {
        this.mEditListener = editListener;
    }

    public void setEpisodes(final List<JSONObject> episodes) {
        // A null list becomes an empty one. The list is stored by reference, so the in-place swaps
        // in onItemMove also change the caller's list.
        this.mEpisodes = (episodes == null ? new ArrayList<>() : episodes);
        this.notifyDataSetChanged();
    }

    public void setEpisodes(final List<JSONObject> episodes, final int episodesType, final int footerHeight, final IEpisodeStateInteractionListener episodeStateInteractionListener) {
        // Settings are stored before the list swap, so the rebind triggered there already uses the
        // new type, footer height and listener.
        this.mEpisodesType = episodesType;
        this.mFooterHeight = footerHeight;
        this.mEpisodeStateInteractionListener = episodeStateInteractionListener;

        setEpisodes(episodes);
    }

    @Override
    public int getItemViewType(final int position) {
        // Every row uses the default view type and the single layout inflated below.
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_episode_edit_state, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mEpisode = this.mEpisodes.get(position);

        // Episode fields are read with fully qualified key strings as their names, for example
        // "com.landemex.vodacast.adapter.PodcastAdapter.EPISODE_TITLE".
        holder.mEpisodeTitle.setText(General.GetText(holder.mEpisode, PodcastAdapter.EPISODE_TITLE));

        // The podcast comes from a cache keyed by the episode's podcast key, and it supplies both
        // the podcast title and the thumbnail URL.
        JSONObject podcast = PodcastStateManager.GetCachedPodcast(General.GetText(holder.mEpisode, PodcastAdapter.EPISODE_PODCAST_KEY));

        holder.mPodcastTitle.setText(Html.fromHtml(General.GetText(podcast, "title")));
        holder.mEpisodeDescription.setText(Html.fromHtml(General.GetText(holder.mEpisode, PodcastAdapter.EPISODE_DESCRIPTION)));
        holder.mEpisodeDateText.setText(General.GetText(holder.mEpisode, PodcastAdapter.EPISODE_SUBTITLE));
        // getDuration and getDownloadSize also show or hide their icon groups as a side effect, so
        // each bind sets those visibilities again for the recycled row.
        holder.mEpisodeDurationText.setText(this.getDuration(holder));
        holder.mEpisodeDownloadSizeText.setText(this.getDownloadSize(holder));

        holder.mDragHandle.setTypeface(MainActivity.GetVodacastAppTypeface());
        holder.mDragHandle.setText(Preferences.GetContext().getResources().getString(R.string.icon_quick_reorder));
        // Reordering is only offered for the queue, when it has more than one entry.
        holder.mDragHandle.setVisibility(this.mEpisodes.size() > 1 && mEpisodesType == EpisodesStateViewModel.ITEM_VIEW_TYPE_EPISODES_QUEUED ? View.VISIBLE : View.GONE);
        holder.mDragHandle.setSelected(true);
        // ACTION_DOWN asks the edit listener to begin dragging this holder, and other actions go
        // through performClick. Returning false lets the view's own touch handling still run.
        holder.mDragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mEditListener.onEditStartDrag(holder);
                } else {
                    view.performClick();
                }
                return false;
            }
        });

        // The image shown is the podcast's thumbnail, not a per-episode one, loaded into the row's
        // image view.
        Preferences.GetSharedImageManager().download(General.GetText(podcast, "thumbnail_url"), -1, -1, holder.mEpisodeThumbnail, null, null);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEpisodeStateInteractionListener.onEpisodeStateInteraction(holder.mEpisode);
            }
        });

        // Index 0 is used as the bar maximum and index 1 as the current position. For example,
        // {1800, 600} fills a third of the bar and registers for live updates, while a position of
        // 0 hides the bar.
        Integer[] progress = PodcastStateManager.GetEpisodePosition(holder.mEpisode);

        if (progress[1] > 0) {
            holder.mEpisodePlaybackProgress.setMax(progress[0]);
            holder.mEpisodePlaybackProgress.setProgress(progress[1]);
            holder.mEpisodePlaybackProgress.setVisibility(View.VISIBLE);

            // A registration is made only when there is saved progress. Otherwise the receiver is
            // removed, so a recycled holder stops following the episode it showed before.
            holder.registerBroadcastReceivers();
        }
        else {
            holder.mEpisodePlaybackProgress.setVisibility(View.INVISIBLE);

            holder.unregisterBroadcastReceivers();
        }

        // The last row drops its bottom divider. With an empty list no row is bound, so the check
        // never runs.
        boolean lastItem = (position == (this.mEpisodes.size() - 1));
        holder.mBottomDivider.setVisibility(lastItem ? View.GONE : View.VISIBLE);

        // The footer is collapsed on every row.
        holder.mFooter.getLayoutParams().height = 0;
    }

    private String getDuration(final EpisodeEditStateRecyclerViewAdapter.ViewHolder holder) {
        // The duration text is formatted from the raw value. An empty result makes the group
        // INVISIBLE rather than GONE, so it keeps its space and the row layout does not shift.
        String duration = PodcastAdapter.FormatDuration(General.GetText(holder.mEpisode, PodcastAdapter.EPISODE_DURATION), "100");

        if (TextUtils.isEmpty(duration)) {
            holder.mEpisodeDuration.setVisibility(View.INVISIBLE);
        } else {
            holder.mEpisodeDuration.setVisibility(View.VISIBLE);
        }

        return duration;
    }

    private String getDownloadSize(final EpisodeEditStateRecyclerViewAdapter.ViewHolder holder) {
        // The size is looked up by key name and the episode's URL. An empty result hides the group
        // while keeping its space, as with duration.
        String downloadSize = FileDownloader.GetDownloadSize(PodcastAdapter.EPISODE_URL, General.GetText(holder.mEpisode, PodcastAdapter.EPISODE_URL));

        if (TextUtils.isEmpty(downloadSize)) {
            holder.mEpisodeDownloadSize.setVisibility(View.INVISIBLE);
        } else {
            holder.mEpisodeDownloadSize.setVisibility(View.VISIBLE);
        }

        return downloadSize;
    }

    @Override
    public int getItemCount() {
        return this.mEpisodes.size();
    }

    /**
     * Returns null for an out-of-range position, because the lookup exception is caught and
     * ignored.
     */
    public JSONObject getItem(int position) {
        JSONObject item = null;

        try {
            item = this.mEpisodes.get(position);
        } catch (final Exception e) {
        }

        return item;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the item by adjacent swaps, which shifts the items in between. For example, moving
        // from 1 to 3 in [A,B,C,D] swaps 1↔2, then 2↔3, giving [A,C,D,B]. That matches what
        // notifyItemMoved(1, 3) tells the view.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mEpisodes, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mEpisodes, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // Only the view is told about the removal. The caller removes the item from the list it
        // shares with mEpisodes and hands it back through setEpisodes.
        notifyItemRemoved(position);
    }

    /**
     * Looks up a row's child views once and sets the fixed icon glyphs and typefaces. It also owns
     * the receiver that updates this row's progress bar.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private ImageView mEpisodeThumbnail;
        private TextView mEpisodeTitle;
        private TextView mPodcastTitle;
        private TextView mEpisodeDescription;
        private TextView mEpisodeDateIcon;
        private TextView mEpisodeDateText;
        private View mEpisodeDuration;
        private TextView mEpisodeDurationIcon;
        private TextView mEpisodeDurationText;
        private View mEpisodeDownloadSize;
        private TextView mEpisodeDownloadSizeIcon;
        private TextView mEpisodeDownloadSizeText;
        private TextView mDragHandle;
        private ProgressBar mEpisodePlaybackProgress;
        private JSONObject mEpisode;
        private View mBottomDivider;
        private View mFooter;

        ViewHolder(final View view) {
            super(view);
            this.mView = view;
            this.mEpisodeThumbnail = view.findViewById(R.id.episode_thumbnail_image);
            this.mEpisodeTitle = view.findViewById(R.id.episode_title);
            this.mPodcastTitle = view.findViewById(R.id.podcast_title);
            this.mEpisodeDescription = view.findViewById(R.id.episode_description);
            this.mEpisodeDateIcon = view.findViewById(R.id.episode_date_icon);
            this.mEpisodeDateIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
            this.mEpisodeDateIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_calendar));
            this.mEpisodeDateText = view.findViewById(R.id.episode_date_text);
            this.mEpisodeDuration = view.findViewById(R.id.episode_duration);
            this.mEpisodeDurationIcon = view.findViewById(R.id.episode_duration_icon);
            this.mEpisodeDurationIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
            this.mEpisodeDurationIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_time));
            this.mEpisodeDurationText = view.findViewById(R.id.episode_duration_text);
            this.mEpisodeDownloadSize= view.findViewById(R.id.episode_download_size);
            this.mEpisodeDownloadSizeIcon = view.findViewById(R.id.episode_download_size_icon);
            this.mEpisodeDownloadSizeIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
            this.mEpisodeDownloadSizeIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_download));
            this.mEpisodeDownloadSizeText = view.findViewById(R.id.episode_download_size_text);
            this.mDragHandle = view.findViewById(R.id.drag_handle);
            this.mEpisodePlaybackProgress = this.mView.findViewById(R.id.episode_playback_progress);
            this.mBottomDivider = view.findViewById(R.id.episode_bottom_divider);
            this.mFooter = view.findViewById(R.id.footer);

            // Dark-mode colours are applied only when the holder is created, so holders already
            // built keep their colours if the setting changes later.
            if (Preferences.DarkModeEnabled()) {
                this.mEpisodeDateIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
                this.mEpisodeDateText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
                this.mEpisodeDurationIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
                this.mEpisodeDurationText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
                this.mEpisodeDownloadSizeIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
                this.mEpisodeDownloadSizeText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
            }

            this.mBottomDivider.setBackgroundColor(Color.LTGRAY);

            // Position broadcasts are followed only while the row is in a window, so a discarded
            // list does not stay registered with the process-wide broadcast manager.
            this.mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(final View v) {
                    // Re-registers on attach only when the bar is visible, which onBindViewHolder
                    // allows only for episodes with saved progress.
                    if (ViewHolder.this.mEpisodePlaybackProgress.getVisibility() == View.VISIBLE) {
                        ViewHolder.this.registerBroadcastReceivers();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(final View v) {
                    ViewHolder.this.unregisterBroadcastReceivers();
                }
            });
        }

        /**
         * Unregisters first, so the calls from both bind and attach leave a single registration of
         * this receiver.
         */
        void registerBroadcastReceivers() {
            this.unregisterBroadcastReceivers();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION);

            LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(this.broadcastReceiver, intentFilter);
        }

        void unregisterBroadcastReceivers() {
            // Any failure is ignored, so this can be called whether or not the receiver is
            // currently registered.
            try {
                LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(this.broadcastReceiver);
            }
            catch (final Exception e) {
            }
        }

        /**
         * One receiver per holder. It compares the broadcast's key with the episode bound at that
         * moment, so after recycling it follows the new episode.
         */
        private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public synchronized void onReceive(final Context context, final Intent intent) {
                try {
                    if (Objects.equals(intent.getAction(), AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION)) {
                        // Missing extras make requireNonNull throw, and the catch below drops that
                        // broadcast.
                        final String key = Objects.requireNonNull(intent.getExtras()).getString(PodcastAdapter.EPISODE_GUID);

                        if (PodcastStateManager.GetEpisodeKey(mEpisode).equals(key)) {
                            int duration = intent.getExtras().getInt(AudioControlFragment.DURATION);
                            int position = intent.getExtras().getInt(AudioControlFragment.POSITION);

                            // Only a position above zero updates the bar, so a zero position keeps
                            // the last values shown.
                            if (position > 0) {
                                mEpisodePlaybackProgress.setMax(duration);
                                mEpisodePlaybackProgress.setProgress(position);
                            }
                        }
                    }
                }
                catch (final Exception e) {
                }
            }
        };
    }
}
