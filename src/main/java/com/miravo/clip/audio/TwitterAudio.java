/*
 * Keeps a local pool of audio tweets for a user-managed list of handles and hands them out one at
 * a time as playable topic updates. Handles and tweets are stored as JSON arrays in shared
 * preferences under TWITTER_USER_HANDLES and TWITTER_AUDIO_TWEETS, and every method re-reads and
 * rewrites those strings rather than caching them. initialize starts a 15-minute timer that sends
 * the enabled handles to TwitterModelAdapter. The result callback replaces the tweet pool and
 * downloads each tweet's audio file. getNext then pops a random tweet, reads its duration and
 * builds a TopicUpdate. Adding handles is asynchronous: handles are only stored once the server
 * reports them back with status "200".
 */
package com.miravo.clip.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.ITwitterModelCallback;
import com.miravo.clip.utility.remote.model.adapter.TwitterModelAdapter;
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
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the download listener and the remote model callback, so FileDownloader and
 * TwitterModelAdapter report back into this instance.
 */
public class TwitterAudio implements IFileDownloaderListener, ITwitterModelCallback {

    public static final String TWITTER_USER_HANDLES = "TWITTER_USER_HANDLES";
    public static final String TWITTER_AUDIO_TWEETS = "TWITTER_AUDIO_TWEETS";

    /**
     * Polling period; scheduleAtFixedRate receives 15 * 60 * 1000 = 900000 ms.
     */
    private static final int MONITOR_AUDIO_TIMER_MINUTES = 15;

    /**
     * Null whenever no monitor is running; finalizeAudioMonitor clears it after cancelling.
     */
    private Timer mAudioMonitorTimer;
    private ITwitterAudioCallback mTwitterAudioCallback;
    private ITwitterAudioAddUserCallback mTwitterAudioAddUserCallback;

    /**
     * Registered only while a monitor runs, and filtered on action Preferences.PREFS_NAME. It
     * restarts the monitor only when the changed key in the extras is the handle list.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            if(intentName != null && intentName.equals(Preferences.PREFS_NAME)) {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    String callbackKey = bundle.getString("key");
                    if(callbackKey != null && callbackKey.equals(TWITTER_USER_HANDLES)) {
                        // Preferences have changed on this device
                        if(mTwitterAudioCallback != null) {
                            // initialize rebuilds the timer with a zero delay, so a change to the
                            // handle list triggers an immediate fetch for the new set of handles.
                            initialize(mTwitterAudioCallback);
                        }
                    }
                }
            }
        }
    };

    /**
     * Must be called before any polling happens. Calling it again replaces the callback and
     * restarts the monitor instead of adding a second one.
     */
    public void initialize(ITwitterAudioCallback callback) {
        mTwitterAudioCallback = callback;
        initializeAudioMonitor();
    }

    /**
     * Stops polling and broadcast handling; the stored callback is kept, so initialize can resume
     * later.
     */
    public void close(){
        finalizeAudioMonitor();
    }

