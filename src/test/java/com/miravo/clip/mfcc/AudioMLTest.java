/*
 * Tests three classification helpers. Viterbi smooths a sequence of per-slice labels.
 * AudioML.preProcess turns 3 s of 44.1 kHz samples into a feature vector. getSortedTypeResult
 * ranks classifier scores. AudioML is reached only through GetInstance.
 */
package com.miravo.clip.mfcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioMLTest {

    @Test
    public void viterbiKeepsLengthAndOrderAndSmoothsALoneOutlier() {
        // 20 song observations, a lone ad, 20 more songs, then 30 talk.
        int[] observations = new int[71];
        // After this fill, indices 0 to 40 hold 0 and indices 41 to 70 hold 1. Index 20 is then
        // set to 2.
        Arrays.fill(observations, 41, 71, 1);
        observations[20] = 2;
        int[] expected = observations.clone();
        expected[20] = 0;

        // Both variants must give the same result: only index 20 changes, and it takes the label
        // of its neighbours.
        assertArrayEquals(expected, Viterbi.ForwardViterbi(observations));
        assertArrayEquals(expected, Viterbi.ForwardViterbiMusic(observations));
        // Empty input gives an empty result rather than an error.
        assertEquals(0, Viterbi.ForwardViterbi(new int[0]).length);
        assertEquals(0, Viterbi.ForwardViterbiMusic(new int[0]).length);
    }

    @Test
    public void preProcessGives4096FeaturesThatTellAToneFromSilence() {
        int sampleRate = 44100;
        float[] silence = new float[sampleRate * 3];
        float[] tone = new float[sampleRate * 3];
        for (int i = 0; i < tone.length; i++) {
            // A 440 Hz sine at a quarter of full scale.
            tone[i] = (float) (0.25 * Math.sin(2 * Math.PI * 440 * i / sampleRate));
        }

        float[] silent = AudioML.GetInstance().preProcess(silence);
        float[] tonal = AudioML.GetInstance().preProcess(tone);

        // 4096 values are 128 frames of 32 coefficients, the layout the loop below reads.
        assertEquals(4096, silent.length);
        assertEquals(4096, tonal.length);
        // 128 frames of 32 coefficients: the tone carries more energy (coefficient 0) in every
        // frame, and a spectral shape (coefficient 1) that silence lacks.
        for (int frame = 0; frame < 128; frame++) {
            assertTrue(tonal[frame * 32] > silent[frame * 32] + 10);
            assertTrue(Math.abs(tonal[frame * 32 + 1]) > Math.abs(silent[frame * 32 + 1]) + 10);
        }
    }

    @Test
    public void sortedTypeResultIsBestFirstAndTakesNull() {
        // There is one row of three scores. Ids are the column indices as strings, sorted by
        // score: 0.7 (id 1), 0.2 (id 0), 0.1 (id 2).
        List<TypeClassifier.Recognition> result = AudioML.GetInstance().getSortedTypeResult(new float[][]{{0.2f, 0.7f, 0.1f}});

        assertEquals(3, result.size());
        assertEquals("1", result.get(0).getId());
        assertEquals("0", result.get(1).getId());
        assertEquals("2", result.get(2).getId());
        assertTrue(result.get(0).toString().contains("talk"));
        // Null scores give an empty list, not an exception.
        assertTrue(AudioML.GetInstance().getSortedTypeResult(null).isEmpty());
    }
}
