/*
 * Holds a pen stroke's points, each with its pressure, and hands them to the base stroke class. It
 * also supplies deep copies, the outline from PenStrokeCalc, and a bounds margin taken from the
 * highest pressure.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Pen stroke: round nib, radius p * size at each point.
 */
public class PenStroke extends PathSketchObject {
    public List<PenPoint> points = new ArrayList<>();

    public PenStroke(float size, int color) {
        this.size = size;
        this.color = color;
    }

    public PenStroke(PenStroke src) {
        this(src.size, src.color);
        for (PenPoint p : src.points)
            points.add(new PenPoint(p.x, p.y, p.p));
    }

    @Override
    protected List<? extends Coordinate> getPoints() {
        return points;
    }

    @Override
    public void addPoint(int idx, Coordinate c) {
        // The cast throws ClassCastException for a plain Coordinate, so only PenPoints can be
        // added; Coordinate.copy keeps that kind.
        points.add(idx, (PenPoint) c);
        resetCalcStatus();
    }

    @Override
    PathSketchObject copy(boolean withPoints) {
        return withPoints ? new PenStroke(this) : new PenStroke(size, color);
    }

    @Override
    Path calcPath() {
        return PenStrokeCalc.calcPath(this);
    }

    @Override
    float outlineMargin() {
        // The margin is the largest radius: pressures 0.5 and 0.8 at size 10 give 8. With no
        // points, or every pressure at or below 0, it is 0.
        float maxP = 0;
        for (PenPoint p : points)
            if (p.p > maxP) maxP = p.p;
        return maxP * size;
    }
}
