/*
 * Room data access for the Sketch table, with a lookup into Group for colors. Writes are keyed by
 * filename and each touches one column, so callers change fields one at a time. The two
 * @Transaction methods bundle several such writes so they commit together. Reads come in pairs:
 * LiveData versions that Room re-runs when the table changes, and blocking versions meant for
 * background threads. The statistics queries turn stored millisecond timestamps into day or month
 * labels with counts, which ViewModel1.getGeneralInfo matches against its own formatted dates.
 */
package com.dortatix.sketchtaskplanner.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.RewriteQueriesToDropUnusedColumns;
import androidx.room.Transaction;
import androidx.room.Upsert;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Room generates the concrete subclass. The abstract methods get their SQL from the annotations,
 * while the concrete ones call them on whatever thread the caller uses.
 */
@Dao
public abstract class SketchDAO {

    /*********** inner classes ***********/
    class TaskGroupStat {
        /**
         * Filled by Room from the query's count column, one row per day or month bucket.
         */
        int count;
        /**
         * Bucket label, either yyyy-MM-dd or yyyy-MM depending on the query, built in UTC by
         * strftime.
         */
        String strDate;
    }
    /**
     * Row type for getCountNext, one entry per distinct due value.
     */
    class DueGroup {
        int count;
        Date due;
    }


    /*********** insert, update ***********/
    @Transaction
    public void updateSequences(List<Pair<String, Integer>> list) {
        // Runs inside one transaction, so either every sequence change is written or, if one
        // throws, none are. An empty list writes nothing.
        for (Pair<String, Integer> pair : list) {
            updateSequence(pair.getLeft(), pair.getRight());
        }
    }

    /**
     * Moves the sketch to status 3, the status getSketchesWait queries, and sets its due date in
     * the same transaction. A null due clears the column.
     */
    @Transaction
    public void updateStatusDue(String name, Date due) {
        updateStatus(name, 3);
        updateDue(name, due);
    }

    /**
     * Inserts a new row, or updates the row whose key already exists. ViewModel1 stores the
     * returned row id as a new sketch's id.
     */
    @Upsert
    public abstract long save(Sketch sketch);

    /**
     * As with every update below, a filename with no matching row changes nothing and raises no
     * error.
     */
    @Query("UPDATE Sketch SET modified = :modified WHERE filename = :name")
    public abstract void update(String name, Date modified);

    @Query("UPDATE Sketch SET status = :status WHERE filename = :name")
    public abstract void updateStatus(String name, int status);

    @Query("UPDATE Sketch SET due = :due WHERE filename = :name")
    public abstract void updateDue(String name, Date due);

    @Query("UPDATE Sketch SET completed = :completed WHERE filename = :name")
    public abstract void updateCompleted(String name, Date completed);

    @Query("UPDATE Sketch SET category = :category WHERE filename = :name")
    public abstract void updateCategory(String name, int category);

    @Query("UPDATE Sketch SET sequence = :sequence WHERE filename = :name")
    public abstract void updateSequence(String name, int sequence);

    /**
     * Boxed Long so callers can bind null, which writes SQL NULL.
     */
    @Query("UPDATE Sketch SET groupID = :groupID WHERE filename = :name")
    public abstract void updateGroup(String name, Long groupID);

    @Query("UPDATE Sketch SET theme = :theme WHERE filename = :name")
    public abstract void updateTheme(String name, int theme);

    @Query("UPDATE Sketch SET text = :text WHERE filename = :name")
    public abstract void updateText(String name, String text);

    /**
     * Stores the bytes exactly as given, with no parsing here.
     */
    @Query("UPDATE Sketch SET groupRect = :groupRect WHERE filename = :name")
    public abstract void updateGroupRect(String name, byte[] groupRect);


    /*********** delete, select ***********/
    @Query("DELETE FROM Sketch WHERE filename = :name")
    public abstract void delete(String name);

    @Query("SELECT COUNT(*) FROM Sketch WHERE groupID = :groupID")
    public abstract int groupSize(long groupID);

    /**
     * Room re-runs this query off the main thread whenever the Sketch table changes, and posts the
     * new list to observers.
     */
    @Query("SELECT * FROM Sketch")
    public abstract LiveData<List<Sketch>> loadAll();

    /**
     * Blocking version of loadAll that runs on the calling thread.
     */
    @Query("SELECT * FROM Sketch")
    public abstract List<Sketch> loadAll2();

    /**
     * Room expands the list into one bind parameter per element, so an empty list matches no rows.
     */
    @Query("SELECT * FROM Sketch WHERE filename IN (:list)")
    public abstract LiveData<List<Sketch>> loadList(List<String> list);

    @Query("SELECT * FROM Sketch WHERE filename IN (:list)")
    public abstract List<Sketch> loadList2(List<String> list);

    @Query("SELECT * FROM Sketch WHERE filename = :name")
    public abstract LiveData<Sketch> load2(String name);

