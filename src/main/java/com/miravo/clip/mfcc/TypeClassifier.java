package com.miravo.clip.mfcc;

import java.util.Locale;

/**
 * The audio types the classification model tells apart. The output index of each is its id, as
 * AudioClassificationModel's TYPE_SONG, TYPE_TALK and TYPE_AD.
 */
public class TypeClassifier {

    /**
     * The order must match the model's output indexes and Viterbi's state ids: 0 song, 1 talk, 2
     * ad.
     */
    static final String[] TITLES = {"song", "talk", "ad"};

    /**
     * One type with the model's confidence for it.
     */
    public static class Recognition {
        private final String id;
        private final String title;
        private final float confidence;

        Recognition(String id, String title, float confidence) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
        }

        public String getId() {
            return id;
        }

        public float getConfidence() {
            return confidence;
        }

        @Override
        public String toString() {
            // Example: a confidence of 0.873 prints as "(87.3%)". Locale.US keeps the decimal
            // separator a dot.
            return String.format(Locale.US, "[%s] %s (%.1f%%)", id, title, confidence * 100.0f);
        }
    }
}
