/*
 * Polls for topic changes by loading a URL into a WebView and turning the clip-api: URLs that the
 * page navigates to into callback events. The constructor creates and configures the WebView on
 * the UI thread and leaves it on about:blank. pollGenres then builds the poll URL and loads it,
 * also on the UI thread. BaseWebViewClient intercepts each clip-api: navigation, and loadCustomURL
 * picks the command. One customUrl method per command decodes the query parameters into a
 * TopicUpdate or TopicReset and hands it to the ITopicPollingCallback. mWebView and mInitialURL
 * are touched only from UI-thread runnables and WebView callbacks.
 */
package com.miravo.clip.utility.remote.unsolicited;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miravo.clip.utility.Network;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicReset;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import java.net.URLEncoder;
import java.util.Map;

public class TopicPolling {

    private static final String BLANK_URL = "about:blank";
    /**
     * isCustomURL matches this prefix after trimming and lower-casing; the command names below are
     * compared with what Network.ParseURLCommand returns.
     */
    private static final String CUSTOM_URL = "clip-api:";
    private static final String CUSTOM_URL_TOPIC_PRESET = "topic-preset";
    private static final String CUSTOM_URL_TOPIC_RESET = "topic-reset";
    private static final String CUSTOM_URL_TOPIC_SOFT_RESET = "topic-soft-reset";
    private static final String CUSTOM_URL_TOPIC_UNSET = "topic-unset";
    private static final String CUSTOM_URL_TOPIC_UPDATED = "topic-updated";
    /**
     * The three %s slots take, in order, the URL-encoded topics list, the seconds-to-next-poll
     * value and the device id, as filled by initializePollGenresURL.
     */
    private static final String GENRES_URL = "https://cms.poller.example/mobile/stream/poll?station_code=DEMO-FM&topics=%s&seconds_to_next_poll=%s&device_id=%s";

    private TopicPolling() { }

    private Activity mContext = null;
    private WebView mWebView = null;
    private ITopicPollingCallback mTopicPollingCallback = null;
    /**
     * Last URL passed to loadURL, or null while about:blank is shown; loadURL compares against it
     * to skip reloading an unchanged poll URL.
     */
    private String mInitialURL = null;

    /**
     * The callback may be null, in which case events are decoded but dropped. initialize only runs
     * or queues the WebView setup, so the view may not exist yet when the constructor returns.
     */
    public TopicPolling(Activity context, ITopicPollingCallback callback) {
        mContext = context;
        mTopicPollingCallback = callback;
        initialize();
    }

