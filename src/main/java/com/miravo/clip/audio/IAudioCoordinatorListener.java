/*
 * Callbacks an AudioCoordinator makes to report the current audio, playback position, whether
 * skip, back and forward are possible, and errors with a reason code and audio path.
 */
package com.miravo.clip.audio;

import org.json.JSONObject;

public interface IAudioCoordinatorListener
{
    /**
     * The three audioChanged overloads differ in detail: with metadata, without it, and position
     * only.
     */
    void audioCoordinatorAudioChanged(AudioCoordinator audioCoordinator, String feedCode, String audio, long length, JSONObject metadata);
    void audioCoordinatorAudioChanged(AudioCoordinator audioCoordinator, String feedCode, String audio, long length);
    void audioCoordinatorAudioChanged(AudioCoordinator audioCoordinator, long position);
    void audioCoordinatorCanSkip(AudioCoordinator audioCoordinator, boolean canSkip);
    void audioCoordinatorCanGoBack(AudioCoordinator audioCoordinator, boolean canGoBack);
    void audioCoordinatorCanGoForward(AudioCoordinator audioCoordinator, boolean canGoForward);
    void audioCoordinatorError(AudioCoordinator audioCoordinator, String message, int reason, String audioPath);
}
