/*
 * Implements BookmarksDao with hand-bound SQLite statements on the bookmarks table, whose rows
 * pair a numeric type with an id. Each write runs in a transaction marked successful only after
 * its statement returns, so an exception ends it without committing. Each read binds its
 * arguments, runs a cursor query and closes the cursor in finally. The two list queries join
 * bookmarks to episodes (type 0) or podcasts (type 1) and return the stored JSON newest bookmark
 * first, while getBookmarkedLive re-runs its query whenever the bookmarks table changes.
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

public final class BookmarksDao_Impl implements BookmarksDao {
  private final RoomDatabase __db;

  /**
   * With OR REPLACE, an insert that conflicts on a unique or primary key replaces the old row
   * instead of failing.
   */
  private final EntityInsertionAdapter<Bookmark> __insertionAdapterOfBookmark;

  private final EntityDeletionOrUpdateAdapter<Bookmark> __deletionAdapterOfBookmark;

  /**
   * One statement object reused across calls to delete(type, id); every acquire must be matched by
   * a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public BookmarksDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBookmark = new EntityInsertionAdapter<Bookmark>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `bookmarks` (`type`,`id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Bookmark value) {
        stmt.bindLong(1, value.type);
        // A null id is bound as SQL NULL rather than failing the bind.
        if (value.id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.id);
        }
      }
    };
    this.__deletionAdapterOfBookmark = new EntityDeletionOrUpdateAdapter<Bookmark>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `bookmarks` WHERE `type` = ? AND `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Bookmark value) {
        stmt.bindLong(1, value.type);
        // A NULL id never satisfies `id = ?` in SQL, so deleting a bookmark with a null id removes
        // nothing.
        if (value.id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.id);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM bookmarks WHERE type = ? AND id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(Bookmark bookmark) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's rowid, or -1 if the insert failed. A replaced row gets a new rowid,
      // so bookmarking again moves the item to the front of the rowid-ordered lists.
      long _result = __insertionAdapterOfBookmark.insertAndReturnId(bookmark);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Bookmark bookmark) {
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, 0 when no bookmark matched.
      _total +=__deletionAdapterOfBookmark.handle(bookmark);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(int type, String id) {
    __db.assertNotSuspendingTransaction();
    // Acquired before binding and released in finally after the transaction ends, so the next
    // caller can reuse the statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, type);
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      // Number of rows deleted; 0 when no bookmark has this type and id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<JSONObject> getBookmarkedEpisodes() {
    // Inner join: a bookmark whose episode has no row in episodes is left out. rowid DESC puts the
    // latest bookmarks first.
    final String _sql = "SELECT e.episode_json FROM episodes AS e, bookmarks AS b WHERE b.type = 0 AND b.id = e.episode_id ORDER BY b.rowid DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<JSONObject> _result = new ArrayList<JSONObject>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final JSONObject _item;
        final String _tmp;
        _tmp = _cursor.getString(0);
        // A stored string that is not valid JSON becomes a null element in the list, not an
        // exception.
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
  public List<JSONObject> getBookmarkedPodcasts() {
    // Same shape as the episodes query, for type 1 joined with podcasts on podcast_id.
    final String _sql = "SELECT p.podcast_json FROM podcasts AS p, bookmarks AS b WHERE b.type = 1 AND b.id = p.podcast_id ORDER BY b.rowid DESC";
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
  public boolean getBookmarked(int type, String id) {
    // The WHERE clause already requires b.id = ?, so any row found yields 1; finding no row is
    // handled below as false.
    final String _sql = "SELECT CASE WHEN b.id IS NULL THEN 0 ELSE 1 END FROM bookmarks AS b WHERE b.type = ? AND b.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // No row means no bookmark; a null id always ends here, since NULL equals nothing in SQL.
      if(_cursor.moveToFirst()) {
        final int _tmp;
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
  public LiveData<Boolean> getBookmarkedLive(int type, String id) {
    final String _sql = "SELECT CASE WHEN b.id IS NULL THEN 0 ELSE 1 END FROM bookmarks AS b WHERE b.type = ? AND b.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // Room re-runs the callable when the bookmarks table is reported changed while the LiveData is
    // active; the false flag means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"bookmarks"}, false, new Callable<Boolean>() {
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
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            // No matching row yields null rather than false, unlike getBookmarked.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound statement is released only when this callable is finalized, because the
        // LiveData may run the query many times.
        _statement.release();
      }
    });
  }

  @Override
  public Bookmark getBookmark(int type, String id) {
    final String _sql = "SELECT * FROM bookmarks AS b WHERE b.type = ? AND b.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    _argIndex = 2;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so a table without type or id columns makes this throw.
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final Bookmark _result;
      // Only the first row is read; the result is null when no bookmark matches.
      if(_cursor.moveToFirst()) {
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _result = new Bookmark(_tmpType,_tmpId);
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
