/*
 * Declares the analytics events an implementation records, plus flush, which takes a delay flag
 * and reports its outcome as a boolean. Every event detail is passed as a String, including values
 * that read as numbers such as playback positions, speeds, skip intervals and seconds behind live.
 * On/off details such as active, sync, sleep, bookmarked, preroll and completed are booleans. Only
 * the five app lifecycle and error events take a cache flag; no other event offers that choice at
 * this level.
 */
package com.miravo.clip.analytics.utility.remote.model.adapter;

/**
 * Episode-level user and audio events identify an episode by podcast id, GUID and id together,
 * while timeline events use podcast id, episode id and timeline id. The ML model events name a
 * model by its crc32 string and, except for file deletion, also carry a server code.
 */
public interface IEventModel
{
    //------------------------------------------------------------------------------
    boolean flush(boolean delay);

    //------------------------------------------------------------------------------
    void eventAppStart(boolean cache);

    //------------------------------------------------------------------------------
    void eventAppStop(boolean cache);

    //------------------------------------------------------------------------------
    void eventAppStartFocus(boolean cache);

    //------------------------------------------------------------------------------
    void eventAppStopFocus(boolean cache);

    //------------------------------------------------------------------------------
    void eventAppError(String code, String description, boolean cache);

    //------------------------------------------------------------------------------
    void eventHomeView();

    //------------------------------------------------------------------------------
    void eventBack();

    //------------------------------------------------------------------------------
    void eventForward();

    //------------------------------------------------------------------------------
    void eventPlay(String genres, String userSelectedGenres, String stations);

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
    void eventLocalAudioStop(String id, String source);

    //------------------------------------------------------------------------------
    void eventPodcastsSubscribed(String ids);

    //------------------------------------------------------------------------------
    void eventPodcastsUnsubscribed(String identifiers);

    //------------------------------------------------------------------------------
    void eventUserPodcastsSubscribed(String ids);

    //------------------------------------------------------------------------------
    void eventUserPodcastsUnsubscribed(String identifiers);

    //------------------------------------------------------------------------------
    void eventStreamStart(String secondsBehindLive, String serverCode);

    //------------------------------------------------------------------------------
    void eventStreamStop(String secondsBehindLive, String serverCode);

    //------------------------------------------------------------------------------
    void eventAudioDownload(String id, String genres);

    //------------------------------------------------------------------------------
    void eventEpisodeDownload(String podcastId, String episodeGuid, String episodeId);

    //------------------------------------------------------------------------------
    void eventTimelineItemAppeared(String podcastId, String episodeId, String timelineId, String order, String number, boolean active, boolean sync, boolean sleep);

    //------------------------------------------------------------------------------
    void eventTimelineDisappeared(String podcastId, String episodeId, String timelineId, String order, String number, String duration, boolean active, boolean sync, boolean sleep);

    //------------------------------------------------------------------------------
    void eventTimelineItemTapped(String podcastId, String episodeId, String timelineId, boolean active, String order, String number);

    //------------------------------------------------------------------------------
    void eventTimelineLinkTapped(String podcastId, String episodeId, String timelineId, boolean active, boolean bookmarked, String order, String number);

    //------------------------------------------------------------------------------
    void eventUserPlaybackSpeed(String fromSpeed, String toSpeed, String podcastId);

    //------------------------------------------------------------------------------
    void eventUserEpisodePlay(String podcastId, String episodeGuid, String episodeId);

    //------------------------------------------------------------------------------
    void eventUserEpisodePause(String playbackPosition, String podcastId, String episodeGuid, String episodeId);

    //------------------------------------------------------------------------------
    void eventUserEpisodeReset(String podcastId, String episodeGuid, String episodeId);

    //------------------------------------------------------------------------------
    void eventUserEpisodeSkip(String skipInterval, String playbackPosition, String podcastId, String episodeGuid, String episodeId);

    //------------------------------------------------------------------------------
    void eventUserEpisodeNext(String playbackPosition, String podcastId, String episodeGuid, String episodeId);

    //------------------------------------------------------------------------------
    void eventUserBookmark(String podcastId, String episodeGuid, String episodeId, String timelineId);

    //------------------------------------------------------------------------------
    void eventUserUnbookmark(String podcastId, String episodeGuid, String episodeId, String timelineId);

    //------------------------------------------------------------------------------
    void eventEpisodeAudioStart(String startPosition, String playbackMode, String podcastId, String episodeGuid, String episodeId);

    //------------------------------------------------------------------------------
    void eventEpisodeAudioStop(boolean completed, String podcastId, String episodeGuid, String episodeId);

    //------------------------------------------------------------------------------
    void eventRequestLyrics(String id, String url);

    //------------------------------------------------------------------------------
    void eventMLNewModelDownloaded(String crc32, String serverCode);

    //------------------------------------------------------------------------------
    void eventMLModelFilesDeleted(String crc32);

    //------------------------------------------------------------------------------
    void eventMLModelUpdateDetected(String crc32, String serverCode);

    //------------------------------------------------------------------------------
    void eventMLModelValuesChanged(String crc32, String serverCode);

    //------------------------------------------------------------------------------
    void eventMLExistingModelUsed(String crc32, String serverCode);
}
