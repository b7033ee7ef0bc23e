/*
 * Static entry points that each start one remote request by creating a fresh model adapter around
 * the caller's callback. Results arrive later through that callback rather than as return values,
 * and no state is kept between calls.
 */
package com.miravo.clip.audio;

import com.miravo.clip.utility.remote.model.adapter.AudioIdsModelAdapter;
import com.miravo.clip.utility.remote.model.adapter.AudioModelAdapter;
import com.miravo.clip.utility.remote.model.adapter.AudioPreloadsModelAdapter;
import com.miravo.clip.utility.remote.model.adapter.IAudioIdsModelCallback;
import com.miravo.clip.utility.remote.model.adapter.IAudioModelCallback;
import com.miravo.clip.utility.remote.model.adapter.IAudioPreloadsModelCallback;
import com.miravo.clip.utility.remote.unsolicited.topics.TopicUpdate;

class AudioUtil
{
    static void GetAudioPreloads(String feedCode, IAudioPreloadsModelCallback callback)
    {
        new AudioPreloadsModelAdapter(callback).get(feedCode);
    }

    static void GetAudioPreloads(String feedCode, String genre, IAudioPreloadsModelCallback callback)
    {
        new AudioPreloadsModelAdapter(callback).get(feedCode, genre);
    }

    static void GetAllAudioPreloads(String feedCode, IAudioIdsModelCallback callback)
    {
        // Results come through IAudioIdsModelCallback rather than the preloads callback, even
        // though the name matches GetAudioPreloads.
        new AudioIdsModelAdapter(callback).getAllAudioIds(feedCode);
    }

    static void GetAllAudioPreloads(String feedCode, String genre, IAudioIdsModelCallback callback)
    {
        new AudioIdsModelAdapter(callback).getAllAudioIds(feedCode, genre);
    }

    static void GetAudio(String song, String artist, IAudioModelCallback callback)
    {
        // Song and artist go to the adapter with true. The TopicUpdate overload passes false and
        // puts the station code and audio id in the same slots.
        new AudioModelAdapter(callback).get(true, song, artist);
    }

    static void GetAudio(TopicUpdate update, IAudioModelCallback callback)
    {
        new AudioModelAdapter(callback).get(false, update.mStationCode, update.mAudioId);
    }

    public enum AudioFormat
    {
        AAC, MP3, M4A, WMA, WAV, FLAC;

        public String getFormat()
        {
            // Returns the constant name in lower case, so M4A gives m4a.
            return name().toLowerCase();
        }
    }


}
