/*
 * Turns ExoPlayer stream metadata into a flat string map of artist, song and extra key/value
 * pairs. Parse walks every entry of a Metadata object and reads ICY stream titles, ID3 text frames
 * and ID3 URL frames into one ArrayMap. The getters then read that map by key. A later entry
 * overwrites an earlier one with the same key.
 */
package com.miravo.clip.audio;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.metadata.id3.UrlLinkFrame;

public class AudioMetadata
{
    /**
     * These keys are shared by the ICY and ID3 branches of Parse, so either source fills the same
     * getters.
     */
    private static final String ARTIST = "artist";
    private static final String SONG = "song";
    private static final String SONG_SPOT = "song_spot";

    private ArrayMap<String, String> map;

    private AudioMetadata(ArrayMap<String, String> map)
    {
        this.map = map;
    }

    /**
     * Returns the live map rather than a copy, so extra keys from ICY tails and URL frames are
     * visible here, and changes made by the caller change this object.
     */
    ArrayMap get()
    {
        return this.map;
    }

    private String get(String key)
    {
        return this.map.get(key);
    }

    String getArtist()
    {
        return this.get(ARTIST);
    }

    String getSong()
    {
        return this.get(SONG);
    }

    String getSongSpot()
    {
        return this.get(SONG_SPOT);
    }

    int size()
    {
        return this.map.size();
    }

    /**
     * Never throws: any exception ends the loop and the map built so far is still returned. A
     * size() of 0 therefore means nothing usable was found, including when metadata itself is
     * null.
     */
    static AudioMetadata Parse(Metadata metadata)
    {
        ArrayMap<String, String> map = new ArrayMap<>();
        String[] fields, values, parsed;
        try
        {
            for (int i = 0; i < metadata.length(); i++)
            {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof IcyInfo)
                {
                    IcyInfo info = (IcyInfo) entry;
                    // An ICY title is used only when it splits into exactly two parts on " - ":
                    // "Band - Track" gives artist Band and song Track, while "A - B - C" gives
                    // three parts and stores nothing.
                    if (info.title != null && info.title.contains(" - "))
                    {
                        fields = info.title.split(" - ");
                        if (fields.length == 2)
                        {
                            map.put(ARTIST, fields[0].trim());
                            if (fields[1].contains("text="))
                            {
                                // Splits a tail like text="Song" key="v" into pieces, dropping
                                // each closing quote. The value starts two characters after '='
                                // to skip the opening quote.
                                values = fields[1].split("\" |\"$");
                                // For a tail text="Hello" url="x" the pieces are text="Hello and
                                // url="x. The first becomes song Hello, and the second becomes key
                                // url with value x.
                                for (String value : values)
                                {
                                    if (value.contains("text="))
                                        map.put(SONG, value.substring(value.indexOf("=") + 2).trim());
                                    else
                                        map.put(value.substring(0, value.indexOf("=")), value.substring(value.indexOf("=") + 2).trim());
                                }
                            }

                            else
                                map.put(SONG, fields[1].trim());
                        }
                    }
                }
                else if (entry instanceof TextInformationFrame)
                {
                    TextInformationFrame frame = (TextInformationFrame) entry;
                    // TIT2 and TPE1 are the ID3 title and lead-performer frames. Empty values are
                    // skipped so they can't replace a song or artist that is already set.
                    if (frame.id.equals("TIT2") && !TextUtils.isEmpty(frame.value))
                        map.put(SONG, frame.value.trim());
                    else if (frame.id.equals("TPE1") && !TextUtils.isEmpty(frame.value))
                        map.put(ARTIST, frame.value.trim());
                }

                else if (entry instanceof UrlLinkFrame)
                {
                    UrlLinkFrame frame = (UrlLinkFrame) entry;
                    if (frame.url != null)
                    {
                        // The URL text is split like the ICY tail, with each piece read as
                        // key="value. A piece with no '=' throws and ends parsing of the remaining
                        // entries.
                        parsed = frame.url.split("\" |\"$");
                        for (String p : parsed)
                            map.put(p.substring(0, p.indexOf("=")), p.substring(p.indexOf("=") + 2).trim());
                    }
                }
            }
        }
        catch (Exception ignored)
        {

        }

        return new AudioMetadata(map);
    }

    @NonNull
    @Override
    public String toString()
    {
        return this.map.toString();
    }
}
