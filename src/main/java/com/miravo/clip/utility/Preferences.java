/*
 * Holds app-wide state and settings behind static methods, all reached through the Application
 * instance that the constructor stores. String settings go through one pair of helpers. These
 * prefix each key with the package name, save it in a single SharedPreferences file and, by
 * default, announce the change as a local broadcast, so the many typed getters and setters are
 * thin wrappers over them. The device, session and advertising ids are cached in static fields
 * after the first lookup, and the device and session ids are also persisted. Other methods build
 * external cache directories, read build and resource values, set up AppsFlyer tracking at startup
 * and hand out one shared image downloader. Every method that calls GetContext needs the
 * Application to have been constructed first.
 */
package com.miravo.clip.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.miravo.clip.utility.remote.model.downloader.image.IImageDownloader;
import com.miravo.clip.utility.remote.model.downloader.image.ImageDownloader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Every member except the constructor and onCreate is static; the instance exists only to supply a
 * Context.
 */
@SuppressWarnings("WeakerAccess")
public class Preferences extends Application {

    /**
     * Gives day name, day of month, month abbreviation, four-digit year, 24-hour time and zone
     * name; Locale.US keeps day and month names in English whatever the device language is.
     */
    private static final String RFC822_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";
    /**
     * A single shared formatter; SimpleDateFormat is not thread-safe, so SetRequestTime is
     * synchronized.
     */
    private static final SimpleDateFormat mRFC822DateFormatter = new SimpleDateFormat(RFC822_DATE_FORMAT, Locale.US);
    /**
     * Set by the constructor and returned by GetContext; it stays null until the platform
     * constructs the Application, so any static call made before that fails inside GetContext().
     */
    private static Preferences mInstance;
    /**
     * Null when the AppsFlyer key resource is empty or setup threw; LogAppsFlyerEvent checks it
     * before each use.
     */
    private static AppsFlyerLib mAppsFlyerLib;
    /**
     * This field and the next two are filled from string resources on their first get and then
     * reused for the life of the process.
     */
    private static String mAppName;
    private static String mAppVersion;
    private static String mFullAppVersion;
    /**
     * Filled asynchronously by GetAdvertisingId; an empty string means the lookup failed or ad
     * tracking is limited, and null means not fetched yet or cleared.
     */
    private static String mAppAdvertisingId;
    /**
     * In-memory copy of the persisted device id; ClearAllSharedPreferences does not reset it.
     */
    private static String mDeviceId;
    /**
     * In-memory copy of the persisted session id; ClearSessionId resets it, but
     * ClearAllSharedPreferences does not.
     */
    private static String mSessionId;
    /**
     * Holds one timestamp made by SetRequestTime until GetRequestTime consumes it.
     */
    private static String mRequestTime;
    /**
     * One downloader shared by both GetSharedImageManager and GetPrivateImageManager.
     */
    private static IImageDownloader mImageManager;

    /**
     * Written directly or through SetAuthorized and SetConfigured; they live only in memory, so
     * both start false in each new process.
     */
    public static boolean mAuthorized;
    public static boolean mConfigured;

