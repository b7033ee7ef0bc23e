/*
 * Callback contract that reports content becoming available or being lost.
 */
package com.miravo.clip.audio;

public interface ITwitterAudioCallback
{
	void onTwitterHasContent();
	void onTwitterLostContent();
}
