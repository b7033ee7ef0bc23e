/*
 * Holds the settings for one audio stream: its feed, source and URLs, playback options and
 * behaviour flags. The constructors fill different subsets and leave the rest at Java defaults.
 * toJSON and the JSONObject constructor convert the same fields to and from JSON with matching
 * keys, so a stream can travel as a string and be rebuilt.
 */
package com.miravo.clip.audio;

import org.json.JSONObject;

public class AudioStream
{
    String stationImageUrl;
    String feedCode;
    String source;
    String origionalUrl;
    /**
     * Starts equal to origionalUrl in the constructors; only the JSON constructor sets it
     * separately.
     */
    String resolvedUrl;
    /**
     * rangeFrom and rangeThrough are set only by the JSON constructor; the other constructors
     * leave them at 0.
     */
    int rangeFrom;
    int rangeThrough;
    public float playbackSpeed;
    public long seekTo;
    public boolean seekToSilently;
    boolean trimCache;
    boolean talk;
    boolean log;
    boolean classify;
    boolean skipCommercials;
    public boolean skipFade;
    public boolean pause;

    /**
     * Builds the base fields through the four-argument constructor first, then overrides the
     * station image and sets talk and log.
     */
    public AudioStream(String feedCode, String source, String origionalUrl, String stationImageUrl, boolean talk, boolean log, boolean skipCommercials)
    {
        this(feedCode, source, origionalUrl, skipCommercials);
        this.stationImageUrl = stationImageUrl;
        this.talk = talk;
        this.log = log;
    }

    public AudioStream(String feedCode, String source, String origionalUrl, boolean skipCommercials)
    {
        this.feedCode = feedCode;
        this.source = source;
        this.origionalUrl = origionalUrl;
        this.resolvedUrl = origionalUrl;
        this.stationImageUrl = "";
        this.skipCommercials = skipCommercials;
    }

    AudioStream(String feedCode, String source, String origionalUrl, boolean skipCommercials, boolean classify)
    {
        this(feedCode, source, origionalUrl, skipCommercials);
        this.classify = classify;
    }

    /**
     * Reads keys in a fixed order. A missing or mistyped key throws and the exception is
     * swallowed, so fields read before it keep their values and the rest stay at defaults.
     */
    AudioStream(JSONObject json)
    {
        try
        {
            this.feedCode = json.getString("feed_code");
            this.source = json.getString("source");
            this.origionalUrl = json.getString("origional_url");
            this.resolvedUrl = json.getString("resolved_url");
            this.stationImageUrl = json.getString("station_image_url");
            this.rangeFrom = json.getInt("range_from");
            this.rangeThrough = json.getInt("range_through");
            // Speed is stored as a string in JSON: toJSON writes String.valueOf(1.5f) as "1.5",
            // and parsing it here restores 1.5f.
            this.playbackSpeed = Float.parseFloat(json.getString("playback_speed"));
            this.seekTo = json.getLong("seek_to");
            this.seekToSilently = json.getBoolean("seek_to_silently");
            this.skipCommercials = json.getBoolean("skip_commercials");
            this.skipFade = json.getBoolean("skip_fade");
            this.pause = json.getBoolean("pause");
            this.trimCache = json.getBoolean("trim_cache");
            this.classify = json.getBoolean("classify");
            this.talk = json.getBoolean("talk");
            this.log = json.getBoolean("log");
        }

        catch (Exception e)
        {

        }
    }

    /**
     * Every key written here is read back by the JSON constructor, so renaming a key in one place
     * but not the other breaks the round trip.
     */
    JSONObject toJSON()
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("feed_code", this.feedCode);
            json.put("source", this.source);
            json.put("origional_url", this.origionalUrl);
            json.put("resolved_url", this.resolvedUrl);
            json.put("station_image_url", this.stationImageUrl);
            json.put("range_from", this.rangeFrom);
            json.put("range_through", this.rangeThrough);
            json.put("playback_speed", String.valueOf(this.playbackSpeed));
            json.put("seek_to", this.seekTo);
            json.put("seek_to_silently", this.seekToSilently);
            json.put("skip_commercials", this.skipCommercials);
            json.put("skip_fade", this.skipFade);
            json.put("pause", this.pause);
            json.put("trim_cache", this.trimCache);
            json.put("classify", this.classify);
            json.put("talk", this.talk);
            json.put("log", this.log);
        }

        catch (Exception ignored)
        {

        }

        return json;
    }

    public String toJSONString()
    {
        return this.toJSON().toString();
    }
}
