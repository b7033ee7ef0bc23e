package com.miravo.clip.utility.remote.unsolicited;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.miravo.clip.utility.remote.unsolicited.topics.TopicReset;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import localserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TopicPollingTest.HostWebView.class)
public class TopicPollingTest {

    /**
     * The host's part: Robolectric's WebView loads no page, so this one fetches an https page and hands each
     * clip-api URL its script opens to the WebViewClient, as a device's WebView does.
     */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * The real WebView, passed as the view argument of shouldOverrideUrlLoading.
         */
        @RealObject private WebView mWebView;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The shadow records the URL first, so getLastLoadedUrl() sees it; URLs that are not
            // https, such as commands passed back here, are only recorded.
            super.loadUrl(url);
            if (!url.startsWith("https:"))
                return;
            try (InputStream in = new URL(url).openStream()) {
                Matcher command = Pattern.compile("clip-api://[^\"']+").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // A device's WebView loads each URL the client does not take.
                while (command.find())
                    if (!getWebViewClient().shouldOverrideUrlLoading(mWebView, command.group()))
                        super.loadUrl(command.group());
            } catch (Exception e) {
                // loadUrl declares no checked exceptions, so a failed fetch is rethrown unchecked
                // and fails the test at this call.
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void thePollPageHandsEachTopicCommandToTheCallback() {
        BackendServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        List<TopicUpdate> updates = new ArrayList<>();
        // Seconds since the epoch, the unit of the updates' start and end times.
        long now = System.currentTimeMillis() / 1000;

        new TopicPolling(activity, new ITopicPollingCallback() {
            @Override public void onTopicPreset(TopicUpdate topicUpdate) { calls.add("preset " + topicUpdate.mAudioId); updates.add(topicUpdate); }
            @Override public void onTopicReset(TopicReset topicReset) { calls.add("reset " + topicReset.mValue); }
            @Override public void onTopicSoftReset(TopicReset topicReset) { calls.add("soft reset " + topicReset.mValue); }
            @Override public void onTopicUnset(TopicReset topicReset) { calls.add("unset " + topicReset.mValue); }
            @Override public void onTopicUpdated(TopicUpdate topicUpdate) { calls.add("updated " + topicUpdate.mAudioId); updates.add(topicUpdate); }
        }).pollGenres("pop,blues");
        // The page is fetched and its commands offered within loadUrl on this thread; idling the
        // main looper then runs whatever was posted to the main thread before the calls are read.
        ShadowLooper.idleMainLooper();

        // KSCI's program (data/stations.json) from now: an ad, talk, its pop song, talk, an ad, talk, a jazz song and talk,
        // then the pop song again; no station plays blues.
        assertEquals(List.of("reset pop", "soft reset pop", "updated 5001", "soft reset pop", "reset pop", "soft reset pop",
                "soft reset pop", "preset 5001", "unset blues"), calls);
        TopicUpdate next = updates.get(0);
        assertEquals("KSCI", next.mStationCode);
        assertEquals("pop", next.mValue);
        // The first update starts about 12 seconds from now, with 5 seconds either way for the
        // test's own run time, and lasts 60 seconds. The preset of the same song starts 171
        // seconds after it.
        assertTrue(Math.abs(Long.parseLong(next.mStartTime) - (now + 12)) <= 5);
        assertEquals(60, Long.parseLong(next.mEndTime) - Long.parseLong(next.mStartTime));
        assertEquals(171, Long.parseLong(updates.get(1).mStartTime) - Long.parseLong(next.mStartTime));
    }

    @Test
    public void theTopicCommandsLeaveThePollPageLoaded() {
        BackendServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TopicPolling polling = new TopicPolling(activity, new ITopicPollingCallback() {
            @Override public void onTopicPreset(TopicUpdate topicUpdate) { }
            @Override public void onTopicReset(TopicReset topicReset) { }
            @Override public void onTopicSoftReset(TopicReset topicReset) { }
            @Override public void onTopicUnset(TopicReset topicReset) { }
            @Override public void onTopicUpdated(TopicUpdate topicUpdate) { }
        });
        polling.pollGenres("pop");
        ShadowLooper.idleMainLooper();

        // TopicPolling keeps its WebView in a private field named mWebView, read here by
        // reflection, so renaming that field breaks this test.
        WebView webView = ReflectionHelpers.getField(polling, "mWebView");
        String loaded = ((ShadowWebView) Shadow.extract(webView)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("https://cms.poller.example/"));
    }
}
