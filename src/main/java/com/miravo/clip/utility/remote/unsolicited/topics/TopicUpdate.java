/*
 * A topic event for preset and updated commands that adds native times, domain, level, a
 * commercial-free flag, an audio JSON object and a downloaded flag to the Topic fields. It can be
 * built from those values, from JSON, or by copying any Topic through clone. toJSON writes the
 * base and added keys into one object.
 */
package com.miravo.clip.utility.remote.unsolicited.topics;

import org.json.JSONObject;

public class TopicUpdate extends Topic {

    public String mNativeStartTime;
    public String mNativeEndTime;
    public String mDomain;
    public String mLevel;
    public boolean mCommercialFree;
    public JSONObject mAudio;
    public boolean mDownloaded;

    /**
     * Argument order differs from Topic: domain and level come first, the station code third, and
     * each native time sits just before its matching start or end time.
     */
    public TopicUpdate(
            String domain,
            String level,
            String stationCode,
            boolean commercialFree,
            String nativeStartTime,
            String startTime,
            String nativeEndTime,
            String endTime,
            boolean endTimeWasTrimmed,
            String key,
            String value,
            String audioId,
            JSONObject audio,
            boolean downloaded,
            String playlistId) {
        super(stationCode, startTime, endTime, endTimeWasTrimmed, key, value, audioId, playlistId);
        mNativeStartTime = nativeStartTime;
        mNativeEndTime = nativeEndTime;
        mDomain = domain;
        mLevel = level;
        mCommercialFree = commercialFree;
        mAudio = audio;
        mDownloaded = downloaded;
    }
    /**
     * Base fields load first; if any of them fail, the subclass fields are still read. A missing
     * native time, domain, level or audio gives null; any other missing key stops reading there.
     */
    public TopicUpdate(JSONObject json) {
        super(json);
        try {
            mNativeStartTime = json.has("native_start_time") ? json.getString("native_start_time") : null;
            mNativeEndTime = json.has("native_end_time") ? json.getString("native_end_time") : null;
            mDomain = json.has("domain") ? json.getString("domain") : null;
            mLevel = json.has("level") ? json.getString("level") : null;
            mCommercialFree = json.getBoolean("commercial_free");
            // optJSONObject also yields null when audio holds something other than an object, so
            // this line never stops reading.
            mAudio = json.optJSONObject("audio");
            mDownloaded = json.getBoolean("downloaded");
        } catch (Exception ex) {}
    }

    /**
     * Copies any Topic into a new TopicUpdate. For a plain Topic or a TopicReset, domain and level
     * become empty strings rather than null, native times and audio become null, and both flags
     * become false. The audio JSONObject is passed by reference, so the copy shares it with the
     * source.
     */
    public static TopicUpdate clone(Topic topic) {
        return new TopicUpdate(
                topic instanceof TopicUpdate ? ((TopicUpdate)topic).mDomain : "",
                topic instanceof TopicUpdate ? ((TopicUpdate)topic).mLevel : "",
                topic.mStationCode,
                topic instanceof TopicUpdate && ((TopicUpdate)topic).mCommercialFree == true,
                topic instanceof TopicUpdate ? ((TopicUpdate) topic).mNativeStartTime : null,
                topic.mStartTime,
                topic instanceof TopicUpdate ? ((TopicUpdate) topic).mNativeEndTime : null,
                topic.mEndTime,
                topic.mEndTimeWasTrimmed,
                topic.mKey,
                topic.mValue,
                topic.mAudioId,
                topic instanceof TopicUpdate ? ((TopicUpdate) topic).mAudio : null,
                topic instanceof TopicUpdate && ((TopicUpdate) topic).mDownloaded == true,
                topic.mPlaylistId);
    }

    /**
     * Adds to the object from Topic.toJSON; as there, null values are omitted, and the JSON
     * constructor reads those optional keys back as null.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            json.put("native_start_time", mNativeStartTime);
            json.put("native_end_time", mNativeEndTime);
            json.put("domain", mDomain);
            json.put("level", mLevel);
            json.put("commercial_free", mCommercialFree);
            json.put("audio", mAudio);
            json.put("downloaded", mDownloaded);
        } catch (Exception ex) {}
        return json;
    }
}