    /**
     * Returns null when no row has this filename, which callers such as linkSketches check for.
     */
    @Query("SELECT * FROM Sketch WHERE filename = :name")
    public abstract Sketch load(String name);

    @Query("SELECT * FROM Sketch WHERE id = :id")
    public abstract Sketch load(long id);

    @Query("SELECT filename FROM Sketch WHERE id = :id")
    public abstract String getFilename(long id);

    @Query("SELECT * FROM Sketch WHERE groupID = :groupID")
    public abstract List<Sketch> loadByGroup(long groupID);

    @Query("SELECT * FROM Sketch WHERE status = :status")
    public abstract List<Sketch> loadByStatus2(int status);


    /**
     * Used to append new sketches after all others: the next sequence is this value plus one.
     */
    @Query("SELECT MAX(sequence) FROM Sketch")
    public abstract int getMaxSequence();

    /**
     * Smallest sequence among the given filenames.
     */
    @Query("SELECT MIN(sequence) FROM Sketch WHERE filename IN (:filenames)")
    public abstract int getMinSequence(List<String> filenames);

    @Query("SELECT COUNT(*) FROM Sketch WHERE groupID = :groupID")
    public abstract int anyParents(long groupID);


    /*********** custom select ***********/
    @RewriteQueriesToDropUnusedColumns
    @Transaction
    @Query("SELECT 1 AS id,*, (SELECT color FROM `Group` WHERE `Group`.id = sketch.groupID) AS groupColor FROM sketch WHERE status = :status " +
            "ORDER BY (CASE WHEN :status = 4 THEN modified END) DESC, due ASC, sequence ASC, modified DESC")
    public abstract LiveData<List<SketchWithGroup>> loadStatus(int status);

    /**
     * The correlated subquery adds the color of the sketch's group, or NULL if no Group row
     * matches. The rewrite annotation keeps only the columns SketchWithGroup maps. The CASE key
     * holds modified only when the bound status is 4; otherwise it is NULL on every row, so it
     * ties and sorting falls to due ascending (NULL due first in SQLite), then sequence, then
     * newest modified. ViewModel1 passes 4, so work items list most recently modified first.
     */
    @RewriteQueriesToDropUnusedColumns
    @Transaction
    @Query("SELECT 1 AS id,*, (SELECT color FROM `Group` WHERE `Group`.id = sketch.groupID) AS groupColor FROM sketch WHERE status = :status AND category IN (:categories) " +
            "ORDER BY (CASE WHEN :status = 4 THEN modified END) DESC, due ASC, sequence ASC, modified DESC")
    public abstract LiveData<List<SketchWithGroup>> loadWork(int status, List<Integer> categories);

    /**
     * Same shape as loadWork, but the first key is created when the status is 3. With the 3 that
     * getSketchesWait passes, the newest created sketches come first.
     */
    @RewriteQueriesToDropUnusedColumns
    @Transaction
    @Query("SELECT 1 AS id,*, (SELECT color FROM `Group` WHERE `Group`.id = sketch.groupID) AS groupColor FROM sketch WHERE status = :status AND category IN (:categories) " +
            "ORDER BY (CASE WHEN :status = 3 THEN created END) DESC, due ASC, sequence ASC, modified DESC")
    public abstract LiveData<List<SketchWithGroup>> loadWait(int status, List<Integer> categories);

    /**
     * The key tests for status 4. With the 5 that getSketchesDone passes, the CASE is NULL on
     * every row, so the order is due, then sequence, then modified.
     */
    @RewriteQueriesToDropUnusedColumns
    @Transaction
    @Query("SELECT 1 AS id,*, (SELECT color FROM `Group` WHERE `Group`.id = sketch.groupID) AS groupColor FROM sketch WHERE status = :status AND category IN (:categories) " +
            "ORDER BY (CASE WHEN :status = 4 THEN modified END) DESC, due ASC, sequence ASC, modified DESC")
    public abstract LiveData<List<SketchWithGroup>> loadDone(int status, List<Integer> categories);


    /**
     * The inner SELECT finds the named sketch's groupID. If it yields NULL (no such filename, or a
     * NULL groupID), the equality never holds and the list is empty. Members sort by sequence,
     * with ties broken by newest modified.
     */
    @RewriteQueriesToDropUnusedColumns
    @Transaction
    @Query("SELECT 1 AS id, *, (SELECT color FROM `Group` WHERE `Group`.id = sketch.groupID) AS groupColor FROM sketch WHERE groupID = " +
            "(SELECT groupID FROM sketch WHERE filename = :filename) " +
            "ORDER BY sequence ASC, modified DESC")
    public abstract LiveData<List<SketchWithGroup>> loadSketchesByGroup(String filename);


