/*
 * Room queries on the `Group` table: load one row by id, insert a row and return its new id,
 * delete one or all rows, and change a row's color.
 */
package com.dortatix.sketchtaskplanner.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public abstract class GroupDAO {
    @Query("SELECT * FROM `Group` WHERE id = :id")
    public abstract Group load(long id);

    @Insert
    public abstract long save(Group group);

    /**
     * With foreign keys on, this sets groupID to NULL on the Sketch rows that referenced the
     * deleted group.
     */
    @Query("DELETE FROM `Group` WHERE id = :id")
    public abstract void delete(long id);

    @Query("DELETE FROM `Group`")
    public abstract void deleteAll();

    @Query("UPDATE `Group` SET color = :color WHERE id = :id")
    public abstract void updateColor(long id, int color);


}
