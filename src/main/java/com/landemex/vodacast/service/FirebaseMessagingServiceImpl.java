/*
 * Turns Firebase Cloud Messaging traffic into podcast app state. Data messages list episode ids,
 * and each id is looked up through EpisodeModelAdapter, which reports back to onEpisode or
 * onEpisodeException on this service. onEpisode caches the episode and then applies that podcast's
 * subscription settings: auto download, queueing, a notification and seeding last-played, followed
 * by a delayed local broadcast. Notification messages open NotificationActivity with the title and
 * body. A new token is sent as an update only when a registration id is already stored, and
 * onUpdated saves the id that comes back.
 */
package com.landemex.vodacast.service;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.NotificationActivity;
import com.landemex.vodacast.adapter.FireBaseAdapter;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.utility.remote.model.adapter.EpisodeModelAdapter;
import com.landemex.vodacast.utility.remote.model.adapter.IEpisodeModelCallback;
import com.landemex.vodacast.utility.remote.model.adapter.IPlayServicesModelCallback;
import com.landemex.vodacast.utility.remote.model.adapter.PlayServiceModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;
import com.miravo.clip.utility.remote.model.downloader.file.IFileDownloaderListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService implements IEpisodeModelCallback, IFileDownloaderListener, IPlayServicesModelCallback {
    /**
     * Shared by the NotificationActivity launch intent and the delayed local broadcast in
     * onEpisode, so listeners for either use this one action string.
     */
    public static final String ACTION_FIREBASE_CLOUD_RECEIVE_MESSAGE = "com.landemex.vodacast.service.FirebaseMessagingServiceImpl.ACTION_FIREBASE_CLOUD_RECEIVE_MESSAGE";

    public FirebaseMessagingServiceImpl()
    {

    }

    /**
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        General.Log.d();

        // The two checks are independent, so a message with both a data payload and a notification
        // payload runs both handlers.
        if ( remoteMessage.getData().size() > 0 ) {
            onDataMessageReceived(remoteMessage);
        }

        if ( remoteMessage.getNotification() != null ) {
            onNotificationMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        General.Log.d(token);
        // A token is only pushed when a registration already exists; see register.
        register(token);
    }

    private void onDataMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> messageData = remoteMessage.getData();
        // podcast_id is only logged; the podcast is taken from each episode's own data in
        // onEpisode.
        String podcastId = messageData.get( "podcast_id" );
        String episodeIds = messageData.get( "episode_ids" );
        General.Log.d(String.format("Podcast: %s Episodes: %s", podcastId, episodeIds));

        // A missing or empty episode_ids value does nothing. A value such as "a, b" becomes the
        // trimmed ids "a" and "b", giving two separate lookups.
        if (!TextUtils.isEmpty(episodeIds) ) {
            String[] ids = Arrays.stream(episodeIds.split(",")).map( String::trim ).toArray(String[]::new);
            for (String guid : ids) {
                // A new adapter is made per id, each with this service as its callback. Java's
                // split drops trailing empty strings, so "a,b," gives two ids, but "a,,b" yields
                // an empty id that is still looked up.
                new EpisodeModelAdapter(this).findById(guid);
            }
        }
    }

    private void onNotificationMessageReceived(RemoteMessage remoteMessage) {
        General.Log.d();

        if ( remoteMessage.getNotification() != null ) {
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String title, String message) {
        General.Log.d(String.format("Title: %s Message: %s", title, message));
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from a service rather than
        // from an activity.
        intent.setClass(Preferences.GetContext(), NotificationActivity.class).setAction(FirebaseMessagingServiceImpl.ACTION_FIREBASE_CLOUD_RECEIVE_MESSAGE).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivity(intent);
    }

    /*
     * Interface : IEpisodeModelCallback
     * Event     : onEpisode
     * Emitted when an episode is provided.
     * @data {JSONObject} episode Episode object from rest service
     */
    @Override
    public void onEpisode(JSONObject data){
        General.Log.d();
        try {
            // The episode is re-parsed from its text, so removing "podcast" below changes this
            // copy and not the object passed in.
            JSONObject episodeObj = new JSONObject( data.toString() );
            // The nested podcast object is taken out before formatting and then used for the
            // podcast key, the thumbnail and the subscription lookup.
            JSONObject podcastObj = (JSONObject)episodeObj.remove("podcast");
            episodeObj = PodcastAdapter.FormatEpisode( episodeObj );
            // The podcast key and image are copied onto the episode, so the cached episode and the
            // download payload carry their podcast with them.
            episodeObj.put( PodcastAdapter.EPISODE_PODCAST_KEY, PodcastStateManager.GetPodcastKey( podcastObj ) );
            episodeObj.put( PodcastAdapter.EPISODE_PODCAST_IMAGE, General.GetText(podcastObj, "thumbnail_url" ) );
            PodcastStateManager.SetCachedEpisode( episodeObj );
            String episodeTitle = General.GetText( episodeObj, PodcastAdapter.EPISODE_TITLE );
            String episodeUrl = General.GetText( episodeObj, PodcastAdapter.EPISODE_URL );
            PodcastSubscriptionSettings podcastSettings = PodcastStateManager.GetPodcastSubscription( podcastObj );

            // Without subscription settings the episode is only cached: no download, queueing,
            // notification, last-played update or broadcast happens.
            if ( podcastSettings != null ) {
                if ( podcastSettings.autoDownload ) {
                    // A download starts only when both the downloaded check and the in-progress
                    // check return -1, so a repeated message for the same URL does not start a
                    // second download.
                    if ( FileDownloader.IsDownloaded( PodcastAdapter.EPISODE_URL, episodeUrl ) == -1 &&
                            FileDownloader.IsDownloading( PodcastAdapter.EPISODE_URL, episodeUrl ) == -1 ) {
                        General.Log.d(String.format("Downloading New Episode: %s", episodeTitle) );
                        // The episode JSON goes with the download and comes back as data in
                        // startDownloadResult. Whether cellular data may be used is taken from the
                        // library settings.
                        FileDownloader.StartDownload(
                                String.format("Podcast: %s", episodeTitle),
                                episodeObj.toString(),
                                episodeUrl,
                                Preferences.GetContext().getString(R.string.app_name),
                                "podcasts",
                                PodcastStateManager.GetLibrarySettings().downloadCellular,
                                this);
                    }
                }

                // Set episode queued if settings option is enabled.
                if ( podcastSettings.autoQueue && !PodcastStateManager.GetEpisodeQueued( episodeObj )) {
                    if ( podcastSettings.autoQueueFront ) {
                        General.Log.d(String.format("Adding New Episode To Front Of Queue: %s", episodeTitle) );
                        PodcastStateManager.SetEpisodeQueuedFront( episodeObj );
                    } else {
                        General.Log.d(String.format("Adding New Episode To Back Of Queue: %s", episodeTitle) );
                        PodcastStateManager.SetEpisodeQueued( episodeObj, true );
                    }
                }

                // Check for download notifications and create system notification.
                if ( podcastSettings.downloadNotifications ) {
                    General.Log.d(String.format("Sending New Episode Notification: %s", episodeTitle) );
                    sendNotification("New Episode", episodeTitle );
                }

                JSONObject lastPodcast = PodcastStateManager.GetLastPodcastPlayed(), lastEpisode = PodcastStateManager.GetLastEpisodePlayed();
                // Last-played is seeded only when neither a last podcast nor a last episode
                // exists, so an existing playback state is never replaced here.
                if ( lastPodcast == null && lastEpisode == null ) {
                    General.Log.d(String.format("Adding New Episode To Last Played: %s", episodeTitle) );
                    PodcastStateManager.SetPodcastEpisodeState( podcastObj, episodeObj );
                }

                // Broadcast the new episode locally after a delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        General.Log.d(String.format("Broadcasting New Episode Action: %s", episodeTitle) );
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent().setAction(FirebaseMessagingServiceImpl.ACTION_FIREBASE_CLOUD_RECEIVE_MESSAGE).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY));
                    }
                }, 10000 );
            }
        } catch( Exception e ) {
            General.Log.d( e.toString() );
        }
    }

    /*
     * Interface : IEpisodeModelCallback
     * Event     : onEpisodeException
     * Emitted when a exception occurs.
     * @data {Exception} e Exception emitted for the episode request failure
     */
    @Override
    public void onEpisodeException(Exception e){
        General.Log.d(e.getMessage());
    }

    /*
     * Called with the result of a file download request.
     * @downloadId {Long} downloadId Id of the download for tracking its progress and status.
     * @data {String} episode Episode object that is provided as a String
     */
    @Override
    public void startDownloadResult(Long downloadId, String data){
        // Only a positive id counts as success. The stored episode JSON supplies the podcast key,
        // the guid and an optional "id" (null when absent) for the download analytics event.
        if ( downloadId > 0 ) {
            try {
                JSONObject episodeObj = new JSONObject( data );
                new EventModelAdapter( null ).eventEpisodeDownload(
                        General.GetText( episodeObj, PodcastAdapter.EPISODE_PODCAST_KEY ),
                        General.GetText( episodeObj, PodcastAdapter.EPISODE_GUID ),
                        General.GetText( episodeObj, "id", null ));
            } catch (Exception e) {}
            General.Log.d( "Download Successful.." );
        } else {
            General.Log.d( "Download Failed.." );
        }
    }

    /**
     * Update the Play Services registration if a registration id exists.
     * @param token New messaging token.
     */
    private void register(String token) {
        try {
            String registrationId = FireBaseAdapter.GetRegistrationId();
            // With no stored registration id, the new token is not sent from here. Any exception
            // from the lookup or the update request is ignored.
            if (!TextUtils.isEmpty( registrationId )) {
                new PlayServiceModelAdapter(this).update( token );
            }
        } catch (Exception ignored) {}
    }

    /*
     * Interface : IPlayServicesModelCallback,
     * Event     : onRegistered
     * Emitted when a registration id is created.
     */
    @Override
    public void onRegistered(String registrationId) {
    }

    /*
     * Interface : IPlayServicesModelCallback,
     * Event     : onUpdated
     * Emitted when a registration id is updated.
     */
    @Override
    public void onUpdated(String registrationId) {
        // Saving the returned id keeps the check in register passing for later token refreshes.
        Preferences.SetSharedPreference(FireBaseAdapter.PLAY_SERVICES_REGISTRATION_ID, registrationId );
    }

    /*
     * Interface : IPlayServicesModelCallback,
     * Event     : onSessionExpired
     * Emitted when user session has expired.
     */
    @Override
    public void onSessionExpired() {
        General.Log.d();
    }

    /*
     * Interface : IPlayServicesModelCallback,
     * Event     : onSessionException
     * Emitted when a exception occurs.
     */
    @Override
    public void onSessionException(Exception e) {
        General.Log.d(e.getMessage());
    }
}
