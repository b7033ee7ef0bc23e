/*
 * Keeps a list of podcast sources, called shortcasts, as a JSON array in the shared preference
 * SHORTCAST_AUDIO_SOURCES, and serves random unplayed episodes from them as TopicUpdate objects.
 * Construction merges the bundled manifest asset into the stored list. initialize then starts a
 * timer that calls getShortcasts at once and every 30 minutes, refetching each enabled feed and
 * rebuilding its unplayed, played and recently_played arrays. getNext moves one random unplayed
 * episode to recently_played and builds a TopicUpdate from its duration, and the next refresh
 * folds recently_played into played. While a refresh runs, the mUpdating flag makes hasNext and
 * getNext report nothing, and the callback is told when content appears or runs out.
 */
package com.miravo.clip.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miravo.clip.R;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.adapter.iTunesPodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;
import com.miravo.clip.utility.remote.model.downloader.file.IFileDownloaderListener;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the downloader listener only to log download starts, where the filename arrives as
 * JSON text holding the episode title.
 */
public class ShortcastAudio implements IFileDownloaderListener
{
   /**
    * Refresh period, which the timer receives as 1,800,000 ms.
    */
   private static final int MONITOR_AUDIO_TIMER_MINUTES = 30;

   /**
    * Static, so it is shared across instances and replaced by each construction. It holds the
    * bundled manifest entries and is empty when the asset is missing or unparsable.
    */
   private static List<JSONObject> mShortcastAudioManifest;

   /**
    * Set by initialize and left in place by close. The receiver re-initializes only while it is
    * non-null, and getRandomShortcast and getShortcasts notify through it only when it is set.
    */
   private IShortcastAudioCallback mShortcastAudioCallback;

   /**
    * Null whenever no schedule is active. The timer task checks it, so a task that starts after
    * finalizeAudioMonitor has cleared it skips the refresh.
    */
   private Timer mAudioMonitorTimer;

   /**
    * True only while getShortcasts runs, and reset in its finally block. While it is true, hasNext
    * returns false and getNext returns null.
    */
   private boolean mUpdating;

