package com.dortatix.sketchtaskplanner.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

// Linked sketches share a group; its color tints their link icon.

@Entity
public class Group {
    // groupID of a sketch in no group (with foreign keys on, anything else must be a group row)
    public static final Long NO_GROUP = null;

    @PrimaryKey(autoGenerate = true)
    public long id;

    @NonNull
    public String name = "";

    public int color;
}
