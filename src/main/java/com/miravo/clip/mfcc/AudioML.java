package com.miravo.clip.mfcc;

import com.miravo.clip.utility.General;

import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns 3-second mono slices into MFCC features and classifies them with the TensorFlow Lite model
 * that PredictiveModelManager keeps. preProcess is a pure function; classify and release share
 * one interpreter under this object's lock, because the playback threads of several streams call
 * them at once.
 */
public class AudioML implements IPredictiveModelManagerCallback {

    /**
     * The models classify can run; TYPE tells song, talk and ad apart.
     */
    public enum Model {
        TYPE
    }

    // 128 frames of 32 coefficients, frame by frame, give the 4096 values the callers splice at
    // frame boundaries (1344 = 42 frames, 2752 = 86 frames).
    private static final int FRAMES = 128;
    private static final int COEFFICIENTS = 32;
    /**
     * The DCT turns 40 log mel energies into 32 coefficients. COEFFICIENTS must not exceed
     * MEL_FILTERS.
     */
    private static final int MEL_FILTERS = 40;
    private static final int SLICE_SECONDS = 3;
    /**
     * This keeps the log finite for silent frames: ln(1e-10) is about -23.
     */
    private static final double LOG_FLOOR = 1e-10;

    private static AudioML Instance = null;

    private Interpreter mInterpreter = null;

    private AudioML() {
        // Registered for the life of the process. A successful model update makes the interpreter
        // reload.
        PredictiveModelManager.GetInstance().addListener(this);
    }

    public static synchronized AudioML GetInstance() {
        if (Instance == null) {
            Instance = new AudioML();
        }
        return Instance;
    }

    /**
     * Frames of twice the hop length, Hann window, power spectrum, mel filter bank, log and DCT.
     * The sample rate follows from the slice being 3 seconds long.
     */
    public float[] preProcess(float[] pcm) {
        float[] features = new float[FRAMES * COEFFICIENTS];
        // Worked example: 48000 samples give 16000 Hz, a hop of 375, frames of 750 samples and an
        // FFT size of 1024.
        int sampleRate = pcm.length / SLICE_SECONDS;
        // The floor of 1 keeps hop positive for slices shorter than 128 samples.
        int hop = Math.max(1, pcm.length / FRAMES);
        int frameLength = 2 * hop;
        // This is the smallest power of two at or above frameLength, as FFT requires: 750 gives
        // 1024, and 512 stays 512. frameLength is at least 2, so the argument is never 0.
        int fftSize = Integer.highestOneBit(frameLength - 1) << 1;
        double[][] filters = GetMelFilterBank(fftSize, sampleRate);
        double[] re = new double[fftSize];
        double[] im = new double[fftSize];
        double[] energies = new double[MEL_FILTERS];

        // Frames overlap by half. Frame f covers samples f*hop to f*hop + 2*hop - 1, so the last
        // frame runs one hop past the slice.
        for (int f = 0; f < FRAMES; f++) {
            for (int i = 0; i < fftSize; i++) {
                int index = f * hop + i;
                // Past the end of the slice, and past the frame, the input counts as silence.
                re[i] = (i < frameLength && index < pcm.length) ? pcm[index] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (frameLength - 1))) : 0;
                im[i] = 0;
            }
            FFT(re, im);

            for (int m = 0; m < MEL_FILTERS; m++) {
                double energy = 0;
                // Only bins 0 to fftSize/2 are used, because for real input the upper half mirrors
                // them.
                for (int k = 0; k <= fftSize / 2; k++) {
                    if (filters[m][k] > 0) {
                        energy += filters[m][k] * (re[k] * re[k] + im[k] * im[k]) / frameLength;
                    }
                }
                energies[m] = Math.log(energy + LOG_FLOOR);
            }

