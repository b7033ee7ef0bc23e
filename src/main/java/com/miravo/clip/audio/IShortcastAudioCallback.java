/*
 * Callbacks reporting whether shortcast content became available or was lost.
 */
package com.miravo.clip.audio;

public interface IShortcastAudioCallback
{
    void onShortcastHasContent();
    void onShortcastLostContent();
}
