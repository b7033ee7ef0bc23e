package com.miravo.clip.mfcc;

/**
 * Viterbi decoding of the observed class ids (0 song, 1 talk, 2 ad, oldest first) into the most
 * likely sequence of the same three types, one state per observation. A lone misclassified slice
 * inside a long run costs less as a wrong observation than as two type changes, so it is
 * smoothed away. Talk feeds and music feeds use models that differ only in their probabilities.
 */
public class Viterbi {

    // Rows and columns are song, talk, ad.
    private static final double[] TALK_START = {0.2, 0.6, 0.2};
    /**
     * Each row sums to 1, as does every row in the other tables. No entry may be 0, because its
     * log would be negative infinity and rule that step out.
     */
    private static final double[][] TALK_TRANSITION = {
            {0.95, 0.04, 0.01},
            {0.01, 0.97, 0.02},
            {0.01, 0.04, 0.95}};
    private static final double[][] TALK_EMISSION = {
            {0.70, 0.20, 0.10},
            {0.10, 0.80, 0.10},
            {0.10, 0.20, 0.70}};

    /**
     * Music feeds start more likely in song and stay in song longer (0.97) than talk feeds do.
     */
    private static final double[] MUSIC_START = {0.6, 0.2, 0.2};
    private static final double[][] MUSIC_TRANSITION = {
            {0.97, 0.02, 0.01},
            {0.04, 0.94, 0.02},
            {0.02, 0.03, 0.95}};
    private static final double[][] MUSIC_EMISSION = {
            {0.80, 0.10, 0.10},
            {0.15, 0.70, 0.15},
            {0.15, 0.15, 0.70}};

    public static int[] ForwardViterbi(int[] observations) {
        return Decode(observations, TALK_START, TALK_TRANSITION, TALK_EMISSION);
    }

    public static int[] ForwardViterbiMusic(int[] observations) {
        return Decode(observations, MUSIC_START, MUSIC_TRANSITION, MUSIC_EMISSION);
    }

    /**
     * Works in log probabilities so long observation lists do not underflow.
     */
    private static int[] Decode(int[] observations, double[] start, double[][] transition, double[][] emission) {
        // Observations must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException
        // from the emission lookup.
        int length = observations.length;
        int states = start.length;
        int[] path = new int[length];
        // An empty list gives an empty path.
        if (length == 0) {
            return path;
        }

        double[][] score = new double[length][states];
        int[][] from = new int[length][states];
        for (int s = 0; s < states; s++) {
            score[0][s] = Math.log(start[s]) + Math.log(emission[s][observations[0]]);
        }
        for (int t = 1; t < length; t++) {
            for (int s = 0; s < states; s++) {
                int best = 0;
                // Only a strictly greater score replaces best, so ties go to the lowest state
                // index.
                for (int p = 1; p < states; p++) {
                    if (score[t - 1][p] + Math.log(transition[p][s]) > score[t - 1][best] + Math.log(transition[best][s])) {
                        best = p;
                    }
                }
                // Example, talk model, one talk slice inside a song run. Staying in song costs
                // 2·log 0.95 + log 0.2 ≈ -1.71. Switching to talk and back costs log 0.04 + log
                // 0.8 + log 0.01 ≈ -8.05. Song is kept.
                score[t][s] = score[t - 1][best] + Math.log(transition[best][s]) + Math.log(emission[s][observations[t]]);
                from[t][s] = best;
            }
        }

        // Ties on the last step also go to the lowest index.
        int last = 0;
        for (int s = 1; s < states; s++) {
            if (score[length - 1][s] > score[length - 1][last]) {
                last = s;
            }
        }
        path[length - 1] = last;
        // Walks back through the stored predecessors from the best final state.
        for (int t = length - 1; t > 0; t--) {
            path[t - 1] = from[t][path[t]];
        }
        return path;
    }
}
