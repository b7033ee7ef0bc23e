/*
 * Receives free-text debug messages, each tagged with the AudioCoordinator that sent it.
 */
package com.miravo.clip.audio;

public interface IAudioCoordinatorDebugListener
{
    void audioCoordinatorDebugMessage(AudioCoordinator audioCoordinator, String message);
}