    /**
     * WebView is created and used on the UI thread; runOnUiThread runs the setup at once when
     * already on that thread and otherwise posts it to that thread's queue.
     */
    private void initialize() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView = new WebView(mContext);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                // The app cache is limited to 1024 * 1024 * 8 = 8,388,608 bytes and kept in the
                // shared web cache directory from Preferences.
                mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
                mWebView.getSettings().setAppCachePath(Preferences.GetSharedWebCacheDirectory().getAbsolutePath());
                mWebView.getSettings().setAppCacheEnabled(true);
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                mWebView.getSettings().setDomStorageEnabled(true);
                mWebView.setWebViewClient(new BaseWebViewClient());
                // Starts on about:blank with mInitialURL null, so the first pollGenres call with
                // non-empty genres always loads.
                loadURL(null);
            }
        });
    }

    /**
     * Lower-cases with the default locale and trims first, so "  CLIP-API:topic-reset" also counts
     * as custom.
     */
    @SuppressLint("DefaultLocale")
    private boolean isCustomURL(String url) {
        return url.toLowerCase().trim().startsWith(TopicPolling.CUSTOM_URL);
    }

    /**
     * Equal non-null URLs are skipped, so pollGenres("rock") twice loads once. A null URL always
     * goes through: it loads about:blank and clears mInitialURL, so a later poll of the same
     * genres loads again. Any exception ends the method without a report, and mInitialURL keeps
     * its old value if the exception comes before the assignment.
     */
    private void loadURL(String url) {
        try {
            if (mInitialURL != null && url != null) {
                if (mInitialURL.equals(url)) {
                    return;
                }
            }
            mWebView.stopLoading();
            mWebView.clearHistory();
            mInitialURL = url;
            if (mInitialURL != null) {
                mWebView.loadUrl(mInitialURL);
            } else {
                mWebView.loadUrl(TopicPolling.BLANK_URL);
            }
        } catch (Exception ex) {}
    }

    /**
     * Returns null for null or empty genres, which loadURL turns into about:blank. Example:
     * "rock,jazz" encodes to "rock%2Cjazz" for topics, seconds_to_next_poll is the constant "0",
     * and device_id is the encoded Preferences.GetDeviceId(). Any exception while encoding also
     * gives null.
     */
    private String initializePollGenresURL(String genres) {
        if (genres == null || genres.isEmpty()) return null;
        try {
            return String.format(TopicPolling.GENRES_URL,
                    URLEncoder.encode(genres, "UTF-8"),
                    URLEncoder.encode("0", "UTF-8"),
                    URLEncoder.encode(Preferences.GetDeviceId(), "UTF-8")
                    );
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Can be called from any thread, since the load runs through runOnUiThread; the runnable
     * captures genres, which is effectively final.
     */
    public void pollGenres(String genres) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadURL(initializePollGenresURL(genres));
            }
        });
    }

    /**
     * Each of the five forwarders passes the decoded topic on only when a callback was given; with
     * a null callback the event is dropped.
     */
    private void onTopicPreset(TopicUpdate topicUpdate) {
        if (mTopicPollingCallback != null) {
            mTopicPollingCallback.onTopicPreset(topicUpdate);
        }
    }

    private void onTopicReset(TopicReset topicReset) {
        if (mTopicPollingCallback != null) {
            mTopicPollingCallback.onTopicReset(topicReset);
        }
    }

    private void onTopicSoftReset(TopicReset topicReset) {
        if (mTopicPollingCallback != null) {
            mTopicPollingCallback.onTopicSoftReset(topicReset);
        }
    }

    private void onTopicUnset(TopicReset topicReset) {
        if (mTopicPollingCallback != null) {
            mTopicPollingCallback.onTopicUnset(topicReset);
        }
    }

    private void onTopicUpdated(TopicUpdate topicUpdate) {
        if (mTopicPollingCallback != null) {
            mTopicPollingCallback.onTopicUpdated(topicUpdate);
        }
    }

    /**
     * Dispatches on the command name from Network.ParseURLCommand; a null or unrecognised command
     * dispatches nothing. Every path returns false.
     */
    @SuppressLint("DefaultLocale")
    private boolean loadCustomURL(String url) {
        String command = Network.ParseURLCommand(url);
        if (command == null) return false;
        switch (command) {
            case TopicPolling.CUSTOM_URL_TOPIC_PRESET:
                customUrlTopicPreset(url);
                return false;
            case TopicPolling.CUSTOM_URL_TOPIC_RESET:
                customUrlTopicReset(url);
                return false;
            case TopicPolling.CUSTOM_URL_TOPIC_SOFT_RESET:
                customUrlTopicSoftReset(url);
                return false;
            case TopicPolling.CUSTOM_URL_TOPIC_UNSET:
                customUrlTopicUnset(url);
                return false;
            case TopicPolling.CUSTOM_URL_TOPIC_UPDATED:
                customUrlTopicUpdated(url);
                return false;
        }
        return false;
    }

    /**
     * Each query key fills the TopicUpdate argument of the same meaning, with code as the station
     * code. commercial_free goes through Boolean.valueOf, so only a case-insensitive "true" yields
     * true: "TRUE" gives true, while "1" or a null value gives false. Native times and audio are
     * null, and end_time_was_trimmed and downloaded are false.
     */
    private void customUrlTopicPreset(String url) {
        Map<String, String> parameters = Network.ParseAndDecodeURLArguments(url);
        TopicUpdate topicDetails = new TopicUpdate(
                parameters.get("domain"),
                parameters.get("level"),
                parameters.get("code"),
                Boolean.valueOf(parameters.get("commercial_free")),
                null,
                parameters.get("start_time"),
                null,
                parameters.get("end_time"),
                false,
                parameters.get("key"),
                parameters.get("value"),
                parameters.get("audio_id"),
                null,
                false,
                parameters.get("playlist_id"));
        onTopicPreset(topicDetails);
    }

    /**
     * Reset, soft reset and unset build the same TopicReset from the same keys, with
     * end_time_was_trimmed false; they differ only in which callback receives it.
     */
    private void customUrlTopicReset(String url) {
        Map<String, String> parameters = Network.ParseAndDecodeURLArguments(url);
        TopicReset topicReset = new TopicReset(
                parameters.get("code"),
                parameters.get("start_time"),
                parameters.get("end_time"),
                false,
                parameters.get("key"),
                parameters.get("value"),
                parameters.get("audio_id"),
                parameters.get("playlist_id"));
        onTopicReset(topicReset);
    }

    private void customUrlTopicSoftReset(String url) {
        Map<String, String> parameters = Network.ParseAndDecodeURLArguments(url);
        TopicReset topicReset = new TopicReset(
                parameters.get("code"),
                parameters.get("start_time"),
                parameters.get("end_time"),
                false,
                parameters.get("key"),
                parameters.get("value"),
                parameters.get("audio_id"),
                parameters.get("playlist_id"));
        onTopicSoftReset(topicReset);
    }

    private void customUrlTopicUnset(String url) {
        Map<String, String> parameters = Network.ParseAndDecodeURLArguments(url);
        TopicReset topicReset = new TopicReset(
                parameters.get("code"),
                parameters.get("start_time"),
                parameters.get("end_time"),
                false,
                parameters.get("key"),
                parameters.get("value"),
                parameters.get("audio_id"),
                parameters.get("playlist_id"));
        onTopicUnset(topicReset);
    }

    /**
     * Decodes exactly as customUrlTopicPreset does and differs only in reporting through
     * onTopicUpdated.
     */
    private void customUrlTopicUpdated(String url) {
        Map<String, String> parameters = Network.ParseAndDecodeURLArguments(url);
        TopicUpdate topicDetails = new TopicUpdate(
                parameters.get("domain"),
                parameters.get("level"),
                parameters.get("code"),
                Boolean.valueOf(parameters.get("commercial_free")),
                null,
                parameters.get("start_time"),
                null,
                parameters.get("end_time"),
                false,
                parameters.get("key"),
                parameters.get("value"),
                parameters.get("audio_id"),
                null,
                false,
                parameters.get("playlist_id"));
        onTopicUpdated(topicDetails);
    }

    /**
     * Only shouldOverrideUrlLoading changes behaviour; the other overrides pass straight to
     * WebViewClient, so SSL errors, for example, keep its default handling.
     */
    private class BaseWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only clip-api: URLs are decoded, and never loaded; every other URL loads normally.
            if (isCustomURL(url)) {
                // The decoded event is delivered synchronously here, on the UI thread, before the
                // WebView is told the navigation is handled.
                loadCustomURL(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