    /**
     * Finalizing first guarantees at most one timer and one receiver registration. The zero
     * initial delay makes the first fetch run at once on the timer thread.
     */
    private void initializeAudioMonitor() {
        // Finalize previous monitor
        finalizeAudioMonitor();

        // Start new monitor
        mAudioMonitorTimer = new Timer();
        mAudioMonitorTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Skips the fetch once the monitor has been finalized and the field cleared.
                if(mAudioMonitorTimer != null) {
                    // Check for new audio
                    getAudioTweets();
                }
            }
        }, 0, MONITOR_AUDIO_TIMER_MINUTES * 60 * 1000);

        // Register broadcast receivers
        registerBroadcastReceivers();
    }

    /**
     * Works when nothing is running: an unregister failure is swallowed and a null timer is
     * skipped.
     */
    private void finalizeAudioMonitor() {

        // Unregister broadcast receivers
        unregisterBroadcastReceivers();

        // Finalize monitor
        if(mAudioMonitorTimer != null) {
            mAudioMonitorTimer.cancel();
            mAudioMonitorTimer = null;
        }
    }

    /**
     * Wraps the audio JSON in a TopicUpdate with fixed values for all other constructor arguments.
     */
    private TopicUpdate createTopicUpdate(JSONObject audio) {
        return new TopicUpdate("Clipstream", "confirmation", "PRELOAD", true, null, null, null, null, false, "genre", "tweet", null, audio,false, null);
    }

    /**
     * Pops one tweet from the stored pool and rewrites the pool without it. If reading fails it
     * returns null and leaves storage alone. If the rewrite fails, the tweet is still returned but
     * stays in storage.
     */
    private JSONObject getRandomTweet() {

        JSONObject randomTweetObject = null;
        List<JSONObject> tweetObjects = new ArrayList<>();

        try {

            // Get random tweet
            tweetObjects = getExistingAudioTweets();
            // An empty or missing pool yields null, which getNext treats as "nothing to play".
            if(tweetObjects.size() <= 0) {
                return randomTweetObject;
            }
            // The bounds passed are 0 and size-1. With 3 stored tweets, an index of 1 removes the
            // middle one and writes back the other two.
            int index = General.Random(0, tweetObjects.size() - 1);
            randomTweetObject = tweetObjects.remove(index);

        } catch (Exception ex) {
            return randomTweetObject;
        }

        try {

            // Remove random tweet
            JSONArray tweetsJSON = new JSONArray();
            for(JSONObject tweetObject : tweetObjects) {
                tweetsJSON.put(tweetObject);
            }
            Preferences.SetSharedPreference(TWITTER_AUDIO_TWEETS, tweetsJSON.toString());

            // Notify if we lost all content
            if(!hasNext() && mTwitterAudioCallback != null) {
                mTwitterAudioCallback.onTwitterLostContent();
            }

        } catch (Exception ex) {

        }

        return randomTweetObject;
    }

    /**
     * Parses the stored pool on every call; a missing or unparsable pool counts as empty.
     */
    public boolean hasNext() {
        return getExistingAudioTweets().size() > 0;
    }

    /**
     * Consumes a tweet even when building the update fails, because getRandomTweet has already
     * removed it from storage; any exception here yields null. The result carries the title
     * "Twitter", the handle as artist, the duration in seconds and the file URL.
     */
    public TopicUpdate getNext() {
        TopicUpdate topicUpdate = null;
        try {

            JSONObject tweet = getRandomTweet();
            if(tweet != null) {

                JSONObject audio = new JSONObject();

                String str = "Twitter";
                audio.put("song_detail_track_name", str).put("title", str);

                // The subtitle is the handle with an @ prefix, e.g. "name" becomes "@name".
                str = String.format("@%s", tweet.getString("handle"));
                audio.put("song_detail_artist_name", str).put("subtitle", str);

                str = "https://static01.nyt.com/images/2014/08/10/magazine/10wmt/10wmt-articleLarge-v4.jpg?quality=100&auto=webp&disable=upscale";
                audio.put("album_art_url", str);

                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                ParcelFileDescriptor downloadedFile = null;
                String url = tweet.getString("url");
                long extra = 0;
                long trackDuration;
                try {
                    // IsDownloaded returns -1 when no download exists under the "url" key. In that
                    // case the duration is read from the remote URL and 500 ms more is added.
                    if(FileDownloader.IsDownloaded("url", url) != -1) {
                        // A downloaded tweet is read through its file descriptor, and the feed URL
                        // is switched to the local file URL so playback uses the cached copy.
                        mediaMetadataRetriever.setDataSource((downloadedFile = FileDownloader.OpenDownloadedFile("url", url)).getFileDescriptor());
                        extra = StreamSegment.SEGMENT_AUDIO_DELAY;
                        url = FileDownloader.GetDownloadedFileURL("url", url);
                    }
                    else {
                        mediaMetadataRetriever.setDataSource(url, new HashMap<>());
                        extra = StreamSegment.SEGMENT_AUDIO_DELAY + 500;
                    }
                    // Adds the delay before truncating to whole seconds. For example, 12400 ms of
                    // audio plus 1000 ms of delay gives 13 s. A missing duration key makes
                    // parseLong throw, so null is returned.
                    trackDuration = TimeUnit.MILLISECONDS.toSeconds(extra + Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                } finally {
                    mediaMetadataRetriever.release();
                    if(downloadedFile != null) {
                        downloadedFile.close();
                    }
                }
                audio.put("track_length", trackDuration);

                JSONObject feed = new JSONObject();
                feed.put("file_url", url);
                audio.put("feed", feed);

                topicUpdate = createTopicUpdate(audio);

                // The start time is the current epoch time in seconds. The end time adds the track
                // length read back from the audio JSON.
                topicUpdate.mStartTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                topicUpdate.mEndTime = String.valueOf(Long.parseLong(topicUpdate.mStartTime) + Integer.parseInt(General.GetText(topicUpdate.mAudio,"track_length")));

                General.Log.d(topicUpdate.toJSON().toString());
            }

        } catch (Exception ex) {

        }
        return topicUpdate;
    }

    public List<JSONObject> getExistingUserHandles() {
        return getExistingUserHandles(false);
    }

    /**
     * Entries without an "enabled" field count as enabled. A parse error keeps the entries read
     * before it. The sort uses String.compareTo, so it is case-sensitive: "Zed" sorts before
     * "alice".
     */
    public List<JSONObject> getExistingUserHandles(boolean enabledOnly) {
        List<JSONObject> userHandleObjects = new ArrayList<>();
        try {

            String userHandlesString = Preferences.GetSharedPreference(TWITTER_USER_HANDLES, null);
            if(userHandlesString != null) {
                JSONArray userHandlesJSON = new JSONArray(userHandlesString);
                for (int i = 0; i < userHandlesJSON.length(); i++) {
                    JSONObject userHandleObject = userHandlesJSON.getJSONObject(i);
                    if(!enabledOnly || Boolean.parseBoolean(General.GetText(userHandleObject,"enabled", "true"))) {
                        userHandleObjects.add(userHandleObject);
                    }
                }
            }

        } catch (Exception ex) {

        }
        // Sort user handles by handle
        Collections.sort(userHandleObjects, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lObj, JSONObject rObj) {
                return General.GetText(lObj,"handle").compareTo(General.GetText(rObj,"handle"));
            }
        });
        return userHandleObjects;
    }

    /**
     * Each handle is first removed locally, keeping its tweets, and is re-added only by
     * onAddUserHandleResult. A handle the server rejects therefore disappears from the list. The
     * callback is stored for that asynchronous result.
     */
    public void addUserHandles(ITwitterAudioAddUserCallback callback, String... userHandles) {
        mTwitterAudioAddUserCallback = callback;
        try {

            // Build list of user handles to add
            JSONArray userHandlesJSON = new JSONArray();
            for(String userHandle : userHandles) {

                // Remove existing handle
                removeUserHandle(userHandle, false);

                // Add new handle
                JSONObject userHandleObject = new JSONObject();
                userHandlesJSON.put(userHandleObject.put("handle", userHandle));
            }

            General.Log.d(userHandlesJSON.toString());

            // Remotely add user handle(s)
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("handles", userHandlesJSON);
            new TwitterModelAdapter(this).addUserHandle(requestJSON);

        } catch (Exception ex) {
            // Any local failure while building the request is reported to the client as a generic
            // add failure.
            onAddUserHandleException(new Exception()); // Call "onAddUserHandleException" to simply return general text to client
        }
    }

    /**
     * Matches handles case-insensitively and rewrites every entry, in sorted order. Nothing is
     * written when no handles are stored.
     */
    private void updateUserHandleId(String userHandle, String userHandleId) {
        try {

            // Get existing user handles
            List<JSONObject> userHandleObjects = getExistingUserHandles();
            if(userHandleObjects.size() > 0) {

                // Update user handle ID
                JSONArray userHandlesJSON = new JSONArray();
                for(JSONObject userHandleObject : userHandleObjects) {
                    if(userHandleObject.getString("handle").toLowerCase().equals(userHandle.toLowerCase())) {
                        userHandleObject.put("id", userHandleId);
                    }
                    userHandlesJSON.put(userHandleObject); // Always add to new list
                }

                // Save to preferences
                Preferences.SetSharedPreference(TWITTER_USER_HANDLES, userHandlesJSON.toString(), false);
            }

        } catch (Exception ex) {

        }
    }

    /**
     * The flag is stored as the string "true" or "false". Disabling also purges that handle's
     * tweets, and those tweets are written before the updated handle list.
     */
    public void updateUserHandleEnable(String userHandle, boolean isEnabled) {
        try {

            // Get existing user handles
            List<JSONObject> userHandleObjects = getExistingUserHandles();
            if(userHandleObjects.size() > 0) {

                // Update user handle enabled state
                JSONArray userHandlesJSON = new JSONArray();
                for(JSONObject userHandleObject : userHandleObjects) {
                    if(userHandleObject.getString("handle").toLowerCase().equals(userHandle.toLowerCase())) {
                        userHandleObject.put("enabled", isEnabled ? "true" : "false");
                        if(!isEnabled) {
                            removeTweets(userHandle);
                        }
                    }
                    userHandlesJSON.put(userHandleObject); // Always add to new list
                }

                // Save to preferences
                Preferences.SetSharedPreference(TWITTER_USER_HANDLES, userHandlesJSON.toString());
            }

        } catch (Exception ex) {

        }
    }

    /**
     * The public variant always drops the handle's stored tweets as well.
     */
    public List<JSONObject> removeUserHandle(String userHandle) {
        return removeUserHandle(userHandle, true);
    }

    /**
     * Removes every case-insensitive match. It returns the freshly read list even if the removal
     * failed part way.
     */
    private List<JSONObject> removeUserHandle(String userHandle, boolean removeHandleAudioTweets) {
        try {

            // Get existing user handles
            List<JSONObject> userHandleObjects = getExistingUserHandles();
            if(userHandleObjects.size() > 0) {

                // Remove desired user handle
                JSONArray userHandlesJSON = new JSONArray();
                for(JSONObject userHandleObject : userHandleObjects) {
                    if(!userHandleObject.getString("handle").toLowerCase().equals(userHandle.toLowerCase())) {
                        userHandlesJSON.put(userHandleObject); // Add to new list of 'active' user handles
                    }
                }

                // Save to preferences
                Preferences.SetSharedPreference(TWITTER_USER_HANDLES, userHandlesJSON.toString());

                // Remove user handle audio tweets
                if(removeHandleAudioTweets) {
                    removeTweets(userHandle);
                }
            }

        } catch (Exception ex) {

        }
        return getExistingUserHandles();
    }

    /**
     * Drops every tweet whose handle matches case-insensitively. It writes nothing when the pool
     * is already empty.
     */
    private void removeTweets(String userHandle) {
        try {
            // Get existing audio tweets
            List<JSONObject> tweetObjects = getExistingAudioTweets();
            if (tweetObjects.size() > 0) {
                JSONArray tweetsJSON = new JSONArray();
                for (JSONObject tweetObject : tweetObjects) {
                    if (!tweetObject.getString("handle").toLowerCase().equals(userHandle.toLowerCase())) {
                        tweetsJSON.put(tweetObject);
                    }
                }
                Preferences.SetSharedPreference(TWITTER_AUDIO_TWEETS, tweetsJSON.toString());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Appends to the raw stored array, which is unsorted, so entries already there keep their
     * order. Each accepted entry is the server's object, marked enabled.
     */
    @Override
    public void onAddUserHandleResult(String result) {
        try {

            // Get existing user handles from Preferences
            JSONArray userHandlesJSON;
            String userHandlesString = Preferences.GetSharedPreference(TWITTER_USER_HANDLES, null);
            if(userHandlesString != null) {
                userHandlesJSON = new JSONArray(userHandlesString);
            } else {
                userHandlesJSON = new JSONArray();
            }

            // Parse result and add successful user handles
            JSONObject resultJSON = new JSONObject(result);
            JSONArray userHandleObjects = resultJSON.getJSONArray("handles");
            for (int i = 0; i < userHandleObjects.length(); i++) {
                JSONObject userHandleObject = userHandleObjects.getJSONObject(i);
                // Status is compared as text; only an exact "200" is stored, and every other entry
                // is dropped silently.
                if(General.GetText(userHandleObject,"status").equals("200")) {
                    userHandleObject.put("enabled","true");
                    userHandlesJSON.put(userHandleObject);
                }
            }

            General.Log.d(userHandlesJSON.toString());

            // Save successful user handles to preferences
            Preferences.SetSharedPreference(TWITTER_USER_HANDLES, userHandlesJSON.toString());

            // Callback to notify
            if(mTwitterAudioAddUserCallback != null) {
                // The client receives the sorted list read back from storage, not just the newly
                // added handles.
                mTwitterAudioAddUserCallback.onAddUserHandle(getExistingUserHandles());
            }

        } catch (Exception ex) {
            onAddUserHandleException(new Exception()); // Call "onAddUserHandleException" to simply return general text to client
        }
    }

    @Override
    public void onAddUserHandleException(Exception ex) {
        General.Log.d(ex.toString());
        if(mTwitterAudioAddUserCallback != null) {
            mTwitterAudioAddUserCallback.onAddUserHandleException();
        }
    }

    /**
     * Returns an empty list when nothing is stored; if parsing fails part way, it returns what was
     * read before the error.
     */
    private List<JSONObject> getExistingAudioTweets() {
        List<JSONObject> tweetObjects = new ArrayList<>();
        try {

            // Get existing tweets
            String tweetsString = Preferences.GetSharedPreference(TWITTER_AUDIO_TWEETS, null);
            if(tweetsString != null) {
                JSONArray tweetsJSON = new JSONArray(tweetsString);
                for(int i=0; i<tweetsJSON.length(); i++) {
                    tweetObjects.add(tweetsJSON.getJSONObject(i));
                }
            }

        } catch (Exception ex) {

        }
        return tweetObjects;
    }

    /**
     * Deletes the private tweet cache only when the directory exists, then calls GetDownloads
     * under the same "url" key that getNext looks up.
     */
    private void removeExistingAudioTweetDownloads() {
        File twitterCacheDirectory = Preferences.GetPrivateTweetsCacheDirectory();
        if(twitterCacheDirectory != null && twitterCacheDirectory.isDirectory()) {
            General.DeleteDirectory(twitterCacheDirectory);
            FileDownloader.GetDownloads("url");
        }
    }

    /**
     * Starts one download per stored tweet into "private/tweets". The tweet JSON is passed as the
     * feed text, so startDownloadResult can read its handle. An error on one tweet stops the loop
     * for the rest.
     */
    private void downloadNewAudioTweets() {
        try {
            List<JSONObject> tweetsObjects = getExistingAudioTweets();
            for(JSONObject tweetObject : tweetsObjects) {
                String userHandle, url, feedXML;
                userHandle = tweetObject.getString("handle");
                feedXML = tweetObject.toString();
                url = tweetObject.getString("url");
                FileDownloader.StartDownload(userHandle, feedXML, url, null, "private/tweets", true, this);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Runs on the timer thread. JSONObject.get throws when an enabled handle has no "handle" or
     * "id", which abandons the whole request and is reported through onGetAudioTweetsException.
     */
    private void getAudioTweets() {
        try {

            // Get existing user handles from Preferences
            List<JSONObject> userHandleObjects = getExistingUserHandles();
            if(userHandleObjects.size() > 0) {

                // Get audio tweets from user handles
                JSONArray userHandlesJSON = new JSONArray();
                for(JSONObject userHandleObject : userHandleObjects) {
                    if(Boolean.parseBoolean(General.GetText(userHandleObject,"enabled", "true"))) {
                        JSONObject handleJSON = new JSONObject();
                        handleJSON.put("handle", userHandleObject.get("handle")).put("id", userHandleObject.get("id"));
                        userHandlesJSON.put(handleJSON);
                    }
                }
                // Nothing is sent when every stored handle is disabled.
                if(userHandlesJSON.length() > 0) {
                    General.Log.d(userHandlesJSON.toString());
                    JSONObject requestJSON = new JSONObject();
                    requestJSON.put("handles", userHandlesJSON);
                    new TwitterModelAdapter(this).getAudioTweets(requestJSON);
                }
            }

        } catch (Exception ex) {
            onGetAudioTweetsException(new Exception());
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the processing below runs on the
     * thread that delivers this callback.
     */
    @Override
    public void onGetAudioTweetsResult(final String result) {

        try {
            // Log result
            General.Log.d(new JSONObject(result).getJSONArray("handles").toString());
        } catch (Exception e) {

        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {

                try {

                    // Parse result
                    JSONObject resultJSON = new JSONObject(result);
                    JSONArray userHandleObjects = resultJSON.getJSONArray("handles");

                    // Check result
                    if(userHandleObjects.length() > 0) {

                        // Update user handles with user handle IDs which have updated
                        String prevUserHandle = null, prevUserHandleId = null;
                        JSONObject userHandleObject;
                        // Entries are grouped into runs of consecutive equal handles, compared
                        // case-insensitively, and the id of each run's last entry is stored. For
                        // a(1), a(2), b(3), the loop writes a with 2 when b appears, then writes b
                        // with 3 because it is last. A single entry a(1) is written once, with no
                        // second write.
                        for(int i=0; i<userHandleObjects.length(); i++) {
                            userHandleObject = userHandleObjects.getJSONObject(i);
                            if (TextUtils.isEmpty(prevUserHandle) || Objects.equals(userHandleObject.getString("handle").toLowerCase(), prevUserHandle.toLowerCase())) {
                                prevUserHandle = userHandleObject.getString("handle");
                                prevUserHandleId = userHandleObject.getString("id");
                                if (i != (userHandleObjects.length() - 1)) {
                                    continue;
                                }
                            }
                            updateUserHandleId(prevUserHandle, prevUserHandleId);
                            // A new handle on the final element is a run of its own and is
                            // written too.
                            if (i == (userHandleObjects.length() - 1) && !prevUserHandle.equalsIgnoreCase(userHandleObject.getString("handle"))) {
                                updateUserHandleId(userHandleObject.getString("handle"), userHandleObject.getString("id"));
                            }
                            prevUserHandle = userHandleObject.getString("handle");
                            prevUserHandleId = userHandleObject.getString("id");
                        }

                        // Remove existing audio tweet downloads
                        removeExistingAudioTweetDownloads();

                        // Save tweet objects to preferences
                        Preferences.SetSharedPreference(TWITTER_AUDIO_TWEETS, userHandleObjects.toString());

                        // Download new audio tweets
                        downloadNewAudioTweets();

                        // Notify listener
                        if(mTwitterAudioCallback != null) {
                            mTwitterAudioCallback.onTwitterHasContent();
                        }
                    }

                } catch (Exception ex) {
                    onGetAudioTweetsException(new Exception());
                }
            }
        });
    }

    @Override
    public void onGetAudioTweetsException(Exception ex) {
        General.Log.d(ex.toString());
    }

    @Override
    public void startDownloadResult(Long id, String feedXML) {
        try {
            JSONObject feedJSON = new JSONObject(feedXML);
            General.Log.d(String.format(Locale.ENGLISH, "%s: %d", feedJSON.getString("handle"), id));
        } catch (Exception ex) {

        }
    }

    /* Register and unregister the broadcast receivers */
    private void registerBroadcastReceivers() {

        // Unregistering first prevents the receiver from being registered twice when the monitor
        // is restarted.
        unregisterBroadcastReceivers();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Preferences.PREFS_NAME);

        LocalBroadcastManager.getInstance(Preferences.GetContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Exceptions are ignored, so finalizing is not interrupted when no receiver has been
     * registered.
     */
    private void unregisterBroadcastReceivers() {
        try {
            LocalBroadcastManager.getInstance(Preferences.GetContext()).unregisterReceiver(broadcastReceiver);
        } catch (Exception ignored) {

        }
    }
}
