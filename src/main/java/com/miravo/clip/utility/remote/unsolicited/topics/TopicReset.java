/*
 * A topic event for reset, soft reset and unset; it holds exactly the Topic fields and has no JSON
 * constructor of its own.
 */
package com.miravo.clip.utility.remote.unsolicited.topics;

public class TopicReset extends Topic {
    public TopicReset(
            String stationCode,
            String startTime,
            String endTime,
            boolean endTimeWasTrimmed,
            String key,
            String value,
            String audioId,
            String playlistId) {
        super(stationCode, startTime, endTime, endTimeWasTrimmed, key, value, audioId, playlistId);
    }
}