   /**
    * Re-initializes, which restarts the timer and so refreshes at once, when a local broadcast
    * with action Preferences.PREFS_NAME carries a key extra equal to SHORTCAST_AUDIO_SOURCES.
    * Other keys, missing extras and a null callback are ignored.
    */
   private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
   {
      @Override
      public synchronized void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ((action != null) && action.equals(Preferences.PREFS_NAME))
         {
            Bundle bundle = intent.getExtras();

            if (bundle != null)
            {
               String key = bundle.getString("key");

               if ((key != null) && key.equals(SHORTCAST_AUDIO_SOURCES))
               {
                  if (mShortcastAudioCallback != null)
                  {
                     // initialize reuses the stored callback. It cancels the old timer and
                     // re-registers this receiver, so repeated broadcasts leave one timer per
                     // instance.
                     initialize(mShortcastAudioCallback);
                  }
               }
            }
         }
      }
   };

   /**
    * Preference key whose value is the JSON array of source objects. Each object holds url, title,
    * image_url, description, explicit, the publication lifespan fields, an enabled string, and the
    * unplayed, recently_played and played episode arrays.
    */
   public static final String SHORTCAST_AUDIO_SOURCES = "SHORTCAST_AUDIO_SOURCES";

   /**
    * Merges the bundled manifest into the stored list right away; no timer runs until initialize
    * is called.
    */
   public ShortcastAudio()
   {
      mUpdating = false;

      resolveManifest();
   }

   /**
    * Can be called again to swap the callback. Each call restarts the monitor, so getShortcasts
    * runs immediately on the timer thread.
    */
   public void initialize(IShortcastAudioCallback shortcastAudioCallback)
   {
      mShortcastAudioCallback = shortcastAudioCallback;

      initializeAudioMonitor();
   }

   /**
    * Stops the timer and the receiver; call initialize again to resume.
    */
   public void close()
   {
      finalizeAudioMonitor();
   }

   private void initializeAudioMonitor()
   {
      // Tears down any previous timer and receiver first, so each instance has one schedule and
      // one registration.
      finalizeAudioMonitor();

      mAudioMonitorTimer = new Timer();

      // A delay of 0 runs the first refresh immediately, and the fixed rate then repeats it every
      // 30 minutes. The work runs on the Timer's own thread, so feed fetches stay off the caller's
      // thread.
      mAudioMonitorTimer.scheduleAtFixedRate(new TimerTask()
      {
         @Override
         public void run()
         {
            if (mAudioMonitorTimer != null)
            {
               getShortcasts();
            }
         }
      }, 0, TimeUnit.MILLISECONDS.convert(MONITOR_AUDIO_TIMER_MINUTES, TimeUnit.MINUTES));

      registerBroadcastReceivers();
   }

   private void finalizeAudioMonitor()
   {
      // Unregister failures are swallowed, so this also works when the receiver was never
      // registered. cancel stops all future runs.
      unregisterBroadcastReceivers();

      if (mAudioMonitorTimer != null)
      {
         mAudioMonitorTimer.cancel();
         mAudioMonitorTimer = null;
      }
   }

   /**
    * Wraps the clip audio JSON in a TopicUpdate whose other arguments are the same for every
    * shortcast.
    */
   private TopicUpdate createTopicUpdate(JSONObject audio)
   {
      return new TopicUpdate("Clipstream", "confirmation", "PRELOAD", true, null, null, null, null, false, "genre", "shortcast", null, audio, false, null);
   }

   /**
    * Picks a random enabled source that has unplayed episodes, then a random episode within it. It
    * removes that episode from unplayed, appends it to recently_played, copies the source title
    * and image_url into it, and saves the whole list back. Returns null when there is no candidate
    * or when any step throws.
    */
   private JSONObject getRandomShortcast()
   {
      JSONObject audio = null;

      try
      {
         List<JSONObject> shortcastsExisting = getExistingShortcasts();

         if (shortcastsExisting.size() > 0)
         {
            // Collects every source, disabled ones included, so the write back keeps the full
            // list. These are the same objects mutated below.
            JSONArray shortcasts = new JSONArray();
            List<JSONObject> shortcastsPlayable = new ArrayList<>();

            for (JSONObject shortcastExisting : shortcastsExisting)
            {
               shortcasts.put(shortcastExisting);

               if (Boolean.parseBoolean(General.GetText(shortcastExisting, "enabled", "false")))
               {
                  if (shortcastExisting.has("unplayed") &&
                      (shortcastExisting.getJSONArray("unplayed").length() > 0))
                  {
                     shortcastsPlayable.add(shortcastExisting);
                  }
               }
            }

            if (shortcastsPlayable.size() > 0)
            {
               // With three playable sources the bounds passed are 0 and 2. The episode index is
               // drawn the same way within the chosen source.
               int shortcastIndex = General.Random(0, shortcastsPlayable.size() - 1);

               JSONObject shortcastPlayable = shortcastsPlayable.get(shortcastIndex);

               JSONArray unplayed = shortcastPlayable.getJSONArray("unplayed");

               int unplayedIndex = General.Random(0, unplayed.length() - 1);

               // JSONArray.remove shifts the later entries down, so unplayed shrinks by one in
               // place.
               audio = (JSONObject) unplayed.remove(unplayedIndex);

               shortcastPlayable.put("unplayed", unplayed);

               JSONArray recentlyPlayed;

               if (shortcastPlayable.has("recently_played"))
               {
                  recentlyPlayed = shortcastPlayable.getJSONArray("recently_played");
               }
               else
               {
                  recentlyPlayed = new JSONArray();
               }

               // Episodes stay in recently_played until the next getShortcasts folds them into
               // played and removes their downloads.
               recentlyPlayed.put(audio);

               shortcastPlayable.put("recently_played", recentlyPlayed);

               audio.put("title", shortcastPlayable.getString("title"));

               audio.put("image_url", shortcastPlayable.getString("image_url"));

               // Written before hasNext runs, because hasNext rereads the preference and must see
               // the removal.
               Preferences.SetSharedPreference(SHORTCAST_AUDIO_SOURCES, shortcasts.toString(), false);

               // Fires when this pick took the last unplayed episode across all enabled sources.
               // hasNext also reports false while a refresh runs.
               if (!hasNext() && (mShortcastAudioCallback != null))
               {
                  mShortcastAudioCallback.onShortcastLostContent();
               }
            }
         }
      }
      catch (Exception ignored)
      {
      }

      return audio;
   }

   /**
    * Reads the stored list, enabled sources only, and returns true at the first source with a
    * non-empty unplayed array. Returns false during a refresh, when no source has unplayed
    * episodes, or on any exception. Changes no state.
    */
   public boolean hasNext()
   {
      boolean hasNext = false;

      try
      {
         if (!mUpdating)
         {
            List<JSONObject> shortcastsExisting = getExistingShortcasts(true);

            if (shortcastsExisting.size() > 0)
            {
               for (JSONObject shortcastExisting : shortcastsExisting)
               {
                  if (shortcastExisting.has("unplayed") &&
                      (shortcastExisting.getJSONArray("unplayed").length() > 0))
                  {
                     hasNext = true;

                     break;
                  }
               }
            }
         }
      }
      catch (Exception ignored)
      {
      }

      return hasNext;
   }

   /**
    * Returns null during a refresh, when no episode is available, or when any step throws. In that
    * last case the episode picked by getRandomShortcast stays in recently_played.
    */
   public TopicUpdate getNext()
   {
      TopicUpdate topicUpdate = null;

      try
      {
         if (!mUpdating)
         {
            JSONObject audio = getRandomShortcast();

            if (audio != null)
            {
               // Maps the episode to track fields: a fixed track name, the source title as the
               // artist, and the episode title as the album.
               JSONObject clipAudio = new JSONObject();

               clipAudio.put("song_detail_track_name", "Shortcast")
                        .put("title", "Shortcast");

               String title = audio.getString("title");

               clipAudio.put("song_detail_artist_name", title)
                        .put("subtitle", title);

               clipAudio.put("song_detail_album_name", audio.getString(PodcastAdapter.EPISODE_TITLE));

               // Prefers the episode's own image and falls back to the source image that
               // getRandomShortcast copied in.
               if (audio.has(PodcastAdapter.EPISODE_IMAGE))
               {
                  clipAudio.put("album_art_url", audio.getString(PodcastAdapter.EPISODE_IMAGE));
               }
               else
               {
                  clipAudio.put("album_art_url", audio.getString("image_url"));
               }

               MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

               ParcelFileDescriptor downloadedFile = null;

               String audioUrl = audio.getString(PodcastAdapter.EPISODE_URL);

               long delay;

               try
               {
                  // A result other than -1 means a local copy exists. The duration is then read
                  // from the file, the delay is the base SEGMENT_AUDIO_DELAY, and the URL handed
                  // on becomes the local file URL. Otherwise the remote URL is probed directly and
                  // 500 ms more delay is added.
                  if (FileDownloader.IsDownloaded(PodcastAdapter.EPISODE_URL, audioUrl) != -1)
                  {
                     mediaMetadataRetriever.setDataSource((downloadedFile = FileDownloader.OpenDownloadedFile(PodcastAdapter.EPISODE_URL, audioUrl)).getFileDescriptor());

                     delay = StreamSegment.SEGMENT_AUDIO_DELAY;

                     audioUrl = FileDownloader.GetDownloadedFileURL(PodcastAdapter.EPISODE_URL, audioUrl);
                  }
                  else
                  {
                     mediaMetadataRetriever.setDataSource(audioUrl, new HashMap<String, String>());

                     delay = StreamSegment.SEGMENT_AUDIO_DELAY + 500;
                  }

                  // Duration metadata is in milliseconds and the seconds are truncated. A
                  // downloaded 125400 ms episode plus 3000 gives 128400 ms, so 128 s. Streamed,
                  // 125400 plus 3500 gives 128900 ms, still 128 s. Missing metadata makes
                  // parseLong throw, and getNext then returns null.
                  clipAudio.put("track_length", TimeUnit.MILLISECONDS.toSeconds(delay + Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))));
               }
               finally
               {
                  // Runs on success and on failure, so the retriever and any opened file
                  // descriptor are released before an error leaves this block.
                  mediaMetadataRetriever.release();

                  if (downloadedFile != null)
                  {
                     downloadedFile.close();
                  }
               }

               JSONObject audioFeed = new JSONObject();

               // Points at the local file when the episode was downloaded, and at the remote
               // episode URL otherwise.
               audioFeed.put("file_url", audioUrl);

               clipAudio.put("feed", audioFeed);

               topicUpdate = createTopicUpdate(clipAudio);

               // Start is the current time in epoch seconds, and end adds track_length. A start of
               // 1000 with a 128 s track ends at 1128.
               topicUpdate.mStartTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
               topicUpdate.mEndTime = String.valueOf(Long.parseLong(topicUpdate.mStartTime) + Integer.parseInt(General.GetText(topicUpdate.mAudio, "track_length")));

               General.Log.d(topicUpdate.toJSON().toString());
            }
         }
      }
      catch (Exception ignored)
      {
      }

      return topicUpdate;
   }

   /**
    * Reads the bundled asset as a JSON array of source objects. A missing or bad asset yields an
    * empty list, and a bad entry stops the read with the earlier entries kept.
    */
   private List<JSONObject> GetManifest()
   {
      List<JSONObject> manifest = new ArrayList<>();

      try
      {
         JSONArray entries = new JSONArray(General.LoadJSONAsset("BundledShortcastAudioManifest.json"));

         for (int i = 0; i < entries.length(); i++)
         {
            manifest.add(entries.getJSONObject(i));
         }
      }
      catch (Exception ignored)
      {
      }

      return manifest;
   }

   /**
    * Rebuilds the stored list from the manifest. A stored source whose url matches a manifest
    * entry, ignoring case, keeps its state but takes fresh display and lifespan fields. Stored
    * sources absent from the manifest are dropped, and new manifest entries are appended.
    */
   private void resolveManifest()
   {
      try
      {
         mShortcastAudioManifest = this.GetManifest();

         if (mShortcastAudioManifest.size() > 0)
         {
            JSONArray shortcasts = new JSONArray();

            List<JSONObject> shortcastsExisting = getExistingShortcasts();

            if (shortcastsExisting.size() > 0)
            {
               for (JSONObject shortcastExisting : shortcastsExisting)
               {
                  for (JSONObject manifest : mShortcastAudioManifest)
                  {
                     if (shortcastExisting.getString("url")
                                          .toLowerCase()
                                          .equals(manifest.getString("url")
                                                          .toLowerCase()))
                     {
                        shortcastExisting.put("title", manifest.getString("title"))
                                         .put("image_url", manifest.getString("image_url"))
                                         .put("description", manifest.getString("description"))
                                         .put("explicit", manifest.getBoolean("explicit"))
                                         .put("publication_lifespan_duration", manifest.getString("publication_lifespan_duration"))
                                         .put("publication_lifespan_type", manifest.getString("publication_lifespan_type"));

                        // Only matched sources are put here, which is how sources removed from the
                        // manifest disappear.
                        shortcasts.put(shortcastExisting);

                        break;
                     }
                  }
               }
            }

            for (JSONObject manifest : mShortcastAudioManifest)
            {
               boolean match = false;

               for (JSONObject shortcastExisting : shortcastsExisting)
               {
                  if (shortcastExisting.getString("url")
                                       .toLowerCase()
                                       .equals(manifest.getString("url")
                                                       .toLowerCase()))
                  {
                     match = true;

                     break;
                  }
               }

               if (!match)
               {
                  // New sources go in as the manifest lists them, so their enabled state and
                  // episode arrays are whatever that entry holds.
                  shortcasts.put(manifest);
               }
            }

            Preferences.SetSharedPreference(SHORTCAST_AUDIO_SOURCES, shortcasts.toString());
         }
         else
         {
            // An empty manifest clears everything: the shortcast cache directory is deleted and
            // the preference is set to null, which getExistingShortcasts reads as no sources.
            File shortcastsCacheDirectory = Preferences.GetPrivateShortcastsCacheDirectory();

            if ((shortcastsCacheDirectory != null) && shortcastsCacheDirectory.isDirectory())
            {
               General.DeleteDirectory(shortcastsCacheDirectory);
            }

            Preferences.SetSharedPreference(SHORTCAST_AUDIO_SOURCES, null);
         }
      }
      catch (Exception ignored)
      {
      }
   }

   /**
    * Refreshes each enabled source from its feed, then writes the full list back in one write,
    * with disabled sources unchanged. An exception on any source aborts the remaining sources and
    * skips the write. mUpdating is cleared either way.
    */
   public void getShortcasts()
   {
      mUpdating = true;

      try
      {
         // Get persistent downloads for Shortcasts...

         FileDownloader.GetDownloads(PodcastAdapter.EPISODE_URL);

         iTunesPodcastAdapter fetcher = new iTunesPodcastAdapter();

         JSONArray db = new JSONArray();

         List<JSONObject> shortcastsExisting = getExistingShortcasts();

         if (shortcastsExisting.size() > 0)
         {
            General.Log.d(General.PadLeft("", 75, '-'));
         }

         for (JSONObject shortcastExisting : shortcastsExisting)
         {
            boolean enabled = Boolean.parseBoolean(General.GetText(shortcastExisting, "enabled", "false"));

            if (enabled)
            {
               // Fetches and parses the feed at the source url, passing the app name as the last
               // argument.
               List<JSONObject> entries = fetcher.parsePodcasts(fetcher.fetchPodcasts(Preferences.GetContext(), shortcastExisting.getString("url"), Preferences.GetContext().getString(R.string.app_name)));

               // Retrieve the GUIDs of all episodes in the Show feed...

               List<String> showEpisodeGUIDs = new ArrayList<>();

               for (JSONObject episode : entries)
               {
                  showEpisodeGUIDs.add(episode.getString(PodcastAdapter.EPISODE_GUID));
               }

               // Remove the downloads of unplayed Shortcasts that are no longer available in the Show feed...

               if (shortcastExisting.has("unplayed"))
               {
                  JSONArray episodes = shortcastExisting.getJSONArray("unplayed");

                  // Only downloads are removed here; the unplayed array itself is rebuilt from the
                  // feed below.
                  for (int i = 0; i < episodes.length(); i++)
                  {
                     JSONObject episode = episodes.getJSONObject(i);

                     String episodeGUID = episode.getString(PodcastAdapter.EPISODE_GUID);

                     boolean episodePresent = showEpisodeGUIDs.contains(episodeGUID);

                     if (!episodePresent)
                     {
                        FileDownloader.RemoveDownload(PodcastAdapter.EPISODE_URL, episode.getString(PodcastAdapter.EPISODE_URL));
                     }
                  }
               }

               // Collate recently played Shortcasts into the played list and remove the backing files...

               if (shortcastExisting.has("recently_played"))
               {
                  // Merging recently_played before played is filtered and before unplayed is
                  // rebuilt keeps just-served episodes out of unplayed. Example: a feed of A, B
                  // and C with played [A] and recently_played [B] gives played [A, B] and unplayed
                  // [C], if C has not expired.
                  JSONArray played;

                  if (shortcastExisting.has("played"))
                  {
                     played = shortcastExisting.getJSONArray("played");
                  }
                  else
                  {
                     played = new JSONArray();
                  }

                  JSONArray recentlyPlayed = shortcastExisting.getJSONArray("recently_played");

                  for (int i = 0; i < recentlyPlayed.length(); i++)
                  {
                     JSONObject recentlyPlayedEpisode = recentlyPlayed.getJSONObject(i);

                     FileDownloader.RemoveDownload(PodcastAdapter.EPISODE_URL, recentlyPlayedEpisode.getString(PodcastAdapter.EPISODE_URL));

                     played.put(recentlyPlayedEpisode);
                  }

                  shortcastExisting.put("played", played);
                  shortcastExisting.remove("recently_played");
               }

               // Validate the played Shortcasts list...

               JSONArray played;

               if (shortcastExisting.has("played"))
               {
                  played = shortcastExisting.getJSONArray("played");
               }
               else
               {
                  played = new JSONArray();
               }

               // Drops played entries whose GUID is no longer in the feed, so played lists only
               // episodes the feed still offers.
               if (played.length() > 0)
               {
                  JSONArray show = new JSONArray();

                  for (int i = 0; i < played.length(); i++)
                  {
                     JSONObject entry = played.getJSONObject(i);

                     if (showEpisodeGUIDs.contains(entry.getString(PodcastAdapter.EPISODE_GUID)))
                     {
                        show.put(entry);
                     }
                  }

                  shortcastExisting.put("played", show);

                  played = show;
               }

               // Collate played Shortcasts by GUID...

               List<String> playedEpisodes = new ArrayList<>();

               for (int i = 0; i < played.length(); i++)
               {
                  playedEpisodes.add(played.getJSONObject(i).getString(PodcastAdapter.EPISODE_GUID));
               }

               // Update the unplayed Shortcasts list for the Show...

               JSONArray unplayed = new JSONArray();

               // getInt also accepts the numeric string that resolveManifest copies in. The type
               // match is case-sensitive, and any text other than days or hours maps to NEVER.
               int publicationLifespanDuration = shortcastExisting.getInt("publication_lifespan_duration");
               String publicationLifespanType = shortcastExisting.getString("publication_lifespan_type");

               PodcastAdapter.LifespanType type;

               if (publicationLifespanType.equals("days"))
               {
                  type = PodcastAdapter.LifespanType.DAYS;
               }
               else if (publicationLifespanType.equals("hours"))
               {
                  type = PodcastAdapter.LifespanType.HOURS;
               }
               else
               {
                  type = PodcastAdapter.LifespanType.NEVER;
               }

               for (JSONObject episode : entries)
               {
                  String publicationDate = episode.getString(PodcastAdapter.EPISODE_PUB_DATE);

                  // An expired episode loses its download and never enters unplayed, whether it
                  // was played or not. Unexpired episodes not yet played become unplayed in feed
                  // order.
                  if (PodcastAdapter.IsExpired(publicationDate, publicationLifespanDuration, type))
                  {
                     FileDownloader.RemoveDownload(PodcastAdapter.EPISODE_URL, episode.getString(PodcastAdapter.EPISODE_URL));
                  }
                  else if (!playedEpisodes.contains(episode.getString(PodcastAdapter.EPISODE_GUID)))
                  {
                     unplayed.put(episode);
                  }
               }

               shortcastExisting.put("unplayed", unplayed);
            }

            // Disabled sources reach this line untouched, so the write keeps them.
            db.put(shortcastExisting);

            General.Log.d(String.format(Locale.ENGLISH,
                                        "%s (enabled: %b) [ played: %d | unplayed: %d ]",
                                        General.GetText(shortcastExisting, "title"),
                                        (Boolean.parseBoolean(General.GetText(shortcastExisting, "enabled", "false"))),
                                        (shortcastExisting.has("played") ? shortcastExisting.getJSONArray("played")
                                                                                            .length() : 0),
                                        (shortcastExisting.has("unplayed") ? shortcastExisting.getJSONArray("unplayed")
                                                                                              .length() : 0)));
         }

         Preferences.SetSharedPreference(SHORTCAST_AUDIO_SOURCES, db.toString(), false);
      }
      catch (Exception ignored)
      {
      }
      finally
      {
         mUpdating = false;
      }

      // Checked after the finally block, so mUpdating is already false; otherwise hasNext would
      // report false here every time.
      if (hasNext() && (mShortcastAudioCallback != null))
      {
         mShortcastAudioCallback.onShortcastHasContent();
      }
   }

   /**
    * Returns every stored source, enabled or not.
    */
   public List<JSONObject> getExistingShortcasts()
   {
      return getExistingShortcasts(false);
   }

   /**
    * Parses the stored JSON fresh on each call, so callers get new objects they can mutate before
    * writing them back. A missing preference gives an empty list, and a parse failure keeps the
    * entries read so far. Results come back sorted by title, not in stored order.
    */
   public List<JSONObject> getExistingShortcasts(boolean enabledOnly)
   {
      List<JSONObject> results = new ArrayList<>();

      try
      {
         String shortcastsPreference = Preferences.GetSharedPreference(SHORTCAST_AUDIO_SOURCES, null);

         if (shortcastsPreference != null)
         {
            JSONArray shortcasts = new JSONArray(shortcastsPreference);

            for (int i = 0; i < shortcasts.length(); i++)
            {
               JSONObject shortcast = shortcasts.getJSONObject(i);

               // enabled is stored as a string. Only text that parseBoolean reads as true,
               // ignoring case, counts as enabled, and a missing field counts as false.
               if (!enabledOnly || Boolean.parseBoolean(General.GetText(shortcast, "enabled", "false")))
               {
                  results.add(shortcast);
               }
            }
         }
      }
      catch (Exception ignored)
      {
      }

      Collections.sort(results, new Comparator<JSONObject>()
      {
         @Override
         public int compare(JSONObject a, JSONObject b)
         {
            String aTitle = General.GetText(a, "title");
            String bTitle = General.GetText(b, "title");

            return aTitle.compareTo(bTitle);
         }
      });

      return results;
   }

   /**
    * Sets enabled on every source whose url matches, ignoring case, and writes the list back in
    * title order. When no sources are stored, nothing is written.
    */
   public void updateShortcastEnabled(String url, boolean enabled)
   {
      try
      {
         List<JSONObject> shortcastsExisting = getExistingShortcasts();

         if (shortcastsExisting.size() > 0)
         {
            JSONArray shortcasts = new JSONArray();

            for (JSONObject shortcastExisting : shortcastsExisting)
            {
               if (shortcastExisting.getString("url")
                                    .toLowerCase()
                                    .equals(url.toLowerCase()))
               {
                  shortcastExisting.put("enabled", enabled ? "true" : "false");
               }

               shortcasts.put(shortcastExisting);
            }

            Preferences.SetSharedPreference(SHORTCAST_AUDIO_SOURCES, shortcasts.toString());
         }
      }
      catch (Exception ignored)
      {
      }
   }

   @Override
   public void startDownloadResult(Long downloadID, String filename)
   {
      try
      {
         // Expects filename to be JSON text holding the episode title; a parse failure is
         // swallowed and nothing is logged.
         General.Log.d(String.format(Locale.ENGLISH,
                                     "%s: %d",
                                     new JSONObject(filename).getString(PodcastAdapter.EPISODE_TITLE),
                                     downloadID));
      }
      catch (Exception ignored)
      {
      }
   }

   private void registerBroadcastReceivers()
   {
      // Unregistering first keeps the receiver from being registered twice.
      unregisterBroadcastReceivers();

      IntentFilter intentFilter = new IntentFilter();

      intentFilter.addAction(Preferences.PREFS_NAME);

      LocalBroadcastManager.getInstance(Preferences.GetContext())
                           .registerReceiver(broadcastReceiver, intentFilter);
   }

   private void unregisterBroadcastReceivers()
   {
      // Any exception is swallowed, so unregistering a receiver that was never registered is
      // tolerated.
      try
      {
         LocalBroadcastManager.getInstance(Preferences.GetContext())
                              .unregisterReceiver(broadcastReceiver);
      }
      catch (Exception ignored)
      {
      }
   }
}
