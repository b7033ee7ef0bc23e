/*
 * Requests lyrics for one clip id, which LyricsModelAdapter runs as a LyricsTask.
 */
package com.miravo.clip.utility.remote.model.adapter;

public interface ILyricsModel {

    void get(String clipId);
}
