/*
 * Plays a bundled audio resource through AudioPlayerService and returns an estimate, in
 * milliseconds, of how long playback will take. playFile turns the name into a resource id and
 * sends an ACTION_PLAY intent carrying an AudioStream as JSON. It then asks getDuration for the
 * clip length, read with MediaMetadataRetriever, and adds fade allowances. Starting the service
 * and measuring are independent: a failed start is ignored and the duration is still returned.
 */
package com.miravo.clip.audio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;

import java.util.Locale;

public class AudioBumper
{
    //--------------------------------------------------------------------------
    // Private Constants
    //--------------------------------------------------------------------------
    private static final String BUMPER = "Bumper";

    //--------------------------------------------------------------------------
    // Public Constants
    //--------------------------------------------------------------------------
    public static final String TBB_01 = "tbb_01";
    public static final String TBI_01 = "tbi_01";
    public static final String TBI_02 = "tbi_02";
    public static final String TBO_01 = "tbo_01";

    //--------------------------------------------------------------------------
    public static long playFile(Activity activity, String file, boolean skipFade)
    {
        General.Log.d(file);

        // The Activity is used only to look up and open the resource; the service is started from
        // the context held by Preferences.
        int resourceId = Preferences.GetResourceId(activity, file);

        try
        {
            //------------------------------------------------------------------
            // For more information see the {@link AudioStream} model and
            // the {@link AudioPlayerService} service.
            //------------------------------------------------------------------
            //
            String uri = String.format(Locale.ENGLISH, "res:%d", resourceId);
            Intent intent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
            intent.setAction(AudioPlayerService.ACTION_PLAY);
            // The stream carries the same label in its first two values and a res: URI built from
            // the resource id, with Locale.ENGLISH keeping the digits ASCII; for example, id 42
            // gives res:42.
            AudioStream audioStream = new AudioStream(BUMPER, BUMPER, uri, false);
            // skipFade is set before the stream is serialized, so the service receives it.
            audioStream.skipFade = skipFade;
            intent.putExtra(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString());
            // Any exception from building the stream or starting the service is swallowed, and the
            // duration is still computed.
            Preferences.GetContext().startService(intent);
        }
        catch (Exception ignore)
        {
            //------------------------------------------------------------------
            // Do nothing.
            //------------------------------------------------------------------
        }

        //---------------------------------------------------------------------
        // (1250 [in + out] = Default minimum fade and fade-out duration.)
        //---------------------------------------------------------------------
        return getDuration(activity, resourceId) + (skipFade ? 0 : 1250);
    }

    //--------------------------------------------------------------------------
    private static long getDuration(Activity activity, int id)
    {
        // Returns the clip length plus 500 ms, or 0 when no descriptor is found. playFile then
        // adds 1250 unless skipFade is set, so a 3000 ms clip is reported as 4750 ms, or 3500 ms
        // with skipFade, and a missing resource as 1250 or 0.
        AssetFileDescriptor descriptor = Preferences.GetResourceFileDescriptor(activity, id);
        if (descriptor == null)
        {
            return 0;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Reads only the descriptor's offset and length, since the resource may be a region
            // inside a larger file. If no duration is available, Long.parseLong throws
            // NumberFormatException, which propagates out of playFile after the play intent was
            // already sent.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());

            //-----------------------------------------------------------------
            // (500 = Default fade duration.)
            //-----------------------------------------------------------------
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) + 500;
        }
        finally
        {
            try
            {
                // Runs whether or not the duration was read.
                retriever.release();
                descriptor.close();
            }
            catch (Exception ignore)
            {
            }
        }
    }
}
