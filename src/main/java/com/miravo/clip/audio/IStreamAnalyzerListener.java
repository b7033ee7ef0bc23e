/*
 * Events a StreamAnalyzer reports to its owner: whether back and forward are possible, buffered
 * content gained or lost, playback finished, audio changes, messages and errors.
 */
package com.miravo.clip.audio;

import org.json.JSONObject;

interface IStreamAnalyzerListener
{
    void streamAnalyzerCanGoBack(StreamAnalyzer streamAnalyzer, boolean canGoBack);
    void streamAnalyzerCanGoForward(StreamAnalyzer streamAnalyzer, boolean canGoForward);
    void streamAnalyzerHasBufferedContent(StreamAnalyzer streamAnalyzer);
    void streamAnalyzerLostBufferedContent(StreamAnalyzer streamAnalyzer);
    void streamAnalyzerHasFinishedPlaying(StreamAnalyzer streamAnalyzer);
    /**
     * The two audioChanged overloads differ only in payload: a duration or a metadata object.
     */
    void streamAnalyzerAudioChanged(StreamAnalyzer streamAnalyzer, long duration);
    void streamAnalyzerAudioChanged(StreamAnalyzer streamAnalyzer, JSONObject metadata);
    void streamAnalyzerMessage(StreamAnalyzer streamAnalyzer, String message);
    /**
     * retryable tells the listener whether the stream may be loaded again after this error.
     */
    void streamAnalyzerError(StreamAnalyzer streamAnalyzer, int reason, String message, boolean retryable);
}
