/*
 * Turns a pen stroke's sampled points into the outline of a filled shape. The constructor copies
 * the points into a fresh list. calcPoints must run before any outline is read: it drops redundant
 * points, then fills in each point's angles, side offsets, corner intersections and arc data.
 * walkThrough then gathers one list of points per side of the stroke. calcPath closes those lists
 * into a Path, and calcList flattens them into new points.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.Path;
import android.graphics.PointF;

import com.dortatix.sketchinglibrary.Utils;

import java.util.ArrayList;
import java.util.List;

public class PenStrokeCalc {
    public final float size;
    /**
     * Owned by this object and shortened in place by calcPoints, so a point's position here can
     * differ from its position in the source stroke.
     */
    public List<PenPointCalc> points;

    /**
     * Builds a new ArrayList, so later pruning never removes entries from penStroke.points.
     */
    public PenStrokeCalc(PenStroke penStroke) {
        size = penStroke.size;
        points = new ArrayList<>();
        for (int i = 0; i < penStroke.points.size(); i++) points.add(new PenPointCalc(penStroke.points.get(i)));
    }

    /**
     * Wraps every stroke before calculating any of them, and returns the results in input order.
     */
    public static List<PenStrokeCalc> copyAndCalc(List<PenStroke> strokes) {
        List<PenStrokeCalc> list = new ArrayList<>();
        for (PenStroke ps : strokes) list.add(new PenStrokeCalc(ps));
        for (PenStrokeCalc p : list) p.calcPoints();
        return list;
    }

    public static Path calcPath(PenStroke stroke) {
        PenStrokeCalc psc = new PenStrokeCalc(stroke);
        psc.calcPoints();
        return psc.calcPath();
    }

    /**
     * The outline runs forward along the left side and back along the reversed right side, so the
     * closing segment joins the two ends. If either side is empty the path stays empty.
     */
    public Path calcPath() {
        Path path = new Path();
        walkThrough((left, right) -> {
            path.reset();
            if (left.size() == 0 || right.size() == 0) return;
            PointF p = left.get(0);
            path.moveTo(p.x, p.y);
            for (int i = 1; i < left.size(); i++) {
                p = left.get(i);
                path.lineTo(p.x, p.y);
            }
            // Walking the right side backwards makes the polygon go around the stroke instead of
            // crossing itself.
            for (int i = right.size() - 1; i >= 0; i--) {
                p = right.get(i);
                path.lineTo(p.x, p.y);
            }
            path.close();
        });
        return path;
    }

    /**
     * Gives the same vertex order as calcPath, as new PointF objects. If either side is empty the
     * list is empty.
     */
    public static List<PointF> calcList(PenStroke stroke) {
        List<PointF> toolList = new ArrayList<>();
        PenStrokeCalc psc = new PenStrokeCalc(stroke);
        psc.calcPoints();
        psc.walkThrough((left, right) -> {
            toolList.clear();
            if (left.size() == 0 || right.size() == 0) return;
            PointF p = left.get(0);
            toolList.add(new PointF(p.x, p.y));
            for (int i = 1; i < left.size(); i++) {
                p = left.get(i);
                toolList.add(new PointF(p.x, p.y));
            }
            for (int i = right.size() - 1; i >= 0; i--) {
                p = right.get(i);
                toolList.add(new PointF(p.x, p.y));
            }
        });
        return toolList;
    }

    /**
     * Works in stages, and each stage reads what the one before it wrote: pruning, then angles,
     * then bisectors, then corner intersections, then middle points.
     */
    public void calcPoints() {
        int i = 1;
        while (i < points.size()) {
            PenPointCalc p1 = points.get(i - 1);
            PenPointCalc p2 = points.get(i);

            float r = (float) Math.hypot(p2.x - p1.x, p2.y - p1.y);
            float dr = p2.getR(size) - p1.getR(size);
            // Uses r as the distance between neighbours and dr as the difference of their getR
            // values. If r ≤ -dr, p2 is dropped; if r ≤ dr, p1 is dropped. Example: getR values 10
            // and 4 at a distance of 5 give dr = -6, and 5 ≤ 6, so p2 goes. After a removal, i
            // stays the same so the new neighbour is tested. Two identical points (r = dr = 0)
            // lose the later one.
            if (r <= -dr)
                points.remove(p2);
            else if (r <= dr)
                points.remove(p1);
            else
                i++;
        }

        // A single remaining point gets fixed angles: ap = -135° and an = 45°. Each side's offsets
        // sit 22.5° either side of them, for example mp1.ap = -157.5° and mp2.ap = -112.5°, scaled
        // by getR. The two bisectors point in opposite directions.
        if (points.size() == 1) {
            PenPointCalc q = points.get(0);
            q.ap = (float) (-Math.PI / 4 * 3);
            q.mp1.ap = (float) (q.ap - Math.PI / 8);
            q.mp2.ap = (float) (q.ap + Math.PI / 8);
            q.an = (float) (Math.PI / 4);
            q.mp1.an = (float) (q.an + Math.PI / 8);
            q.mp2.an = (float) (q.an - Math.PI / 8);

            float r = q.getR(size);
            q.mp1.xp = (float) (r * Math.cos(q.mp1.ap));
            q.mp1.yp = (float) (r * Math.sin(q.mp1.ap));
            q.mp2.xp = (float) (r * Math.cos(q.mp2.ap));
            q.mp2.yp = (float) (r * Math.sin(q.mp2.ap));
            q.mp1.xn = (float) (r * Math.cos(q.mp1.an));
            q.mp1.yn = (float) (r * Math.sin(q.mp1.an));
            q.mp2.xn = (float) (r * Math.cos(q.mp2.an));
            q.mp2.yn = (float) (r * Math.sin(q.mp2.an));

            float ma = (q.ap + q.an) / 2;
            q.mp1.mainBisector = PenPointCalc.normalizeAngle(ma);
            q.mp2.mainBisector = PenPointCalc.normalizeAngle((float) (ma + Math.PI));
            q.mp1.calcAngles(true);
            q.mp2.calcAngles(true);
        } else {
            // Each neighbouring pair sets p1's angle toward the next point and p2's angle toward
            // the previous one.
            for (i = 1; i < points.size(); i++) {
                PenPointCalc p1 = points.get(i - 1);
                PenPointCalc p2 = points.get(i);
                p1.calcTangent(p2, false, size);
                p2.calcTangent(p1, true, size);
            }

            // This guard stops an empty list, which also reaches this branch, from being indexed.
            if (points.size() > 1) {
                points.get(0).calcFirst(size);
                points.get(points.size() - 1).calcLast(size);
            }

            for (PenPointCalc p : points) {
                p.ad = PenPointCalc.normalizeAngle(p.an - p.ap);
                // At the first point the bisectors are set perpendicular to an. At the last point
                // they are set perpendicular to ap. At both ends calcAngles gets true.
                if (points.indexOf(p) == 0) {
                    p.mp1.mainBisector = (float) (p.an - Math.PI / 2);
                    p.mp2.mainBisector = (float) (p.an + Math.PI / 2);
                    p.mp1.calcAngles(true);
                    p.mp2.calcAngles(true);
                } else if (points.indexOf(p) == points.size() - 1) {
                    p.mp1.mainBisector = (float) (p.ap + Math.PI / 2);
                    p.mp2.mainBisector = (float) (p.ap - Math.PI / 2);
                    p.mp1.calcAngles(true);
                    p.mp2.calcAngles(true);
                } else {
                    float ma = (p.ap + p.an) / 2;
                    // For interior points, ad decides which of ma and ma + π goes to mp1. When ad
                    // is zero, both sides use ma + π.
                    if (p.ad == 0) {
                        p.mp1.mainBisector = PenPointCalc.normalizeAngle((float) (ma + Math.PI));
                        p.mp2.mainBisector = PenPointCalc.normalizeAngle((float) (ma + Math.PI));
                    } else if (p.an < 0 && p.ad > 0 && p.ap < 0 ||
                            p.an > 0 && (p.ad > 0 || p.ap < 0) ||
                            p.an == 0 && p.ap < 0 ||
                            p.an >= Math.PI && p.ap == 0) {
                        p.mp1.mainBisector = PenPointCalc.normalizeAngle(ma);
                        p.mp2.mainBisector = PenPointCalc.normalizeAngle((float) (ma + Math.PI));
                    } else {
                        p.mp1.mainBisector = PenPointCalc.normalizeAngle((float) (ma + Math.PI));
                        p.mp2.mainBisector = PenPointCalc.normalizeAngle(ma);
                    }
                    p.mp1.calcAngles(false);
                    p.mp2.calcAngles(false);
                }
            }
        }

        // Runs only for interior points. Each side joins the previous point's n-offset to this
        // point's p-offset, and this point's n-offset to the next point's p-offset. The crossing
        // of those two lines is stored, or null when getLineIntersection returns false.
        for (i = 1; i < points.size() - 1; i++) {
            PointF p = new PointF();
            PenPointCalc p1 = points.get(i - 1);
            PenPointCalc p2 = points.get(i);
            PenPointCalc p3 = points.get(i + 1);

            if (Utils.getLineIntersection(
                    p1.x + p1.mp1.xn, p1.y + p1.mp1.yn,
                    p2.x + p2.mp1.xp, p2.y + p2.mp1.yp,
                    p2.x + p2.mp1.xn, p2.y + p2.mp1.yn,
                    p3.x + p3.mp1.xp, p3.y + p3.mp1.yp,
                    p)) {
                p2.mp1.outsideIntersection = Utils.copyPointF(p);
            } else {
                p2.mp1.outsideIntersection = null;
            }

            if (Utils.getLineIntersection(
                    p1.x + p1.mp2.xn, p1.y + p1.mp2.yn,
                    p2.x + p2.mp2.xp, p2.y + p2.mp2.yp,
                    p2.x + p2.mp2.xn, p2.y + p2.mp2.yn,
                    p3.x + p3.mp2.xp, p3.y + p3.mp2.yp,
                    p)) {
                p2.mp2.outsideIntersection = Utils.copyPointF(p);
            } else {
                p2.mp2.outsideIntersection = null;
            }
        }

        // The first and last points are flagged as ends, and both sides use the point's ap.
        for (PenPointCalc p : points) {
            boolean start = points.indexOf(p) == 0 || points.indexOf(p) == points.size() - 1;
            float r = p.getR(size);
            p.mp1.calcMiddlePoint(r, start, p.ap);
            p.mp2.calcMiddlePoint(r, start, p.ap);
        }
    }

    /**
     * Calls fill exactly once, with both lists in stroke order and every offset made absolute by
     * adding the point's position.
     */
    private void walkThrough(FillPath fillPath) {
        List<PointF> leftSide = new ArrayList<>();
        List<PointF> rightSide = new ArrayList<>();

        for (int i = 0; i < points.size(); i++) {
            PenPointCalc p = points.get(i);

            boolean endpoint = i == 0 || i == points.size() - 1;

            // Endpoints, and any point with ad ≤ 0, put the full left arc in. Otherwise the stored
            // intersection is used, or, if there is none, just the two offset points. When ad is
            // 0, both sides take the arc.
            if (p.ad <= 0 || endpoint) {
                leftSide.add(new PointF(p.x + p.mp1.xp, p.y + p.mp1.yp));
                for (PointF mp1mp : p.mp1.arcPoints)
                    leftSide.add(new PointF(p.x + mp1mp.x, p.y + mp1mp.y));
                leftSide.add(new PointF(p.x + p.mp1.xn, p.y + p.mp1.yn));
            } else if (p.mp1.outsideIntersection != null) {
                leftSide.add(Utils.copyPointF(p.mp1.outsideIntersection));
            } else {
                leftSide.add(new PointF(p.x + p.mp1.xp, p.y + p.mp1.yp));
                leftSide.add(new PointF(p.x + p.mp1.xn, p.y + p.mp1.yn));
            }

            // Mirrors the left-side choice, with the sign of ad reversed.
            if (p.ad >= 0 || endpoint) {
                rightSide.add(new PointF(p.x + p.mp2.xp, p.y + p.mp2.yp));
                for (PointF mp2mp : p.mp2.arcPoints)
                    rightSide.add(new PointF(p.x + mp2mp.x, p.y + mp2mp.y));
                rightSide.add(new PointF(p.x + p.mp2.xn, p.y + p.mp2.yn));
            } else if (p.mp2.outsideIntersection != null) {
                rightSide.add(Utils.copyPointF(p.mp2.outsideIntersection));
            } else {
                rightSide.add(new PointF(p.x + p.mp2.xp, p.y + p.mp2.yp));
                rightSide.add(new PointF(p.x + p.mp2.xn, p.y + p.mp2.yn));
            }

        }

        fillPath.fill(leftSide, rightSide);
    }

    /**
     * Receives the left and right vertex lists built by walkThrough.
     */
    interface FillPath {
        void fill(List<PointF> left, List<PointF> right);
    }
}
