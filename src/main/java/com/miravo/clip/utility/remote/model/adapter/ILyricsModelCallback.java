package com.miravo.clip.utility.remote.model.adapter;

/**
 * cached tells whether the lyrics came from the stored cache rather than the server.
 */
public interface ILyricsModelCallback {

    void onLyricsResult(String result, boolean cached);

    void onLyricsException(Exception e);
}
