/*
 * Room database over the Sketch and Group tables, opened once per process as a lazily built
 * singleton; DateConverter lets Room keep Date fields as nullable epoch-millisecond numbers.
 */
package com.dortatix.sketchtaskplanner.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import java.util.Date;

@Database(entities = {Sketch.class, Group.class}, version = 5, exportSchema = false)
@TypeConverters(AppDatabase.DateConverter.class)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    public abstract SketchDAO sketchDAO();

    public abstract GroupDAO groupDAO();

    // Synchronized so two threads calling first cannot build two instances; the application
    // context keeps the singleton from holding an Activity.
    public static synchronized AppDatabase getAppDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class,
                    "sketches.db").build();
        }
        return instance;
    }

    // dates are stored as epoch milliseconds
    public static class DateConverter {
        @TypeConverter
        public static Date fromTimestamp(Long value) {
            // Null maps to null both ways, so optional dates such as due stay NULL in the table.
            return value == null ? null : new Date(value);
        }

        @TypeConverter
        public static Long toTimestamp(Date date) {
            return date == null ? null : date.getTime();
        }
    }
}
