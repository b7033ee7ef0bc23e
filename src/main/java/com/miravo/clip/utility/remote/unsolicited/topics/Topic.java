/*
 * Holds the fields shared by every topic event and converts them to and from org.json objects;
 * TopicReset adds nothing, while TopicUpdate extends both the fields and the JSON form.
 */
package com.miravo.clip.utility.remote.unsolicited.topics;

import org.json.JSONObject;

public class Topic {
    public String mStationCode;
    public String mStartTime;
    public String mEndTime;
    public boolean mEndTimeWasTrimmed;
    public String mKey;
    public String mValue;
    public String mAudioId;
    public String mPlaylistId;
    Topic(
            String stationCode,
            String startTime,
            String endTime,
            boolean endTimeWasTrimmed,
            String key,
            String value,
            String audioId,
            String playlistId) {
        mStationCode = stationCode;
        mStartTime = startTime;
        mEndTime = endTime;
        mEndTimeWasTrimmed = endTimeWasTrimmed;
        mKey = key;
        mValue = value;
        mAudioId = audioId;
        mPlaylistId = playlistId;
    }
    /**
     * Reads in field order and stops at the first missing required key, because getString and
     * getBoolean throw and the catch ends the constructor; later fields keep null or false. Only
     * start_time and end_time may be absent.
     */
    Topic(JSONObject json) {
        try {
            mStationCode = json.getString("station_code");
            mStartTime = json.has("start_time") ? json.getString("start_time") : null;
            mEndTime = json.has("end_time") ? json.getString("end_time") : null;
            mEndTimeWasTrimmed = json.getBoolean("end_time_was_trimmed");
            mKey = json.getString("key");
            mValue = json.getString("value");
            mAudioId = json.getString("audio_id");
            mPlaylistId = json.getString("playlist_id");
        } catch (Exception ex) {}
    }
    /**
     * org.json's put with a null value removes the key, so null fields are left out; the JSON
     * constructor reading this result back then stops at the first such required field.
     */
    JSONObject toJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("station_code", mStationCode);
            json.put("start_time", mStartTime);
            json.put("end_time", mEndTime);
            json.put("end_time_was_trimmed", mEndTimeWasTrimmed);
            json.put("key", mKey);
            json.put("value", mValue);
            json.put("audio_id", mAudioId);
            json.put("playlist_id", mPlaylistId);
        } catch (Exception ex) {}
        return json;
    }
}
