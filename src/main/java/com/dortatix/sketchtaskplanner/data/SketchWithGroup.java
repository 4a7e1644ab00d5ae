package com.dortatix.sketchtaskplanner.data;

import androidx.room.Embedded;

public class SketchWithGroup {
    @Embedded public Sketch sketch;

    public int groupColor;


    /**
     * Equal only when the embedded sketch and the group color both match, and only for the same
     * class.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SketchWithGroup that = (SketchWithGroup) o;
        return sketch.equals(that.sketch) && groupColor == that.groupColor;
    }
}