    /**
     * Short-form keys for GetSharedPreference and SetSharedPreference; GetFullKey adds the package
     * prefix on storage, while the change broadcast carries this short form.
     */
    public static final String REGISTRATION_STATUS = "registration_status";
    public static final String DEVICE_ID_PREFERENCE = "device_id";
    public static final String LAST_DEVICE_ID_PREFERENCE = "last_device_id";
    public static final String USERNAME_PREFERENCE = "username";
    public static final String AUTHENTICATION_TOKEN_PREFERENCE = "authentication_token";
    public static final String AUTHENTICATION_TOKEN_GUEST = "authentication_token_guest";
    public static final String SERVER_URL_PREFERENCE = "server_url";
    public static final String SUPPORTED_LOCATIONS_PREFERENCE = "supported_locations";
    public static final String SELECTED_LOCATION_PREFERENCE = "selected_location";
    public static final String AUTOMATIC_LOCATION_PREFERENCE = "automatic_location";
    public static final String APP_KEY_PREFERENCE = "app_key";
    public static final String SESSION_ID_PREFERENCE = "session_id";
    public static final String STREAM_CURRENT_TOPIC_UPDATE = "stream_current_topic_update";
    public static final String STREAM_NEXT_TOPIC_UPDATE = "stream_next_topic_update";
    public static final String STREAM_TOPIC_UPDATES = "stream_topic_updates";
    public static final String ARCHIVED_STREAM_TOPIC_UPDATES = "archive_stream_topic_updates";
    public static final String AUTOMATIC_LATITUDE = "automatic_latitude";
    public static final String AUTOMATIC_LONGITUDE = "automatic_longitude";
    public static final String MANUAL_LATITUDE = "manual_latitude";
    public static final String MANUAL_LONGITUDE = "manual_longitude";
    public static final String LOCATION_AUTOMATIC = "location_automatic";
    public static final String NETWORK_STATUS = "network_status";
    public static final String GENRES = "genres";
    public static final String ACTIVE_GENRES = "active_genres";
    public static final String AVAILABLE_GENRES = "available_genres";
    public static final String LAST_GENRE_PLAYED = "last_genre_played";
    public static final String CFR_GENRES = "cfr_genres";
    public static final String CFR_GENRES_ADDED = "cfr_genres_added";
    public static final String CFR_GENRES_REMOVED = "cfr_genres_removed";
    public static final String AUDIO_FORMATS_ADDED = "audio_formats_added";
    public static final String AUDIO_FORMATS_REMOVED = "audio_formats_removed";
    public static final String USER_PLAYLIST = "user_playlist";
    public static final String FAVORITE_SONGS = "favorite_songs";
    public static final String SONG_START_OFFSET = "song_start_offset";
    public static final String SONG_END_OFFSET = "song_end_offset";
    public static final String LYRICS = "lyrics";
    public static final String PURCHASES = "purchases";

    public static final boolean RESIZE_IMAGES_ENABLED = true;

    /**
     * Name of the single SharedPreferences file and also the action string of the change broadcast
     * sent by ApplicationConfigurationChanged, so receivers must filter on this value.
     */
    public static final String PREFS_NAME = "Preferences";

    /**
     * The platform creates the Application before other components, and storing this here is what
     * lets the static helpers obtain a Context.
     */
    public Preferences() { super(); mInstance = this; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup runs only when the apps_flyer_key resource is non-empty; a blank key leaves
        // tracking off, and LogAppsFlyerEvent then returns false.
        if (!TextUtils.isEmpty(GetContext().getResources().getString(R.string.apps_flyer_key))) {
            try {
                mAppsFlyerLib = AppsFlyerLib.getInstance().init(GetContext().getResources().getString(R.string.apps_flyer_key), null, this);
                mAppsFlyerLib.start(this);
                mAppsFlyerLib.setDebugLog(false);
            } catch (Exception exception) {
                // On any failure the reference is cleared, so later LogAppsFlyerEvent calls skip
                // tracking and return false.
                General.Log.d(exception.toString());
                mAppsFlyerLib = null;
            }
        }
    }

    public static Context GetContext() { return mInstance; }

    /**
     * Reads with the package-prefixed key; pDefaultValue comes back when the key is absent, and
     * mode 0 is MODE_PRIVATE.
     */
    public static String GetSharedPreference(String pKey, String pDefaultValue) {
        pKey = GetFullKey(pKey);
        SharedPreferences prefs = GetContext().getSharedPreferences(PREFS_NAME, 0);
        return prefs.getString(pKey, pDefaultValue);
    }

    /**
     * The short form always broadcasts the change.
     */
    public static void SetSharedPreference(String pKey, String pValue) {
        Preferences.SetSharedPreference(pKey, pValue, true);
    }

