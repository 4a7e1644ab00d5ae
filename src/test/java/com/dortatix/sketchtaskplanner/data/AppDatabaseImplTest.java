/*
 * Opens the app's Room database under a throwaway file name, checks the identity hash Room stored,
 * drops room_master_table and reopens, so Room must validate the existing tables against its
 * schema description. A save and load of one Sketch on the reopened database shows it still works.
 * Every database call runs through bg off the main thread.
 */
package com.dortatix.sketchtaskplanner.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteDatabase;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseImplTest {

    /**
     * submit then get blocks the test thread until the work ends and rethrows any failure wrapped
     * in ExecutionException.
     */
    private static <T> T bg(Callable<T> c) throws Exception {
        return Executors.newSingleThreadExecutor().submit(c).get();
    }

    private static AppDatabase open(Context context) {
        // Both opens use the same file name, so the second open finds the tables the first
        // created.
        return Room.databaseBuilder(context, AppDatabase.class, "schema-check.db").build();
    }

    /**
     * Without room_master_table Room checks the tables it finds against the committed
     * onValidateSchema, so its CREATE statements and its schema description must agree.
     */
    @Test
    public void committedSchemaIsCreatedAndPassesRoomsValidation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first makes the first open create the schema from scratch and write the master
        // table.
        context.deleteDatabase("schema-check.db");
        AppDatabase db = open(context);
        // The builder must return the generated AppDatabase_Impl, the class whose schema is under
        // check.
        assertEquals(AppDatabase_Impl.class, db.getClass());
        bg(() -> {
            SupportSQLiteDatabase sql = db.getOpenHelper().getWritableDatabase();
            try (Cursor c = sql.query("SELECT identity_hash FROM room_master_table")) {
                c.moveToFirst();
                // Room stores a hash of the schema here, so a change to the schema fails this
                // comparison.
                assertEquals("32db178f4b1b19e51783099418fcba8f", c.getString(0));
            }
            sql.execSQL("DROP TABLE room_master_table");
            return null;
        });
        db.close();

        AppDatabase reopened = open(context);
        Sketch sketch = new Sketch("a", 0);
        // 86400000 ms is one day after the epoch; loading it back checks that Date survives
        // storage exactly.
        sketch.created = new Date(86400000L);
        bg(() -> reopened.sketchDAO().save(sketch));
        assertEquals(new Date(86400000L), bg(() -> reopened.sketchDAO().load("a")).created);
        reopened.close();
    }
}
