/*
 * Captures timed stretches of remote audio streams into cache files named by audio id, and keeps
 * JSON playlists of those captures in preferences. An instance stages its id and requests the
 * audio record. On the result it resolves the stream URL, waits until shortly before the song
 * starts, then runs a capture thread whose end is reported on the UI thread as available or
 * cancelled. Static state shared across instances (StagedAudioIds, Threads, Genres,
 * GenreLoadDistribution) drives admission in CanDownload and song choice in GetNext. Captured
 * songs enter a genre-interleaved available playlist; displaced ones move to a size-capped
 * archived playlist, and Housekeeping deletes unreferenced files.
 */
package com.miravo.clip.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Network;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.IAudioModelCallback;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance follows one topic update through fetch, wait, capture and report; everything
 * shared between instances is static.
 */
public class StreamTopicDownloader implements IAudioModelCallback {
    /**
     * Selected genre values, iterated by SortGenres, CacheDistribution and DumpCachePlaylist;
     * SetGenres sets it to null when given an empty array, and nothing here gives it an initial
     * value.
     */
    private static String[] Genres;
    /**
     * Whole-percent share of the available playlist held by each selected genre, rebuilt by
     * CacheDistribution after every sort and reset to null by SetGenres; CanDownload reads it to
     * decide who gets the last free slot.
     */
    private static Map<String, Integer> GenreLoadDistribution;
    /**
     * Chooses the private or the shared cache directory in GetAudioCacheDirectory; nothing in this
     * class changes it.
     */
    private static boolean UsePrivateCache = true;

    /**
     * True while Housekeeping runs, so CanDownload does not start a second prune-and-housekeeping
     * pass on top of it.
     */
    private static boolean Housekeeping;
    /**
     * Ids constructed but not yet capturing: added in the constructor and removed when the delayed
     * capture task runs, when scheduling fails, or by Stop, StopAll and NetworkStatusUpdated.
     * Synchronized because capture threads, broadcasts and the main thread all touch it.
     */
    private static List<String> StagedAudioIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Capture threads keyed by audio id. Whether a key is still present when a capture ends is
     * what makes downloadCallback report the song as available rather than cancelled.
     */
    private static Map<String, Thread> Threads = Collections.synchronizedMap(new HashMap<String, Thread>());
    /**
     * Seconds taken off the wait before a capture, so capture starts this much earlier than the
     * song's start time.
     */
    private static int DELAY_OVERHEAD_SECONDS = 10;
    /**
     * Extra seconds added to each capture length. It is also the closing window in which an
     * interrupt is ignored, and the step size of the song start offset in CueTopicUpdate.
     */
    private static int PADDED_SECONDS = 15;
    /**
     * Cap on staged plus capturing songs; CanDownload scales it down as the cache fills, and
     * NetworkStatusUpdated trims work to a lower cap on weaker networks.
     */
    private static int MAX_CONCURRENT_DOWNLOADS = 4;
    /**
     * Byte budget for cached songs that are neither archived nor favorites; the default is 200
     * decimal megabytes.
     */
    private static int MAX_DOWNLOAD_BYTES = 200000000;
    /**
     * Byte limit that PruneArchive enforces on archived non-favorite files; the default is 300
     * decimal megabytes.
     */
    private static int MAX_ARCHIVE_BYTES = 300000000;

    private Activity mActivity;
    private TopicUpdate mTopicUpdate;
    private String mStationCode;
    private String mGenreLabel;
    private String mAudioId;
    private boolean mCommercialFree;
    private IDownloaderCallback mDownloaderCallback;

    /**
     * Starts the whole pipeline at construction. The topic update is kept and later mutated by
     * download, available and cancelled, and the callback may be null.
     */
    public StreamTopicDownloader(Activity activity, TopicUpdate topicUpdate, IDownloaderCallback downloaderCallback) {
        mActivity = activity;
        mTopicUpdate = topicUpdate;
        mDownloaderCallback = downloaderCallback;
        mStationCode = mTopicUpdate.mStationCode;
        mGenreLabel = General.GetGenreLabel(mTopicUpdate.mValue);
        mCommercialFree = mTopicUpdate.mCommercialFree;
        // The assignment inside add stores the id and stages it in one step, before the audio
        // request, so CanDownload and Archived treat the id as busy at once.
        StagedAudioIds.add(mAudioId = mTopicUpdate.mAudioId);
        // AudioUtil answers through onAudioResult, which starts download. If it reports an
        // exception instead, onAudioException does nothing and the id stays staged until Stop,
        // StopAll or NetworkStatusUpdated removes it.
        AudioUtil.GetAudio(mTopicUpdate, this);

        Log(String.format(Locale.US, "INIT        [%s]: %s, (%s)%s", mAudioId, mStationCode, mGenreLabel, mCommercialFree ? "*" : ""));
    }

    /**
     * The shorter overloads pass null for the missing limits, and a null or non-positive value
     * keeps the current limit.
     */
    public static void Initialize(Integer maxArchiveInMegaBytes) {
        Initialize(maxArchiveInMegaBytes, null);
    }

    public static void Initialize(Integer maxArchiveInMegaBytes, Integer maxDownloadInMegaBytes) {
        Initialize(maxArchiveInMegaBytes, maxDownloadInMegaBytes, null);
    }

    /**
     * Limits are given in decimal megabytes: 250 becomes 250,000,000 bytes. The multiplication is
     * done in int, so megabyte counts above 2147 overflow.
     */
    public static void Initialize(Integer maxArchiveInMegaBytes, Integer maxDownloadInMegaBytes, Integer maxDownloads) {
        if (maxArchiveInMegaBytes != null && maxArchiveInMegaBytes > 0)
            MAX_ARCHIVE_BYTES = maxArchiveInMegaBytes * 1000000;

        if (maxDownloadInMegaBytes != null && maxDownloadInMegaBytes > 0)
            MAX_DOWNLOAD_BYTES = maxDownloadInMegaBytes * 1000000;

        if (maxDownloads != null && maxDownloads > 0)
            MAX_CONCURRENT_DOWNLOADS = maxDownloads;

        // Every limit-setting overload ends in a full, non-minimal initialization.
        Initialize(false);
    }

