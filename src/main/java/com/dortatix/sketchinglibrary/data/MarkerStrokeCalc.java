/*
 * Turns a marker stroke into a closed outline. Each point gets a rotated rectangle, and the
 * quadrants of the directions toward its neighbours pick which corners go on each of the outline's
 * two sides. calcPoints must run before calcPath or the walk, since the support lists stay empty
 * until then. Both output methods take every point's first-side corners in stroke order, then the
 * second-side corners in reverse, so the outline runs out along one edge and back along the other.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.atan2;

public class MarkerStrokeCalc {

    public final float size;
    public final float width;
    public final float angle;
    public List<MarkerPointCalc> points;

    public MarkerStrokeCalc(MarkerStroke markerStroke) {
        size = markerStroke.size;
        width = markerStroke.width;
        angle = markerStroke.angle;
        points = new ArrayList<>();
        for (int i = 0; i < markerStroke.points.size(); i++)
            points.add(new MarkerPointCalc(markerStroke.points.get(i)));
    }

    /**
     * Strokes are copied before wrapping, so calculating never touches the caller's strokes.
     */
    public static List<MarkerStrokeCalc> copyAndCalc(List<MarkerStroke> origMarkers) {
        List<MarkerStrokeCalc> ret = new ArrayList<>();
        for (MarkerStroke stroke : origMarkers)
            ret.add(new MarkerStrokeCalc(new MarkerStroke(stroke)));

        for (MarkerStrokeCalc strokeCalc : ret)
            strokeCalc.calcPoints();

        return ret;
    }


    public static Path calcPath(MarkerStroke stroke) {
        MarkerStrokeCalc calc = new MarkerStrokeCalc(stroke);
        calc.calcPoints();
        return calc.calcPath();
    }

    public Path calcPath() {
        Path path = new Path();

        // The callback runs once; with no first-side corners, as for fewer than two points, the
        // path stays empty.
        walkThrough((points1, points2) -> {
            path.reset();
            if (points1.size() == 0)
                return;
            PointF p0 = points1.get(0);
            path.moveTo(p0.x, p0.y);
            for (int i = 1; i < points1.size(); i++) {
                PointF p = points1.get(i);
                path.lineTo(p.x, p.y);
            }
            for (int i = points2.size() - 1; i >= 0; i--) {
                PointF p = points2.get(i);
                path.lineTo(p.x, p.y);
            }
            path.close();
        });

        return path;
    }

    /**
     * Same outline as calcPath, but as new PointF copies, so changing the list leaves the computed
     * corners alone.
     */
    public static List<PointF> calcList(MarkerStroke stroke) {
        List<PointF> list = new ArrayList<>();
        MarkerStrokeCalc calc = new MarkerStrokeCalc(stroke);
        calc.calcPoints();

        calc.walkThrough((points1, points2) -> {
            list.clear();
            if (points1.size() == 0)
                return;
            PointF p0 = points1.get(0);
            list.add(new PointF(p0.x, p0.y));
            for (int i = 1; i < points1.size(); i++) {
                PointF p = points1.get(i);
                list.add(new PointF(p.x, p.y));
            }
            for (int i = points2.size() - 1; i >= 0; i--) {
                PointF p = points2.get(i);
                list.add(new PointF(p.x, p.y));
            }
        });

        return list;
    }

    /**
     * Corners are appended to the support lists without clearing them, so a second call adds them
     * again.
     */
    public void calcPoints() {

        for (MarkerPointCalc point : points)
            point.calc(width, size, angle);

        if (this.points.size() < 2)
            return;

        MarkerPointCalc start = points.get(0);
        MarkerPointCalc next = points.get(1);
        // Each angle is of the vector from the neighbour to the point, taken relative to the
        // stroke angle, so quadrants are measured in the rectangle's own frame.
        double angle = atan2(start.y - next.y, start.x - next.x);
        start.angleNext = normalizeAngle(angle - this.angle);

        // calculate indirect points (and angles)
        for (int i = 1; i < points.size() - 1; i++) {

            MarkerPointCalc prev = points.get(i - 1);
            MarkerPointCalc current = points.get(i);
            next = points.get(i + 1);

            angle = atan2(current.y - prev.y, current.x - prev.x);
            current.anglePrev = normalizeAngle(angle - this.angle);

            angle = atan2(current.y - next.y, current.x - next.x);
            current.angleNext = normalizeAngle(angle - this.angle);
        }
        MarkerPointCalc prev = points.get(points.size() - 2);
        MarkerPointCalc end = points.get(points.size() - 1);
        angle = atan2(end.y - prev.y, end.x - prev.x);
        end.anglePrev = normalizeAngle(angle - this.angle);

        // calculate supporting points

        // start
        start.addPoints(start.supportPoints1, new int[]{1, 2, 3}, start.toSector());

        // indirect
        for (int i = 1; i < points.size() - 1; i++) {

            MarkerPointCalc current = points.get(i);
            int from = current.fromSector();
            int to = current.toSector();

            // Counts quarter turns from the incoming to the outgoing quadrant; the added 4 keeps
            // Java's remainder non-negative, e.g. SECTOR_4 (3) to SECTOR_1 (0) gives (0 - 3 + 4) %
            // 4 = 1.
            int d = (to - from + 4) % 4;

            // Index sets are written for incoming quadrant 0 and rotated by from inside addPoints.
            switch (d) {
                case 0:
                    current.addPoints(current.supportPoints1, new int[]{1, 2, 3}, from);
                    current.addPoints(current.supportPoints2, new int[]{3, 1}, from);
                    break;
                case 1:
                    current.addPoints(current.supportPoints1, new int[]{1, 0}, from);
                    current.addPoints(current.supportPoints2, new int[]{3, 2}, from);
                    break;
                case 2:
                    current.addPoints(current.supportPoints1, new int[]{1}, from);
                    current.addPoints(current.supportPoints2, new int[]{3}, from);
                    break;
                case 3:
                    current.addPoints(current.supportPoints1, new int[]{1, 2}, from);
                    current.addPoints(current.supportPoints2, new int[]{3, 0}, from);
            }
        }

        // end
        end = points.get(points.size() - 1);
        // The end cap uses the start's three corners, but rotated by the incoming quadrant instead
        // of the outgoing one.
        end.addPoints(end.supportPoints1, new int[]{1, 2, 3}, end.fromSector());
    }

    /**
     * Concatenates the support lists in stroke order into two lists and hands both to the callback
     * once.
     */
    private void walkThrough(PenStrokeCalc.FillPath callback) {
        List<PointF> points1 = new ArrayList<>();
        List<PointF> points2 = new ArrayList<>();

        for (MarkerPointCalc point : points) {
            points1.addAll(point.supportPoints1);
            points2.addAll(point.supportPoints2);
        }

        callback.fill(points1, points2);
    }


    /**
     * One 2π shift maps values in (-3π, 3π) into [-π, π]; larger magnitudes stay out of range.
     */
    private static double normalizeAngle(double angle) {
        if (angle < -Math.PI) return angle + 2 * Math.PI;
        else if (angle > Math.PI) return angle - 2 * Math.PI;
        return angle;
    }
}
