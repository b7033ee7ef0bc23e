/*
 * Declares the Room database with six entity tables at schema version 1, using Converters for
 * field types Room cannot store directly. Room generates the implementation, and callers reach
 * each table set through the abstract DAO getters.
 */
package com.landemex.vodacast.storage;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {LibrarySettings.class, Podcast.class, PodcastSubscriptionSettings.class, Episode.class, Queue.class, Bookmark.class}, version = 1)
@TypeConverters({Converters.class})
public abstract class ApplicationDatabase extends RoomDatabase {
    public static final String APPLICATION_DATABASE_NAME = "com.landemex.vodacast.storage.database";
    public abstract PodcastsDao getPodcastsDao();
    public abstract EpisodesDao getEpisodesDao();
    public abstract QueuesDao getQueuesDao();
    public abstract BookmarksDao getBookmarkDao();
    public abstract LibrarySettingsDao getLibrarySettingsDao();
    public abstract PodcastSubscriptionSettingsDao getPodcastSubscriptionDao();
}
