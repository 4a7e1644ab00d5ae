package com.dortatix.sketchinglibrary.data;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Marker stroke: a rectangular nib reaching width along and size across its axis, turned by
 * angle (radians); pressure plays no part.
 */
public class MarkerStroke extends PathSketchObject {
    public float width;
    public float angle;
    public List<Coordinate> points = new ArrayList<>();

    /**
     * Takes the pen stroke's points, colour and size, with a square nib.
     */
    public MarkerStroke(PenStroke penStroke) {
        color = penStroke.color;
        size = penStroke.size;
        width = penStroke.size;
        angle = 0;
        for (PenPoint p : penStroke.points)
            points.add(new Coordinate(p.x, p.y));
    }

    public MarkerStroke(MarkerStroke src) {
        color = src.color;
        size = src.size;
        width = src.width;
        angle = src.angle;
        for (Coordinate c : src.points)
            points.add(new Coordinate(c.x, c.y));
    }

    @Override
    protected List<? extends Coordinate> getPoints() {
        return points;
    }

    @Override
    public void addPoint(int idx, Coordinate c) {
        points.add(idx, c);
        resetCalcStatus();
    }

    @Override
    PathSketchObject copy(boolean withPoints) {
        MarkerStroke m = new MarkerStroke(this);
        if (!withPoints) m.points.clear();
        return m;
    }

    @Override
    Path calcPath() {
        return MarkerStrokeCalc.calcPath(this);
    }

    @Override
    float outlineMargin() {
        return (float) Math.hypot(width, size);
    }

    /**
     * The nib keeps its proportions at the new size.
     */
    @Override
    public void recolor(int color, float size) {
        if (this.size != 0) width = width * size / this.size;
        super.recolor(color, size);
    }
}
