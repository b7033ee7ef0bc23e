/*
 * Implements PodcastSubscriptionSettingsDao over a RoomDatabase. The constructor builds four
 * reusable statements (insert, delete by entity, update, delete by id), and each one's bind method
 * maps entity fields to numbered SQL parameters. Every write runs inside a transaction that is
 * rolled back if a step throws. Reads bind the podcast id into a pooled RoomSQLiteQuery, copy
 * cursor columns back onto entities or scalars, and release the query when done. The two LiveData
 * methods hand their query to the invalidation tracker, which runs it again whenever
 * podcast_subscriptions_settings changes.
 */
package com.landemex.vodacast.storage;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class PodcastSubscriptionSettingsDao_Impl implements PodcastSubscriptionSettingsDao {
  /**
   * Database that every statement runs against and whose transactions wrap each write.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PodcastSubscriptionSettings> __insertionAdapterOfPodcastSubscriptionSettings;

  private final EntityDeletionOrUpdateAdapter<PodcastSubscriptionSettings> __deletionAdapterOfPodcastSubscriptionSettings;

  private final EntityDeletionOrUpdateAdapter<PodcastSubscriptionSettings> __updateAdapterOfPodcastSubscriptionSettings;

  /**
   * Delete-by-id statement, compiled once and reused across calls through acquire and release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePodcastSubscription;

  public PodcastSubscriptionSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPodcastSubscriptionSettings = new EntityInsertionAdapter<PodcastSubscriptionSettings>(__db) {
      @Override
      public String createQuery() {
        // Parameter order must match the bind order below: 1 id, 2 subscribed, 3 speed, 4 to 7 the
        // remaining flags. REPLACE means saving settings for an existing podcast id overwrites the
        // whole row.
        return "INSERT OR REPLACE INTO `podcast_subscriptions_settings` (`podcast_id`,`subscribed`,`playback_speed`,`auto_download`,`auto_queue`,`auto_queue_front`,`download_notifications`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PodcastSubscriptionSettings value) {
        if (value.podcastId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.podcastId);
        }
        final int _tmp;
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false.
        _tmp = value.subscribed ? 1 : 0;
        stmt.bindLong(2, _tmp);
        // The float speed widens exactly to a double, so no precision is lost when it is bound.
        stmt.bindDouble(3, value.playbackSpeed);
        final int _tmp_1;
        _tmp_1 = value.autoDownload ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.autoQueue ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.autoQueueFront ? 1 : 0;
        stmt.bindLong(6, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.downloadNotifications ? 1 : 0;
        stmt.bindLong(7, _tmp_4);
      }
    };
    this.__deletionAdapterOfPodcastSubscriptionSettings = new EntityDeletionOrUpdateAdapter<PodcastSubscriptionSettings>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so the other field values of the object passed in do not affect
        // which row is deleted.
        return "DELETE FROM `podcast_subscriptions_settings` WHERE `podcast_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PodcastSubscriptionSettings value) {
        if (value.podcastId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.podcastId);
        }
      }
    };
    this.__updateAdapterOfPodcastSubscriptionSettings = new EntityDeletionOrUpdateAdapter<PodcastSubscriptionSettings>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, as parameter 1 for the new value and as parameter 8 in the WHERE
        // clause, so the key never changes; OR ABORT stops the statement on a constraint failure.
        return "UPDATE OR ABORT `podcast_subscriptions_settings` SET `podcast_id` = ?,`subscribed` = ?,`playback_speed` = ?,`auto_download` = ?,`auto_queue` = ?,`auto_queue_front` = ?,`download_notifications` = ? WHERE `podcast_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PodcastSubscriptionSettings value) {
        if (value.podcastId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.podcastId);
        }
        final int _tmp;
        _tmp = value.subscribed ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindDouble(3, value.playbackSpeed);
        final int _tmp_1;
        _tmp_1 = value.autoDownload ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.autoQueue ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.autoQueueFront ? 1 : 0;
        stmt.bindLong(6, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.downloadNotifications ? 1 : 0;
        stmt.bindLong(7, _tmp_4);
        if (value.podcastId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.podcastId);
        }
      }
    };
    this.__preparedStmtOfDeletePodcastSubscription = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes by a bare id, so callers need no entity object; deletePodcastSubscription binds
        // the id on each call.
        final String _query = "DELETE FROM podcast_subscriptions_settings WHERE podcast_id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(PodcastSubscriptionSettings podcastSubscriptionSettings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the SQLite rowid of the written row; with a text primary key
      // this is the hidden rowid, not the podcast id.
      long _result = __insertionAdapterOfPodcastSubscriptionSettings.insertAndReturnId(podcastSubscriptionSettings);
      // The transaction is marked successful only after the insert returns; if the insert throws,
      // endTransaction in finally rolls it back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(PodcastSubscriptionSettings podcastSubscriptionSettings) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted: 1 when a row with this podcast id existed, 0
      // otherwise.
      _total +=__deletionAdapterOfPodcastSubscriptionSettings.handle(podcastSubscriptionSettings);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(PodcastSubscriptionSettings podcastSubscriptionSettings) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Counts the rows changed; 0 means no settings row existed for this id, so nothing was
      // written.
      _total +=__updateAdapterOfPodcastSubscriptionSettings.handle(podcastSubscriptionSettings);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deletePodcastSubscription(String podcastId) {
    __db.assertNotSuspendingTransaction();
    // The statement is borrowed before binding, and release in finally hands it back for later
    // calls even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePodcastSubscription.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and podcast_id = NULL is never true in SQL, so a null id deletes
    // nothing.
    if (podcastId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, podcastId);
    }
    __db.beginTransaction();
    try {
      // Returns how many rows were deleted, 0 or 1 because podcast_id is the primary key.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePodcastSubscription.release(_stmt);
    }
  }

  @Override
  public PodcastSubscriptionSettings getPodcastSubscription(String podcastId) {
    final String _sql = "SELECT * FROM podcast_subscriptions_settings AS ps WHERE ps.podcast_id = ?";
    // Borrows a pooled query with one argument slot; release in the finally block returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (podcastId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, podcastId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name, so SELECT * maps correctly in any column order; a
      // missing column throws.
      final int _cursorIndexOfPodcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "podcast_id");
      final int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
      final int _cursorIndexOfPlaybackSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "playback_speed");
      final int _cursorIndexOfAutoDownload = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_download");
      final int _cursorIndexOfAutoQueue = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_queue");
      final int _cursorIndexOfAutoQueueFront = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_queue_front");
      final int _cursorIndexOfDownloadNotifications = CursorUtil.getColumnIndexOrThrow(_cursor, "download_notifications");
      final PodcastSubscriptionSettings _result;
      if(_cursor.moveToFirst()) {
        final String _tmpPodcastId;
        _tmpPodcastId = _cursor.getString(_cursorIndexOfPodcastId);
        // The key goes through the constructor and the other fields are set afterwards, each
        // integer flag read back as true when it is non-zero.
        _result = new PodcastSubscriptionSettings(_tmpPodcastId);
        final boolean _tmpSubscribed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSubscribed);
        _tmpSubscribed = _tmp != 0;
        _result.subscribed = _tmpSubscribed;
        _result.playbackSpeed = _cursor.getFloat(_cursorIndexOfPlaybackSpeed);
        final boolean _tmpAutoDownload;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAutoDownload);
        _tmpAutoDownload = _tmp_1 != 0;
        _result.autoDownload = _tmpAutoDownload;
        final boolean _tmpAutoQueue;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAutoQueue);
        _tmpAutoQueue = _tmp_2 != 0;
        _result.autoQueue = _tmpAutoQueue;
        final boolean _tmpAutoQueueFront;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAutoQueueFront);
        _tmpAutoQueueFront = _tmp_3 != 0;
        _result.autoQueueFront = _tmpAutoQueueFront;
        final boolean _tmpDownloadNotifications;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfDownloadNotifications);
        _tmpDownloadNotifications = _tmp_4 != 0;
        _result.downloadNotifications = _tmpDownloadNotifications;
      } else {
        // When no row exists for this id, the result is null rather than a default settings
        // object.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query released whether or not the mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean getPodcastSubscribed(String podcastId) {
    final String _sql = "SELECT CASE WHEN ps.podcast_id IS NULL THEN 0 ELSE 1 END FROM podcast_subscriptions_settings AS ps WHERE ps.subscribed = 1 AND ps.podcast_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (podcastId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, podcastId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // The query returns a row only for a subscribed podcast, so for an unknown or unsubscribed
      // id the cursor is empty and the result is false.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        // Column 0 is the CASE value, which is 1 for any returned row, because a matched
        // podcast_id equals a bound, non-null id.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Boolean> getPodcastSubscribedLive(String podcastId) {
    final String _sql = "SELECT CASE WHEN ps.podcast_id IS NULL THEN 0 ELSE 1 END FROM podcast_subscriptions_settings AS ps WHERE ps.subscribed = 1 AND ps.podcast_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (podcastId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, podcastId);
    }
    // Watches only podcast_subscriptions_settings and runs the callable again after each change to
    // that table while the result is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"podcast_subscriptions_settings"}, false, new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            // Unlike getPodcastSubscribed, an empty result gives null here, so observers see null
            // rather than false for an unknown or unsubscribed podcast.
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<JSONObject> getSubscribedPodcasts() {
    final String _sql = "SELECT podcast_json FROM podcasts AS p, podcast_subscriptions_settings AS ps WHERE ps.subscribed = 1 AND ps.podcast_id = p.podcast_id ORDER BY ps.rowid DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is sized to the row count up front, and Converters turns each podcast_json string
      // into a JSONObject, kept in descending ps.rowid order.
      final List<JSONObject> _result = new ArrayList<JSONObject>(_cursor.getCount());
      // moveToNext starts before the first row, so every row is visited once; an empty join gives
      // an empty list, never null.
      while(_cursor.moveToNext()) {
        final JSONObject _item;
        final String _tmp;
        _tmp = _cursor.getString(0);
        _item = Converters.fromStringToJSONObject(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Float> getPlaybackSpeedLive(String podcastId) {
    final String _sql = "SELECT playback_speed FROM podcast_subscriptions_settings WHERE podcast_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (podcastId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, podcastId);
    }
    // The query runs again on each change to podcast_subscriptions_settings; the value sent is
    // null when no row exists for the id or its speed column is NULL.
    return __db.getInvalidationTracker().createLiveData(new String[]{"podcast_subscriptions_settings"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          if(_cursor.moveToFirst()) {
            final Float _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getFloat(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
