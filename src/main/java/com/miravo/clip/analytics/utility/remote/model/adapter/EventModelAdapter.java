/*
 * Turns app, playback, podcast, timeline and model events into JSON payloads and hands each one to
 * an EventTask running on AsyncTask's shared thread pool. Each public event method builds a
 * JSONObject of its fields and calls post, which adds a session id and starts the task. flush
 * instead reads the JSON array stored under EventTask.CACHED_EVENTS and posts it as one batch.
 * Start/stop pairs (app, focus, stream, local audio) share static timestamp fields, so a stop
 * measures from the latest matching start across all instances. Three of the four timestamp
 * getters clear their stamp when read, so each stamp is used once. Errors while building or
 * posting are caught and ignored, so a failed event is dropped silently.
 */
package com.miravo.clip.analytics.utility.remote.model.adapter;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miravo.clip.analytics.R;
import com.miravo.clip.analytics.utility.remote.model.task.EventTask;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class EventModelAdapter implements IEventModel
{
    public static final String LOCAL_AUDIO_SOURCE_BUNDLED        = "bundled";
    public static final String LOCAL_AUDIO_SOURCE_DOWNLOADED     = "downloaded";
    public static final String LOCAL_AUDIO_SOURCE_SECURE_STREAM  = "secure_stream";

    public static final String PLAYBACK_MODE_CONTINUOUS          = "continuous";
    public static final String PLAYBACK_MODE_SINGLE              = "single";
    public static final String PLAYBACK_MODE_QUEUE               = "queue";

    // Command that post recognises by equals: it is sent to the app_event_url resource, gets no
    // session_id and is not passed to General.LogAppsFlyerEvent.
    private static final String EVENT_FLUSH                      = "mobile/events/flush";
    // Lifecycle events come in pairs. The cache argument of the eventApp* methods only selects the
    // name: cache true sends "app_started" and false sends "app_start". post itself is still given
    // true either way.
    private static final String EVENT_APP_START                  = "app_start";
    private static final String EVENT_APP_STARTED                = "app_started";
    private static final String EVENT_APP_STOP                   = "app_stop";
    private static final String EVENT_APP_STOPPED                = "app_stopped";
    private static final String EVENT_APP_START_FOCUS            = "app_focus";
    private static final String EVENT_APP_START_FOCUSED          = "app_focused";
    private static final String EVENT_APP_UNFOCUS                = "app_unfocus";
    private static final String EVENT_APP_UNFOCUSED              = "app_unfocused";
    private static final String EVENT_APP_ERROR                  = "app_error";
    private static final String EVENT_APP_ERRORED                = "app_errored";

    private static final String EVENT_HOME_VIEW                  = "home_view";
    private static final String EVENT_LIBRARY_VIEW               = "library_view";
    private static final String EVENT_DISCOVER_VIEW              = "discover_view";
    private static final String EVENT_PLAY                       = "play_start";
    private static final String EVENT_STOP                       = "play_stop";
    private static final String EVENT_BACK                       = "play_back";
    private static final String EVENT_FORWARD                    = "play_forward";
    private static final String EVENT_NEXT                       = "play_next";

    // The stream_*, audio_* and episode_audio_* events carry start_time, and their stop events
    // also carry a duration computed from the static stamps below. The episode events use the
    // local audio stamp.
    private static final String EVENT_STREAM_START               = "stream_start";
    private static final String EVENT_STREAM_STOP                = "stream_stop";
    private static final String EVENT_LOCAL_AUDIO_START          = "audio_start";
    private static final String EVENT_LOCAL_AUDIO_STOP           = "audio_stop";
    private static final String EVENT_EPISODE_AUDIO_STARTED      = "episode_audio_started";
    private static final String EVENT_EPISODE_AUDIO_STOPPED      = "episode_audio_stopped";
    private static final String EVENT_AUDIO_DOWNLOAD             = "audio_download";
    private static final String EVENT_EPISODE_DOWNLOADED         = "episode_downloaded";

    private static final String EVENT_PODCASTS_SUBSCRIBED        = "podcasts_subscribed";
    private static final String EVENT_PODCASTS_UNSUBSCRIBED      = "podcasts_unsubscribed";
    private static final String EVENT_USER_BOOKMARKED            = "user_bookmarked";
    private static final String EVENT_USER_UNBOOKMARKED          = "user_unbookmarked";
    private static final String EVENT_USER_PODCASTS_SUBSCRIBED   = "user_podcasts_subscribed";
    private static final String EVENT_USER_PODCASTS_UNSUBSCRIBED = "user_podcasts_unsubscribed";
    private static final String EVENT_USER_EPISODE_PLAYED        = "user_episode_played";
    private static final String EVENT_USER_EPISODE_RESET         = "user_episode_reset";
    private static final String EVENT_USER_EPISODE_PAUSED        = "user_episode_paused";
    private static final String EVENT_USER_EPISODE_SKIPPED       = "user_episode_skipped";
    private static final String EVENT_USER_EPISODE_NEXT          = "user_episode_next_tapped";
    private static final String EVENT_USER_PLAYBACK_SPEED        = "user_playback_speed_changed";

    private static final String EVENT_TIMELINE_ITEM_APPEARED     = "timeline_item_appeared";
    private static final String EVENT_TIMELINE_ITEM_DISAPPEARED  = "timeline_item_disappeared";
    private static final String EVENT_TIMELINE_ITEM_TAPPED       = "timeline_item_tapped";
    private static final String EVENT_TIMELINE_LINK_TAPPED       = "timeline_link_tapped";

    private static final String EVENT_REQUEST_LYRICS             = "request_lyrics";

    // The model events send the checksum string as model_crc32, and all of them except files
    // deleted also send a server_code.
    private static final String EVENT_ML_MODEL_UPDATE_DETECTED   = "model_update_detected";
    private static final String EVENT_ML_MODEL_VALUES_CHANGED    = "model_values_changed";
    private static final String EVENT_ML_EXISTING_MODEL_USED     = "existing_model_used";
    private static final String EVENT_ML_NEW_MODEL_DOWNLOADED    = "new_model_downloaded";
    private static final String EVENT_ML_MODEL_FILES_DELETED     = "model_files_deleted";

    // Static, so shared by all adapters. eventAppStartFocus sets it and eventAppStopFocus clears
    // it, which keeps a second stop from posting a duplicate unfocus event.
    private static boolean      APP_HAS_FOCUS                    = false;

    // Passed unchanged to every EventTask this adapter starts.
    private IEventModelCallback mEventListener                   = null;

    // Epoch-second timestamps kept as strings and shared by all instances. The app, stream and
    // local audio stamps are cleared when their getters read them, so each start pairs with at
    // most one stop. The focus stamp is never cleared here; APP_HAS_FOCUS guards it instead.
    private static String       START_TIME_SECONDS               = null;
    private static String       STREAM_START_TIME_SECONDS        = null;
    private static String       LOCAL_AUDIO_START_TIME_SECONDS   = null;
    private static String       FOCUS_START_TIME_SECONDS         = null;

    // Keeps only the callback. The timing state is static and construction does not reset it, so a
    // new adapter can stop a session that an older one started.
    public EventModelAdapter(IEventModelCallback eventListener)
    {
        mEventListener = eventListener;
    }

    // With delay true, schedules the private flush 10000 ms later and returns false at once,
    // because the outcome is not yet known; the delayed result is discarded. With delay false,
    // flushes now and returns that result.
    @Override
    public boolean flush(boolean delay)
    {
        General.Log.d();

        boolean flushed = false;

        if(delay)
        {
            // The Handler is bound to the main looper, so the delayed flush runs on the main
            // thread whatever thread the caller is on.
            Handler flushHandler = new Handler(Looper.getMainLooper());
            flushHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // This return value is dropped; the caller has already received false.
                    flush();
                }
            }, 10000);
        }
        else
        {
            flushed = flush();
        }

        return flushed;
    }

    // Returns true only when a non-empty cached string parses as a JSON array and is handed to
    // post. An exception while reading or parsing leaves it false. Nothing here clears the stored
    // array.
    private boolean flush()
    {
        boolean flushed = false;
        try
        {
            String cachedEvents = Preferences.GetSharedPreference(EventTask.CACHED_EVENTS, null);
            // If the stored value comes back null, isEmpty throws and the catch below returns
            // false, the same result as for an empty string.
            if(!cachedEvents.isEmpty())
            {
                JSONArray cached = new JSONArray(cachedEvents);
                JSONObject postData = new JSONObject();
                // The batch is wrapped as {"events": [...]}. post is passed cache false here,
                // while every event method passes true.
                postData.put("events", cached);
                post(EVENT_FLUSH, postData, false);

                flushed = true;
            }
        }
        catch(Exception ignored) {}

        return flushed;
    }

    // Clears the session id before building the payload, so the session_id that post adds is
    // whatever Preferences.GetSessionId yields after the clear. It also records a fresh start
    // stamp for eventAppStop to consume.
    @Override
    public void eventAppStart(boolean cache)
    {
        Preferences.ClearSessionId();

        JSONObject postData = new JSONObject();

        try
        {
            postData.put("start_time", SetStartTimeSeconds());

            post((cache ? EVENT_APP_STARTED : EVENT_APP_START), postData, true);
        }
        catch(Exception ignored) {}
    }

    // Consumes the start stamp. If eventAppStart has not run since the last stop, the stamp is
    // null and nothing is posted. The duration is in whole seconds: a stamp of "1000" read at 1095
    // s gives "95".
    @Override
    public void eventAppStop(boolean cache)
    {
        JSONObject postData = new JSONObject();

        try
        {
            String startTime = GetStartTimeSeconds();
            if(startTime != null)
            {
                postData.put("start_time", startTime);
                postData.put("duration", GetOpenDurationSeconds(startTime));

                post((cache ? EVENT_APP_STOPPED : EVENT_APP_STOP), postData, true);
            }
        }
        catch(Exception ignored) {}
    }

    // Sets the focus flag before stamping, so a matching eventAppStopFocus can post. Calling this
    // twice restarts the stamp, and no unfocus is posted for the first period.
    @Override
    public void eventAppStartFocus(boolean cache)
    {
        JSONObject postData = new JSONObject();

        try
        {
            APP_HAS_FOCUS = true;
            postData.put("start_time", SetFocusStartTimeSeconds());

            post((cache ? EVENT_APP_START_FOCUSED : EVENT_APP_START_FOCUS), postData, true);
        }
        catch(Exception ignored) {}
    }

    // Posts only while the flag is set and a stamp exists. GetFocusDurationSeconds reads the
    // static field, not the local startTime, but both hold the same value because only
    // SetFocusStartTimeSeconds writes it.
    @Override
    public void eventAppStopFocus(boolean cache)
    {
        JSONObject postData = new JSONObject();

        try
        {
            if(APP_HAS_FOCUS)
            {
                String startTime = GetFocusStartTimeSeconds();
                if (startTime != null)
                {
                    // The flag is cleared before the puts, so even if building or posting fails,
                    // the next stop does nothing until focus starts again.
                    APP_HAS_FOCUS = false;

                    postData.put("start_time", startTime);
                    postData.put("duration", GetFocusDurationSeconds());

                    post((cache ? EVENT_APP_UNFOCUSED : EVENT_APP_UNFOCUS), postData, true);
                }
            }
        }
        catch(Exception ignored) {}
    }

    // The code and description are sent as failure_code and failure_reason. Under org.json, a null
    // value removes the key instead of storing null.
    @Override
    public void eventAppError(String code, String description, boolean cache)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("failure_code", code);
            postData.put("failure_reason", description);

            post((cache ? EVENT_APP_ERRORED : EVENT_APP_ERROR), postData, true);
        }
        catch(Exception ignored) {}
    }

    // The payload is empty apart from the session_id that post adds. The library, discover, stop,
    // back, forward and next events below work the same way.
    @Override
    public void eventHomeView()
    {
        JSONObject postData = new JSONObject();

        try
        {
            post(EVENT_HOME_VIEW, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventLibraryView()
    {
        JSONObject postData = new JSONObject();

        try
        {
            post(EVENT_LIBRARY_VIEW, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventDiscoverView()
    {
        JSONObject postData = new JSONObject();

        try
        {
            post(EVENT_DISCOVER_VIEW, postData, true);
        }
        catch(Exception ignored) {}
    }

    // The three strings are sent unchanged; any list formatting inside them is up to the caller.
    @Override
    public void eventPlay(String genres, String userSelectedGenres, String stations)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("genres", genres);
            postData.put("user_selected_genres", userSelectedGenres);
            postData.put("stations", stations);

            post(EVENT_PLAY, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventStop()
    {
        JSONObject postData = new JSONObject();

        try
        {
            post(EVENT_STOP, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventBack()
    {
        JSONObject postData = new JSONObject();

        try
        {
            post(EVENT_BACK, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventForward()
    {
        JSONObject postData = new JSONObject();

        try
        {
            post(EVENT_FORWARD, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventNext()
    {
        JSONObject postData = new JSONObject();

        try
        {
            post(EVENT_NEXT, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Overwrites any earlier stream stamp, so after two starts in a row the next stop measures
    // from the second one.
    @Override
    public void eventStreamStart(String secondsBehindLive, String serverCode)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("start_time", SetStreamStartTimeSeconds());
            postData.put("seconds_behind_live", secondsBehindLive);
            postData.put("server_code", serverCode);

            post(EVENT_STREAM_START, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Reads and clears the stream stamp. Without a prior start, start_time is null, so org.json
    // leaves that key out, and duration is "0". A second stop after one start behaves the same
    // way.
    @Override
    public void eventStreamStop(String secondsBehindLive, String serverCode)
    {
        JSONObject postData = new JSONObject();

        try
        {
            String startTime = GetStreamStartTimeSeconds();
            postData.put("start_time", startTime);
            postData.put("seconds_behind_live", secondsBehindLive);
            postData.put("duration", GetStreamDurationSeconds(startTime));
            postData.put("server_code", serverCode);

            post(EVENT_STREAM_STOP, postData, true);
        }
        catch(Exception ignored) {}
    }

    // The stamp is shared with eventEpisodeAudioStart, so whichever start ran last sets the time
    // that the next local audio or episode stop measures from.
    @Override
    public void eventLocalAudioStart(String id, String source, boolean injectSubscriptionStatus)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("audio_id", id);
            postData.put("start_time", SetLocalAudioStartTimeSeconds());
            postData.put("source", source);

            if(injectSubscriptionStatus)
            {
                // This fixed value is added only when the flag is true; otherwise the payload has
                // no subscription_status key.
                postData.put("subscription_status", "subscribed");
            }

            post(EVENT_LOCAL_AUDIO_START, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Consumes the shared local audio stamp. Without a start since the last local audio or episode
    // stop, start_time is dropped and duration is "0".
    @Override
    public void eventLocalAudioStop(String id, String source)
    {
        JSONObject postData = new JSONObject();

        try
        {
            String startTime = GetLocalAudioStartTimeSeconds();
            postData.put("audio_id", id);
            postData.put("start_time", startTime);
            postData.put("duration", GetLocalAudioDurationSeconds(startTime));
            postData.put("source", source);

            post(EVENT_LOCAL_AUDIO_STOP, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Writes the local audio stamp rather than a separate episode stamp; see eventLocalAudioStart.
    @Override
    public void eventEpisodeAudioStart(String startPosition, String playbackMode, String podcastId, String episodeGuid, String episodeId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("start_time", SetLocalAudioStartTimeSeconds());
            postData.put("playback_position", startPosition);
            postData.put("playback_mode", playbackMode);
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);

            post(EVENT_EPISODE_AUDIO_STARTED, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Consumes the shared local audio stamp. If an eventLocalAudioStop already read it, this event
    // gets no start_time and a duration of "0".
    @Override
    public void eventEpisodeAudioStop(boolean paused, String podcastId, String episodeGuid, String episodeId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            String startTime = GetLocalAudioStartTimeSeconds();
            postData.put("start_time", startTime);
            // paused is stored as a JSON boolean, unlike the string-typed fields around it.
            postData.put("paused", paused);
            postData.put("duration", GetLocalAudioDurationSeconds(startTime));
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);

            post(EVENT_EPISODE_AUDIO_STOPPED, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventAudioDownload(String id, String genres)
    {
        JSONObject postData = new JSONObject();

        try
        {
            // Like the episode download below, no timestamp is involved; only the identifiers are
            // sent.
            postData.put("audio_id", id);
            postData.put("genres", genres);

            post(EVENT_AUDIO_DOWNLOAD, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventEpisodeDownload(String podcastId, String episodeGuid, String episodeId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);

            post(EVENT_EPISODE_DOWNLOADED, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventPodcastsSubscribed(String ids)
    {
        JSONObject postData = new JSONObject();

        try
        {
            // ids is a single string, sent unchanged under podcast_ids. The unsubscribed and
            // user_* variants below build the same payload and differ only in event name.
            postData.put("podcast_ids", ids);

            post(EVENT_PODCASTS_SUBSCRIBED, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventPodcastsUnsubscribed(String ids)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_ids", ids);

            post(EVENT_PODCASTS_UNSUBSCRIBED, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventUserPodcastsSubscribed(String ids)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_ids", ids);

            post(EVENT_USER_PODCASTS_SUBSCRIBED, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventUserPodcastsUnsubscribed(String ids)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_ids", ids);

            post(EVENT_USER_PODCASTS_UNSUBSCRIBED, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Bookmark and unbookmark share one payload shape and are told apart only by event name.
    @Override
    public void eventUserBookmark(String podcastId, String episodeGuid, String episodeId, String timelineId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);
            postData.put("timeline_id", timelineId);

            post(EVENT_USER_BOOKMARKED, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventUserUnbookmark(String podcastId, String episodeGuid, String episodeId, String timelineId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);
            postData.put("timeline_id", timelineId);

            post(EVENT_USER_UNBOOKMARKED, postData, true);
        }
        catch(Exception ignored) {}
    }

    // The pause, play, reset, skip and next methods all send podcast_id, episode_guid and
    // episode_id. Only pause, skip and next also send playback_position.
    @Override
    public void eventUserEpisodePause(String playbackPosition, String podcastId, String episodeGuid, String episodeId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("playback_position", playbackPosition);
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);

            post(EVENT_USER_EPISODE_PAUSED, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventUserEpisodePlay(String podcastId, String episodeGuid, String episodeId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);

            post(EVENT_USER_EPISODE_PLAYED, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventUserEpisodeReset(String podcastId, String episodeGuid, String episodeId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);

            post(EVENT_USER_EPISODE_RESET, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventUserEpisodeSkip(String skipInterval, String playbackPosition, String podcastId, String episodeGuid, String episodeId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            // skip_interval and playback_position are passed through as the caller's strings, with
            // no parsing.
            postData.put("skip_interval", skipInterval);
            postData.put("playback_position", playbackPosition);
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);

            post(EVENT_USER_EPISODE_SKIPPED, postData, true);
        }
        catch(Exception ignored) {}
    }

    @Override
    public void eventUserEpisodeNext(String playbackPosition, String podcastId, String episodeGuid, String episodeId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("playback_position", playbackPosition);
            postData.put("podcast_id", podcastId);
            postData.put("episode_guid", episodeGuid);
            postData.put("episode_id", episodeId);

            post(EVENT_USER_EPISODE_NEXT, postData, true);
        }
        catch(Exception ignored) {}
    }

    // fromSpeed is sent as playback_rate_from and toSpeed as playback_rate.
    @Override
    public void eventUserPlaybackSpeed( String fromSpeed, String toSpeed, String podcastId)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("playback_rate_from", fromSpeed);
            postData.put("playback_rate", toSpeed);
            postData.put("podcast_id", podcastId);

            post(EVENT_USER_PLAYBACK_SPEED, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Parameter names differ from the keys: order is sent as item_number, number as total_items,
    // active as playback, sync as sync_audio and sleep as auto_dim.
    @Override
    public void eventTimelineItemAppeared(String podcastId, String episodeId, String timelineId, String order, String number, boolean active, boolean sync, boolean sleep)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_id", podcastId);
            postData.put("episode_id", episodeId);
            postData.put("timeline_item_id", timelineId);
            postData.put("item_number", order);
            postData.put("total_items", number);
            postData.put("playback", active);
            postData.put("sync_audio", sync);
            postData.put("auto_dim", sleep);

            post(EVENT_TIMELINE_ITEM_APPEARED, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Uses the same key mapping as eventTimelineItemAppeared, plus a duration supplied by the
    // caller. Unlike the stop events, no duration is computed here.
    @Override
    public void eventTimelineDisappeared(String podcastId, String episodeId, String timelineId, String order, String number, String duration, boolean active, boolean sync, boolean sleep)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_id", podcastId);
            postData.put("episode_id", episodeId);
            postData.put("timeline_item_id", timelineId);
            postData.put("item_number", order);
            postData.put("total_items", number);
            postData.put("duration", duration);
            postData.put("playback", active);
            postData.put("sync_audio", sync);
            postData.put("auto_dim", sleep);

            post(EVENT_TIMELINE_ITEM_DISAPPEARED, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Here active comes before order and number in the parameter list, unlike the appeared and
    // disappeared methods, so callers must match this order.
    @Override
    public void eventTimelineItemTapped(String podcastId, String episodeId, String timelineId, boolean active, String order, String number)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_id", podcastId);
            postData.put("episode_id", episodeId);
            postData.put("timeline_item_id", timelineId);
            postData.put("playback", active);
            postData.put("item_number", order);
            postData.put("total_items", number);

            post(EVENT_TIMELINE_ITEM_TAPPED, postData, true);
        }
        catch(Exception ignored) {}
    }

    // bookmarked is sent as a boolean, alongside the same item_number and total_items mapping.
    @Override
    public void eventTimelineLinkTapped(String podcastId, String episodeId, String timelineId, boolean active, boolean bookmarked, String order, String number)
    {
        JSONObject postData = new JSONObject();

        try
        {
            postData.put("podcast_id", podcastId);
            postData.put("episode_id", episodeId);
            postData.put("timeline_item_id", timelineId);
            postData.put("playback", active);
            postData.put("bookmarked", bookmarked);
            postData.put("item_number", order);
            postData.put("total_items", number);

            post(EVENT_TIMELINE_LINK_TAPPED, postData, true);
        }
        catch(Exception ignored) {}
    }

    // Catches only JSONException; post catches its own exceptions internally.
    @Override
    public void eventRequestLyrics(String id, String url)
    {
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("audio_id", id);
            postData.put("lyrics_url", url);

            post(EVENT_REQUEST_LYRICS, postData, true);
        }
        catch(JSONException ignored) {}
    }

    // crc32 is sent unchanged as model_crc32. The four model methods taking crc32 and serverCode
    // build the same payload and differ only in event name.
    @Override
    public void eventMLModelUpdateDetected(String crc32, String serverCode)
    {
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("model_crc32", crc32);
            postData.put("server_code", serverCode);

            post(EVENT_ML_MODEL_UPDATE_DETECTED, postData, true);
        }
        catch(JSONException ignored) {}
    }

    @Override
    public void eventMLModelValuesChanged(String crc32, String serverCode)
    {
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("model_crc32", crc32);
            postData.put("server_code", serverCode);

            post(EVENT_ML_MODEL_VALUES_CHANGED, postData, true);
        }
        catch(JSONException ignored) {}
    }

    @Override
    public void eventMLExistingModelUsed(String crc32, String serverCode)
    {
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("model_crc32", crc32);
            postData.put("server_code", serverCode);

            post(EVENT_ML_EXISTING_MODEL_USED, postData, true);
        }
        catch(JSONException ignored) {}
    }

    @Override
    public void eventMLNewModelDownloaded(String crc32, String serverCode)
    {
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("model_crc32", crc32);
            postData.put("server_code", serverCode);

            post(EVENT_ML_NEW_MODEL_DOWNLOADED, postData, true);
        }
        catch(JSONException ignored) {}
    }

    // The only model event sent without a server_code.
    @Override
    public void eventMLModelFilesDeleted(String crc32)
    {
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("model_crc32", crc32);

            post(EVENT_ML_MODEL_FILES_DELETED, postData, true);
        }
        catch(JSONException ignored) {}
    }

    // Starts one EventTask per call on AsyncTask's shared thread pool, so tasks may run at the
    // same time and finish in any order. The five string arguments are, in order: "0", the target
    // URL, the command, the serialized payload and the cache flag as "true" or "false". The URL is
    // the app_event_url resource for a flush and empty otherwise. A null or empty command does
    // nothing.
    private void post(String command, JSONObject postData, boolean cache)
    {
        General.Log.d(command);
        try
        {
            if (!TextUtils.isEmpty(command))
            {
                boolean flush = command.equals(EVENT_FLUSH);
                if(!flush)
                {
                    // Added to the caller's object in place. It is skipped for a flush, whose body
                    // holds only the cached array.
                    postData.put("session_id", Preferences.GetSessionId());
                }
                General.Log.d(postData.toString());

                // postData is serialized here, so later changes to the object do not reach the
                // task.
                new EventTask(mEventListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0), (flush ? Preferences.GetContext().getString(R.string.app_event_url) : ""), command, postData.toString(), String.valueOf(cache));

                // Flushes are not passed to General.LogAppsFlyerEvent. Every other command is
                // passed once per post, after its task has been started.
                if(!flush)
                {
                    General.LogAppsFlyerEvent(command);
                }
            }
        }
        catch(Exception ignored) { }
    }

    // Read and clear: returns the stamp and sets the field to null, so only the first eventAppStop
    // after a start sees it.
    private static String GetStartTimeSeconds()
    {
        String start = START_TIME_SECONDS;
        START_TIME_SECONDS = null;
        return start;
    }

    // Milliseconds are truncated to whole seconds, so 1999 ms becomes 1.
    private static String SetStartTimeSeconds()
    {
        START_TIME_SECONDS = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        return START_TIME_SECONDS;
    }

    // A null start gives "0". Both ends are truncated to whole seconds, so a span of 0.2 s can
    // read as 0 or 1.
    private static String GetOpenDurationSeconds(String start)
    {
        long seconds = 0;
        if(start != null)
        {
            seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(start);
        }
        return String.valueOf(seconds);
    }

    // Unlike the other getters, this leaves the field set; APP_HAS_FOCUS decides whether a stop
    // may post.
    private static String GetFocusStartTimeSeconds()
    {
        return FOCUS_START_TIME_SECONDS;
    }

    private static String SetFocusStartTimeSeconds()
    {
        FOCUS_START_TIME_SECONDS = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        return FOCUS_START_TIME_SECONDS;
    }

    // Reads the field directly instead of taking a start argument, so it measures from the latest
    // eventAppStartFocus. It returns "0" if focus has never started.
    private static String GetFocusDurationSeconds()
    {
        long seconds = 0;
        if(FOCUS_START_TIME_SECONDS != null)
        {
            seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(FOCUS_START_TIME_SECONDS);
        }
        return String.valueOf(seconds);
    }

    // Read and clear, like GetStartTimeSeconds, so a second eventStreamStop finds null.
    private static String GetStreamStartTimeSeconds()
    {
        String start = STREAM_START_TIME_SECONDS;
        STREAM_START_TIME_SECONDS = null;
        return start;
    }

    // Overwrites any stamp not yet consumed by eventStreamStop.
    private static String SetStreamStartTimeSeconds()
    {
        STREAM_START_TIME_SECONDS = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        return STREAM_START_TIME_SECONDS;
    }

    // Same arithmetic as GetOpenDurationSeconds, applied to the stream stamp the caller has
    // already read.
    private static String GetStreamDurationSeconds(String start)
    {
        long seconds = 0;
        if(start != null)
        {
            seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(start);
        }
        return String.valueOf(seconds);
    }

    // Read and clear. Local audio and episode stops share this stamp, so only the first of them
    // after a start receives it.
    private static String GetLocalAudioStartTimeSeconds()
    {
        String start = LOCAL_AUDIO_START_TIME_SECONDS;
        LOCAL_AUDIO_START_TIME_SECONDS = null;
        return start;
    }

    // Written by both eventLocalAudioStart and eventEpisodeAudioStart.
    private static String SetLocalAudioStartTimeSeconds()
    {
        LOCAL_AUDIO_START_TIME_SECONDS = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        return LOCAL_AUDIO_START_TIME_SECONDS;
    }

    // A null start gives "0" instead of a parse failure, which covers a stop with no matching
    // start.
    private static String GetLocalAudioDurationSeconds(String start)
    {
        long seconds = 0;
        if(start != null)
        {
            seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - Long.parseLong(start);
        }
        return String.valueOf(seconds);
    }
}
