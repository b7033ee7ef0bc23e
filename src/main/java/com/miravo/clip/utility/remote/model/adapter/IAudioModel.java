/*
 * Starts one audio request, chosen by the isTrack flag and two strings.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface IAudioModel {

    void get(boolean isTrack, String key, String value);
}
