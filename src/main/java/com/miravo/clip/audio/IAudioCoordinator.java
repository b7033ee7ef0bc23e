/*
 * Declares how an audio coordinator is controlled: loading and unloading streams, genre selection,
 * play, pause, skip and seek actions, subscription state, debug listening and shutdown.
 */
package com.miravo.clip.audio;

import java.util.List;

public interface IAudioCoordinator
{
    AudioCoordinator loadStream(AudioStream audioStream, boolean force);
    AudioCoordinator loadStreams(AudioStream[] audioStreams, boolean force);
    void unloadStream(AudioStream audioStream);
    void setGenres(String[] feedCodes, List<String> genres);
    void resume();
    void pause();
    void skip();
    void back();
    void forward();
    void setSubscribed(boolean subscribed);
    void close();
    void setDebugListener(IAudioCoordinatorDebugListener debugListener);
}
