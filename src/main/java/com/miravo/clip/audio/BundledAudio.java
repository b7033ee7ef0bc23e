/*
 * Hands out locally bundled songs as TopicUpdate objects for the selected genres. SetGenres must
 * run first: it stores the genre list and loads a filtered copy of the bundled manifest asset into
 * static state. GetNext then draws a random song and removes it, so it is not drawn again until
 * the manifest is empty and reloaded. The song is wrapped with a resource-backed file URL and
 * start and end times.
 */
package com.miravo.clip.audio;

import android.app.Activity;
import android.text.TextUtils;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class BundledAudio
{
    private static List<String> mGenres;
    private static JSONArray mBundledAudioManifest;

    private static JSONArray GetManifest()
    {
        JSONArray manifest = new JSONArray();
        try
        {
            // With no genres the manifest stays empty; only entries whose genre string is in the
            // list are kept.
            if (mGenres != null && mGenres.size() > 0)
            {
                JSONArray array = new JSONArray(General.LoadJSONAsset("BundledAudioManifest.json"));
                for (int x = 0; x < array.length(); x++)
                {
                    JSONObject obj = array.getJSONObject(x);
                    String genre = obj.getString("genre");
                    if (mGenres.contains(genre))
                        manifest.put(obj);
                }
            }
        }

        catch(Exception ignored)
        {

        }

        return manifest;
    }

    static void SetGenres(final String genres)
    {
        try
        {
            if (TextUtils.isEmpty(genres))
            {
                mGenres = null;
                mBundledAudioManifest = null;
            }
            else
            {
                // Genres are not trimmed, so "rock, jazz" yields " jazz", and each piece must
                // match a manifest genre exactly.
                mGenres = new ArrayList<>(Arrays.asList(genres.split(",")));
                mBundledAudioManifest = GetManifest();
            }
        }

        catch(Exception ignored)
        {

        }
    }

    private static TopicUpdate CreateTopicUpdate(String genre, String id, JSONObject audio)
    {
        return new TopicUpdate("Clipstream", "confirmation", "PRELOAD", true, null, null, null, null, false, "genre", genre, id, audio, false, null);
    }

    private static JSONObject GetRandomSong()
    {
        JSONObject song = null;
        try
        {
            // An empty manifest means every song has been drawn, and reloading starts a new cycle.
            // A null manifest means genres were cleared and yields no song.
            if (mBundledAudioManifest != null && mBundledAudioManifest.length() == 0)
                mBundledAudioManifest = GetManifest();
            if (mBundledAudioManifest != null && mBundledAudioManifest.length() > 0)
            {
                int i = General.Random(0, mBundledAudioManifest.length() - 1);
                song = (JSONObject) mBundledAudioManifest.remove(i);
            }
        }

        catch(Exception ignored)
        {

        }

        return song;
    }

    static TopicUpdate GetNext(Activity activity)
    {
        TopicUpdate topicUpdate = null;
        try
        {
            if (mBundledAudioManifest != null)
            {
                JSONObject song = GetRandomSong();
                if (song != null)
                {
                    String genre = song.getString("genre");
                    JSONObject audio = song.getJSONObject("songMetadata");
                    String audioId = audio.getString("audio_id");
                    JSONObject feed = new JSONObject();
                    // The audio id names a resource with an a prefix. For id 17, resource a17 with
                    // resource id 42 gives the URL res:42.
                    int resourceId = Preferences.GetResourceId(activity, String.format("a%s", audioId));
                    feed.put("file_url", String.format(Locale.ENGLISH, "res:%d", resourceId));
                    audio.put("feed", feed);
                    topicUpdate = CreateTopicUpdate(genre, audioId, audio);
                    topicUpdate.mStartTime = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                    // The end time is the start in seconds plus track_length, so a start of 1000
                    // with track_length 180 gives 1180. If this parse throws, the update is still
                    // returned with its start time but no end time.
                    topicUpdate.mEndTime = String.valueOf(Long.parseLong(topicUpdate.mStartTime) + Integer.parseInt(General.GetText(topicUpdate.mAudio, "track_length")));
                }
            }
        }

        catch(Exception ignored)
        {

        }

        return topicUpdate;
    }
}
