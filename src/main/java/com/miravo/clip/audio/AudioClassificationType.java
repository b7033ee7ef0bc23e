/*
 * Holds one classified slice of audio for AudioClassificationModel: its time, raw sample, three
 * value matrices, and the top recognition computed from each matrix at construction. Recognitions
 * come from AudioML. When a logger is given, each one is also logged as M, T or A, in the order
 * value1, value2, value3. The fields are package-visible so the model can later clear the sample,
 * attach or copy metadata, and read recognitions for its observation sequence.
 */
package com.miravo.clip.audio;

import com.miravo.clip.mfcc.AudioML;
import com.miravo.clip.mfcc.TypeClassifier;
import com.miravo.clip.utility.TextFileLogger;

import java.util.List;

class AudioClassificationType
{
    //--------------------------------------------------------------------------------------------
    // Public Members
    //--------------------------------------------------------------------------------------------
    int slice;

    //--------------------------------------------------------------------------------------------
    // Private Members
    //--------------------------------------------------------------------------------------------
    private TextFileLogger audioClassificationLogger;

    //--------------------------------------------------------------------------------------------
    // Public Object Members
    //--------------------------------------------------------------------------------------------
    float[][] value1;
    float[][] value2;
    float[][] value3;
    /**
     * Each is null when its matrix was null or AudioML returned an empty list; GetObservations
     * skips nulls.
     */
    TypeClassifier.Recognition recognition1;
    TypeClassifier.Recognition recognition2;
    TypeClassifier.Recognition recognition3;
    /**
     * Set after construction by SetAudioMetadata, or copied in from an older entry by TrimTypes.
     */
    AudioMetadata audioMetadata;
    /**
     * Cleared to null by ClearSample while the rest of the entry stays.
     */
    float[] sample;

    //--------------------------------------------------------------------------------------------
    AudioClassificationType(int slice, float[] sample, float[][] value1, float[][] value2, float[][] value3, TextFileLogger logger)
    {
        // Must be set before the setRecognition calls below, which read it.
        this.audioClassificationLogger = logger;
        this.slice = slice;
        this.sample = sample;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.recognition1 = setRecognition(value1);
        this.recognition2 = setRecognition(value2);
        this.recognition3 = setRecognition(value3);
    }

    //--------------------------------------------------------------------------------------------
    private TypeClassifier.Recognition setRecognition(float[][] value)
    {
        if (value != null)
        {
            // Only the first element of the returned list is kept.
            List<TypeClassifier.Recognition> result = AudioML.GetInstance().getSortedTypeResult(value);
            if (result.size() > 0)
            {
                TypeClassifier.Recognition recognition = result.get(0);
                if (audioClassificationLogger != null)
                {
                    // With a logger, a non-numeric id makes Integer.parseInt throw out of the
                    // constructor; unknown numeric ids log as empty text.
                    int idInt = Integer.parseInt(recognition.getId());
                    String idString = idInt == AudioClassificationModel.TYPE_SONG
                        ? "M"
                        : idInt == AudioClassificationModel.TYPE_TALK
                        ? "T"
                        : idInt == AudioClassificationModel.TYPE_AD
                        ? "A"
                        : ""
                    ;
                    audioClassificationLogger.appendLog(idString);
                }

                return recognition;
            }
        }

        return null;
    }
}