    /**
     * A null value removes the key, so a later GetSharedPreference returns its default. apply
     * writes to disk asynchronously but updates the in-memory preferences at once, so an immediate
     * read sees the new value. When pPublicPreference is true, listeners receive the short key and
     * the new value, null included, after the write is queued.
     */
    public static void SetSharedPreference(String pKey, String pValue, boolean pPublicPreference) {
        String fullKey = GetFullKey(pKey);
        SharedPreferences prefs = GetContext().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (pValue == null) {
            editor.remove(fullKey);
        } else {
            editor.putString(fullKey, pValue);
        }
        editor.apply();
        if (pPublicPreference) ApplicationConfigurationChanged(pKey, pValue);
    }

    /**
     * Wipes every key in the file in one edit and sends no broadcast; static caches such as
     * mDeviceId and mSessionId keep their values.
     */
    public static void ClearAllSharedPreferences() {
        SharedPreferences prefs = GetContext().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Example: with package name a.b and key lyrics, the stored key is a.b.lyrics, which keeps
     * this file's keys separate per package.
     */
    private static String GetFullKey(String pKey) { return String.format("%s.%s", GetContext().getPackageName(), pKey); }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for action
     * PREFS_NAME get the key and value extras.
     */
    private static void ApplicationConfigurationChanged(String pKey, String pValue) {
        Intent intent = new Intent(PREFS_NAME);
        intent.putExtra("key", pKey);
        intent.putExtra("value", pValue);
        LocalBroadcastManager.getInstance(GetContext()).sendBroadcast(intent);
    }

    /**
     * Both logging flags come from boolean resources, so they are fixed per build and read again
     * on each call.
     */
    public static boolean GetAppLoggingEnabled() { return GetContext().getResources().getBoolean(R.bool.app_logging_enabled); }

    public static boolean GetAppLogcatLoggingEnabled() { return GetContext().getResources().getBoolean(R.bool.app_logcat_logging_enabled); }

    /**
     * Returns true only when AppsFlyer was set up and logEvent returned without throwing; the
     * event is sent with an empty value map.
     */
    static boolean LogAppsFlyerEvent(String eventValue) {
        try { if (mAppsFlyerLib != null) { mAppsFlyerLib.logEvent(Preferences.GetContext(), eventValue, new HashMap<>()); return true; } } catch (Exception ignored) { }
        return false;
    }

    /**
     * The stream, genre, playlist and favorites getters below return null when nothing was stored,
     * and each setter goes through the broadcasting SetSharedPreference, so storing null deletes
     * the entry.
     */
    public static String GetStreamCurrentTopicUpdate() {
        return GetSharedPreference(STREAM_CURRENT_TOPIC_UPDATE, null);
    }

    public static void SetStreamCurrentTopicUpdate(String pStreamCurrentTopicUpdate) {
        SetSharedPreference(STREAM_CURRENT_TOPIC_UPDATE, pStreamCurrentTopicUpdate);
    }

    public static String GetStreamNextTopicUpdate() {
        return GetSharedPreference(STREAM_NEXT_TOPIC_UPDATE, null);
    }

    public static void SetStreamNextTopicUpdate(String pStreamNextTopicUpdate) {
        SetSharedPreference(STREAM_NEXT_TOPIC_UPDATE, pStreamNextTopicUpdate);
    }

    public static String GetArchivedStreamTopicUpdates() {
        return GetSharedPreference(ARCHIVED_STREAM_TOPIC_UPDATES, null);
    }

    public static void SetArchivedStreamTopicUpdates(String pArchivedStreamTopicUpdates) {
        SetSharedPreference(ARCHIVED_STREAM_TOPIC_UPDATES, pArchivedStreamTopicUpdates);
    }

    public static String GetStreamTopicUpdates() {
        return GetSharedPreference(STREAM_TOPIC_UPDATES, null);
    }

    public static void SetStreamTopicUpdates(String pStreamTopicUpdates) {
        SetSharedPreference(STREAM_TOPIC_UPDATES, pStreamTopicUpdates);
    }

    public static String GetLastGenrePlayed() {
        return GetSharedPreference(LAST_GENRE_PLAYED, null);
    }

    public static void SetLastGenrePlayed(String pLastGenrePlayed) {
        SetSharedPreference(LAST_GENRE_PLAYED, pLastGenrePlayed);
    }

    public static String GetUserPlaylist() {
        return GetSharedPreference(USER_PLAYLIST, null);
    }

    public static void SetUserPlaylist(String pUserPlaylist) {
        SetSharedPreference(USER_PLAYLIST, pUserPlaylist);
    }

    public static String GetFavoriteSongs() { return GetSharedPreference(FAVORITE_SONGS, null); }

    @SuppressWarnings("unused")
    public static void SetFavoriteSongs(String pFavoriteSongs) {
        SetSharedPreference(FAVORITE_SONGS, pFavoriteSongs);
    }

    public static String GetSongStartOffset(String pSongURI) {
        return GetSharedPreference(SONG_START_OFFSET, pSongURI);
    }

    public static void SetSongStartOffset(String pSongStartOffset) {
        SetSharedPreference(SONG_START_OFFSET, pSongStartOffset);
    }

    public static String GetSongEndOffset(String pSongURI) {
        return GetSharedPreference(SONG_END_OFFSET, pSongURI);
    }

    public static void SetSongEndOffset(String pSongEndOffset) {
        SetSharedPreference(SONG_END_OFFSET, pSongEndOffset);
    }

    public static String GetLyrics() {
        // Any exception from the logging call is swallowed, so logging never stops the read or
        // write that follows.
        try { General.Log.v(); } catch (Exception ignored) { }
        return GetSharedPreference(LYRICS, null);
    }

    public static void SetLyrics(String pLyrics) {
        try { General.Log.v(); } catch (Exception ignored) { }
        SetSharedPreference(LYRICS, pLyrics);
    }

    public static String GetPurchases() {
        try { General.Log.v(); } catch (Exception ignored) { }
        return GetSharedPreference(PURCHASES, null);
    }

    /**
     * Broadcasts by default; the two-argument form lets a caller store purchases without notifying
     * listeners.
     */
    public static void SetPurchases(String pPurchases) {
        SetPurchases(pPurchases, true);
    }

    public static void SetPurchases(String pPurchases, boolean pPublicPreference) {
        try { General.Log.v(); } catch (Exception ignored) { }
        SetSharedPreference(PURCHASES, pPurchases, pPublicPreference);
    }

    /**
     * Prefixes each product id from the subscriptions_product_id_array resource with the package
     * name, in resource order; for example, package a.b and id monthly give a.b.monthly.
     */
    public static List<String> GetPurchaseSKUList() {
        List<String> skuList = new ArrayList<>();
        String packageName = GetContext().getPackageName();
        for (String productId : GetContext().getResources().getStringArray(R.array.subscriptions_product_id_array)) {
            skuList.add(String.format("%s.%s", packageName, productId));
        }
        return skuList;
    }

    public static String GetRegistrationStatus() {
        try { General.Log.v(); } catch (Exception ignored) { }
        return GetSharedPreference(REGISTRATION_STATUS, null);
    }

    @SuppressWarnings("unused")
    public static void SetRegistrationStatus(String pRegistrationStatus) {
        SetRegistrationStatus(pRegistrationStatus, true);
    }

    /**
     * As with purchases, passing false for pPublicPreference stores the status without the change
     * broadcast.
     */
    public static void SetRegistrationStatus(String pRegistrationStatus, boolean pPublicPreference) {
        try { General.Log.v(); } catch (Exception ignored) { }
        SetSharedPreference(REGISTRATION_STATUS, pRegistrationStatus, pPublicPreference);
    }

    /**
     * Returns the time stored by the last SetRequestTime and clears it, so each stored stamp is
     * handed out once. With nothing stored, it formats the current time through SetRequestTime,
     * which stores it, and the next line clears it again. A caller can fix a time ahead with
     * SetRequestTime and have the next GetRequestTime return that same string.
     */
    public static String GetRequestTime() {
        String result = mRequestTime;
        if (result == null) result = SetRequestTime();
        mRequestTime = null;
        return result;
    }

    public static synchronized String SetRequestTime() {
        // The zone is set on every call because the formatter is static and shared; GMT makes the
        // output independent of the device time zone.
        mRFC822DateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return mRequestTime = mRFC822DateFormatter.format(new Date());
    }

    /**
     * Looks up a raw resource by name; getIdentifier returns 0 when no such resource exists.
     */
    public static int GetResourceId(Activity pActivity, String pResourceName) {
        return pActivity.getResources().getIdentifier(pResourceName, "raw", pActivity.getPackageName());
    }

    /**
     * openRawResourceFd throws Resources.NotFoundException for an unknown id and works only for
     * raw resources stored uncompressed; the caller owns the descriptor and must close it.
     */
    public static AssetFileDescriptor GetResourceFileDescriptor(Activity pActivity, int pResourceId) {
        return pActivity.getResources().openRawResourceFd(pResourceId);
    }

    /**
     * Every directory helper from here on resolves a path under the app's external files
     * directory, and getExternalFilesDir creates it when needed and returns null when shared
     * storage is unavailable. The private variants differ only by a private/ path prefix, so both
     * kinds live in the same app-specific external area.
     */
    public static File GetSharedLogCacheDirectory() {
        return GetContext().getExternalFilesDir("log");
    }

    /**
     * Example: subdirectory x gives log/x under the external files directory, and a null
     * subdirectory gives log/null.
     */
    public static File GetSharedLogCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("log/%s", pSubdirectory));
    }

    public static File GetPrivateLogCacheDirectory() {
        return GetContext().getExternalFilesDir("private/log");
    }

    public static File GetPrivateLogCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("private/log/%s", pSubdirectory));
    }

    @SuppressWarnings("unused")
    public static File GetSharedModelCacheDirectory() {
        return GetContext().getExternalFilesDir("mod");
    }

    @SuppressWarnings("unused")
    public static File GetSharedModelCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("mod/%s", pSubdirectory));
    }

    @SuppressWarnings("unused")
    public static File GetPrivateModelCacheDirectory() {
        return GetContext().getExternalFilesDir("private/mod");
    }

    @SuppressWarnings("unused")
    public static File GetPrivateModelCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("private/mod/%s", pSubdirectory));
    }

    public static File GetSharedImageCacheDirectory() {
        return GetContext().getExternalFilesDir("image");
    }

    public static File GetSharedImageCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("image/%s", pSubdirectory));
    }

    public static File GetPrivateImageCacheDirectory() {
        return GetContext().getExternalFilesDir("private/image");
    }

    public static File GetPrivateImageCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("private/image/%s", pSubdirectory));
    }

    @SuppressWarnings("unused")
    public static File GetSharedPhotoCacheDirectory() {
        return GetContext().getExternalFilesDir("photo");
    }

    @SuppressWarnings("unused")
    public static File GetSharedPhotoCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("photo/%s", pSubdirectory));
    }

    @SuppressWarnings("unused")
    public static File GetPrivatePhotoCacheDirectory() {
        return GetContext().getExternalFilesDir("private/photo");
    }

    @SuppressWarnings("unused")
    public static File GetPrivatePhotoCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("private/photo/%s", pSubdirectory));
    }

    @SuppressWarnings("unused")
    public static File GetSharedVideoCacheDirectory() {
        return GetContext().getExternalFilesDir("video");
    }

    @SuppressWarnings("unused")
    public static File GetSharedVideoCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("video/%s", pSubdirectory));
    }

    @SuppressWarnings("unused")
    public static File GetPrivateVideoCacheDirectory() {
        return GetContext().getExternalFilesDir("private/video");
    }

    @SuppressWarnings("unused")
    public static File GetPrivateVideoCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("private/video/%s", pSubdirectory));
    }

    public static File GetSharedAudioCacheDirectory() {
        return GetContext().getExternalFilesDir("audio");
    }

    public static File GetSharedAudioCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("audio/%s", pSubdirectory));
    }

    public static File GetPrivateAudioCacheDirectory() {
        return GetContext().getExternalFilesDir("private/audio");
    }

    public static File GetPrivateAudioCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("private/audio/%s", pSubdirectory));
    }

    public static File GetSharedTweetsCacheDirectory() {
        return GetContext().getExternalFilesDir("tweets");
    }

    public static File GetSharedTweetsCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("tweets/%s", pSubdirectory));
    }

    public static File GetPrivateTweetsCacheDirectory() {
        return GetContext().getExternalFilesDir("private/tweets");
    }

    public static File GetPrivateTweetsCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("private/tweets/%s", pSubdirectory));
    }

    @SuppressWarnings("unused")
    public static File GetSharedShortcastsCacheDirectory() {
        return GetContext().getExternalFilesDir("shortcasts");
    }

    @SuppressWarnings("unused")
    public static File GetSharedShortcastsCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("shortcasts/%s", pSubdirectory));
    }

    @SuppressWarnings("unused")
    public static File GetPrivateShortcastsCacheDirectory() {
        return GetContext().getExternalFilesDir("private/shortcasts");
    }

    @SuppressWarnings("unused")
    public static File GetPrivateShortcastsCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("private/shortcasts/%s", pSubdirectory));
    }

    public static File GetSharedWebCacheDirectory() {
        return GetContext().getExternalFilesDir("web");
    }

    public static File GetSharedWebCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("web/%s", pSubdirectory));
    }

    public static File GetPrivateWebCacheDirectory() {
        return GetContext().getExternalFilesDir("private/web");
    }

    public static File GetPrivateWebCacheDirectory(String pSubdirectory) {
        return GetContext().getExternalFilesDir(String.format("private/web/%s", pSubdirectory));
    }

    public static boolean GetAuthorized() { return mAuthorized; }

    public static void SetAuthorized(boolean pAuthorized) { mAuthorized = pAuthorized; }

    public static boolean GetConfigured() { return mConfigured; }

    public static void SetConfigured(boolean pConfigured) { mConfigured = pConfigured; }

    /**
     * Reads the resource once and caches it, so a later resource change such as a locale switch is
     * not picked up.
     */
    public static String GetAppName() {
        if (mAppName == null) mAppName = GetContext().getResources().getString(R.string.app_name);
        return mAppName;
    }

    public static String GetAppVersion() {
        if (mAppVersion == null) mAppVersion = GetContext().getResources().getString(R.string.app_version);
        return mAppVersion;
    }

    /**
     * Falls back to app_version when app_version_full is empty, and caches whichever value was
     * chosen.
     */
    public static String GetFullAppVersion() {
        if (mFullAppVersion == null) {
            mFullAppVersion = GetContext().getResources().getString(R.string.app_version_full);
            if (TextUtils.isEmpty(mFullAppVersion)) mFullAppVersion = GetAppVersion();
        }
        return mFullAppVersion;
    }

    public static String GetAppAPIKey() { return GetContext().getResources().getString(R.string.app_api_key); }

    /**
     * Forces the next GetAdvertisingId call to start a fresh lookup.
     */
    public static void ClearAdvertisingId() { mAppAdvertisingId = null; }

    /**
     * Does not block. With no cached value, it starts a background lookup and returns null at
     * once; only a later call, after onPostExecute has stored the result on the main thread, gets
     * the id. Callers therefore see null while pending, an empty string when unavailable, or the
     * id. Each call made before the first lookup finishes starts another lookup.
     */
    public static String GetAdvertisingId() {
        String result = mAppAdvertisingId;
        if (result != null) return result;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // getAdvertisingIdInfo blocks and must not run on the main thread, which is
                    // why it sits in doInBackground.
                    AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(Preferences.GetContext());
                    if (!advertisingIdInfo.isLimitAdTrackingEnabled()) return advertisingIdInfo.getId();
                } catch (Exception ignored) { }
                return "";
            }
            @Override
            protected void onPostExecute(String advertisingId) {
                super.onPostExecute(advertisingId);
                mAppAdvertisingId = advertisingId;
            }
        }.execute(null, null, null);
        return null;
    }

    /**
     * Resolves in order: memory cache, stored preference, ANDROID_ID from Settings.Secure, then a
     * random UUID. A newly chosen id is persisted, which also broadcasts DEVICE_ID_PREFERENCE, so
     * it survives restarts until the preferences are cleared.
     */
    @SuppressLint("HardwareIds")
    public static String GetDeviceId() {
        String result = mDeviceId;
        if (result != null) return result;
        if (TextUtils.isEmpty(mDeviceId = GetSharedPreference(DEVICE_ID_PREFERENCE, null))) {
            mDeviceId = Settings.Secure.getString(GetContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(mDeviceId)) mDeviceId = UUID.randomUUID().toString();
            SetDeviceId(mDeviceId);
        }
        return mDeviceId;
    }

    @SuppressWarnings("SameParameterValue")
    private static void SetDeviceId(String pDeviceId) {
        SetSharedPreference(DEVICE_ID_PREFERENCE, pDeviceId);
    }

    /**
     * Caches like the device id but generates only a random UUID; the id lasts across restarts
     * until ClearSessionId or ClearAllSharedPreferences removes the stored value.
     */
    public static String GetSessionId() {
        String result = mSessionId;
        if (result != null) return result;
        if (TextUtils.isEmpty(mSessionId = GetSharedPreference(SESSION_ID_PREFERENCE, null))) SetSessionId(mSessionId = UUID.randomUUID().toString());
        return mSessionId;
    }

    /**
     * Removes the stored id, broadcasting a null value, and the cached one, so the next
     * GetSessionId creates a new UUID.
     */
    @SuppressWarnings("unused")
    public static void ClearSessionId() {
        SetSessionId(null);
        mSessionId = null;
    }

    @SuppressWarnings("SameParameterValue")
    private static void SetSessionId(String pSessionId) {
        SetSharedPreference(SESSION_ID_PREFERENCE, pSessionId);
    }

    public static String GetOSVersion() { return Build.VERSION.RELEASE; }

    public static String GetHardwareBrand() { return Build.MANUFACTURER; }

    public static String GetHardwareDevice() { return Build.DEVICE; }

    public static String GetHardwareModel() { return Build.MODEL; }

    /**
     * Joins language and country with a hyphen and lowercases the result; for example, en and US
     * give en-us, and a locale without a country gives en-. The Locale getters return empty
     * strings rather than null, so the result is never null.
     */
    public static String GetLocale() {
        String languageFormat = Locale.getDefault().getLanguage();
        String countryFormat = Locale.getDefault().getCountry();
        String result = "";
        if (languageFormat != null && countryFormat != null) result = String.format("%s-%s", languageFormat, countryFormat).toLowerCase();
        return result;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static String GetCarrier() {
        // getNetworkOperatorName may return an empty string, for example when the device is not
        // registered on a network.
        return ((TelephonyManager) GetContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    /**
     * Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES, so an
     * undefined night mode counts as not dark.
     */
    public static boolean DarkModeEnabled() {
        return (GetContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static IImageDownloader GetSharedImageManager() {
        return GetImageManager(false);
    }

    public static IImageDownloader GetPrivateImageManager() {
        return GetImageManager(true);
    }

    /**
     * Creates the downloader once and afterwards only switches its cache choice, so every caller
     * shares one object and whichever call came last decides which cache it uses.
     */
    private static IImageDownloader GetImageManager(boolean pUsePrivateCache) {
        if (mImageManager == null) mImageManager = new ImageDownloader();
        mImageManager.usePrivateCache(pUsePrivateCache);
        return mImageManager;
    }

}
