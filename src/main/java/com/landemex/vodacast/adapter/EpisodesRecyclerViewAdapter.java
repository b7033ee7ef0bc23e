/*
 * Lists a podcast's episodes, held as JSON objects, in a RecyclerView and narrows them by a mode
 * (all, downloaded or unplayed) plus a text search over title and description. setItems stores the
 * full list and a display copy. The mode setters only change flags. Running
 * getFilter().filter(...) rebuilds the display list from the full list, reverses it when the
 * per-podcast preference asks for that, and reports the new count to the listener. Each row shows
 * title, description, date, duration or played state, and download size; while a download runs it
 * polls instead. Rows with a saved position show a progress bar that follows local position
 * broadcasts while the row is attached.
 */
package com.landemex.vodacast.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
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
import com.landemex.vodacast.utility.AppPreferences;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpisodesRecyclerViewAdapter extends RecyclerView.Adapter<EpisodesRecyclerViewAdapter.ViewHolder> implements Filterable {

  /**
   * Label shown in place of the duration once an episode has been played.
   */
  private static final String PLAYED = "Played";

  /**
   * Host callbacks: one for a tapped row, and one with the shown item count after every refresh.
   */
  public interface OnEpisodeFragmentInteractionListener {
    void  onEpisodeFragmentInteraction(JSONObject episode);
    void  onEpisodeFiltered(int episodeCount);
  }

  /**
   * Unfiltered list from setItems and the input to every filter run; the caller's list is kept by
   * reference.
   */
  private List<JSONObject>                          mEpisodesFull = new ArrayList<>();
  /**
   * List actually displayed; getItemCount and onBindViewHolder both read it.
   */
  private List<JSONObject>                          mEpisodesFiltered = new ArrayList<>();
  private String                                    mPodcastKey;

  /**
   * The mode setters keep at most one of these two flags true, and performFiltering tests the
   * downloaded flag first.
   */
  private boolean                                   mDownloadedFilter;
  private boolean                                   mUnplayedFilter;
  private final OnEpisodeFragmentInteractionListener  mOnEpisodeListener;
  /**
   * Height given to the footer of the last row only.
   */
  private int                                       mFooterHeight;

  private Filter mEpisodesFilter = new Filter() {
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      // Episodes left by the mode check, before the text search narrows them further.
      List<JSONObject> filteredEpisodesFull = new ArrayList<>();
      List<JSONObject> filteredEpisodes = new ArrayList<>();

      // Downloaded mode matches each episode to a download record by episode key and adds the
      // download record, not the episode object, keeping the order of mEpisodesFull. A matched
      // record is removed so it can match only once. Removing inside the loop is harmless because
      // the loop breaks right after.
      if (mDownloadedFilter) {
        try {
          JSONArray downloads = FileDownloader.GetDownloads(PodcastAdapter.EPISODE_URL, PodcastAdapter.EPISODE_PODCAST_KEY, mPodcastKey);

          for (JSONObject episode : mEpisodesFull) {
            for (int i = 0; i < downloads.length(); i++) {
              JSONObject downloadedEpisode = downloads.getJSONObject(i);
              if (PodcastStateManager.GetEpisodeKey(downloadedEpisode).equals(PodcastStateManager.GetEpisodeKey(episode))) {
                filteredEpisodesFull.add(downloadedEpisode);
                downloads.remove(i);

                break;
              }
            }
          }
        } catch(Exception e) {}
      } else if (mUnplayedFilter) {
        for (JSONObject episode: mEpisodesFull) {
          // Unplayed mode uses the same live played state that dims rows at bind time.
          if (!PodcastStateManager.GetEpisodePlayedLive(episode)) {
            filteredEpisodesFull.add(episode);
          }
        }
      } else {
        // A copy, so later steps never change mEpisodesFull.
        filteredEpisodesFull = new ArrayList<>(mEpisodesFull);
      }

      // A null or empty constraint keeps every episode that passed the mode check.
      if (TextUtils.isEmpty(constraint)) {
        filteredEpisodes.addAll(filteredEpisodesFull);
      } else {
        // The pattern is lowercased and trimmed, and fields are matched as substrings. For
        // example, "  News " becomes "news" and matches the title "Daily NEWS recap". The
        // description is tested only when the title misses, so each episode is added at most once.
        String filterPattern = constraint.toString().toLowerCase().trim();

        for (JSONObject episode : filteredEpisodesFull) {
          String episodeTitle = General.GetText(episode, PodcastAdapter.EPISODE_TITLE);
          if (episodeTitle.toLowerCase().contains(filterPattern)) {
            filteredEpisodes.add(episode);
          } else {
            // The description is searched as stored, before the HTML conversion done at bind time.
            String episodeDescription = General.GetText(episode, PodcastAdapter.EPISODE_DESCRIPTION);
            if (episodeDescription.toLowerCase().contains(filterPattern)) {
              filteredEpisodes.add(episode);
            }
          }
        }
      }

      FilterResults results = new FilterResults();
      results.values = filteredEpisodes;

      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Replaces the contents of the display list in place, as the result of the worker-side
      // filtering.
      mEpisodesFiltered.clear();
      mEpisodesFiltered.addAll((List)results.values);

      // Reversal comes after filtering and is skipped for zero or one item; the preference is read
      // on every run.
      if (mEpisodesFiltered.size() > 1 && AppPreferences.GetEpisodesReversed(mPodcastKey)) {
        Collections.reverse(mEpisodesFiltered);
      }

      // The listener hears the new count before the views refresh.
      notifyDataSetHasChanged();
    }
  };

  public EpisodesRecyclerViewAdapter(
    String podcastKey,
    OnEpisodeFragmentInteractionListener listener,
    int footerHeight) {

    mPodcastKey = podcastKey;
    mOnEpisodeListener = listener;
    mFooterHeight = footerHeight;
  }

  /**
   * With notify false, both lists are swapped without reversal or refresh, so the order stays
   * unreversed until the next filter run or a call with notify true.
   */
  public void setItems(List<JSONObject> episodesFull, boolean notify) {
    // Null becomes an empty list, so the count and binding never see null.
    mEpisodesFull = (episodesFull == null ? new ArrayList<>() : episodesFull);
    // Discards earlier filter results. The mode flags keep their values but apply only on the next
    // filter run.
    mEpisodesFiltered = new ArrayList<>(mEpisodesFull);

    if (notify) {
      if (mEpisodesFiltered.size() > 1 && AppPreferences.GetEpisodesReversed(mPodcastKey)) {
        Collections.reverse(mEpisodesFiltered);
      }

      notifyDataSetHasChanged();
    }
  }

  /**
   * The three mode setters change flags only; nothing is shown differently until the filter runs
   * again.
   */
  public void setAll() {
    mDownloadedFilter = false;
    mUnplayedFilter = false;
  }

  public void setDownloaded() {
    mDownloadedFilter = true;
    mUnplayedFilter = false;
  }

  public void setUnplayed() {
    mDownloadedFilter = false;
    mUnplayedFilter = true;
  }

  /**
   * Reports getItemCount, which is the filtered size, before asking RecyclerView to rebind
   * everything.
   */
  private void notifyDataSetHasChanged() {
    if (mOnEpisodeListener != null) {
      mOnEpisodeListener.onEpisodeFiltered(getItemCount());
    }

    notifyDataSetChanged();
  }

  /**
   * Every row uses one view type, and onCreateViewHolder ignores viewType.
   */
  @Override
  public int getItemViewType(int position) {
    return super.getItemViewType(position);
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_episode, parent, false);
    return new ViewHolder(v);
  }

  @Override
  public void onBindViewHolder(final ViewHolder viewHolder, int position) {
    // The episode is stored on the holder so its receiver, download timer and click listener all
    // read whatever episode is currently bound after recycling.
    viewHolder.mEpisode = mEpisodesFiltered.get(position);

    boolean isFirst = (position == 0);
    // Only the first row shows the top divider.
    viewHolder.mTopDivider.setVisibility(isFirst ? View.VISIBLE : View.GONE);

    // The badge shows when the EPISODE_ENABLED text parses as true in any letter case. A missing
    // value falls back to "false" and hides it.
    viewHolder.mEpisodeEnhanced.setVisibility(Boolean.parseBoolean(General.GetText(viewHolder.mEpisode, PodcastAdapter.EPISODE_ENABLED, "false")) ? View.VISIBLE : View.GONE);
    viewHolder.mEpisodeTitle.setText(General.GetText(viewHolder.mEpisode, PodcastAdapter.EPISODE_TITLE));
    viewHolder.mEpisodeDescription.setText(Html.fromHtml(General.GetText(viewHolder.mEpisode, PodcastAdapter.EPISODE_DESCRIPTION)));
    viewHolder.mEpisodeDateText.setText(General.GetText(viewHolder.mEpisode, PodcastAdapter.EPISODE_SUBTITLE));

    // Holders are recycled, so both branches set every alpha, visibility and text; otherwise a
    // played row's dimming would carry over to an unplayed episode.
    boolean played = PodcastStateManager.GetEpisodePlayedLive(viewHolder.mEpisode);
    if (played) {
      viewHolder.mEpisodeEnhanced.setAlpha(0.5f);
      viewHolder.mEpisodeTitle.setAlpha(0.5f);
      viewHolder.mEpisodeDescription.setAlpha(0.75f);
      viewHolder.mEpisodeDescription.setVisibility(View.GONE);
      viewHolder.mEpisodeDurationIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_check));
      viewHolder.mEpisodeDurationText.setText(PLAYED);
    } else {
      viewHolder.mEpisodeEnhanced.setAlpha(1.0f);
      viewHolder.mEpisodeTitle.setAlpha(1.0f);
      viewHolder.mEpisodeDescription.setAlpha(1.0f);
      viewHolder.mEpisodeDescription.setVisibility(View.VISIBLE);
      viewHolder.mEpisodeDurationIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_time));
      // getDuration also shows or hides the duration group as a side effect.
      viewHolder.mEpisodeDurationText.setText(getDuration(viewHolder));
    }

    // -1 means the episode is not currently downloading
    long downloading = FileDownloader.IsDownloading(PodcastAdapter.EPISODE_URL, General.GetText(viewHolder.mEpisode, PodcastAdapter.EPISODE_URL));
    // A known size is shown at once; otherwise startDownloadProgress polls until the download ends
    // and then fills in the size.
    if (downloading == -1) {
      viewHolder.mEpisodeDownloadSizeText.setText(getDownloadSize(viewHolder));
    } else {
      viewHolder.startDownloadProgress();
    }

    // [0] is the duration, [1] the playback position
    final Integer[] progress = PodcastStateManager.GetEpisodePosition(viewHolder.mEpisode);
    // The bar and receiver are used only once playback has begun. For example, progress {1800,
    // 600} gives a bar of max 1800 at 600, one third full.
    if (progress[1] > 0) {
      viewHolder.mEpisodePlaybackProgress.setMax(progress[0]);
      viewHolder.mEpisodePlaybackProgress.setProgress(progress[1]);
      viewHolder.mEpisodePlaybackProgress.setVisibility(View.VISIBLE);
      viewHolder.registerBroadcastReceivers();
    } else {
      viewHolder.mEpisodePlaybackProgress.setVisibility(View.INVISIBLE);
      // A recycled holder whose new episode has no position stops reacting to broadcasts.
      viewHolder.unregisterBroadcastReceivers();
    }

    boolean isLast = (position == mEpisodesFiltered.size() - 1);
    // Only the last row gets mFooterHeight, leaving space below the list; every other row's footer
    // is set to 0 because holders are reused.
    viewHolder.mFooter.getLayoutParams().height = (isLast ? mFooterHeight : 0);

    // Recreated on each bind; it reads viewHolder.mEpisode when clicked, so it reports the bound
    // episode.
    viewHolder.mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mOnEpisodeListener != null) {
          mOnEpisodeListener.onEpisodeFragmentInteraction(viewHolder.mEpisode);
        }
      }
    });
  }

  /**
   * Caches the row's views and owns its position receiver and download poll timer.
   */
  class ViewHolder extends RecyclerView.ViewHolder {
    private View mView;
    private JSONObject mEpisode;

    private View mTopDivider;
    private ImageView mEpisodeEnhanced;
    private TextView mEpisodeTitle;
    private TextView mEpisodeDescription;
    private TextView mEpisodeDateIcon;
    private TextView mEpisodeDateText;
    private View mEpisodeDuration;
    private TextView mEpisodeDurationIcon;
    private TextView mEpisodeDurationText;
    private View mEpisodeDownloadSize;
    private TextView mEpisodeDownloadSizeIcon;
    private TextView mEpisodeDownloadSizeText;

    private ProgressBar mEpisodePlaybackProgress;

    private View mBottomDivider;
    private View mFooter;

    ViewHolder(View view) {
      super(view);

      mView = view;
      mTopDivider = view.findViewById(R.id.top_divider);
      mEpisodeEnhanced = view.findViewById(R.id.episode_enhanced);
      mEpisodeTitle = view.findViewById(R.id.episode_title);
      mEpisodeDescription = view.findViewById(R.id.podcast_description);

      mEpisodeDateIcon = view.findViewById(R.id.episode_date_icon);
      mEpisodeDateIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
      mEpisodeDateIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_calendar));

      mEpisodeDateText = view.findViewById(R.id.episode_date_text);

      mEpisodeDuration = view.findViewById(R.id.episode_duration);

      mEpisodeDurationIcon = view.findViewById(R.id.episode_duration_icon);
      mEpisodeDurationIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
      mEpisodeDurationIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_time));

      mEpisodeDurationText = view.findViewById(R.id.episode_duration_text);

      mEpisodeDownloadSize = view.findViewById(R.id.episode_download_size);

      mEpisodeDownloadSizeIcon = view.findViewById(R.id.episode_download_size_icon);
      mEpisodeDownloadSizeIcon.setTypeface(MainActivity.GetVodacastAppTypeface());
      mEpisodeDownloadSizeIcon.setText(Preferences.GetContext().getResources().getString(R.string.icon_download));

      mEpisodeDownloadSizeText = view.findViewById(R.id.episode_download_size_text);

      mEpisodePlaybackProgress = mView.findViewById(R.id.episode_playback_progress);

      mBottomDivider = view.findViewById(R.id.episode_bottom_divider);

      mFooter = view.findViewById(R.id.footer);

      // Position broadcasts are followed only while the row is in a window, so a closed list
      // does not stay registered with the process-wide broadcast manager.
      mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
          // Re-registers on reattach only when the bar is visible, which bind sets only for
          // episodes with a saved position.
          if (mEpisodePlaybackProgress.getVisibility() == View.VISIBLE) {
            registerBroadcastReceivers();
          }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
          unregisterBroadcastReceivers();
        }
      });

      // Dark-mode colours are applied once, when the holder is created.
      if (Preferences.DarkModeEnabled()) {
        mEpisodeDateIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        mEpisodeDateText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        mEpisodeDurationIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        mEpisodeDurationText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        mEpisodeDownloadSizeIcon.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
        mEpisodeDownloadSizeText.setTextColor(ContextCompat.getColor(Preferences.GetContext(), R.color.colorGrayishBlue));
      }
    }

    void registerBroadcastReceivers() {
      // Unregistering first means repeated calls from bind and attach never register the receiver
      // twice.
      unregisterBroadcastReceivers();

      IntentFilter filter = new IntentFilter();
      filter.addAction(AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION);
      LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(broadcastReceiver, filter);
    }

    void unregisterBroadcastReceivers() {
      // Any exception from unregistering is ignored, so bind and detach can call this whether or
      // not the receiver is registered.
      try {
        LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(broadcastReceiver);
      } catch (Exception e) { }
    }

    // Updates the playback progress bar from position broadcasts for this episode
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
      @Override
      public synchronized void onReceive(Context context, Intent intent) {
        try {
          String action = intent.getAction();
          if (Objects.equals(action, AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION)) {
            // requireNonNull throws for an intent without extras, and the catch below drops that
            // broadcast.
            String episodeKey = Objects.requireNonNull(intent.getExtras()).getString(PodcastAdapter.EPISODE_GUID);

            // Compares against the currently bound episode's key, so one broadcast moves only its
            // own row's bar.
            if (PodcastStateManager.GetEpisodeKey(mEpisode).equals(episodeKey)) {
              int duration = intent.getExtras().getInt(AudioControlFragment.DURATION);
              int position = intent.getExtras().getInt(AudioControlFragment.POSITION);
              // A zero position leaves the bar at its last value.
              if (position > 0) {
                mEpisodePlaybackProgress.setMax(duration);
                mEpisodePlaybackProgress.setProgress(position);
              }
            }
          }
        } catch (Exception e) { }
      }
    };

    /**
     * Cancels, purges queued tasks and clears the field, so a later start always begins from no
     * timer.
     */
    private void stopDownloadProgress() {
      if (mDownloadTimer != null) {
        mDownloadTimer.cancel();
        mDownloadTimer.purge();
        mDownloadTimer = null;
      }
    }

    // Polls every second until the download finishes, then shows the download size
    private void startDownloadProgress() {
      // Stops any earlier timer so rebinding the holder never leaves two polls running.
      stopDownloadProgress();
      mDownloadTimer = new Timer();

      // Captured for getDownloadSize inside the nested Runnable, where this is the Runnable.
      final ViewHolder viewHolder = this;
      TimerTask contentsTask = new TimerTask() {
        @Override
        public void run() {
          try {
            // Runs on the Timer's thread. When the download has ended, polling stops, and the size
            // text is set on the main looper after 500 ms, because views must be changed on the
            // main thread.
            long downloading = FileDownloader.IsDownloading(PodcastAdapter.EPISODE_URL, General.GetText(mEpisode, PodcastAdapter.EPISODE_URL));
            if (downloading == -1) {
              stopDownloadProgress();
              new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                  mEpisodeDownloadSizeText.setText(getDownloadSize(viewHolder));
                }
              }, 500);
            }
          } catch (Exception e) {}
        }
      };

      // The first check runs immediately, then every 1000 ms.
      mDownloadTimer.scheduleAtFixedRate(contentsTask, 0, 1000);
    }

    /**
     * Null whenever no poll runs; only start and stop change it.
     */
    private Timer mDownloadTimer;
  }

  /**
   * Besides returning the formatted duration, this hides the duration group when the text is
   * empty. INVISIBLE keeps the group's space in the layout.
   */
  private String getDuration(ViewHolder viewHolder) {
    String duration = PodcastAdapter.FormatDuration(General.GetText(viewHolder.mEpisode, PodcastAdapter.EPISODE_DURATION), "100");
    if (TextUtils.isEmpty(duration)) {
      viewHolder.mEpisodeDuration.setVisibility(View.INVISIBLE);
    } else {
      viewHolder.mEpisodeDuration.setVisibility(View.VISIBLE);
    }

    return (duration);
  }

  /**
   * Returns the stored size for the episode URL, and hides the size group when the size is empty
   * while keeping its space.
   */
  private String getDownloadSize(ViewHolder viewHolder) {
    String downloadSize = FileDownloader.GetDownloadSize(PodcastAdapter.EPISODE_URL, General.GetText(viewHolder.mEpisode, PodcastAdapter.EPISODE_URL));
    if (TextUtils.isEmpty(downloadSize)) {
      viewHolder.mEpisodeDownloadSize.setVisibility(View.INVISIBLE);
    } else {
      viewHolder.mEpisodeDownloadSize.setVisibility(View.VISIBLE);
    }

    return (downloadSize);
  }

  @Override
  public int getItemCount() {
    // Counts the filtered list, the same number passed to onEpisodeFiltered.
    return mEpisodesFiltered.size();
  }

  @Override
  public Filter getFilter() {
    // The same Filter is returned every time, so all searches share one filter object.
    return mEpisodesFilter;
  }
}
