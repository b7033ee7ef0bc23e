/*
 * Room access contract for the library_settings table: save, remove or read one row by id, and
 * observe one row's playback speed as it changes.
 */
package com.landemex.vodacast.storage;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface LibrarySettingsDao {

    /**
     * A row whose id already exists is overwritten rather than causing a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(LibrarySettings librarySettings);

    @Delete
    int delete(LibrarySettings librarySettings);

    @Query("SELECT * FROM library_settings WHERE id = :id")
    LibrarySettings get(int id);

    @Query("SELECT playback_speed FROM library_settings WHERE id = :id")
    LiveData<Float> getPlaybackSpeedLive(int id);
}