    /**
     * Blocking, unsorted list of a group's members with the group color; getCustomList sorts it.
     */
    @RewriteQueriesToDropUnusedColumns
    @Transaction
    @Query("SELECT 1 AS id, *, (SELECT color FROM `Group` WHERE `Group`.id = sketch.groupID) AS groupColor FROM sketch WHERE groupID = :groupID")
    public abstract List<SketchWithGroup> loadByGroup2(long groupID);

    /*********** statistics ***********/
    @Query("SELECT COUNT(*) FROM Sketch WHERE status = :s")
    public abstract int getCount(int s);

    /**
     * due is divided by 1000 because it is stored in milliseconds, while 'unixepoch' expects
     * seconds. With no 'localtime' modifier, days split at UTC midnight. Rows with a NULL due, or
     * a due not strictly after dueAfter, are left out.
     */
    @Query("SELECT strftime('%Y-%m-%d', due/1000, 'unixepoch') AS strDate, " +
            "count(*) AS count FROM Sketch WHERE due > :dueAfter " +
            "GROUP BY strftime('%Y-%m-%d', due/1000, 'unixepoch')")
    public abstract List<TaskGroupStat> getCountNextDueByDay(Date dueAfter);

    @Query("SELECT strftime('%Y-%m-%d', completed/1000, 'unixepoch') AS strDate, " +
            "count(*) AS count FROM Sketch WHERE completed > :doneAfter " +
            "GROUP BY strftime('%Y-%m-%d', completed/1000, 'unixepoch')")
    public abstract List<TaskGroupStat> getCountDoneByDay(Date doneAfter);

    @Query("SELECT strftime('%Y-%m-%d', created/1000, 'unixepoch') AS strDate, " +
            "count(*) AS count FROM Sketch WHERE created > :createdAfter " +
            "GROUP BY strftime('%Y-%m-%d', created/1000, 'unixepoch')")
    public abstract List<TaskGroupStat> getCountCreatedByDay(Date createdAfter);


    /**
     * Same as the by-day query, but bucketed by yyyy-MM.
     */
    @Query("SELECT strftime('%Y-%m', due/1000, 'unixepoch') AS strDate, " +
            "count(*) AS count FROM Sketch WHERE due > :dueAfter " +
            "GROUP BY strftime('%Y-%m', due/1000, 'unixepoch')")
    public abstract List<TaskGroupStat> getCountNextDueByMonth(Date dueAfter);

    @Query("SELECT strftime('%Y-%m', completed/1000, 'unixepoch') AS strDate, " +
            "count(*) AS count FROM Sketch WHERE completed > :doneAfter " +
            "GROUP BY strftime('%Y-%m', completed/1000, 'unixepoch')")
    public abstract List<TaskGroupStat> getCountDoneByMonth(Date doneAfter);

    @Query("SELECT strftime('%Y-%m', created/1000, 'unixepoch') AS strDate, " +
            "count(*) AS count FROM Sketch WHERE created > :createdAfter " +
            "GROUP BY strftime('%Y-%m', created/1000, 'unixepoch')")
    public abstract List<TaskGroupStat> getCountCreatedByMonth(Date createdAfter);


    /**
     * Status 4 rows that have no due date.
     */
    @Query("SELECT COUNT(*) FROM Sketch WHERE status = 4 AND due IS NULL")
    public abstract int getCountNextNow();

    @Query("SELECT COUNT(*) FROM Sketch WHERE status = 4 AND due < :date")
    public abstract int getCountNextBefore(Date date);

    @Query("SELECT COUNT(*) FROM Sketch WHERE status = 4 AND due > :date")
    public abstract int getCountNextAfter(Date date);

    /**
     * Exact match on the stored millisecond value, so only sketches whose due equals that instant
     * are counted, such as the midnight values updateDue writes.
     */
    @Query("SELECT COUNT(*) FROM Sketch WHERE status = 4 AND due = :date")
    public abstract int getCountNextDate(Date date);


    /**
     * One DueGroup per distinct due value after dueAfter, across all statuses.
     */
    @Query("SELECT count(*) AS count, due FROM Sketch WHERE due > :dueAfter " +
            "GROUP BY due")
    public abstract List<DueGroup> getCountNext(Date dueAfter);

    @Query("SELECT COUNT(*) FROM Sketch WHERE status = 4 AND due < :date")
    public abstract int getCountNextDueBefore(Date date);

    @Query("SELECT COUNT(*) FROM Sketch WHERE status = 4 AND due > :date")
    public abstract int getCountNextDueAfter(Date date);

    @Query("SELECT COUNT(*) FROM Sketch WHERE completed < :date")
    public abstract int getCountDoneBefore(Date date);

    /**
     * BETWEEN includes both ends, so a sketch completed exactly at end is counted.
     */
    @Query("SELECT COUNT(*) FROM Sketch WHERE completed BETWEEN :start AND :end")
    public abstract int getCountDoneDate(Date start, Date end);

    @Query("SELECT COUNT(*) FROM Sketch WHERE created < :date")
    public abstract int getCountCreatedBefore(Date date);
}
