package com.dortatix.sketchinglibrary.data;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.dortatix.sketchinglibrary.utils.ColorConversion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stroke: its points (absolute coordinates), colour and size. The outline is calculated from
 * the points and cached until resetCalcStatus().
 */
public abstract class PathSketchObject {
    public int color;
    public float size;

    private Path path;

    public interface PointPairCallback {
        void pair(Coordinate prev, Coordinate cur, int idx);
    }

    protected abstract List<? extends Coordinate> getPoints();

    public abstract void addPoint(int idx, Coordinate c);

    /**
     * Copy of the same type, colour and size; with points or empty.
     */
    abstract PathSketchObject copy(boolean withPoints);

    abstract Path calcPath();

    /**
     * Half the width the outline can reach beyond the points.
     */
    abstract float outlineMargin();

    /**
     * Cached outline in absolute coordinates.
     */
    public Path getPath() {
        if (path == null) path = calcPath();
        return path;
    }

    public void resetCalcStatus() {
        path = null;
    }

    public int pointsCount() {
        return getPoints().size();
    }

    public float getPointX(int i) {
        return getPoints().get(i).x;
    }

    public float getPointY(int i) {
        return getPoints().get(i).y;
    }

    public boolean isEmpty() {
        return getPoints().size() == 0;
    }

    public void clear() {
        getPoints().clear();
        resetCalcStatus();
    }

    public void addPoint(Coordinate c) {
        addPoint(pointsCount(), c);
    }

    /**
     * Bounds of the outline; an empty stroke gives an empty rect.
     */
    public RectF getRect() {
        if (isEmpty()) return new RectF();
        RectF r = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        getRect(r);
        return r;
    }

    /**
     * Grows acc to take in this stroke's outline. An empty stroke leaves it as it is.
     */
    public void getRect(RectF acc) {
        float m = outlineMargin();
        for (Coordinate c : getPoints()) {
            if (c.x - m < acc.left) acc.left = c.x - m;
            if (c.y - m < acc.top) acc.top = c.y - m;
            if (c.x + m > acc.right) acc.right = c.x + m;
            if (c.y + m > acc.bottom) acc.bottom = c.y + m;
        }
    }

    /**
     * Calls back for each pair of neighbouring points; idx is the index of cur, so the first pair
     * has idx 1. The callback may cut off the rest of the stroke, which then ends the walk.
     */
    public void iteratePointPairs(PointPairCallback callback) {
        List<? extends Coordinate> points = getPoints();
        for (int i = 1; i < points.size(); i++)
            callback.pair(points.get(i - 1), points.get(i), i);
    }

    /**
     * Moves the points from fromIdx on to the end of target, then puts target into the layer
     * right after this stroke and into cache.
     */
    public void movePoints(PathSketchObject target, int fromIdx, Layer layer, List<PathSketchObject> cache) {
        List<? extends Coordinate> points = getPoints();
        for (int i = fromIdx; i < points.size(); i++)
            target.addPoint(points.get(i));
        points.subList(fromIdx, points.size()).clear();
        resetCalcStatus();
        target.resetCalcStatus();

        int index = layer.objects.indexOf(this);
        if (index < 0) layer.objects.add(target);
        else layer.objects.add(index + 1, target);
        cache.add(target);
    }

    public void transform(Matrix m) {
        float[] pt = new float[2];
        for (Coordinate c : getPoints()) {
            pt[0] = c.x;
            pt[1] = c.y;
            m.mapPoints(pt);
            c.x = pt[0];
            c.y = pt[1];
        }
        resetCalcStatus();
    }

    public void shiftPoints(float dx, float dy) {
        for (Coordinate c : getPoints()) {
            c.x += dx;
            c.y += dy;
        }
        resetCalcStatus();
    }

    public void recolor(int color, float size) {
        this.color = color;
        this.size = size;
        resetCalcStatus();
    }

    /**
     * True when every point lies below y (a larger y).
     */
    public boolean liesBelow(float y) {
        if (isEmpty()) return false;
        for (Coordinate c : getPoints())
            if (c.y <= y) return false;
        return true;
    }

    public static PathSketchObject createEmpty(PathSketchObject template) {
        return template.copy(false);
    }

    /**
     * Appends deep copies of src to dst.
     */
    public static void copyStrokes(List<PathSketchObject> src, List<PathSketchObject> dst) {
        for (PathSketchObject pso : src)
            dst.add(pso.copy(true));
    }

    /**
     * Appends the strokes of src to dst and empties src.
     */
    public static void moveStrokes(List<PathSketchObject> src, List<PathSketchObject> dst) {
        dst.addAll(src);
        src.clear();
    }

    /**
     * Converts the colours for the other theme.
     */
    public static void invertList(List<PathSketchObject> list) {
        // The conversion is its own inverse, so it serves both directions.
        for (PathSketchObject pso : list)
            pso.color = ColorConversion.convertColorLight2Dark(pso.color);
    }

    /**
     * The colour most strokes have.
     */
    public static int getColor(List<PathSketchObject> list) {
        Map<Integer, Integer> counts = new HashMap<>();
        int best = 0;
        int bestCount = 0;
        for (PathSketchObject pso : list) {
            int n = counts.containsKey(pso.color) ? counts.get(pso.color) + 1 : 1;
            counts.put(pso.color, n);
            if (n > bestCount) {
                bestCount = n;
                best = pso.color;
            }
        }
        return best;
    }

    public static void shiftPointsVert(List<PathSketchObject> list, float dy) {
        for (PathSketchObject pso : list)
            pso.shiftPoints(0, dy);
    }

    /**
     * Bounds of all strokes; with no points at all the rect stays inverted (and so empty).
     */
    public static RectF getRect(List<PathSketchObject> list) {
        return Layer.getRect(list, null);
    }
}
