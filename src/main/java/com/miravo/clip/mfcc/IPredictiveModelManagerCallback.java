package com.miravo.clip.mfcc;

/**
 * Told when PredictiveModelManager has tried to update the forecasters and the model they name;
 * success is false when nothing new was kept.
 */
public interface IPredictiveModelManagerCallback {

    /**
     * true only once new forecasters are kept as the current ones; false also covers "not
     * modified" and failed downloads.
     */
    void update(boolean success);
}
