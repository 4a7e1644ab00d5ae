/*
 * Opens and checks the app's SQLite database through Room. The database holds a `Sketch` table and
 * a `Group` table, and `Sketch.groupID` points at `Group.id`. createOpenHelper gives the
 * configured helper factory a RoomOpenHelper delegate at schema version 5. That delegate builds
 * the tables on first open and drops them on a destructive migration. On each open it turns on
 * foreign keys and starts change tracking, and on validation it compares the live table layout
 * with the layout expected here. createInvalidationTracker registers both tables so observers hear
 * about writes, clearAllTables empties them, and the two DAO getters each hand out one shared
 * instance.
 */
package com.dortatix.sketchtaskplanner.data;

import android.os.Build;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Created on first call to sketchDAO(); volatile so a thread that sees it non-null outside the
  // lock also sees a fully built object.
  private volatile SketchDAO _sketchDAO;

  // Created on first call to groupDAO(), under the same locking rule as `_sketchDAO`.
  private volatile GroupDAO _groupDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The first hash string passed after the delegate must stay identical to the one inserted into
    // room_master_table in createAllTables, because Room compares the stored value on open to
    // detect a changed schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `groupID` has no DEFAULT clause, so ON DELETE SET DEFAULT sets it to NULL when its group
        // row is deleted; this only happens while foreign keys are enabled, which onOpen does.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Sketch` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filename` TEXT NOT NULL, `created` INTEGER NOT NULL, `modified` INTEGER, `due` INTEGER, `completed` INTEGER, `text` TEXT, `favorite` INTEGER NOT NULL, `sequence` INTEGER NOT NULL, `status` INTEGER NOT NULL, `category` INTEGER NOT NULL, `groupID` INTEGER, `theme` INTEGER NOT NULL, `groupRect` BLOB, FOREIGN KEY(`groupID`) REFERENCES `Group`(`id`) ON UPDATE NO ACTION ON DELETE SET DEFAULT )");
        // Unique index: the database rejects a second Sketch row with the same filename.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Sketch_filename` ON `Sketch` (`filename`)");
        // Index on the foreign-key column, so deleting or updating a Group row doesn't need a full
        // scan of Sketch to find the rows pointing at it.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Sketch_groupID` ON `Sketch` (`groupID`)");
        // `Group` is backquoted everywhere because GROUP is an SQL keyword.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `color` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps this table at a single row even when creation runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '32db178f4b1b19e51783099418fcba8f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Sketch goes first because its rows reference Group.
        _db.execSQL("DROP TABLE IF EXISTS `Sketch`");
        _db.execSQL("DROP TABLE IF EXISTS `Group`");
        // mCallbacks is inherited and stays null when no callbacks were registered, hence the
        // check before looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored first so everything run after this, including the callbacks, sees the open
        // database.
        mDatabase = _db;
        // SQLite leaves foreign-key enforcement off for each new connection, so without this the
        // SET DEFAULT rule on Sketch.groupID would never fire.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text-search sync triggers before migrations run; the tables here
        // declare no FTS content.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected `Sketch` columns: name, type, NOT NULL flag, primary-key position (1 only for
        // `id`) and default; these must mirror the CREATE statement above or validation fails.
        final HashMap<String, TableInfo.Column> _columnsSketch = new HashMap<String, TableInfo.Column>(14);
        _columnsSketch.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("filename", new TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("modified", new TableInfo.Column("modified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("due", new TableInfo.Column("due", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("completed", new TableInfo.Column("completed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("sequence", new TableInfo.Column("sequence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("category", new TableInfo.Column("category", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("groupID", new TableInfo.Column("groupID", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("theme", new TableInfo.Column("theme", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSketch.put("groupRect", new TableInfo.Column("groupRect", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSketch = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, then the on-delete action, then the on-update
        // action, so this matches `ON DELETE SET DEFAULT` and `ON UPDATE NO ACTION` in the DDL.
        _foreignKeysSketch.add(new TableInfo.ForeignKey("Group", "SET DEFAULT", "NO ACTION", Arrays.asList("groupID"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSketch = new HashSet<TableInfo.Index>(2);
        _indicesSketch.add(new TableInfo.Index("index_Sketch_filename", true, Arrays.asList("filename")));
        _indicesSketch.add(new TableInfo.Index("index_Sketch_groupID", false, Arrays.asList("groupID")));
        final TableInfo _infoSketch = new TableInfo("Sketch", _columnsSketch, _foreignKeysSketch, _indicesSketch);
        // Reads the real layout from the open database; any difference in columns, keys or indices
        // returns an invalid result carrying both descriptions, and opening then fails.
        final TableInfo _existingSketch = TableInfo.read(_db, "Sketch");
        if (! _infoSketch.equals(_existingSketch)) {
          return new RoomOpenHelper.ValidationResult(false, "Sketch(com.dortatix.sketchtaskplanner.data.Sketch).\n"
                  + " Expected:\n" + _infoSketch + "\n"
                  + " Found:\n" + _existingSketch);
        }
        final HashMap<String, TableInfo.Column> _columnsGroup = new HashMap<String, TableInfo.Column>(3);
        _columnsGroup.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // `Group` has no foreign keys or indices, so the expected sets are empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroup = new TableInfo("Group", _columnsGroup, _foreignKeysGroup, _indicesGroup);
        final TableInfo _existingGroup = TableInfo.read(_db, "Group");
        if (! _infoGroup.equals(_existingGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "Group(com.dortatix.sketchtaskplanner.data.Group).\n"
                  + " Expected:\n" + _infoGroup + "\n"
                  + " Found:\n" + _existingGroup);
        }
        // Reached only when both tables match their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "32db178f4b1b19e51783099418fcba8f", "8d23b844a8333e7a4c13c0e064569d80");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The callback built above is what runs create, open and validation when this helper first
    // opens the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps are empty and only the two real tables are
    // tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Sketch","Group");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Set after beginTransaction because SQLite resets defer_foreign_keys at each commit.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Sketch rows are deleted before Group rows so no remaining row references a group being
      // removed.
      _db.execSQL("DELETE FROM `Sketch`");
      _db.execSQL("DELETE FROM `Group`");
      super.setTransactionSuccessful();
    } finally {
      // In finally: commits only if setTransactionSuccessful was reached and rolls back otherwise;
      // enforcement is then restored on old APIs either way.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint copies logged pages into the main file before VACUUM rebuilds it;
      // the returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SketchDAO sketchDAO() {
    // Unlocked check first; only the first callers take the lock, and the second null check inside
    // stops two threads from both creating an instance.
    if (_sketchDAO != null) {
      return _sketchDAO;
    } else {
      synchronized(this) {
        if(_sketchDAO == null) {
          _sketchDAO = new SketchDAO_Impl(this);
        }
        return _sketchDAO;
      }
    }
  }

  @Override
  public GroupDAO groupDAO() {
    // Same lazy double-checked creation as sketchDAO().
    if (_groupDAO != null) {
      return _groupDAO;
    } else {
      synchronized(this) {
        if(_groupDAO == null) {
          _groupDAO = new GroupDAO_Impl(this);
        }
        return _groupDAO;
      }
    }
  }
}
