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
public interface QueuesDao {

    /**
     * The front of the queue comes first because rows are ordered by ascending rowid; a queued id
     * with no matching episode row is left out.
     */
    @Query("SELECT e.episode_json FROM episodes AS e, queues AS q WHERE q.type = 0 AND q.id = e.episode_id ORDER BY q.rowid ASC")
    List<JSONObject> getQueuedEpisodes();

    /**
     * This removes every row of one type and returns the count. Rows of other types are untouched.
     */
    @Query("DELETE FROM queues WHERE type = :type")
    int delete(int type);

    /**
     * IGNORE keeps an episode that is already queued at its place, so when a list names an episode
     * twice, its first place wins.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(List<Queue> queues);

    /**
     * A new row gets a rowid above the existing ones, so it joins the back of the queue.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(Queue queue);

    /**
     * The row is matched by its primary key, type and id.
     */
    @Delete
    int delete(Queue queue);

    /**
     * When no row matches, the query returns nothing and the method yields false.
     */
    @Query("SELECT CASE WHEN q.id IS NULL THEN 0 ELSE 1 END FROM queues AS q WHERE q.type = :type AND q.id = :id")
    boolean getQueued(int type, String id);

    /**
     * Observers get a new value each time the queues table changes.
     */
    @Query("SELECT CASE WHEN q.id IS NULL THEN 0 ELSE 1 END FROM queues AS q WHERE q.type = :type AND q.id = :id")
    LiveData<Boolean> getQueuedLive(int type, String id);

}
