package com.miravo.clip.analytics.utility.remote.model.adapter;

/**
 * Contract for recording analytics events; each method maps one user or playback action to an
 * event, with any extra detail passed as plain strings.
 */
public interface IEventModel
{
    //------------------------------------------------------------------------------
    boolean flush(boolean ending);

    //------------------------------------------------------------------------------
    void eventAppStart(boolean immediate);

    //------------------------------------------------------------------------------
    void eventAppStop(boolean force);

    //------------------------------------------------------------------------------
    void eventAppStartFocus(boolean gained);

    //------------------------------------------------------------------------------
    void eventAppStopFocus(boolean gained);

    //------------------------------------------------------------------------------
    void eventAppError(String display, String error, boolean reported);

    //------------------------------------------------------------------------------
    void eventHomeView();

    //------------------------------------------------------------------------------
    void eventBack();

    //------------------------------------------------------------------------------
    void eventForward();

    //------------------------------------------------------------------------------
    void eventPlay(String playlist, String item, String streamUrl);

    //------------------------------------------------------------------------------
    void eventNext();

    //------------------------------------------------------------------------------
    void eventStop();

    //------------------------------------------------------------------------------
    void eventDiscoverView();

    //------------------------------------------------------------------------------
    void eventLibraryView();

    //------------------------------------------------------------------------------
    void eventLocalAudioStart(String feed, String title, boolean preroll);

    //------------------------------------------------------------------------------
    void eventLocalAudioStop(String feed, String title);

    //------------------------------------------------------------------------------
    void eventPodcastsSubscribed(String identifiers);

    //------------------------------------------------------------------------------
    void eventPodcastsUnsubscribed(String identifiers);

    //------------------------------------------------------------------------------
    void eventUserPodcastsSubscribed(String identifiers);

    //------------------------------------------------------------------------------
    void eventUserPodcastsUnsubscribed(String identifiers);

    //------------------------------------------------------------------------------
    void eventStreamStart(String title, String url);

    //------------------------------------------------------------------------------
    void eventStreamStop(String title, String url);

    //------------------------------------------------------------------------------
    void eventAudioDownload(String audioId, String streamUrl);

    //------------------------------------------------------------------------------
    void eventEpisodeDownload(String title, String clipId, String streamUrl);

    //------------------------------------------------------------------------------
    void eventTimelineItemAppeared(String clipId, String clipType, String title, String streamUrl, String link, boolean inline, boolean recycled, boolean visible);

    //------------------------------------------------------------------------------
    void eventTimelineDisappeared(String clipId, String clipType, String title, String streamUrl, String link, String duration, boolean inline, boolean recycled, boolean tapped);

    //------------------------------------------------------------------------------
    void eventTimelineItemTapped(String clipId, String clipType, String title, boolean recycled, String streamUrl, String link);

    //------------------------------------------------------------------------------
    void eventTimelineLinkTapped(String clipId, String clipType, String title, boolean inline, boolean recycled, String streamUrl, String link);

    //------------------------------------------------------------------------------
    void eventUserPlaybackSpeed(String title, String clipId, String speed);

    //------------------------------------------------------------------------------
    void eventUserEpisodePlay(String title, String clipId, String position);

    //------------------------------------------------------------------------------
    void eventUserEpisodePause(String title, String clipId, String position, String speed);

    //------------------------------------------------------------------------------
    void eventUserEpisodeReset(String title, String clipId, String position);

    //------------------------------------------------------------------------------
    void eventUserEpisodeSkip(String title, String clipId, String position, String speed, String direction);

    //------------------------------------------------------------------------------
    void eventUserEpisodeNext(String title, String clipId, String position, String newClipId);

    //------------------------------------------------------------------------------
    void eventUserBookmark(String title, String clipId, String position, String speed);

    //------------------------------------------------------------------------------
    void eventUserUnbookmark(String title, String clipId, String position, String speed);

    //------------------------------------------------------------------------------
    void eventEpisodeAudioStart(String title, String clipId, String marker, String url, String source);

    //------------------------------------------------------------------------------
    void eventEpisodeAudioStop(boolean completed, String identifiers, String clipId, String url);

    //------------------------------------------------------------------------------
    void eventRequestLyrics(String description, String clipId);

    //------------------------------------------------------------------------------
    void eventMLNewModelDownloaded(String url, String type);

    //------------------------------------------------------------------------------
    void eventMLModelFilesDeleted(String key);

    //------------------------------------------------------------------------------
    void eventMLModelUpdateDetected(String remoteFilename, String localFilename);

    //------------------------------------------------------------------------------
    void eventMLModelValuesChanged(String types, String songs);

    //------------------------------------------------------------------------------
    void eventMLExistingModelUsed(String types, String songs);
}
