package com.miravo.clip.utility.remote.model.adapter;

/**
 * isUSLT flags which form the lyrics result arrived in.
 */
public interface ILyricsModelCallback {

    void onLyricsResult(String result, boolean isUSLT);

    void onLyricsException(Exception e);
}
