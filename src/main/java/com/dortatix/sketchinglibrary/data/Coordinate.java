package com.dortatix.sketchinglibrary.data;

import android.graphics.PointF;

/**
 * A point of a stroke in absolute (drawing) coordinates.
 */
public class Coordinate {
    public float x;
    public float y;

    public Coordinate() {
    }

    public Coordinate(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setCoords(PointF p) {
        x = p.x;
        y = p.y;
    }

    /**
     * New point at pos, of the same kind as template (a PenPoint keeps its pressure).
     */
    public static Coordinate copy(PointF pos, Coordinate template) {
        Coordinate c = copy(template);
        c.setCoords(pos);
        return c;
    }

    public static Coordinate copy(Coordinate c) {
        if (c instanceof PenPoint)
            return new PenPoint(c.x, c.y, ((PenPoint) c).p);
        return new Coordinate(c.x, c.y);
    }
}
