/*
 * Reads and writes the episodes table through Room. Each episode is stored as a row of id, podcast
 * id, save time, duration, playback position and the episode's JSON text. Writes go through three
 * statement adapters built once in the constructor, and each write runs inside its own transaction
 * on the shared RoomDatabase. Reads bind their argument to a pooled query, walk a cursor and turn
 * the JSON column back into a JSONObject with Converters. The playback position also marks state:
 * the continue-listening query takes rows above 0, and both archive queries take rows equal to -1.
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

public final class EpisodesDao_Impl implements EpisodesDao {
  /**
   * Shared database; every method below runs its statements and transactions on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Episode> __insertionAdapterOfEpisode;

  private final EntityDeletionOrUpdateAdapter<Episode> __deletionAdapterOfEpisode;

  private final EntityDeletionOrUpdateAdapter<Episode> __updateAdapterOfEpisode;

  public EpisodesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the six columns in the order the INSERT names them; REPLACE means saving an episode
    // whose key is already stored overwrites that row instead of failing.
    this.__insertionAdapterOfEpisode = new EntityInsertionAdapter<Episode>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `episodes` (`episode_id`,`episode_podcast_id`,`episode_updated`,`episode_duration`,`episode_position`,`episode_json`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Episode value) {
        // Nullable string fields bind SQL NULL instead of throwing, while the three long fields
        // always bind a number.
        if (value.episodeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.episodeId);
        }
        if (value.episodePodcastId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.episodePodcastId);
        }
        stmt.bindLong(3, value.episodeUpdated);
        stmt.bindLong(4, value.episodeDuration);
        stmt.bindLong(5, value.episodePosition);
        if (value.episodeJSONString == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.episodeJSONString);
        }
      }
    };
    // Matches on episode_id alone, so no other field of the passed Episode is read.
    this.__deletionAdapterOfEpisode = new EntityDeletionOrUpdateAdapter<Episode>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `episodes` WHERE `episode_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Episode value) {
        if (value.episodeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.episodeId);
        }
      }
    };
    this.__updateAdapterOfEpisode = new EntityDeletionOrUpdateAdapter<Episode>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `episodes` SET `episode_id` = ?,`episode_podcast_id` = ?,`episode_updated` = ?,`episode_duration` = ?,`episode_position` = ?,`episode_json` = ? WHERE `episode_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Episode value) {
        if (value.episodeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.episodeId);
        }
        if (value.episodePodcastId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.episodePodcastId);
        }
        stmt.bindLong(3, value.episodeUpdated);
        stmt.bindLong(4, value.episodeDuration);
        stmt.bindLong(5, value.episodePosition);
        if (value.episodeJSONString == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.episodeJSONString);
        }
        // The seventh parameter is the WHERE key and is bound from the same episodeId as the
        // first, so the update rewrites the row in place and leaves its id unchanged.
        if (value.episodeId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.episodeId);
        }
      }
    };
  }

  @Override
  public long insert(Episode episode) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the write back.
    __db.beginTransaction();
    try {
      // Yields the SQLite rowid of the written row, or -1 when the insert did not happen.
      long _result = __insertionAdapterOfEpisode.insertAndReturnId(episode);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Episode episode) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle counts the deleted rows: 1 when a row with this id was stored, 0 when none was.
      _total +=__deletionAdapterOfEpisode.handle(episode);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Episode episode) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An Episode whose id is not stored updates nothing and returns 0; the row is not created,
      // so a caller that needs it must insert first.
      _total +=__updateAdapterOfEpisode.handle(episode);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public JSONObject get(String episodeId) {
    final String _sql = "SELECT episode_json FROM episodes WHERE episode_id = ?";
    // acquire takes a statement from Room's shared pool sized for one argument; the finally block
    // closes the cursor and then releases the statement back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and episode_id = NULL is never true in SQL, so the lookup finds no row
    // and returns null.
    if (episodeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, episodeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final JSONObject _result;
      // Only the first row is read; any further match would be ignored.
      if(_cursor.moveToFirst()) {
        final String _tmp;
        _tmp = _cursor.getString(0);
        _result = Converters.fromStringToJSONObject(_tmp);
      } else {
        // No cached episode with this id yields null.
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
    final String _sql = "SELECT episode_json FROM episodes";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is presized to the row count, so an empty table gives an empty list rather than
      // null.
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
  public List<JSONObject> getContinueListening() {
    // Rows whose position is 0 or -1 are left out; for example, positions 0, 3000 and -1 give only
    // the 3000 row, and the newest save comes first.
    final String _sql = "SELECT episode_json FROM episodes WHERE episode_position > 0 ORDER BY episode_updated DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
  public List<JSONObject> getArchived() {
    // Only the exact value -1 counts here, so a row at 0 or at any positive position is not
    // returned.
    final String _sql = "SELECT episode_json FROM episodes WHERE episode_position = -1 ORDER BY episode_updated DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
  public boolean getArchived(String episodeId) {
    // The CASE gives 1 for any row that passes episode_id = ?, because such a row's id cannot be
    // NULL. The answer therefore depends only on whether a row with this id and position -1
    // exists.
    final String _sql = "SELECT CASE WHEN e.episode_id IS NULL THEN 0 ELSE 1 END FROM episodes AS e WHERE e.episode_id = ? AND e.episode_position = -1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (episodeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, episodeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        // No archived row means not played.
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Episode getEpisode(String episodeId) {
    final String _sql = "SELECT * FROM episodes WHERE episode_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (episodeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, episodeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // SELECT * columns are found by name, so the reads below do not depend on the table's column
      // order; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
      final int _cursorIndexOfEpisodePodcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_podcast_id");
      final int _cursorIndexOfEpisodeUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_updated");
      final int _cursorIndexOfEpisodeDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_duration");
      final int _cursorIndexOfEpisodePosition = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_position");
      final int _cursorIndexOfEpisodeJSONString = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_json");
      final Episode _result;
      if(_cursor.moveToFirst()) {
        _result = new Episode();
        _result.episodeId = _cursor.getString(_cursorIndexOfEpisodeId);
        _result.episodePodcastId = _cursor.getString(_cursorIndexOfEpisodePodcastId);
        // The stored save time, not now, so the clean-up's age check sees when the row was written.
        _result.episodeUpdated = _cursor.getLong(_cursorIndexOfEpisodeUpdated);
        _result.episodeDuration = _cursor.getLong(_cursorIndexOfEpisodeDuration);
        _result.episodePosition = _cursor.getLong(_cursorIndexOfEpisodePosition);
        _result.episodeJSONString = _cursor.getString(_cursorIndexOfEpisodeJSONString);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Episode> getPodcastEpisodes(String podcastId) {
    // Returns the full rows of one podcast's episodes in no set order, since there is no ORDER BY;
    // a null podcastId matches nothing and gives an empty list.
    final String _sql = "SELECT * FROM episodes WHERE episode_podcast_id = ?";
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
      final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_id");
      final int _cursorIndexOfEpisodePodcastId = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_podcast_id");
      final int _cursorIndexOfEpisodeUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_updated");
      final int _cursorIndexOfEpisodeDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_duration");
      final int _cursorIndexOfEpisodePosition = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_position");
      final int _cursorIndexOfEpisodeJSONString = CursorUtil.getColumnIndexOrThrow(_cursor, "episode_json");
      final List<Episode> _result = new ArrayList<Episode>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Episode _item;
        _item = new Episode();
        _item.episodeId = _cursor.getString(_cursorIndexOfEpisodeId);
        _item.episodePodcastId = _cursor.getString(_cursorIndexOfEpisodePodcastId);
        _item.episodeUpdated = _cursor.getLong(_cursorIndexOfEpisodeUpdated);
        _item.episodeDuration = _cursor.getLong(_cursorIndexOfEpisodeDuration);
        _item.episodePosition = _cursor.getLong(_cursorIndexOfEpisodePosition);
        _item.episodeJSONString = _cursor.getString(_cursorIndexOfEpisodeJSONString);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