    /**
     * Resets runtime state: it stops every capture, forgets the current and next scheduled
     * updates, and drops archived entries not protected by favorites or the user playlist. With
     * minimal set it only detaches from network broadcasts. Otherwise, ten seconds later, it
     * starts listening for network status and runs Housekeeping on a new thread.
     */
    public static void Initialize(boolean minimal) {
        Log("INITIALIZE");

        StopAll();

        Preferences.SetStreamCurrentTopicUpdate(null);
        Preferences.SetStreamNextTopicUpdate(null);

        // Runs after the scheduled updates are cleared, so favorite and user-playlist songs keep
        // their archive entries while the rest lose them; their files are left for Housekeeping to
        // delete.
        ClearAllArchived();

        if (minimal) {
            UnregisterBroadcastReceivers();
        } else {
            // Defer resource intensive tasks
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RegisterBroadcastReceivers();
                            Housekeeping();
                        }
                    }).start();
                }
            }, TimeUnit.SECONDS.toMillis(10));
        }
    }

    /**
     * Listens for the local broadcast whose action is the preferences name; mBroadcastReceiver
     * then picks out the network-status key.
     */
    private static void RegisterBroadcastReceivers() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Preferences.PREFS_NAME);
        LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(mBroadcastReceiver, iFilter);
    }

    /**
     * Any exception here is swallowed, so a minimal Initialize completes whatever the receiver's
     * state.
     */
    private static void UnregisterBroadcastReceivers() {
        try {
            LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Turns a network-status preference broadcast into NetworkStatusUpdated. Live streaming is
     * always passed as false from here.
     */
    private static final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(Preferences.PREFS_NAME)) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    String key = bundle.getString("key");

                    if (key != null && key.equals(Preferences.NETWORK_STATUS)) {
                        String value = bundle.getString("value");

                        // The value must match a NetworkStatus constant name exactly, because
                        // valueOf rejects anything else.
                        if (!TextUtils.isEmpty(value)) {
                            StreamTopicDownloader.NetworkStatusUpdated(Network.NetworkStatus.valueOf(value), false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Resolves the feed's stream_url into the URL to capture. For a content type that
     * General.IsPlaylist accepts, the playlist is parsed and its first entry is used; an empty
     * playlist leaves the playlist URL itself in place. Returns null when there is no URL or the
     * final path ends in m3u8, and throws when the audio record has no feed object.
     */
    private URL getAudioURL() throws Exception {
        URL uURL = null;
        JSONObject joFeed = mTopicUpdate.mAudio.getJSONObject("feed");
        String sURL = Network.SubstituteURLParameters(General.GetText(joFeed, "stream_url", null));

        if (!TextUtils.isEmpty(sURL)) {
            // Permits network calls on whichever thread runs this, since getContentType below
            // performs a request.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);
            uURL = new URL(sURL);

            HttpURLConnection connection = (HttpURLConnection) uURL.openConnection();
            // This connection is opened only to read the content type; DownloadThread opens its
            // own connections later.
            String sContentType = connection.getContentType();

            if (sContentType != null && General.IsPlaylist(sContentType)) {
                Log(String.format(Locale.US, "PLAYLIST    [%s] ContentType: %s URL: %s", mAudioId, sContentType, uURL.toString()));

                String[] aPlaylist = General.ParsePlaylist(connection, sContentType);

                if (aPlaylist.length > 0) {
                    // Only the first playlist entry is used; its content type is fetched just for
                    // the log line.
                    uURL = new URL(aPlaylist[0]);
                    String sStreamContentType = uURL.openConnection().getContentType();

                    Log(String.format(Locale.US, "STREAM      [%s] ContentType: %s URL: %s", mAudioId, sStreamContentType, uURL.toString()));
                } else {
                    Log(String.format(Locale.US, "NO PLAYLIST [%s]", mAudioId));
                }
            } else {
                Log(String.format(Locale.US, "STREAM      [%s] ContentType: %s URL: %s", mAudioId, sContentType, uURL.toString()));
            }
        }

        if (uURL != null) {
            // The m3u8 check is case-insensitive and runs after resolution, so it also rejects a
            // playlist whose first entry points to one.
            if (uURL.getPath().toLowerCase().endsWith("m3u8")) {
                Log(String.format(Locale.US, "UNSUPPORTED [%s] URL: %s", mAudioId, uURL.toString()));
                uURL = null;
            }
        }

        return uURL;
    }

    /**
     * Schedules the capture for one record. It marks the update downloaded, resolves the URL,
     * computes the capture length and the wait, then posts a delayed task. If the id is still
     * staged, the activity is not finishing and no file exists yet, that task starts a
     * DownloadThread. new Handler() binds to the calling thread's looper; without one it throws,
     * and the outer catch unstages the id.
     */
    private void download(final JSONObject audio) {
        try {
            mTopicUpdate.mAudio = audio;
            // Set before capture, so the copies later written by Cache and Archive record the song
            // as downloaded; available checks the stored archived copy's flag, not this one.
            mTopicUpdate.mDownloaded = true;
            final URL uURL = getAudioURL();

            if (uURL != null) {
                final String sSongName = General.GetText(mTopicUpdate.mAudio, "song_detail_track_name");
                final String sArtistName = General.GetText(mTopicUpdate.mAudio, "song_detail_artist_name");
                long lDelayInSeconds = 0;
                // Capture length in milliseconds is end minus start plus PADDED_SECONDS. For start
                // 1000 and end 1180 that is (180 + 15) s = 195000 ms. With no start time the
                // length is 0, which the capture loop treats as no time limit.
                long duration = TextUtils.isEmpty(mTopicUpdate.mStartTime) ?
                        0 :
                        TimeUnit.SECONDS.toMillis(Long.valueOf(mTopicUpdate.mEndTime) - Long.valueOf(mTopicUpdate.mStartTime) + PADDED_SECONDS);

                if (TextUtils.isEmpty(mTopicUpdate.mStartTime)) {
                    lDelayInSeconds = 0;
                } else {
                    // The wait runs until the start time minus DELAY_OVERHEAD_SECONDS. With start
                    // 1100 and now 1000 the wait is 1100 − (1000 + 10) = 90 s. A start already
                    // past gives a negative wait, which postDelayed treats as no delay.
                    lDelayInSeconds = Long.valueOf(mTopicUpdate.mStartTime) -
                            (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + DELAY_OVERHEAD_SECONDS);
                }

                if (lDelayInSeconds > 0) {
                    Log(String.format(Locale.US, "WAITING     [%s] %d seconds: %s, (%s)%s, \"%s - %s\"", mAudioId, lDelayInSeconds, mStationCode, mGenreLabel, mCommercialFree ? "*" : "", sSongName, sArtistName));
                }

                final long finalDuration = duration;

                // The staged check below runs after the wait, so Stop, StopAll or network trimming
                // during the wait cancels the capture by removing the id from StagedAudioIds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (StagedAudioIds.contains(mAudioId) &&
                                    !mActivity.isFinishing()) {
                                File fFile = GetFile(mAudioId);

                                // An existing file means the song is already cached, so no capture
                                // starts; the id is still unstaged in finally.
                                if (!fFile.exists()) {
                                    Thread tThread = DownloadThread(mAudioId, uURL, finalDuration, downloadCallback());

                                    if (tThread != null) {
                                        // The thread is registered before it starts, so its final
                                        // callback finds the entry and reports availability, and
                                        // Stop can find it to interrupt.
                                        Threads.put(mAudioId, tThread);
                                        tThread.start();

                                        Log(String.format(Locale.US, "CAPTURING   [%s] %d Seconds: %s, (%s)%s, \"%s - %s\"", mAudioId, TimeUnit.MILLISECONDS.toSeconds(finalDuration), mStationCode, mGenreLabel, mCommercialFree ? "*" : "", sSongName, sArtistName));
                                    }
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            // Runs even after a capture has started, moving the id from waiting to
                            // capturing. Between the put above and this removal the id sits in
                            // both collections.
                            StagedAudioIds.remove(mAudioId);
                        }
                    }
                }, TimeUnit.SECONDS.toMillis(lDelayInSeconds));
            } else {
                // No capture follows, so the id leaves StagedAudioIds here.
                StagedAudioIds.remove(mAudioId);
            }
        } catch (Exception e) {
            StagedAudioIds.remove(mAudioId);
            Log(String.format(Locale.US, "DOWNLOAD    [%s] Error: %s, Stack Trace: %s", mAudioId, e.toString(), Log.getStackTraceString(e)));
        }
    }

    /**
     * Runs on the UI thread after a completed capture. It removes any WAV sibling file, adds the
     * update to the available playlist with a local file_url, and moves it on to the archive when
     * an archived copy with mDownloaded false already exists. It then notifies the callback and
     * logs the playlist.
     */
    private void available() {
        // Only the WAV sibling named after this id is removed; the capture file itself has no
        // extension and stays.
        Delete(mAudioId, AudioUtil.AudioFormat.WAV.getFormat());

        Log(String.format(Locale.US, "AVAILABLE   [%s]: %s, (%s)%s, \"%s - %s\"", mAudioId, mStationCode, mGenreLabel, mCommercialFree ? "*" : "",
                General.GetText(mTopicUpdate.mAudio, "song_detail_track_name"),
                General.GetText(mTopicUpdate.mAudio, "song_detail_artist_name")));

        mTopicUpdate = Cache(mTopicUpdate);

        // Cache writes only the available playlist, so this lookup sees the archived entry as it
        // was before the capture finished.
        TopicUpdate storedTopicUpdate = Get(mAudioId, true);

        if (storedTopicUpdate != null) {
            // Archive drops the fresh entry from the available playlist and replaces the archived
            // one, so such a song ends up archived with the downloaded record.
            if (!storedTopicUpdate.mDownloaded)
                Archive(mTopicUpdate);
        }

        if (mDownloaderCallback != null) {
            mDownloaderCallback.onConfirmedTopicDownloaded(mTopicUpdate);
        }

        DumpCachePlaylist();
    }

    /**
     * Runs on the UI thread when a capture ends without its Threads entry, which happens after a
     * failure, a non-OK response or an early stop. It removes a not-downloaded archived entry for
     * the id and passes the update to the callback.
     */
    private void cancelled() {
        Log(String.format(Locale.US, "CANCELLED   [%s]: %s, (%s)%s, \"%s - %s\"", mAudioId, mStationCode, mGenreLabel, mCommercialFree ? "*" : "",
                General.GetText(mTopicUpdate.mAudio, "song_detail_track_name"),
                General.GetText(mTopicUpdate.mAudio, "song_detail_artist_name")));
        // Cleared only after the log line above reads track and artist from it, so the callback
        // receives the update with no audio record.
        mTopicUpdate.mAudio = null;

        TopicUpdate storedTopicUpdate = Get(mAudioId, true);

        if (storedTopicUpdate != null) {
            if (!storedTopicUpdate.mDownloaded)
                ClearArchived(mAudioId);
        }

        if (mDownloaderCallback != null) {
            mDownloaderCallback.onConfirmedTopicDownloadCancelled(mTopicUpdate);
        }
    }

    /**
     * Builds the runnable that each capture thread runs in its finally. The Threads entry decides
     * the outcome, because DownloadThread removes it on every failure path before calling this. If
     * the activity is finishing, the entry is simply dropped and nothing is reported.
     */
    private Runnable downloadCallback() {
        return new Runnable() {
            @Override
            public void run() {
                if (mActivity.isFinishing()) {
                    Threads.remove(mAudioId);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (Threads.containsKey(mAudioId)) {
                                    available();
                                } else {
                                    cancelled();
                                }
                            } catch (Exception e) {
                            } finally {
                                // Removed only after reporting, so Archived and CanDownload treat
                                // the id as busy until the playlists have been updated.
                                Threads.remove(mAudioId);
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * True while fewer than delta milliseconds have passed since startTime; with delta 195000 it
     * holds until 195 s have elapsed.
     */
    private static boolean DurationNotExceeded(long startTime, long delta) {
        boolean bReturnValue = false;
        long now = System.currentTimeMillis();

        bReturnValue = (now - startTime) < delta;

        return bReturnValue;
    }

    /**
     * True when the capture is in its final PADDED_SECONDS: the remaining time, delta minus
     * elapsed, must lie in (0, 15000] ms. With delta 195000 and 185000 ms elapsed, 10000 ms
     * remain, so it returns true.
     */
    private static boolean Padding(long startTime, long delta) {
        boolean bReturnValue = false;
        long now = System.currentTimeMillis();

        long numberOfMilliSeconds = delta - (now - startTime);

        bReturnValue = (numberOfMilliSeconds > 0 && numberOfMilliSeconds <= TimeUnit.SECONDS.toMillis(PADDED_SECONDS));

        return bReturnValue;
    }

    /**
     * Creates, but does not start, a thread that captures audioURL into a cache file named by the
     * id. A complete capture leaves the file in place; an interrupt, an early end of stream or a
     * non-OK response deletes the file and removes the id from Threads. In every case runnable
     * runs last. Returns null only if building the thread throws.
     */
    private static Thread DownloadThread(final String audioId, final URL audioURL, final long duration, final Runnable runnable) {
        Thread tThread = null;

        try {
            final String sFile = String.format("%s/%s", StreamTopicDownloader.GetAudioCacheDirectory(), audioId);

            tThread = new Thread(new Runnable() {
                public void run() {
                    boolean bInterrupted = false;
                    boolean bDurationNotExceeded = false;
                    int iLastRead = 0;

                    try {
                        // This first request only checks the status code; the bytes come from a
                        // second request made by openStream.
                        HttpURLConnection connection = (HttpURLConnection) audioURL.openConnection();

                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // Timing starts once the status is OK, just before the stream is
                            // opened.
                            long startTime = System.currentTimeMillis();
                            InputStream input = new BufferedInputStream(audioURL.openStream());

                            OutputStream output = new FileOutputStream(sFile);
                            byte[] data = new byte[1024];

                            // The loop ends on interrupt, on end of stream, or once the duration
                            // has elapsed when duration is non-zero. bDurationNotExceeded is false
                            // after a normal timed stop and true only when the stream ended early.
                            while (!bInterrupted && (duration == 0 || (bDurationNotExceeded = StreamTopicDownloader.DurationNotExceeded(startTime, duration))) && (iLastRead = input.read(data)) != -1) {
                                output.write(data, 0, iLastRead);
                                // Thread.interrupted clears the flag, so each Stop is seen once.
                                // An interrupt that arrives in the final padding window is ignored
                                // and capture goes on; an earlier one ends the loop.
                                bInterrupted = Thread.interrupted();
                                if (bInterrupted)
                                    bInterrupted = !StreamTopicDownloader.Padding(startTime, duration);
                            }

                            output.flush();
                            output.close();
                            input.close();

                            // An interrupt, or an end of stream before the duration ran out, is
                            // routed into the catch so the partial file is deleted. When duration
                            // is 0, bDurationNotExceeded stays false, so reaching end of stream
                            // counts as success.
                            if (bInterrupted || bDurationNotExceeded) throw new InterruptedException();
                        } else {
                            StreamTopicDownloader.Log(String.format(Locale.US, "FAILED      [%s] Code: %d URL: %s", audioId, connection.getResponseCode(), audioURL.toString()));
                            throw new InterruptedException();
                        }
                    } catch (Exception e) {
                        // Interrupts and early ends of stream get their own log lines; other
                        // exceptions log nothing here.
                        if (bInterrupted) {
                            StreamTopicDownloader.Log(String.format(Locale.US, "INTERRUPTED [%s]", audioId));
                        } else if (bDurationNotExceeded) {
                            // EOF reads True when the last read returned −1, meaning the stream
                            // ended; False means the loop stopped for another reason.
                            StreamTopicDownloader.Log(String.format(Locale.US, "FAILED      [%s] EOF: %s URL: %s", audioId, General.GetTitleCaseText(String.valueOf(iLastRead == -1)), audioURL.toString()));
                        }

                        if (StreamTopicDownloader.GetFile(audioId).delete()) {
                            StreamTopicDownloader.Log(String.format(Locale.US, "DELETED     [%s]", audioId));
                        }

                        // Removing the entry before runnable runs in finally is what makes
                        // downloadCallback report a cancellation.
                        StreamTopicDownloader.Threads.remove(audioId);
                    } finally {
                        runnable.run();
                    }
                }
            });
        } catch (Exception e) {
        }

        return tThread;
    }

    /**
     * Returns the first stored favorite whose audio_id equals the id, or null when there is none
     * or the favorites JSON cannot be read.
     */
    private static JSONObject Favorite(String audioId) {
        JSONObject joAudio = null;

        try {
            String sFavoriteSongs = Preferences.GetFavoriteSongs();

            if (sFavoriteSongs != null) {
                JSONArray jFavoriteSongs = new JSONArray(sFavoriteSongs);

                for (int i = 0; i < jFavoriteSongs.length(); i++) {
                    JSONObject joFavorite = jFavoriteSongs.getJSONObject(i);

                    String sFavoriteId = General.GetText(joFavorite, "audio_id");

                    if (sFavoriteId.equals(audioId)) {
                        joAudio = joFavorite;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return joAudio;
    }

    /**
     * Ids of all stored favorites in stored order; if reading fails partway, the ids gathered so
     * far are returned.
     */
    public static List<String> FavoriteIndex() {
        List<String> lFavorites = new ArrayList<>();

        try {
            String sFavoriteSongs = Preferences.GetFavoriteSongs();

            if (sFavoriteSongs != null) {
                JSONArray jFavoriteSongs = new JSONArray(sFavoriteSongs);

                for (int i = 0; i < jFavoriteSongs.length(); i++) {
                    JSONObject joFavorite = jFavoriteSongs.getJSONObject(i);

                    String sFavoriteId = General.GetText(joFavorite, "audio_id");

                    lFavorites.add(sFavoriteId);
                }
            }
        } catch (Exception e) {
        }

        return lFavorites;
    }

    /**
     * An id counts as archived only when its file exists, its id is in the archived playlist
     * (favorites included), and it is neither waiting nor capturing.
     */
    public static boolean Archived(String audioId) {
        boolean bReturnValue = GetFile(audioId).exists() && ArchiveIndex(false).contains(audioId) &&
                !StagedAudioIds.contains(audioId) &&
                !Threads.containsKey(audioId);

        return bReturnValue;
    }

    /**
     * Decides whether a new capture may start, and has side effects. A busy or already cached id
     * is refused, and its entry goes to the end of the archived playlist. Otherwise a full budget
     * first triggers Prune and Housekeeping, the cap is scaled by how full the budget is, and the
     * last free slot may be denied to an over-represented genre. A refused id whose file exists is
     * re-cached if it is a favorite.
     */
    public static boolean CanDownload(TopicUpdate topicUpdate, boolean isLiveStreaming) {
        boolean bDownload = false;
        double dScale = 0d;
        int iMaxConcurrentDownloads = 0;
        long lTotalBytesUsed = 0L;

        try {
            bDownload = !GetFile(topicUpdate.mAudioId).exists() &&
                    !StagedAudioIds.contains(topicUpdate.mAudioId) &&
                    !Threads.containsKey(topicUpdate.mAudioId);

            if (bDownload) {
                // The Housekeeping flag prevents re-entry; Prune archives the tail of the
                // available playlist before unreferenced files are deleted.
                if (!Housekeeping && GetTotalBytesUsed() >= MAX_DOWNLOAD_BYTES) {
                    Prune();

                    // Runs on the caller's thread and scans the whole cache directory.
                    Housekeeping();
                }
            } else {
                // Move the kept song (available, else archived) to the end of the archived
                // playlist; the incoming update goes in only when none is kept
                TopicUpdate keptTopicUpdate = Get(topicUpdate.mAudioId, false);
                if (keptTopicUpdate == null) keptTopicUpdate = Get(topicUpdate.mAudioId, true);
                Archive(keptTopicUpdate != null ? keptTopicUpdate : topicUpdate);
            }

            if (bDownload) {
                lTotalBytesUsed = GetTotalBytesUsed();

                // Scale tiers against the budget: under 60% full gives 1, under 90% gives 0.75,
                // and under 100% gives 0.5. A full budget leaves the scale at 0, so no download is
                // allowed. With a 200 MB budget and 150 MB used, 0.75 × 4 gives a cap of 3.
                if (lTotalBytesUsed < MAX_DOWNLOAD_BYTES) {
                    if (lTotalBytesUsed < (MAX_DOWNLOAD_BYTES * .6)) {
                        dScale = 1;
                    } else if (lTotalBytesUsed < (MAX_DOWNLOAD_BYTES * .9)) {
                        dScale = .75;
                    } else {
                        dScale = .5;
                    }
                }

                // The cast truncates: 4 × 0.75 = 3 and 4 × 0.5 = 2, while a cap setting of 1 at
                // scale 0.75 becomes 0.
                iMaxConcurrentDownloads = (int) (MAX_CONCURRENT_DOWNLOADS * dScale);

                // Waiting and capturing ids together must stay below the cap.
                bDownload = StagedAudioIds.size() + Threads.size() < iMaxConcurrentDownloads;
            }

            // Perform on best effort basis
            try {
                // Applies only when this request would take the last free slot. The first other
                // genre with a lower share triggers the test, and the request passes only if its
                // own share is at most the even share 100 / genre count. With four genres the even
                // share is 25%, so a genre holding 40% is refused while another holds less.
                if (bDownload && (iMaxConcurrentDownloads - (StagedAudioIds.size() + Threads.size())) == 1 && GenreLoadDistribution != null) {
                    Integer iGenreFrequency = GenreLoadDistribution.get(topicUpdate.mValue);

                    if (iGenreFrequency != null) {
                        for (String sGenre : GenreLoadDistribution.keySet()) {
                            if (!sGenre.equals(topicUpdate.mValue) && iGenreFrequency > GenreLoadDistribution.get(sGenre)) {
                                // The float division is truncated: three genres give 33, not 33.3.
                                int iAverage = (int) (100 / (float) GenreLoadDistribution.size());

                                bDownload = iGenreFrequency <= iAverage;

                                if (!bDownload) {
                                    Log(String.format(Locale.US, "THROTTLED   [%s] (%s)%s, %d%% > %d%%", topicUpdate.mAudioId, General.GetGenreLabel(topicUpdate.mValue), topicUpdate.mCommercialFree ? "*" : "", iGenreFrequency, iAverage));
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            if (bDownload) {
                // Sizes use decimal units.
                String sDoneText = String.format(Locale.US, "%d %s",
                        lTotalBytesUsed > 999999 ? lTotalBytesUsed / 1000000 : lTotalBytesUsed / 1000,
                        lTotalBytesUsed > 999999 ? "MB" : "KB");
                String sTotalText = String.format(Locale.US, "%d %s",
                        MAX_DOWNLOAD_BYTES > 999999 ? MAX_DOWNLOAD_BYTES / 1000000 : MAX_DOWNLOAD_BYTES / 100000,
                        MAX_DOWNLOAD_BYTES > 999999 ? "MB" : "KB");

                Log(String.format(Locale.US, "DOWNLOAD    (%s of %s) Max %d (%d%%), Live Streaming: %s", sDoneText, sTotalText, iMaxConcurrentDownloads, (int) (dScale * 100), General.GetTitleCaseText(String.valueOf(isLiveStreaming))));
            } else if (GetFile(topicUpdate.mAudioId).exists()) {
                JSONObject joFavorite = Favorite(topicUpdate.mAudioId);

                if (joFavorite != null) {
                    topicUpdate.mAudio = joFavorite;
                    topicUpdate.mDownloaded = true;
                    Cache(topicUpdate);
                }
            }
        } catch (Exception e) {
        }

        return bDownload;
    }

    /**
     * Unstages the id so a pending delayed task will not capture, and interrupts a running
     * capture. The thread removes its own Threads entry unless the interrupt lands in its padding
     * window, in which case the capture finishes and is reported as available.
     */
    public static void Stop(String audioId) {
        try {
            StagedAudioIds.remove(audioId);

            Thread tThread = Threads.get(audioId);

            if (tThread != null)
                tThread.interrupt();
        } catch (Exception e) {
        }
    }

    /**
     * Clears the waiting list first, then interrupts each capturing thread; the threads remove
     * their own Threads entries.
     */
    public static void StopAll() {
        try {
            StagedAudioIds.clear();

            if (Threads != null) {
                for (String audioId : Threads.keySet()) {
                    Stop(audioId);
                }
            }
        } catch (Exception e) {
        }
    }

    private static boolean Delete(String audioId) {
        return Delete(audioId, null, false);
    }

    private static boolean Delete(String audioId, String extension) {
        return Delete(audioId, extension, false);
    }

    private static boolean Delete(String audioId, boolean archived) {
        return Delete(audioId, null, archived);
    }

    /**
     * With no extension, this deletes the bare capture file and removes the id from the archived
     * playlist when archived is set, or else from the available one after stopping its capture.
     * The playlist entry is removed even if the file could not be deleted. With an extension, only
     * that sibling file is deleted and no playlist changes.
     */
    private static boolean Delete(String audioId, String extension, boolean archived) {
        boolean bDeleted = false;

        try {
            if (extension == null && !archived)
                Stop(audioId);

            // The file name is the id, with a dot and the extension added when one is given: id
            // abc with extension x gives abc.x.
            bDeleted = GetFile(String.format(Locale.US, "%s%s", audioId, extension != null ? String.format(Locale.US, ".%s", extension) : "")).delete();

            if (bDeleted)
                Log(String.format(Locale.US, "DELETED     [%s]:%s Archived: %s", audioId, extension != null ? String.format(" %s,", extension) : "", General.GetTitleCaseText(String.valueOf(archived))));

            if (extension == null)
                Clear(audioId, archived);
        } catch (Exception e) {
        }

        return bDeleted;
    }

    /**
     * Stops captures at once. One second later, on the calling thread's looper, it deletes the
     * whole cache directory and empties the available, archived and user playlists. Favorites stay
     * in preferences but lose their files, and the playlists are emptied only if the directory
     * existed.
     */
    public static void DeleteAll() {
        try {
            StopAll();

            // Defer resource intensive tasks
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    File dir = GetAudioCacheDirectory();

                    if (dir != null && dir.isDirectory()) {
                        General.DeleteDirectory(dir);

                        ClearAll();
                    }

                    Log("EMPTY");
                }
            }, TimeUnit.SECONDS.toMillis(1));
        } catch (Exception e) {
        }
    }

    /**
     * Capture files are named by the bare id, with no extension.
     */
    public static File GetFile(String audioId) {
        return GetFile(audioId, null);
    }

    public static File GetFile(String audioId, String extension) {
        return new File(GetAudioCacheDirectory(), String.format(Locale.US, "%s%s", audioId, extension != null ? String.format(Locale.US, ".%s", extension) : ""));
    }

    private static long GetTotalBytesUsed() {
        return GetTotalBytesUsed(false);
    }

    private static long GetTotalArchivedBytesUsed() {
        return GetTotalBytesUsed(true);
    }

    /**
     * Sums the sizes of files in the cache, skipping directories and names ending in the WAV
     * format. With archived set it counts ids in the archived playlist minus favorites. Otherwise
     * it counts files in neither the archive nor favorites, which is the budget CanDownload
     * compares with MAX_DOWNLOAD_BYTES; partial captures and stray files count toward it.
     */
    private static long GetTotalBytesUsed(boolean archived) {
        long totalBytes = 0;

        try {
            File dir = GetAudioCacheDirectory();
            if (dir != null && dir.isDirectory()) {
                List<String> lFavoriteSongs = StreamTopicDownloader.FavoriteIndex();
                List<String> lArchived = StreamTopicDownloader.ArchiveIndex(true);

                // Total size of the matching files inside cache
                for (String song : dir.list()) {
                    File file = new File(dir, song);

                    // Because capture file names are bare ids, names can be compared with playlist
                    // ids directly.
                    if (file.isFile() && !file.getAbsolutePath().endsWith(AudioUtil.AudioFormat.WAV.getFormat())) {
                        if (archived) {
                            if (lArchived.contains(song)) {
                                totalBytes += file.length();
                            }
                        } else {
                            if (!lArchived.contains(song) && !lFavoriteSongs.contains(song)) {
                                totalBytes += file.length();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return totalBytes;
    }

    /**
     * Every file path in this class goes through here, so switching UsePrivateCache moves all
     * reads and writes together.
     */
    private static File GetAudioCacheDirectory() {
        File dir;

        if (UsePrivateCache) {
            dir = Preferences.GetPrivateAudioCacheDirectory();
        } else {
            dir = Preferences.GetSharedAudioCacheDirectory();
        }

        return dir;
    }

    /**
     * Returns the user playlist, or an empty array when none is stored or it fails to parse.
     */
    private static JSONArray GetUserUpdates() {
        JSONArray playlist = new JSONArray();

        try {
            String sUserPlaylist = null;

            sUserPlaylist = Preferences.GetUserPlaylist();

            if (sUserPlaylist != null)
                playlist = new JSONArray(sUserPlaylist);
        } catch (Exception e) {
        }

        return playlist;
    }

    /**
     * Ids in user-playlist order; an entry without audio_id ends the scan, keeping the ids already
     * read.
     */
    private static List<String> UserUpdatesIndex() {
        List<String> list = new ArrayList<String>();

        try {
            JSONArray playlist = GetUserUpdates();

            for (int i = 0; i < playlist.length(); i++) {
                JSONObject audio = playlist.getJSONObject(i);

                if (audio != null) {
                    list.add(audio.getString("audio_id"));
                }
            }
        } catch (Exception e) {
        }

        return list;
    }

    private static JSONArray GetUpdates() {
        return GetUpdates(false);
    }

    private static JSONArray GetArchivedUpdates() {
        return GetUpdates(true);
    }

    /**
     * Reads the available or archived playlist JSON; missing or unreadable data yields an empty
     * array, so callers never get null.
     */
    private static JSONArray GetUpdates(boolean archived) {
        JSONArray playlist = new JSONArray();

        try {
            String sAvailableSongs = null;

            if (archived) {
                sAvailableSongs = Preferences.GetArchivedStreamTopicUpdates();
            } else {
                sAvailableSongs = Preferences.GetStreamTopicUpdates();
            }

            if (sAvailableSongs != null)
                playlist = new JSONArray(sAvailableSongs);
        } catch (Exception e) {
        }

        return playlist;
    }

    /**
     * Moves an update to the end of the archived playlist. Its id is first removed from both
     * playlists, so each id appears at most once across them, and then PruneArchive is posted to
     * enforce the byte limit. If the calling thread has no looper the post throws, and the prune
     * is skipped.
     */
    public static void Archive(TopicUpdate topicUpdate) {
        try {
            Clear(topicUpdate.mAudioId);
            ClearArchived(topicUpdate.mAudioId);

            Preferences.SetArchivedStreamTopicUpdates(GetArchivedUpdates().put(topicUpdate.toJSON()).toString());

            PruneArchive();
        } catch (Exception e) {
        }
    }

    /**
     * Ids in archived order, oldest first since Archive appends; excludeFavorites leaves out ids
     * that are favorites.
     */
    private static List<String> ArchiveIndex(boolean excludeFavorites) {
        List<String> list = new ArrayList<String>();

        try {
            List<String> lFavoriteSongs = FavoriteIndex();
            JSONArray playlist = GetArchivedUpdates();

            for (int i = 0; i < playlist.length(); i++) {
                JSONObject audio = playlist.getJSONObject(i);

                if (audio != null) {
                    String audioId = audio.getString("audio_id");

                    // When requested, sort out (remove) any archived song that is marked as favorite
                    if (!excludeFavorites || !lFavoriteSongs.contains(audioId)) {
                        list.add(audioId);
                    }
                }
            }
        } catch (Exception e) {
        }

        return list;
    }

    /**
     * Deletes archived non-favorite files, oldest first, until the archived total is within
     * MAX_ARCHIVE_BYTES. Each pass removes archived entries whose files cannot be deleted until
     * one file is deleted, then measures again. The loop stops when a pass frees no bytes, so it
     * cannot spin.
     */
    private static void PruneArchive() {
        // Defer non-essential task to end of the message queue
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    long lTotalArchivedBytesUsed = GetTotalArchivedBytesUsed();

                    Log(String.format(Locale.US, "ARCHIVED    (%s of %s)",
                            String.format(Locale.US, "%d %s",
                                    lTotalArchivedBytesUsed > 999999 ? lTotalArchivedBytesUsed / 1000000 : lTotalArchivedBytesUsed / 1000,
                                    lTotalArchivedBytesUsed > 999999 ? "MB" : "KB"),
                            String.format(Locale.US, "%d %s",
                                    MAX_ARCHIVE_BYTES > 999999 ? MAX_ARCHIVE_BYTES / 1000000 : MAX_ARCHIVE_BYTES / 100000,
                                    MAX_ARCHIVE_BYTES > 999999 ? "MB" : "KB")));

                    long lLastTotalArchivedBytesUsed = -1;

                    // For example, with a 300 MB limit and 320 MB archived, the oldest 5 MB song
                    // goes first, leaving 315 MB, and the next pass removes the next oldest.
                    while (lTotalArchivedBytesUsed > MAX_ARCHIVE_BYTES && lLastTotalArchivedBytesUsed != lTotalArchivedBytesUsed) {
                        lLastTotalArchivedBytesUsed = lTotalArchivedBytesUsed;

                        List<String> songsToDelete = ArchiveIndex(true);

                        for (int i = 0; i < songsToDelete.size(); i++) {
                            if (Delete(songsToDelete.get(i), true)) {
                                break;
                            }
                        }

                        lTotalArchivedBytesUsed = GetTotalArchivedBytesUsed();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public static void Clear(String audioId) {
        Clear(audioId, false);
    }

    private static void ClearArchived(String audioId) {
        Clear(audioId, true);
    }

    /**
     * Rewrites the chosen playlist without any entry for the id, so duplicates go too. An entry
     * missing audio_id throws, and the playlist is left unwritten.
     */
    private static void Clear(String audioId, boolean archived) {
        try {
            JSONArray filteredPlaylist = new JSONArray();
            JSONArray playlist = GetUpdates(archived);

            for (int i = 0; i < playlist.length(); i++) {
                JSONObject audio = playlist.getJSONObject(i);
                if (audio != null && !audioId.equals(audio.getString("audio_id"))) {
                    filteredPlaylist.put(audio);
                }
            }

            if (archived) {
                Preferences.SetArchivedStreamTopicUpdates(filteredPlaylist.toString());
            } else {
                Preferences.SetStreamTopicUpdates(filteredPlaylist.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same filtering as Clear, applied to the user playlist.
     */
    private static void ClearUser(String audioId) {
        try {
            JSONArray filteredPlaylist = new JSONArray();
            JSONArray playlist = GetUserUpdates();

            for (int i = 0; i < playlist.length(); i++) {
                JSONObject audio = playlist.getJSONObject(i);

                if (audio != null && !audioId.equals(audio.getString("audio_id"))) {
                    filteredPlaylist.put(audio);
                }
            }

            Preferences.SetUserPlaylist(filteredPlaylist.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Empties the available, archived and user playlists; favorites and cache files are not
     * touched.
     */
    private static void ClearAll() {
        Preferences.SetStreamTopicUpdates(new JSONArray().toString());
        Preferences.SetArchivedStreamTopicUpdates(new JSONArray().toString());
        Preferences.SetUserPlaylist(new JSONArray().toString());
    }

    /**
     * Keeps only archived entries whose id is a favorite or in the user playlist. It edits
     * preferences only; the dropped songs' files are removed later by Housekeeping.
     */
    private static void ClearAllArchived() {
        try {
            // Remove all unprotected archived songs from playlist
            JSONArray updates = new JSONArray();
            List<String> lFavoriteIndex = FavoriteIndex();
            List<String> lUserPlaylistIndex = UserUpdatesIndex();
            JSONArray archive = GetArchivedUpdates();

            for (int i = 0; i < archive.length(); i++) {
                JSONObject archivedUpdate = archive.getJSONObject(i);
                if (archivedUpdate != null) {
                    String audioId = archivedUpdate.getString("audio_id");

                    if (lFavoriteIndex.contains(audioId) || lUserPlaylistIndex.contains(audioId)) {
                        updates.put(archivedUpdate);
                    }
                }
            }

            Preferences.SetArchivedStreamTopicUpdates(updates.toString());
        } catch (Exception e) {
        }
    }

    /**
     * When logcat logging is on, one second later it logs up to 28 available songs, with genre
     * labels padded to the longest selected label; longer playlists end with an ellipsis line.
     */
    private static void DumpCachePlaylist() {
        if (Preferences.GetAppLogcatLoggingEnabled()) {
            // Defer logging to end of queue
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        General.Log.d(General.PadLeft("", 75, '-'));
                        StringBuilder sb = new StringBuilder();
                        JSONArray ja = GetUpdates();
                        String sLastGenre = General.GetGenreLabel(Preferences.GetLastGenrePlayed());
                        int iPadRight = 0;

                        sb.append(String.format("PLAYLIST    Last Genre: (%s)", sLastGenre == null ? "None" : sLastGenre));

                        if (ja.length() > 0) {
                            sb.append("\r\n ");
                        }

                        // Line up genre labels
                        for (String sGenre : Genres) {
                            if (General.GetGenreLabel(sGenre).length() > iPadRight) {
                                iPadRight = General.GetGenreLabel(sGenre).length();
                            }
                        }

                        for (int i = 0; i < ja.length() && i < 28; i++) {
                            TopicUpdate topicUpdate = new TopicUpdate(ja.getJSONObject(i));

                            sb.append("\r\n");
                            sb.append(String.format(Locale.US, "%s%s : %s - %s", General.PadLeft("", 85, ' ')
                                    , General.PadRight(String.format("(%s)%s", General.GetGenreLabel(topicUpdate.mValue), topicUpdate.mCommercialFree ? "*" : " "), iPadRight - General.GetGenreLabel(topicUpdate.mValue).length(), ' ')
                                    , General.GetText(topicUpdate.mAudio, "song_detail_track_name")
                                    , General.GetText(topicUpdate.mAudio, "song_detail_artist_name")));
                        }

                        if (ja.length() > 28) {
                            sb.append("\r\n");
                            sb.append(String.format(Locale.US, "%s...", General.PadLeft("", 85, ' ')));
                        }

                        if (ja.length() > 0) {
                            sb.append("\r\n ");
                        }

                        General.Log.d(sb.toString());
                        General.Log.d(General.PadLeft(GetState(), 12, ' '));
                    } catch (Exception e) {
                    }
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * Recomputes GenreLoadDistribution one second later on the main looper. It works from copies
     * of the per-genre lists, because SortGenres empties the originals right after this call. Each
     * selected genre gets its share of the playlist: 3 of 8 songs gives (3 / 8) × 100 = 37.5,
     * truncated to 37, and genres with no songs get 0.
     */
    private static void CacheDistribution(Map<String, List<JSONObject>> genreLoadFrequency, int playListSize) {
        final Map<String, List<JSONObject>> copyGenreFrequency = new HashMap<String, List<JSONObject>>();

        for (Map.Entry<String, List<JSONObject>> e : genreLoadFrequency.entrySet())
            copyGenreFrequency.put(e.getKey(), new ArrayList<>(e.getValue()));

        // Defer resource intensive tasks. Assuming this post takes longer than the other preceding posts
        // will ensure execution following previous post.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();
                    int iPadRight = 0;

                    if (Preferences.GetAppLogcatLoggingEnabled()) {
                        General.Log.d(General.PadLeft("", 75, '-'));
                        sb.append("DISTRIBUTION");

                        if (Genres.length > 0) {
                            sb.append("\r\n ");
                        }

                        // Line up genre labels
                        for (String sGenre : Genres) {
                            if (General.GetGenreLabel(sGenre).length() > iPadRight) {
                                iPadRight = General.GetGenreLabel(sGenre).length();
                            }
                        }
                    }

                    GenreLoadDistribution = Collections.synchronizedMap(new HashMap<String, Integer>());

                    for (String sGenre : Genres) {
                        if (Preferences.GetAppLogcatLoggingEnabled()) {
                            sb.append("\r\n");
                        }

                        int percentage = 0;

                        if (copyGenreFrequency.containsKey(sGenre)) {
                            // playListSize counts every entry, including those of unselected
                            // genres, so the shares can add up to less than 100. An empty playlist
                            // has no genre lists, so no division happens.
                            percentage = (int) (((float) copyGenreFrequency.get(sGenre).size() / (float) playListSize) * 100);
                        }

                        GenreLoadDistribution.put(sGenre, percentage);

                        if (Preferences.GetAppLogcatLoggingEnabled()) {
                            sb.append(String.format(Locale.US, "%s%s : %d%%", General.PadLeft("", 85, ' ')
                                    , General.PadRight(String.format("%s", General.GetGenreLabel(sGenre)), iPadRight - General.GetGenreLabel(sGenre).length(), ' ')
                                    , percentage));
                        }
                    }

                    if (Preferences.GetAppLogcatLoggingEnabled()) {
                        if (Genres.length > 0) {
                            sb.append("\r\n ");
                        }

                        General.Log.d(sb.toString());
                        General.Log.d(General.PadLeft(GetState(), 12, ' '));
                    }
                } catch (Exception e) {
                }
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    // Save audioupdate locally
    private static TopicUpdate Cache(TopicUpdate topicUpdate) {
        // Adds an update to the available playlist: requests its album art, points feed.file_url
        // at the cached file, appends it and re-sorts the whole playlist by genre. The update is
        // changed in place and returned even when a step fails, and in that case the playlist is
        // not written.
        try {
            // Download any album art referenced
            Preferences.GetSharedImageManager().download(General.GetText(topicUpdate.mAudio, "album_art_url"), -1, -1, null, null, null);

            // Override with local url
            JSONObject joLocalFeed = topicUpdate.mAudio.getJSONObject("feed");
            joLocalFeed.put("file_url", String.format("file://%s/%s", GetAudioCacheDirectory(), topicUpdate.mAudioId));
            topicUpdate.mAudio.put("feed", joLocalFeed);

            // Add to tail end of playlist
            JSONArray playlist = GetUpdates();
            playlist.put(topicUpdate.toJSON());
            // Sorting after the append moves the new entry to wherever the genre rotation places
            // it.
            playlist = SortGenres(playlist);

            Preferences.SetStreamTopicUpdates(playlist.toString());
        } catch (Exception e) {
        }

        return topicUpdate;
    }

    /**
     * Archives the last quarter of the available playlist, working back from its end. With 10
     * entries, 0.25 × 10 truncates to 2, so the last two are archived; fewer than 4 entries
     * archive none. Each Archive call rewrites preferences, while this loop keeps reading its own
     * earlier copy.
     */
    private static void Prune() {
        try {
            // Archive the last quarter of the available playlist
            JSONArray playlist = GetUpdates();
            int iTrimToSize = (int) (playlist.length() * .25);
            int iCount = 0;

            for (int i = playlist.length() - 1; i >= 0 && iCount < iTrimToSize; i--) {
                if (playlist.getJSONObject(i) != null) {
                    TopicUpdate oldestUpdate = new TopicUpdate(playlist.getJSONObject(i));

                    Archive(oldestUpdate);

                    Log(String.format(Locale.US, "PRUNED      [%s] (%s)%s", oldestUpdate.mAudioId, General.GetGenreLabel(oldestUpdate.mValue), oldestUpdate.mCommercialFree ? "*" : ""));
                }

                iCount++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the available playlist by rotating through genres. Entries are grouped per selected
     * genre in playlist order, and CacheDistribution receives the groups. Genres are then visited
     * in Genres order, taking one song per visit, and in the first round no genre up to and
     * including the last one played takes a song. On any exception the input playlist is returned
     * unchanged.
     */
    private static JSONArray SortGenres(JSONArray playList) {
        JSONArray sortedList = new JSONArray();

        try {
            Map<String, List<JSONObject>> genreLoadFrequency = new HashMap<>();

            // Collect songs according to genre
            for (int i = 0; i < playList.length(); i++) {
                JSONObject jsonObject = playList.getJSONObject(i);
                String sGenre = jsonObject.getString("value");

                // Ensure song is an expected genre
                if (Arrays.asList(Genres).contains(sGenre)) {
                    List<JSONObject> songs = genreLoadFrequency.get(sGenre);

                    if (songs == null) {
                        songs = new ArrayList<>();
                    }

                    if (songs.add(jsonObject)) {
                        genreLoadFrequency.put(sGenre, songs);
                    }
                }
            }

            CacheDistribution(genreLoadFrequency, playList.length());

            /*
                Join playlists:
                1. Ensure the last genre played is not followed by it's ilk (if possible).
                2. Genres are retrieved in sequential order until all playlists are exhausted.
             */
            String sLastGenrePlayed = Preferences.GetLastGenrePlayed();

            if (sLastGenrePlayed == null) {
                // With no genre on record, General.Random picks one over the index range, so the
                // first round starts at a varying point.
                sLastGenrePlayed = Genres[General.Random(0, Genres.length - 1)];
            }

            // Genres A, B, C, last played B, songs A1 A2 B1 C1: the first round takes only C1, the
            // second A1 and B1, the third A2, giving C1 A1 B1 A2. If the last genre is not
            // selected, only the first genre is skipped in round one.
            while (!genreLoadFrequency.isEmpty()) {
                for (String sCurrentGenre : Genres) {
                    if (sLastGenrePlayed != null) {
                        // Ensure the last genre played is not followed by it's ilk
                        if (!Arrays.asList(Genres).contains(sLastGenrePlayed) || sCurrentGenre.equals(sLastGenrePlayed)) {
                            sLastGenrePlayed = null;
                        }
                    } else if (genreLoadFrequency.containsKey(sCurrentGenre)) {
                        List<JSONObject> songs = genreLoadFrequency.get(sCurrentGenre);
                        // Each visit takes the oldest remaining song of that genre, so order
                        // within a genre is kept.
                        sortedList.put(songs.remove(0));

                        if (songs.isEmpty()) {
                            genreLoadFrequency.remove(sCurrentGenre);
                            if (genreLoadFrequency.isEmpty()) {
                                break;
                            }
                        } else {
                            genreLoadFrequency.put(sCurrentGenre, songs);
                        }
                    }
                }

                // Drop any genre that is no longer selected
                for (Map.Entry<String, List<JSONObject>> entry : genreLoadFrequency.entrySet()) {
                    if (!Arrays.asList(Genres).contains(entry.getKey())) {
                        genreLoadFrequency.remove(entry.getKey());
                    }
                }
            }
            playList = sortedList;
        } catch (Exception ex) {
        }

        return playList;
    }

    /**
     * Replaces the genre selection after stopping all captures and dropping the distribution. An
     * empty array clears the selection and schedules DeleteAll. Otherwise, each available song
     * whose genre is not selected loses its file, its available entry and its user-playlist entry;
     * archived entries are left alone.
     */
    public static void SetGenres(String[] genres) {
        try {
            // Interupt and clear any scheduled or actively working downloads
            StopAll();

            GenreLoadDistribution = null;

            if (genres.length == 0) {
                Genres = null;

                // Delete all cached audio files
                DeleteAll();
            } else {
                Genres = genres;

                // Remove all available songs whose genre is no longer selected
                JSONArray availablePlaylist = GetUpdates();

                for (int i = 0; i < availablePlaylist.length(); i++) {
                    JSONObject audio = availablePlaylist.getJSONObject(i);
                    String audioId = audio.getString("audio_id");
                    String genre = audio.getString("value");

                    if (!Arrays.asList(Genres).contains(genre)) {
                        // Delete also stops that id's capture; the loop keeps walking its own copy
                        // of the playlist, so later indices stay valid.
                        Delete(audioId);
                        ClearUser(audioId);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first entry for the id in the archived or available playlist, or null when it is
     * absent or unreadable.
     */
    public static TopicUpdate Get(String audioId, boolean archived) {
        TopicUpdate topicUpdate = null;

        try {
            JSONArray playlist = GetUpdates(archived);

            for (int i = 0; i < playlist.length(); i++) {
                JSONObject audio = playlist.getJSONObject(i);

                if (audio != null && audioId.equals(audio.getString("audio_id"))) {
                    topicUpdate = new TopicUpdate(audio);
                    break;
                }
            }
        } catch (Exception e) {
        }

        return topicUpdate;
    }

    /**
     * Shifts an update's start and end onto the current time for playback. The first cue saves the
     * original times as native times, so later cues reuse them. PRELOAD entries run for their
     * track_length. Others run for the native length minus the song start offset, plus
     * PADDED_SECONDS / 2, which is 7 s after integer division.
     */
    private static TopicUpdate CueTopicUpdate(JSONObject topicUpdateJSON) {
        TopicUpdate topicUpdate = new TopicUpdate(topicUpdateJSON);
        int iStartOffset = 0;
        int iOffsetInSeconds = 0;

        iStartOffset = Integer.valueOf(Preferences.GetSongStartOffset(String.valueOf(1)));

        // The offset setting defaults to 1, meaning no offset; 2 skips 15 s and 3 skips 30 s.
        iOffsetInSeconds = iStartOffset > 1 ? ((iStartOffset) - 1) * PADDED_SECONDS : 0;

        if (topicUpdate.mNativeStartTime == null)
            topicUpdate.mNativeStartTime = topicUpdate.mStartTime;

        if (topicUpdate.mNativeEndTime == null)
            topicUpdate.mNativeEndTime = topicUpdate.mEndTime;

        if (topicUpdate.mStationCode.equals("PRELOAD")) {
            topicUpdate.mStartTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            topicUpdate.mEndTime = String.valueOf(Long.valueOf(topicUpdate.mStartTime) + Integer.valueOf(General.GetText(topicUpdate.mAudio, "track_length")));
        } else {
            // Native duration less the start offset, plus half of PADDED_SECONDS
            long lPadded = (Long.valueOf(topicUpdate.mNativeEndTime) - (Long.valueOf(topicUpdate.mNativeStartTime) + iOffsetInSeconds)) + (PADDED_SECONDS / 2);

            topicUpdate.mStartTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            topicUpdate.mEndTime = String.valueOf(Long.parseLong(topicUpdate.mStartTime) + lPadded);
        }

        return topicUpdate;
    }

    /**
     * Picks the next song to play from three sources in order: the stored next scheduled update,
     * then the first user-playlist song with a cached file, then the first available-playlist song
     * with a file. Only genres in validGenres qualify, and stale entries are cleared along the
     * way. With peekOnly only the available playlist is consulted, and nothing is logged or
     * recorded, though stale entries are still cleared.
     */
    static TopicUpdate GetNext(boolean peekOnly, String[] validGenres) {
        TopicUpdate topicUpdate = null;

        // First scheduled update
        if (!peekOnly) {
            try {
                String sNextTopicUpdate = Preferences.GetStreamNextTopicUpdate();

                if (sNextTopicUpdate != null) {
                    JSONObject joNext = new JSONObject(sNextTopicUpdate);

                    String genre = joNext.getString("value");

                    if (Arrays.asList(validGenres).contains(genre)) {
                        String audioId = joNext.getString("audio_id");

                        // Whether the capture file exists, not whether a playlist entry exists,
                        // decides if a scheduled update can be played.
                        if (GetFile(audioId).exists()) {
                            topicUpdate = CueTopicUpdate(joNext);
                        } else {
                            // A scheduled update whose file is gone is forgotten, and its archived
                            // entry is dropped.
                            ClearArchived(audioId);
                            Preferences.SetStreamNextTopicUpdate(null);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // Next user selected update
        if (topicUpdate == null && !peekOnly) {
            try {
                JSONArray playlist = GetUserUpdates();

                for (int i = 0; i < playlist.length(); i++) {
                    JSONObject audio = playlist.getJSONObject(i);

                    String genre = audio.getString("value");

                    if (Arrays.asList(validGenres).contains(genre)) {
                        String audioId = audio.getString("audio_id");

                        if (GetFile(audioId).exists()) {
                            // The archived copy is preferred over the available one, and the user
                            // entry is consumed whether or not either copy is found.
                            if ((topicUpdate = Get(audioId, true)) == null)
                                topicUpdate = Get(audioId, false);

                            if (topicUpdate != null) {
                                topicUpdate = CueTopicUpdate(topicUpdate.toJSON());
                                ClearUser(audioId);
                                break;
                            } else {
                                ClearUser(audioId);
                            }
                        } else {
                            ClearUser(audioId);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // All other updates
        if (topicUpdate == null) {
            try {
                JSONArray playlist = GetUpdates();

                for (int i = 0; i < playlist.length(); i++) {
                    JSONObject audio = playlist.getJSONObject(i);

                    String genre = audio.getString("value");

                    if (Arrays.asList(validGenres).contains(genre)) {
                        String audioId = audio.getString("audio_id");

                        if (GetFile(audioId).exists()) {
                            // The available entry is cued but stays in its playlist.
                            topicUpdate = CueTopicUpdate(audio);
                            break;
                        } else {
                            Clear(audioId);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        if (!peekOnly) {
            if (topicUpdate == null) {
                Log("EMPTY");
            } else {
                Log(String.format(Locale.US, "RETURNED    [%s]: %s, (%s)%s, \"%s - %s\"", topicUpdate.mAudioId, topicUpdate.mStationCode, General.GetGenreLabel(topicUpdate.mValue), topicUpdate.mCommercialFree ? "*" : "",
                        General.GetText(topicUpdate.mAudio, "song_detail_track_name"),
                        General.GetText(topicUpdate.mAudio, "song_detail_artist_name")));

                // Recording the genre here means the next SortGenres does not place this genre
                // first in its rotation.
                Preferences.SetLastGenrePlayed(topicUpdate.mValue);
            }

            DumpCachePlaylist();
        }

        return topicUpdate;
    }

    /**
     * Trims current work to a cap that depends on network quality. POOR allows none; AVERAGE
     * allows MAX − 2, or MAX − 3 while live streaming; GOOD allows MAX, or MAX − 1 while live
     * streaming; other statuses change nothing. With the default 4 and AVERAGE off-live the cap is
     * 2. The cap is not stored, so later CanDownload calls do not see it.
     */
    private static void NetworkStatusUpdated(Network.NetworkStatus networkStatus, boolean isLiveStreaming) {
        int iMaxConcurrentDownloads = 0;

        Log(String.format(Locale.US, "NETWORK     Status: %s, Live Streaming: %s", General.GetTitleCaseText(networkStatus.toString()), General.GetTitleCaseText(String.valueOf(isLiveStreaming))));

        switch (networkStatus) {
            case POOR:
                iMaxConcurrentDownloads = 0;
                break;
            case AVERAGE:
                iMaxConcurrentDownloads = isLiveStreaming ? MAX_CONCURRENT_DOWNLOADS - 3 : MAX_CONCURRENT_DOWNLOADS - 2;
                break;
            case GOOD:
                iMaxConcurrentDownloads = isLiveStreaming ? MAX_CONCURRENT_DOWNLOADS - 1 : MAX_CONCURRENT_DOWNLOADS;
                break;
            default:
                return;
        }

        // Pull the rug from-under by stopping any in-flight capturing.
        while (StagedAudioIds.size() > 0 && StagedAudioIds.size() + Threads.size() > iMaxConcurrentDownloads) {
            StagedAudioIds.remove(0);
        }

        List<String> lThreadIds = new ArrayList<>(Threads.keySet());

        // Then capture threads beyond the cap are interrupted in key-set order; a thread already
        // in its final padding window keeps capturing.
        while (lThreadIds.size() > iMaxConcurrentDownloads) {
            Stop(lThreadIds.remove(0));
        }
    }

    /**
     * Counts waiting ids, capturing threads and available-playlist entries for the log lines.
     */
    public static String GetState() {
        return String.format(Locale.US, "Waiting: %d Capturing: %d Available: %d", StagedAudioIds.size(), Threads.size(), GetUpdates().length());
    }

    /**
     * Posts the message to the main looper one second later, so the state line printed with it
     * reflects that moment, not the moment of the call.
     */
    private static void Log(final String message) {
        if (Preferences.GetAppLogcatLoggingEnabled()) {
            // Defer logging to end of queue
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        General.Log.d(General.PadLeft("", 75, '-'));
                        General.Log.v(message);
                        General.Log.v(General.PadLeft(GetState(), 12, ' '));
                    } catch (Exception e) {
                    }
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
    }

    /**
     * Deletes cache files that nothing refers to. A file is kept when its id is waiting or
     * capturing, is the current update, is a favorite, is archived, or is in the available
     * playlist. Every other file is deleted, including extension-named siblings and leftovers
     * whose ids are idle. The Housekeeping flag stays set for the whole run.
     */
    private static void Housekeeping() {
        Housekeeping = true;

        Log("HOUSEKEEPING STARTED");

        try {
            String sCurrentTopicUpdate = Preferences.GetStreamCurrentTopicUpdate();
            TopicUpdate currentTopicUpdate = sCurrentTopicUpdate != null ? new TopicUpdate(new JSONObject(sCurrentTopicUpdate)) : null;
            List<String> lFavoriteSongs = FavoriteIndex();
            List<String> lArchived = ArchiveIndex(true);
            File dir = GetAudioCacheDirectory();

            // Maintain cache
            if (dir != null && dir.isDirectory()) {
                // Delete any files listed in cache that are ...
                for (String song : dir.list()) {
                    File file = new File(dir, song);

                    if (file.isFile()) {
                        // ... not currently being downloaded or the current update
                        if (StagedAudioIds.contains(song) || Threads.containsKey(song)) {
                            file = null;
                        } else {
                            if (currentTopicUpdate != null && song.equals(currentTopicUpdate.mAudioId)) {
                                file = null;
                            } else if (lFavoriteSongs.contains(song)) {
                                // ... or not marked as favorite
                                file = null;
                            } else if (!lArchived.contains(song)) {
                                // ... not in archive and
                                JSONArray availableUpdates = GetUpdates();
                                boolean fExistsInPlaylist = false;

                                // ... no longer in the available playlist
                                for (int i = 0; i < availableUpdates.length(); i++) {
                                    JSONObject audio = availableUpdates.getJSONObject(i);
                                    String audioId = audio.getString("audio_id");

                                    if (song.equals(audioId)) {
                                        fExistsInPlaylist = true;
                                        break;
                                    }
                                }

                                if (fExistsInPlaylist) {
                                    file = null;
                                }
                            } else {
                                // ... or currently in archive
                                file = null;
                            }
                        }

                        if (file != null && file.delete()) {
                            Log(String.format(Locale.US, "DELETED     [%s]", song));
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            Housekeeping = false;
        }

        Log("HOUSEKEEPING ENDED");
    }

    @Override
    public void onAudioResult(String audioRecord) {
        if (audioRecord != null) {
            try {
                download(new JSONObject(audioRecord));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onAudioException(Exception e, String audioRecord) {
    }

    /**
     * Both methods are called on the UI thread from downloadCallback, at most once per started
     * capture, and neither is called when the activity is finishing.
     */
    public interface IDownloaderCallback {
        void onConfirmedTopicDownloaded(TopicUpdate topicUpdate);

        void onConfirmedTopicDownloadCancelled(TopicUpdate topicUpdate);
    }
}
