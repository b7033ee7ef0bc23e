/*
 * Declares the queries for the bookmarks table; results are built by joining bookmark rows to the
 * stored JSON of episodes or podcasts, or by checking whether a single (type, id) row exists.
 */
package com.landemex.vodacast.storage;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import org.json.JSONObject;

@Dao
public interface BookmarksDao {

    /**
     * Inner join, so a bookmark whose episode row is missing is left out; ordering by rowid
     * descending normally lists the most recently inserted bookmark first.
     */
    @Query("SELECT e.episode_json FROM episodes AS e, bookmarks AS b WHERE b.type = 0 AND b.id = e.episode_id ORDER BY b.rowid DESC")
    List<JSONObject> getBookmarkedEpisodes();

    @Query("SELECT p.podcast_json FROM podcasts AS p, bookmarks AS b WHERE b.type = 1 AND b.id = p.podcast_id ORDER BY b.rowid DESC")
    List<JSONObject> getBookmarkedPodcasts();

    /**
     * id is NOT NULL, so the CASE gives 1 for any matched row; the answer rests on whether a row
     * for (type, id) exists at all.
     */
    @Query("SELECT CASE WHEN b.id IS NULL THEN 0 ELSE 1 END FROM bookmarks AS b WHERE b.type = :type AND b.id = :id")
    boolean getBookmarked(int type, String id);

    /**
     * Same check as getBookmarked, but the LiveData re-runs whenever the bookmarks table changes,
     * as it is listed in the invalidation tracker.
     */
    @Query("SELECT CASE WHEN b.id IS NULL THEN 0 ELSE 1 END FROM bookmarks AS b WHERE b.type = :type AND b.id = :id")
    LiveData<Boolean> getBookmarkedLive(int type, String id);

    @Query("SELECT * FROM bookmarks AS b WHERE b.type = :type AND b.id = :id")
    Bookmark getBookmark(int type, String id);

    /**
     * (type, id) is the primary key, so the returned count is 0 or 1.
     */
    @Query("DELETE FROM bookmarks WHERE type = :type AND id = :id")
    int delete(int type, String id);

    /**
     * REPLACE removes any existing row with the same (type, id) before inserting, which normally
     * gives it a new, higher rowid and moves it to the front of the rowid-ordered lists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(Bookmark bookmark);

    @Delete
    int delete(Bookmark bookmark); // Return the number of rows affected.

}