            // Orthonormal DCT-II of the log energies.
            for (int c = 0; c < COEFFICIENTS; c++) {
                double sum = 0;
                for (int m = 0; m < MEL_FILTERS; m++) {
                    sum += energies[m] * Math.cos(Math.PI * c * (m + 0.5) / MEL_FILTERS);
                }
                // The layout is frame-major: coefficient c of frame f sits at f*32 + c.
                features[f * COEFFICIENTS + c] = (float) (sum * Math.sqrt((c == 0 ? 1.0 : 2.0) / MEL_FILTERS));
            }
        }
        return features;
    }

    /**
     * Returns the model's scores, one row of song, talk and ad, or null while no model file has
     * been downloaded yet or the model cannot run. After release() the model is loaded again.
     */
    public synchronized float[][] classify(Model model, float[] features) {
        try {
            if (mInterpreter == null) {
                File modelFile = PredictiveModelManager.GetModelFile();
                if (!modelFile.exists()) {
                    return null;
                }
                // The model loads on first use. If loading throws, mInterpreter stays null and the
                // next call tries again.
                mInterpreter = new Interpreter(modelFile);
            }
            // The output is one row with one score per title. If the model's output shape differs,
            // run fails and the method returns null.
            float[][] scores = new float[1][TypeClassifier.TITLES.length];
            mInterpreter.run(new float[][]{features}, scores);
            return scores;
        } catch (Exception e) {
            General.Log.e(e.getMessage());
            return null;
        }
    }

    /**
     * Best first; null or empty scores give an empty list.
     */
    public List<TypeClassifier.Recognition> getSortedTypeResult(float[][] scores) {
        List<TypeClassifier.Recognition> recognitions = new ArrayList<>();
        if (scores != null && scores.length > 0) {
            // The loop is bounded by both lengths, so a row longer or shorter than TITLES never
            // indexes out of range.
            for (int i = 0; i < scores[0].length && i < TypeClassifier.TITLES.length; i++) {
                recognitions.add(new TypeClassifier.Recognition(String.valueOf(i), TypeClassifier.TITLES[i], scores[0][i]));
            }
            // Sorted by descending confidence. Ties keep the title order because the sort is
            // stable.
            Collections.sort(recognitions, (a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        }
        return recognitions;
    }

    /**
     * This is synchronized with classify, so the interpreter is never closed during a run.
     */
    public synchronized void release() {
        if (mInterpreter != null) {
            mInterpreter.close();
            mInterpreter = null;
        }
    }

    /**
     * A new model file is in place: the next classify loads it.
     */
    public void update(boolean success) {
        // After a failed download, the loaded interpreter stays in use.
        if (success) {
            release();
        }
    }

    /**
     * Triangular filters spaced evenly on the mel scale from 0 Hz to half the sample rate, as
     * weights over the FFT bins 0..fftSize/2.
     */
    private static double[][] GetMelFilterBank(int fftSize, int sampleRate) {
        double[][] filters = new double[MEL_FILTERS][fftSize / 2 + 1];
        // mel = 2595 * log10(1 + f / 700). At a 16000 Hz rate the top is 8000 Hz, about 2840 mel.
        double maxMel = 2595 * Math.log10(1 + (sampleRate / 2.0) / 700);
        double[] edges = new double[MEL_FILTERS + 2];
        // The 42 edges are spaced evenly in mel. Filter m rises from edge m to edge m+1 and falls
        // to edge m+2.
        for (int i = 0; i < edges.length; i++) {
            edges[i] = 700 * (Math.pow(10, (maxMel * i / (MEL_FILTERS + 1)) / 2595) - 1);
        }
        for (int m = 0; m < MEL_FILTERS; m++) {
            for (int k = 0; k <= fftSize / 2; k++) {
                double frequency = (double) k * sampleRate / fftSize;
                // A bin exactly on edge m+1 gets weight 1. Bins on edge m or edge m+2 get 0.
                if (frequency > edges[m] && frequency <= edges[m + 1]) {
                    filters[m][k] = (frequency - edges[m]) / (edges[m + 1] - edges[m]);
                } else if (frequency > edges[m + 1] && frequency < edges[m + 2]) {
                    filters[m][k] = (edges[m + 2] - frequency) / (edges[m + 2] - edges[m + 1]);
                }
            }
        }
        return filters;
    }

    /**
     * In-place iterative radix-2 FFT; the length must be a power of two.
     */
    private static void FFT(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal reordering, so the butterflies below can work in place.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int length = 2; length <= n; length <<= 1) {
            // The negative angle gives the forward transform. Since only magnitudes are used, the
            // sign does not change the features.
            double angle = -2 * Math.PI / length;
            for (int k = 0; k < length / 2; k++) {
                double cos = Math.cos(angle * k);
                double sin = Math.sin(angle * k);
                for (int i = 0; i < n; i += length) {
                    int a = i + k;
                    int b = a + length / 2;
                    double bRe = re[b] * cos - im[b] * sin;
                    double bIm = re[b] * sin + im[b] * cos;
                    re[b] = re[a] - bRe;
                    im[b] = im[a] - bIm;
                    re[a] += bRe;
                    im[a] += bIm;
                }
            }
        }
    }
}
