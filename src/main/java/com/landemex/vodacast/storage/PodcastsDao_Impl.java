/*
 * Stores podcasts in the podcasts table as id, save time and JSON text. The constructor builds an
 * insert adapter and a delete adapter on the shared RoomDatabase, and insert and delete each run
 * one of them inside a transaction. The reads bind the id to a pooled query and close the cursor
 * and release the query in finally. They turn podcast_json back into a JSONObject with Converters,
 * or rebuild the whole Podcast from the row.
 */
package com.landemex.vodacast.storage;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class PodcastsDao_Impl implements PodcastsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Podcast> __insertionAdapterOfPodcast;

  private final EntityDeletionOrUpdateAdapter<Podcast> __deletionAdapterOfPodcast;

  public PodcastsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds id, save time and JSON in the column order of the INSERT; a null id or JSON binds SQL
    // NULL, and podcastUpdated always binds a number.
    this.__insertionAdapterOfPodcast = new EntityInsertionAdapter<Podcast>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `podcasts` (`podcast_id`,`podcast_updated`,`podcast_json`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Podcast value) {
        if (value.podcastId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.podcastId);
        }
        stmt.bindLong(2, value.podcastUpdated);
        if (value.podcastJSONString == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.podcastJSONString);
        }
      }
    };
    // Deletes by podcast_id alone, so no other field of the passed Podcast is read.
    this.__deletionAdapterOfPodcast = new EntityDeletionOrUpdateAdapter<Podcast>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `podcasts` WHERE `podcast_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Podcast value) {
        if (value.podcastId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.podcastId);
        }
      }
    };
  }

  @Override
  public long insert(Podcast podcast) {
    __db.assertNotSuspendingTransaction();
    // An exception before setTransactionSuccessful leaves the transaction unmarked, so
    // endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      // The rowid of the written row, or -1 when the insert did not happen.
      long _result = __insertionAdapterOfPodcast.insertAndReturnId(podcast);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Podcast podcast) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // 1 when a podcast with this id was stored, 0 when none was.
      _total +=__deletionAdapterOfPodcast.handle(podcast);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public JSONObject get(String podcastId) {
    final String _sql = "SELECT podcast_json FROM podcasts WHERE podcast_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which equals nothing in SQL, so the lookup finds no row and returns
    // null.
    if (podcastId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, podcastId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final JSONObject _result;
      // Only the first matching row is read.
      if(_cursor.moveToFirst()) {
        final String _tmp;
        _tmp = _cursor.getString(0);
        _result = Converters.fromStringToJSONObject(_tmp);
      } else {
        // No cached podcast with this id yields null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<JSONObject> get() {
    final String _sql = "SELECT podcast_json FROM podcasts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An empty table gives an empty list; with no ORDER BY, the order is whatever SQLite's scan
      // yields.
      final List<JSONObject> _result = new ArrayList<JSONObject>(_cursor.getCount());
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
  public Podcast getPodcast(String podcastId) {
    final String _sql = "SELECT * FROM podcasts WHERE podcast_id = ?";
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
      // Columns are found by name from SELECT *, and a missing column throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfPodcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "podcast_id");
      final int _cursorIndexOfPodcastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "podcast_updated");
      final int _cursorIndexOfPodcastJSONString = CursorUtil.getColumnIndexOrThrow(_cursor, "podcast_json");
      final Podcast _result;
      if(_cursor.moveToFirst()) {
        final String _tmpPodcastJSONString;
        // The JSON text is read once and used both for the constructor and for the
        // podcastJSONString field.
        _tmpPodcastJSONString = _cursor.getString(_cursorIndexOfPodcastJSONString);
        // Podcast has no constructor taking its columns: it is built from the stored JSON, then
        // every field is overwritten with the stored values, so podcastUpdated is the saved time
        // and not now.
        _result = new Podcast(_tmpPodcastJSONString);
        _result.podcastId = _cursor.getString(_cursorIndexOfPodcastId);
        _result.podcastUpdated = _cursor.getLong(_cursorIndexOfPodcastUpdated);
        _result.podcastJSONString = _tmpPodcastJSONString;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
