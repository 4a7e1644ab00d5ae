/*
 * Room result row that embeds every Sketch column and adds the color of the sketch's group, as
 * produced by the SketchDAO queries with a groupColor subquery.
 */
package com.dortatix.sketchtaskplanner.data;

import androidx.room.Embedded;

import java.util.Objects;

public class SketchWithGroup {
    @Embedded public Sketch sketch;

    /**
     * Filled from the groupColor column of those queries.
     */
    public int groupColor;


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SketchWithGroup that = (SketchWithGroup) o;
        return sketch.equals(that.sketch) && groupColor == that.groupColor;
    }

    /** Built from fields that equals compares, so equal instances hash alike. */
    public int hashCode() {
        return Objects.hash(sketch.filename, groupColor);
    }
}
