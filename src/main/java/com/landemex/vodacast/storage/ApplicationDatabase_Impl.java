/*
 * Builds and checks the SQLite schema behind the app's storage layer: six tables for library
 * settings, podcasts, per-podcast subscription settings, episodes, queues and bookmarks.
 * createOpenHelper wraps a schema delegate in a RoomOpenHelper, which creates the tables on a
 * fresh database, validates them against expected column, key and index descriptions, and notifies
 * registered callbacks on create, open and destructive migration. createInvalidationTracker names
 * the same six tables so that observed queries are re-run when they change. Each DAO getter lazily
 * builds one implementation bound to this database and returns that same instance on every later
 * call.
 */
package com.landemex.vodacast.storage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class ApplicationDatabase_Impl extends ApplicationDatabase {
  /**
   * Each DAO field stays null until its getter first runs; volatile lets the unlocked null check
   * in the getter see a fully built instance written by another thread.
   */
  private volatile LibrarySettingsDao _librarySettingsDao;

  private volatile PodcastsDao _podcastsDao;

  private volatile PodcastSubscriptionSettingsDao _podcastSubscriptionSettingsDao;

  private volatile EpisodesDao _episodesDao;

  private volatile QueuesDao _queuesDao;

  private volatile BookmarksDao _bookmarksDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version; the two hash strings after the delegate
    // are the identity hash and the legacy hash that RoomOpenHelper compares with the value stored
    // in room_master_table on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every statement uses IF NOT EXISTS, so running this on a database that already holds
        // some of the tables adds only the missing ones.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `library_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playback_speed` REAL NOT NULL, `download_cellular` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `podcasts` (`podcast_id` TEXT NOT NULL, `podcast_updated` INTEGER NOT NULL, `podcast_json` TEXT, PRIMARY KEY(`podcast_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `podcast_subscriptions_settings` (`podcast_id` TEXT NOT NULL, `subscribed` INTEGER NOT NULL, `playback_speed` REAL NOT NULL, `auto_download` INTEGER NOT NULL, `auto_queue` INTEGER NOT NULL, `auto_queue_front` INTEGER NOT NULL, `download_notifications` INTEGER NOT NULL, PRIMARY KEY(`podcast_id`))");
        // episode_podcast_id is the only nullable key-like column here; the index created next
        // speeds lookups of episodes by podcast and must match the index expected in
        // onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `episodes` (`episode_id` TEXT NOT NULL, `episode_podcast_id` TEXT, `episode_updated` INTEGER NOT NULL, `episode_duration` INTEGER NOT NULL, `episode_position` INTEGER NOT NULL, `episode_json` TEXT, PRIMARY KEY(`episode_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_episodes_episode_podcast_id` ON `episodes` (`episode_podcast_id`)");
        // queues and bookmarks share the same shape: a composite primary key of type then id, so
        // the same id may appear once per type.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `queues` (`type` INTEGER NOT NULL, `id` TEXT NOT NULL, PRIMARY KEY(`type`, `id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`type` INTEGER NOT NULL, `id` TEXT NOT NULL, PRIMARY KEY(`type`, `id`))");
        // The fixed row id keeps a single row in room_master_table, and INSERT OR REPLACE
        // overwrites the stored hash rather than adding a second row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c93632201a3e6ab0abf4f16fefa243cf')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the six entity tables are dropped; room_master_table is left in place, and the
        // registered callbacks hear of the destructive migration only after all drops have run.
        _db.execSQL("DROP TABLE IF EXISTS `library_settings`");
        _db.execSQL("DROP TABLE IF EXISTS `podcasts`");
        _db.execSQL("DROP TABLE IF EXISTS `podcast_subscriptions_settings`");
        _db.execSQL("DROP TABLE IF EXISTS `episodes`");
        _db.execSQL("DROP TABLE IF EXISTS `queues`");
        _db.execSQL("DROP TABLE IF EXISTS `bookmarks`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the invalidation tracker is initialised, since the tracker
        // works through this open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration step so that full-text sync triggers do not fire while tables
        // are being altered.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column entry gives name, declared type, not-null flag and primary key position,
        // where 0 means not part of the key; these must match what createAllTables declares, for
        // example podcast_json is nullable because it lacks NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsLibrarySettings = new HashMap<String, TableInfo.Column>(3);
        _columnsLibrarySettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrarySettings.put("playback_speed", new TableInfo.Column("playback_speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibrarySettings.put("download_cellular", new TableInfo.Column("download_cellular", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLibrarySettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLibrarySettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLibrarySettings = new TableInfo("library_settings", _columnsLibrarySettings, _foreignKeysLibrarySettings, _indicesLibrarySettings);
        // TableInfo.read inspects the live table; a table that differs in any column, key
        // position, foreign key or index fails the equals check.
        final TableInfo _existingLibrarySettings = TableInfo.read(_db, "library_settings");
        if (! _infoLibrarySettings.equals(_existingLibrarySettings)) {
          // Validation stops at the first mismatching table, and the message pairs the expected
          // and found descriptions so the differing column or index can be seen.
          return new RoomOpenHelper.ValidationResult(false, "library_settings(com.landemex.vodacast.storage.LibrarySettings).\n"
                  + " Expected:\n" + _infoLibrarySettings + "\n"
                  + " Found:\n" + _existingLibrarySettings);
        }
        final HashMap<String, TableInfo.Column> _columnsPodcasts = new HashMap<String, TableInfo.Column>(3);
        _columnsPodcasts.put("podcast_id", new TableInfo.Column("podcast_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcasts.put("podcast_updated", new TableInfo.Column("podcast_updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcasts.put("podcast_json", new TableInfo.Column("podcast_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPodcasts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPodcasts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPodcasts = new TableInfo("podcasts", _columnsPodcasts, _foreignKeysPodcasts, _indicesPodcasts);
        final TableInfo _existingPodcasts = TableInfo.read(_db, "podcasts");
        if (! _infoPodcasts.equals(_existingPodcasts)) {
          return new RoomOpenHelper.ValidationResult(false, "podcasts(com.landemex.vodacast.storage.Podcast).\n"
                  + " Expected:\n" + _infoPodcasts + "\n"
                  + " Found:\n" + _existingPodcasts);
        }
        final HashMap<String, TableInfo.Column> _columnsPodcastSubscriptionsSettings = new HashMap<String, TableInfo.Column>(7);
        _columnsPodcastSubscriptionsSettings.put("podcast_id", new TableInfo.Column("podcast_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcastSubscriptionsSettings.put("subscribed", new TableInfo.Column("subscribed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcastSubscriptionsSettings.put("playback_speed", new TableInfo.Column("playback_speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcastSubscriptionsSettings.put("auto_download", new TableInfo.Column("auto_download", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcastSubscriptionsSettings.put("auto_queue", new TableInfo.Column("auto_queue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcastSubscriptionsSettings.put("auto_queue_front", new TableInfo.Column("auto_queue_front", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPodcastSubscriptionsSettings.put("download_notifications", new TableInfo.Column("download_notifications", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPodcastSubscriptionsSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPodcastSubscriptionsSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPodcastSubscriptionsSettings = new TableInfo("podcast_subscriptions_settings", _columnsPodcastSubscriptionsSettings, _foreignKeysPodcastSubscriptionsSettings, _indicesPodcastSubscriptionsSettings);
        final TableInfo _existingPodcastSubscriptionsSettings = TableInfo.read(_db, "podcast_subscriptions_settings");
        if (! _infoPodcastSubscriptionsSettings.equals(_existingPodcastSubscriptionsSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "podcast_subscriptions_settings(com.landemex.vodacast.storage.PodcastSubscriptionSettings).\n"
                  + " Expected:\n" + _infoPodcastSubscriptionsSettings + "\n"
                  + " Found:\n" + _existingPodcastSubscriptionsSettings);
        }
        final HashMap<String, TableInfo.Column> _columnsEpisodes = new HashMap<String, TableInfo.Column>(6);
        _columnsEpisodes.put("episode_id", new TableInfo.Column("episode_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("episode_podcast_id", new TableInfo.Column("episode_podcast_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("episode_updated", new TableInfo.Column("episode_updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("episode_duration", new TableInfo.Column("episode_duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("episode_position", new TableInfo.Column("episode_position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("episode_json", new TableInfo.Column("episode_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEpisodes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEpisodes = new HashSet<TableInfo.Index>(1);
        // The index is recorded as non-unique on the single column episode_podcast_id, matching
        // the CREATE INDEX statement; dropping either side would make validation fail.
        _indicesEpisodes.add(new TableInfo.Index("index_episodes_episode_podcast_id", false, Arrays.asList("episode_podcast_id")));
        final TableInfo _infoEpisodes = new TableInfo("episodes", _columnsEpisodes, _foreignKeysEpisodes, _indicesEpisodes);
        final TableInfo _existingEpisodes = TableInfo.read(_db, "episodes");
        if (! _infoEpisodes.equals(_existingEpisodes)) {
          return new RoomOpenHelper.ValidationResult(false, "episodes(com.landemex.vodacast.storage.Episode).\n"
                  + " Expected:\n" + _infoEpisodes + "\n"
                  + " Found:\n" + _existingEpisodes);
        }
        final HashMap<String, TableInfo.Column> _columnsQueues = new HashMap<String, TableInfo.Column>(2);
        // Key positions 1 and 2 follow the order in PRIMARY KEY(`type`, `id`); swapping them here
        // would report a mismatch even though the columns are the same.
        _columnsQueues.put("type", new TableInfo.Column("type", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueues.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQueues = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQueues = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQueues = new TableInfo("queues", _columnsQueues, _foreignKeysQueues, _indicesQueues);
        final TableInfo _existingQueues = TableInfo.read(_db, "queues");
        if (! _infoQueues.equals(_existingQueues)) {
          return new RoomOpenHelper.ValidationResult(false, "queues(com.landemex.vodacast.storage.Queue).\n"
                  + " Expected:\n" + _infoQueues + "\n"
                  + " Found:\n" + _existingQueues);
        }
        final HashMap<String, TableInfo.Column> _columnsBookmarks = new HashMap<String, TableInfo.Column>(2);
        _columnsBookmarks.put("type", new TableInfo.Column("type", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookmarks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookmarks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookmarks = new TableInfo("bookmarks", _columnsBookmarks, _foreignKeysBookmarks, _indicesBookmarks);
        final TableInfo _existingBookmarks = TableInfo.read(_db, "bookmarks");
        if (! _infoBookmarks.equals(_existingBookmarks)) {
          return new RoomOpenHelper.ValidationResult(false, "bookmarks(com.landemex.vodacast.storage.Bookmark).\n"
                  + " Expected:\n" + _infoBookmarks + "\n"
                  + " Found:\n" + _existingBookmarks);
        }
        // Reached only when all six tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "c93632201a3e6ab0abf4f16fefa243cf", "408d18ea651fec7ad8b305fc0271a0a4");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory supplied in the configuration, so the underlying SQLite
    // implementation is chosen by the caller, while the name and callback set above decide which
    // file is opened and how it is set up.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views are involved, so both maps are empty; any table missing from this
    // list would not trigger re-runs of observed queries that read it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "library_settings","podcasts","podcast_subscriptions_settings","episodes","queues","bookmarks");
  }

  @Override
  public void clearAllTables() {
    // Bulk deletes plus VACUUM are slow blocking work, so calling this on the main thread is
    // refused.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction, so either every table is emptied or, if a statement
      // throws, none are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `library_settings`");
      _db.execSQL("DELETE FROM `podcasts`");
      _db.execSQL("DELETE FROM `podcast_subscriptions_settings`");
      _db.execSQL("DELETE FROM `episodes`");
      _db.execSQL("DELETE FROM `queues`");
      _db.execSQL("DELETE FROM `bookmarks`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits only when setTransactionSuccessful was reached and otherwise rolls
      // back; the WAL checkpoint and VACUUM that follow then run in both cases.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so the space is reclaimed only when no outer
      // transaction is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LibrarySettingsDao getLibrarySettingsDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second null check
    // under the lock stops two threads that both saw null from building two instances; the other
    // getters below follow the same pattern.
    if (_librarySettingsDao != null) {
      return _librarySettingsDao;
    } else {
      synchronized(this) {
        if(_librarySettingsDao == null) {
          _librarySettingsDao = new LibrarySettingsDao_Impl(this);
        }
        return _librarySettingsDao;
      }
    }
  }

  @Override
  public PodcastsDao getPodcastsDao() {
    if (_podcastsDao != null) {
      return _podcastsDao;
    } else {
      synchronized(this) {
        if(_podcastsDao == null) {
          _podcastsDao = new PodcastsDao_Impl(this);
        }
        return _podcastsDao;
      }
    }
  }

  @Override
  public PodcastSubscriptionSettingsDao getPodcastSubscriptionDao() {
    if (_podcastSubscriptionSettingsDao != null) {
      return _podcastSubscriptionSettingsDao;
    } else {
      synchronized(this) {
        if(_podcastSubscriptionSettingsDao == null) {
          _podcastSubscriptionSettingsDao = new PodcastSubscriptionSettingsDao_Impl(this);
        }
        return _podcastSubscriptionSettingsDao;
      }
    }
  }

  @Override
  public EpisodesDao getEpisodesDao() {
    if (_episodesDao != null) {
      return _episodesDao;
    } else {
      synchronized(this) {
        if(_episodesDao == null) {
          _episodesDao = new EpisodesDao_Impl(this);
        }
        return _episodesDao;
      }
    }
  }

  @Override
  public QueuesDao getQueuesDao() {
    if (_queuesDao != null) {
      return _queuesDao;
    } else {
      synchronized(this) {
        if(_queuesDao == null) {
          _queuesDao = new QueuesDao_Impl(this);
        }
        return _queuesDao;
      }
    }
  }

  @Override
  public BookmarksDao getBookmarkDao() {
    if (_bookmarksDao != null) {
      return _bookmarksDao;
    } else {
      synchronized(this) {
        if(_bookmarksDao == null) {
          _bookmarksDao = new BookmarksDao_Impl(this);
        }
        return _bookmarksDao;
      }
    }
  }
}
