/*
 * Keeps, per feed name, a list of classified audio slices in the order they were appended, and
 * decides from it whether the feed is currently playable. Callers append slices with AppendType
 * and attach metadata with SetAudioMetadata. Lookups use either the shared live list or a reversed
 * copy that shows the newest slice first. IsPlayable gathers recognition ids into an observation
 * sequence capped at mMaxObservations, runs a Viterbi decode on it, and applies thresholds whose
 * defaults are replaced from the PredictiveModelManager forecasters when Initialize runs after a
 * reset. All state is static and shared; the singleton instance exists to receive model update
 * callbacks.
 */
package com.miravo.clip.audio;

import android.text.TextUtils;

import com.miravo.clip.mfcc.IPredictiveModelManagerCallback;
import com.miravo.clip.mfcc.PredictiveModelManager;
import com.miravo.clip.mfcc.TypeClassifier;
import com.miravo.clip.mfcc.Viterbi;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.TextFileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AudioClassificationModel implements IPredictiveModelManagerCallback
{
    //----------------------------------------------------------------------------
    // Public Constants
    //----------------------------------------------------------------------------
    static final int TYPE_SONG = 0;
    /**
     * These values are compared with decoded Viterbi states and recognition ids, and are logged as
     * M, T and A.
     */
    static final int TYPE_TALK = 1;
    static final int TYPE_AD = 2;

    //----------------------------------------------------------------------------
    // Private Constants
    //----------------------------------------------------------------------------
    private static final boolean CLONE = false;
    /**
     * Named booleans for GetTypeList's reference and reverse arguments.
     */
    private static final boolean REFERENCE = true;
    private static final boolean FORWARD = false;
    private static final boolean REVERSE = true;
    /**
     * Created when the class loads, so the constructor registers it with PredictiveModelManager
     * the first time this class is used.
     */
    private static final AudioClassificationModel Instance = new AudioClassificationModel();

    //----------------------------------------------------------------------------
    // Private static Members
    //----------------------------------------------------------------------------
    private static boolean mInitialized = false;
    /**
     * The defaults below stand until Initialize reads the forecasters. Percentages are fractions
     * of the inspected window, and segment values bound how many decoded states are inspected.
     */
    private static float mMinimumNonPlayableMusicPercentage = 0.6f;
    private static float mMinimumNonPlayableNTSPercentage = 0.8f;
    /**
     * Caps GetObservations; Initialize only ever raises it, to at least each segment value read,
     * so the window is never shorter than any segment length checked.
     */
    private static int mMaxObservations = 50;
    private static int mMinimumPlayableMusicSegmentSeconds = 30;
    private static int mMinimumPlayableNTSSegmentSeconds = 20;
    private static int mMinimumNonPlayableMusicSegmentSeconds = 10;
    private static int mMinimumNonPlayableNTSSegmentSeconds = 40;
    /**
     * Maps a feed name to its live slice list. The map and each list are synchronized wrappers,
     * and compound steps take the lock explicitly.
     */
    private static Map<String, List<AudioClassificationType>> Types = Collections.synchronizedMap(new HashMap<String, List<AudioClassificationType>>());

    //----------------------------------------------------------------------------
    public AudioClassificationModel()
    {
        // Every instance registers itself, and because the flag is static, any one update resets
        // initialization for all.
        PredictiveModelManager.GetInstance().addListener(this);
    }

    //----------------------------------------------------------------------------
    static AudioClassificationModel GetInstance()
    {
        return Instance;
    }

    //----------------------------------------------------------------------------
    static void AppendType(String feed, int time, float[] sample, float[][] value1, float[][] value2, float[][] value3, TextFileLogger logger)
    {
        // Appends to the live list. GetMinimum and GetMaximum read the first and last entries, so
        // they give the smallest and largest slice only while callers append in increasing time.
        List<AudioClassificationType> types = GetTypeList(feed);
        types.add(new AudioClassificationType(time, sample, value1, value2, value3, logger));
    }

    //----------------------------------------------------------------------------
    static void ClearSample(String feed, int time)
    {
        List<AudioClassificationType> types = GetTypeList(feed);
        // Held while iterating, as slices are appended from another thread.
        synchronized (types)
        {
            for (AudioClassificationType type : types)
            {
                if (type.slice == time)
                {
                    // Only the first match, oldest first, loses its sample; its classification and
                    // metadata stay.
                    type.sample = null;
                    break;
                }
            }
        }
    }

    //----------------------------------------------------------------------------
    static float[] GetSample(String feed, int time)
    {
        // Searches newest first, so with duplicate slices the latest entry's sample wins. Returns
        // null when nothing matches or the sample was cleared.
        List<AudioClassificationType> types = GetTypeList(feed, CLONE, REVERSE);
        for (AudioClassificationType type : types)
        {
            if (type.slice == time)
            {
                return type.sample;
            }
        }

        return null;
    }

    //----------------------------------------------------------------------------
    static void SetAudioMetadata(String feed, AudioMetadata metadata)
    {
        List<AudioClassificationType> types = GetTypeList(feed);
        if (types.size() == 0)
        {
            // An empty list gets a placeholder at slice 0 with no sample or values, and hence no
            // recognitions, so the metadata has somewhere to live.
            float[][] value = null;
            types.add(new AudioClassificationType(0, null, value, value, value, null));

            types.get(0).audioMetadata = metadata;
        }
        else
        {
            // Otherwise the metadata goes on the newest entry, replacing any it held.
            types.get(types.size() - 1).audioMetadata = metadata;
        }
    }

    //----------------------------------------------------------------------------
    private static boolean MusicMetadata(AudioMetadata metadata)
    {
        // A missing song spot counts as music; otherwise only the exact value M does.
        return metadata.getSongSpot() == null || metadata.getSongSpot().equals("M");
    }

    //----------------------------------------------------------------------------
    static AudioMetadata GetAudioMetadata(String feed, int time, boolean onlySongs)
    {
        // Searches newest first, skipping entries after time and entries lacking song or artist.
        // For example, slices 10 with metadata A, 20 without, and 30 with B give A for time 25 and
        // B for time 30.
        List<AudioClassificationType> types = GetTypeList(feed, CLONE, REVERSE);
        for (AudioClassificationType type : types)
        {
            if (type.slice > time)
            {
                continue;
            }

            if (type.audioMetadata != null &&
                !TextUtils.isEmpty(type.audioMetadata.getSong()) &&
                !TextUtils.isEmpty(type.audioMetadata.getArtist()) &&
                (!onlySongs || MusicMetadata(type.audioMetadata)))
            {
                return type.audioMetadata;
            }
        }

        return null;
    }

    //----------------------------------------------------------------------------
    private static List<AudioClassificationType> GetTypeList(String feed)
    {
        return GetTypeList(feed, REFERENCE, FORWARD);
    }

    //----------------------------------------------------------------------------
    private static List<AudioClassificationType> GetTypeList(String feed, boolean reference, boolean reverse)
    {
        List<AudioClassificationType> types;

        // The lock makes look-up-and-create atomic, so two threads never install separate lists
        // for one feed.
        synchronized (Types)
        {
            types = Types.get(feed);
            if (types == null)
            {
                Types.put(feed, types = Collections.synchronizedList(new ArrayList<AudioClassificationType>()));
            }
        }
        if (reference)
        {
            // Callers of the live list see later appends and trims; only single calls on it are
            // synchronized.
            return types;
        }

        // Copying goes through the synchronized wrapper's toArray, giving a snapshot that can be
        // iterated without holding the lock.
        types = new ArrayList<>(types);

        if (reverse)
        {
            Collections.reverse(types);
        }

        return types;
    }

    //----------------------------------------------------------------------------
    static int GetMinimum(String feed)
    {
        List<AudioClassificationType> types = GetTypeList(feed);
        if (types.size() == 0)
        {
            return 0;
        }

        // Returns 0 for an empty or unknown feed, and GetTypeList leaves an empty list registered
        // for an unknown one.
        return types.get(0).slice;
    }

    //----------------------------------------------------------------------------
    static int GetMaximum(String feed)
    {
        List<AudioClassificationType> types = GetTypeList(feed);
        if (types.size() == 0)
        {
            return 0;
        }

        return types.get(types.size() - 1).slice;
    }

    //----------------------------------------------------------------------------
    static void ClearType(String feed)
    {
        // A later call for this feed recreates an empty list.
        Types.remove(feed);
    }

    //----------------------------------------------------------------------------
    static void TrimTypes(String source, String feed, int slice)
    {
        //------------------------------------------------------------------
        // Remove entries older than the given slice and carry the last
        // known metadata forward to the first remaining entry.
        //------------------------------------------------------------------
        //
        List<AudioClassificationType> sessionTypes = GetTypeList(feed);

        // previousType is updated before the slice test, so it ends as the newest entry with
        // metadata at or before the first kept entry. If no entry reaches the given slice, the
        // list is left whole.
        AudioClassificationType previousType = null;
        for (int i = 0; i < sessionTypes.size(); i++)
        {
            AudioClassificationType type = sessionTypes.get(i);
            if (type.audioMetadata != null)
            {
                previousType = type;    // Note last entry with metadata.
            }
            if (type.slice < slice)
            {
                continue;
            }

            // Clearing the subList removes entries from the live list. For example, slices 5
            // (metadata X), 10 and 15 trimmed at 12 lose 5 and 10, and 15 receives X.
            List<AudioClassificationType> typesToClear = sessionTypes.subList(0, i);
            typesToClear.clear();

            General.Log.d();
            if (type.audioMetadata != null || previousType == null)
            {
                General.Log.d(String.format(Locale.US, "%s (sample: %d)", source, type.slice));
            }
            else
            {
                //------------------------------------------------------------------
                // Adding previous metadata to be used.
                //------------------------------------------------------------------
                //
                General.Log.d(String.format(Locale.US, "%s (from: %d to: %d)", source, previousType.slice, type.slice));
                // The same metadata object is shared with the removed entry, not copied.
                type.audioMetadata = previousType.audioMetadata;

                for (Object key : type.audioMetadata.get().keySet())
                {
                    General.Log.d(String.format("%s: %s", key, type.audioMetadata.get().get(key)));
                }
            }
            General.Log.d();

            // Only the first kept entry is handled.
            return;
        }
    }

    //----------------------------------------------------------------------------
    private static boolean PrependRecognitionValue(TypeClassifier.Recognition recognition, List<Integer> values)
    {
        // Reaching the cap stops the whole collection; null recognitions add nothing but do not
        // stop it.
        if (values.size() >= mMaxObservations)
        {
            return false;
        }

        if (recognition != null)
        {
            // Integer.valueOf parses the id string, so a non-numeric id throws out of
            // GetObservations.
            values.add(0, Integer.valueOf(recognition.getId()));
        }

        return true;
    }

    //----------------------------------------------------------------------------
    static int[] GetObservations(String feed)
    {
        int[] result = new int[0];
        // Walks newest first but prepends, so the result is in append order, with each slice
        // contributing recognition1, 2 and 3 in that order. With the cap at 50, sixteen full
        // slices give 48 values; the seventeenth adds its recognition3 and recognition2, and its
        // recognition1 is dropped. An empty list gives an empty array.
        List<AudioClassificationType> types = GetTypeList(feed, CLONE, REVERSE);
        if (types.size() > 0)
        {
            List<Integer> values = new ArrayList<>();
            for (int i = 0; i < types.size(); i++)
            {
                if (!PrependRecognitionValue(types.get(i).recognition3, values))
                {
                    break;
                }
                if (!PrependRecognitionValue(types.get(i).recognition2, values))
                {
                    break;
                }
                if (!PrependRecognitionValue(types.get(i).recognition1, values))
                {
                    break;
                }
            }
            if (values.size() > 0)
            {
                result = new int[values.size()];
                for (int i = 0; i < values.size(); i++)
                {
                    result[i] = values.get(i);
                }
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------------------------
    static int[] GetViterbiObservations(String feed, boolean nts)
    {
        return GetViterbiObservations(feed, nts, true);
    }

    //--------------------------------------------------------------------------------------------
    private static int[] GetViterbiObservations(String feed, boolean nts, boolean forward)
    {
        // nts chooses between ForwardViterbi and ForwardViterbiMusic on the same observations.
        int[] observations = nts ? Viterbi.ForwardViterbi(GetObservations(feed)) : Viterbi.ForwardViterbiMusic(GetObservations(feed));

        // Reversal puts the last decoded state at index 0; IsPlayable asks for this order, and the
        // public overload for the unreversed one.
        if (!forward)
        {
            //----------------------------------------------------------------
            // Reverse observation order:
            //----------------------------------------------------------------
            //
            for (int i = 0; i < observations.length / 2; i++)
            {
                int temp = observations[i];
                observations[i] = observations[observations.length - i - 1];
                observations[observations.length - i - 1] = temp;
            }
        }

        return observations;
    }

    //--------------------------------------------------------------------------------------------
    private static void LogViterbiObservation(int state, TextFileLogger logger)
    {
        if (logger == null)
        {
            return;
        }

        logger.appendLog(
            state == TYPE_SONG
                ? "M"
                : state == TYPE_TALK
                ? "T"
                : state == TYPE_AD
                ? "A"
                : ""
        );
    }

    //------------------------------------------------------------------------------
    private static void Initialize()
    {
        try
        {
            if (mInitialized)
            {
                return;
            }

            // The flag is set before parsing, so a missing or bad key stops the parse partway,
            // keeping the values read so far. It is not retried until Uninitialize.
            mInitialized = true;

            String forecasters = PredictiveModelManager.GetInstance().getPredictiveModelForecasters();
            // Empty forecasters leave all current values as they are.
            if (!TextUtils.isEmpty(forecasters))
            {
                JSONObject predictiveModels = new JSONObject(forecasters);

                //----------------------------------------------------------
                // Update minimum playable NTS segment seconds.
                //----------------------------------------------------------
                //
                mMinimumPlayableNTSSegmentSeconds = predictiveModels.getInt("min_playable_nts");
                mMaxObservations = Math.max(mMaxObservations, mMinimumPlayableNTSSegmentSeconds);

                //----------------------------------------------------------
                // Update minimum non-playable NTS segment seconds.
                //----------------------------------------------------------
                //
                mMinimumNonPlayableNTSSegmentSeconds = predictiveModels.getInt("min_non_playable_nts");
                mMaxObservations = Math.max(mMaxObservations, mMinimumNonPlayableNTSSegmentSeconds);

                //----------------------------------------------------------
                // Update minimum non-playable NTS percent.
                //----------------------------------------------------------
                //
                mMinimumNonPlayableNTSPercentage = ((float) predictiveModels.getInt("non_playable_percent_nts")) / 100.0f;

                //----------------------------------------------------------
                // Update minimum playable music segment seconds.
                //----------------------------------------------------------
                //
                mMinimumPlayableMusicSegmentSeconds = predictiveModels.getInt("min_playable_music");
                mMaxObservations = Math.max(mMaxObservations, mMinimumPlayableMusicSegmentSeconds);

                //----------------------------------------------------------
                // Update minimum non-playable music segment seconds.
                //----------------------------------------------------------
                //
                mMinimumNonPlayableMusicSegmentSeconds = predictiveModels.getInt("min_non_playable_music");
                // Percentages arrive as whole numbers read with getInt; for example, 60 becomes
                // 0.6.
                mMaxObservations = Math.max(mMaxObservations, mMinimumNonPlayableMusicSegmentSeconds);

                //----------------------------------------------------------
                // Update minimum non-playable music percent.
                //----------------------------------------------------------
                //
                mMinimumNonPlayableMusicPercentage = ((float) predictiveModels.getInt("non_playable_percent_music")) / 100.0f;
            }
        }
        catch (Exception ex)
        {
            //------------------------------------------------------------------
            // Do nothing.
            //------------------------------------------------------------------
        }
    }

    //------------------------------------------------------------------------------
    public static void Uninitialize()
    {
        mInitialized = false;
    }

    //------------------------------------------------------------------------------
    public void update(boolean success)
    {
        // Any model update, successful or not, makes the next threshold read reload the
        // forecasters.
        Uninitialize();
    }

    //------------------------------------------------------------------------------
    static int GetMinimumPlayableNTSSegmentSeconds()
    {
        Initialize();

        return mMinimumPlayableNTSSegmentSeconds;
    }

    //------------------------------------------------------------------------------
    static int GetMinimumPlayableMusicSegmentSeconds()
    {
        Initialize();

        return mMinimumPlayableMusicSegmentSeconds;
    }

    //------------------------------------------------------------------------------
    static class IsPlayableResult
    {
        /**
         * slice stays 0 unless a seek point was chosen.
         */
        boolean playable;
        int slice;
    }

    //--------------------------------------------------------------------------------------------
    static IsPlayableResult IsPlayable(String feed, boolean nts, boolean playable, TextFileLogger logger)
    {
        Initialize();

        // Reversed so index 0 is the last decoded state; the log receives index 2, then 1, then 0.
        int[] observations = GetViterbiObservations(feed, nts, false);
        if (logger != null)
        {
            if (observations.length > 2)
            {
                LogViterbiObservation(observations[2], logger);
            }

            if (observations.length > 1)
            {
                LogViterbiObservation(observations[1], logger);
            }

            if (observations.length > 0)
            {
                LogViterbiObservation(observations[0], logger);
            }
        }

        // playable is the current state: a playable feed is checked for turning unplayable, and an
        // unplayable one for turning playable.
        if (playable)
        {
            return WasPlayable(feed, nts, observations);
        }
        else
        {
            return WasNotPlayable(feed, nts, observations);
        }
    }

    //--------------------------------------------------------------------------------------------
    private static IsPlayableResult WasPlayable(String feed, boolean nts, int[] observations)
    {
        IsPlayableResult result = new IsPlayableResult();
        result.playable = true;

        // Inspects at most the threshold window. For example, NTS defaults with 50 states give a
        // size of 40 and a max of 32 ad states; music defaults give a size of 10 and a max of 6.
        int size = Math.min(observations.length, nts ? mMinimumNonPlayableNTSSegmentSeconds : mMinimumNonPlayableMusicSegmentSeconds);
        // The cast truncates, so a window of one state gives a max of 0 and a single ad state
        // flips the result; with no states at all the feed stays playable.
        int max = (int) (size * (nts ? mMinimumNonPlayableNTSPercentage : mMinimumNonPlayableMusicPercentage));
        int count = 0;

        for (int i = 0; i < size; i++)
        {
            if (observations[i] == TYPE_AD && ++count >= max)
            {
                result.playable = false;
                break;
            }
        }

        //-------------------------------------------------------------------------------------------
        // When no longer playable, pick a slice within the inspected interval to seek back to.
        //-------------------------------------------------------------------------------------------
        if (!result.playable)
        {
            List<AudioClassificationType> types = GetTypeList(feed);
            // With size 40, size becomes 35 and seekTo 11, so a 100-entry live list yields the
            // slice at index 89. A seekTo of 0 or less, or one beyond the list, uses the last
            // entry.
            size -= 5;
            int seekTo = size / 3;

            if (seekTo > (types.size() - 1))
            {
                result.slice = types.get(types.size() - 1).slice;
            }
            else
            {
                result.slice = types.get(types.size() - (seekTo <= 0 ? 1 : seekTo)).slice;
            }
        }

        return result;
    }

    //--------------------------------------------------------------------------------------------
    private static IsPlayableResult WasNotPlayable(String feed, boolean nts, int[] observations)
    {
        IsPlayableResult result = new IsPlayableResult();
        result.playable = true;

        // Any ad state within this window keeps the feed unplayable with slice 0.
        int size = Math.min(observations.length, nts ? mMinimumPlayableNTSSegmentSeconds : mMinimumPlayableMusicSegmentSeconds);

        for (int i = 0; i < size; i++)
        {
            if (observations[i] == TYPE_AD)
            {
                result.playable = false;
                break;
            }
        }

        if (!result.playable)
        {
            return result;
        }

        // Otherwise the feed becomes playable only on a run of at least two talk states followed
        // by another state.
        result.playable = false;

        int minimumQualifyingTalkTimeSeconds = 2;
        int count = 0;

        for (int j = 0; j < observations.length; j++)
        {
            int observation = observations[j];
            if (observation == TYPE_TALK)
            {
                count++;
            }
            else
            {
                if (count > 1)
                {
                    // j / 3 indexes the newest-first copy. For example, states T, T, M end the run
                    // at j 2, giving entry 0, the newest, and its slice plus 2 is returned.
                    List<AudioClassificationType> types = GetTypeList(feed, CLONE, REVERSE);

                    result.playable = true;

                    //-------------------------------------------------------------------------------------------
                    // Default to a point in the interval between the current talk time and n seconds later.
                    //-------------------------------------------------------------------------------------------
                    result.slice = types.get(j / 3).slice + minimumQualifyingTalkTimeSeconds;

                    break;
                }

                // A single talk state followed by another state does not qualify, and a talk run
                // that reaches the end of the array never does.
                count = 0;
            }
        }

        return result;
    }
}
