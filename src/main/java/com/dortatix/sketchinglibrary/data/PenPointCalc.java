/*
 * Treats a pen point as a circle whose radius is p times a scale and finds where the stroke's
 * outline touches it. calcTangent, called with the previous and the next neighbour, sets the
 * p-side and n-side tangent offsets and angles on the two side records mp1 and mp2. At a stroke's
 * ends, calcFirst and calcLast fill the missing side. Each side record then derives its span and
 * bisector in calcAngles and adds arc points in calcMiddlePoint, all as offsets from the point's
 * centre.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.PointF;

import com.dortatix.sketchinglibrary.Utils;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.sin;

public class PenPointCalc extends Coordinate {
    public StrokeMiddlePoint mp1;
    public StrokeMiddlePoint mp2;
    public float ap;
    public float an;
    public float ad;
    public float p;
    public boolean calculated;

    public PenPointCalc(PenPoint point) {
        x = point.x;
        y = point.y;
        p = point.p;
        mp1 = new StrokeMiddlePoint(1);
        mp2 = new StrokeMiddlePoint(2);
        calculated = false;
    }

    /**
     * Uses the outer tangents: dAngle = acos((r1 - r2) / d) is the angle between the centre line
     * and the radius to the tangent point. Returns false and changes nothing when one circle lies
     * inside the other. Example: radii 2 and 2, neighbour at (10, 0) give dAngle π/2 and offsets
     * (0, 2) and (0, -2).
     */
    boolean calcTangent(PenPointCalc point, boolean isPrev, float scale) {

        float dx = point.x - x;
        float dy = point.y - y;

        float centerAngle = (float) atan2(dy, dx);

        float r1 = getR(scale);
        float r2 = point.getR(scale);

        double d = hypot(dx, dy);
        if (d <= abs(r2 - r1))
            return false;

        double dAngle = acos((r1 - r2) / d);

        float xTangentPrev1 = (float) (r1 * cos(centerAngle + dAngle));
        float yTangentPrev1 = (float) (r1 * sin(centerAngle + dAngle));
        float xTangentPrev2 = (float) (r1 * cos(centerAngle - dAngle));
        float yTangentPrev2 = (float) (r1 * sin(centerAngle - dAngle));

        // The + tangent goes to mp1 for a previous neighbour but to mp2 for a next one, keeping
        // mp1 on the same side of the direction of travel at both ends.
        if (isPrev) {
            ap = centerAngle;
            mp1.xp = xTangentPrev1;
            mp1.yp = yTangentPrev1;
            mp1.ap = normalizeAngle((float) (centerAngle + dAngle));
            mp2.xp = xTangentPrev2;
            mp2.yp = yTangentPrev2;
            mp2.ap = normalizeAngle((float) (centerAngle - dAngle));
        } else {
            an = centerAngle;
            mp1.xn = xTangentPrev2;
            mp1.yn = yTangentPrev2;
            mp1.an = normalizeAngle((float) (centerAngle - dAngle));
            mp2.xn = xTangentPrev1;
            mp2.yn = yTangentPrev1;
            mp2.an = normalizeAngle((float) (centerAngle + dAngle));
        }
        return true;
    }

    /**
     * Needs an from calcTangent; both sides start at the one point r straight behind the stroke.
     */
    public void calcFirst(float scale) {
        mp1.ap = mp2.ap = normalizeAngle((float) (an + PI));
        float r = getR(scale);

        mp1.xp = mp2.xp = (float) (r * cos(mp1.ap));
        mp1.yp = mp2.yp = (float) (r * sin(mp1.ap));
    }

    /**
     * Mirror of calcFirst: needs ap and puts both sides r ahead of the last point.
     */
    public void calcLast(float scale) {
        mp1.an = mp2.an = normalizeAngle((float) (ap + PI));
        float r = getR(scale);

        mp1.xn = mp2.xn = (float) (r * cos(mp1.an));
        mp1.yn = mp2.yn = (float) (r * sin(mp1.an));
    }

    public float getR(float scale) {
        return p * scale;
    }

    public static class StrokeMiddlePoint {
        public List<PointF> arcPoints = new ArrayList<>();
        public float xp;
        public float yp;
        public float ap;
        public float xn;
        public float yn;
        public float an;
        public float mainBisector;
        public float supportBisector;
        public int index;
        public PointF outsideIntersection;
        public float ad;

        StrokeMiddlePoint(int index) {
            this.index = index;
        }

        /**
         * Rebuilds arcPoints with points on the arc of radius r running from ap toward an, excluding
         * both ends, as offsets from the centre.
         */
        public void calcMiddlePoint(float r, boolean isEnd, float bisector) {
            arcPoints.clear();

            // direction in which the arc between the tangent points is walked
            float delta;
            // +1 when supportBisector lies on the increasing arc from ap to an, including arcs
            // wrapping past ±π, -1 when it lies on the decreasing arc, and +1 when neither test
            // matches.
            if ((ap < supportBisector && supportBisector < an)
                    || (ap > 0 && supportBisector < 0  // consider that line is decreasing
                    && ap - 2 * Math.PI < supportBisector && supportBisector < an && an < ap)
                    || (supportBisector > 0 && an < 0 && ap < supportBisector  // consider that line is decreasing
                    && supportBisector < an + 2 * Math.PI && an < ap)
            )
                delta = 1;
            else if ((an < supportBisector && supportBisector < ap)
                    || (supportBisector < 0 && an > 0  // consider that line is ascending
                    && an - 2 * Math.PI < supportBisector && supportBisector < ap && ap < an)
                    || (ap < 0 && supportBisector > 0 && an < supportBisector  // consider that line is ascending
                    && supportBisector < ap + 2 * Math.PI && ap < an)
            )
                delta = -1;
            else
                delta = 1;

            float angle1;
            // The sweep from ap in direction delta that reaches an: |ad| when delta agrees with
            // ad's sign, otherwise the long way round.
            if ((delta > 0) == (ad > 0))
                angle1 = abs(ad);
            else
                angle1 = (float) (2 * Math.PI - abs(ad));


            // n is the number of equal steps, giving n - 1 points; a join whose bisector is within
            // π/2 of mainBisector gets none.
            float n = 1;
            if (isEnd)     // makes the line a curve
                n = 4;
            else if (abs(normalizeAngle(bisector - mainBisector)) < Math.PI / 2) {
                // no extra points
            } else if (angle1 >= Math.PI * 3 / 4) {
                n = 6;
            } else if (angle1 >= Math.PI / 2)
                n = 3;
            else if (angle1 >= Math.PI / 4)
                n = 2;

            // Example: ap 0, an π/2, supportBisector π/4, ad π/2 give delta 1 and angle1 π/2; with
            // n = 3 the points sit at π/6 and π/3.
            if (n > 1) {
                float da = angle1 / n;
                da *= delta;

                float angle = ap;
                for (int i = 1; i < n; i++) {
                    angle += da;
                    arcPoints.add(new PointF((float) (r * cos(angle)), (float) (r * sin(angle))));
                }
            }
        }

        @Override
        public String toString() {
            return String.format(Utils.LCLFMT, "(%d)", arcPoints.size());
        }

        /**
         * Unless isEnd is set, mainBisector must be set before this call.
         */
        public void calcAngles(boolean isEnd) {
            // At an end, when ap and an lie on opposite sides of zero and ad shows the short arc
            // crossing ±π, the plain average points the wrong way and is turned by π: ap 3π/4, an
            // -3π/4 give ad π/2, average 0, bisector π. Elsewhere the average is flipped when it
            // is more than π/2 from mainBisector.
            ad = normalizeAngle(an - ap);
            if (isEnd) {
                if (an < 0 && ad > 0 && ap > 0
                        || an > 0 && ad < 0 && ap < 0) {
                    supportBisector = normalizeAngle((float) ((an + ap) / 2 + Math.PI));
                } else
                    supportBisector = normalizeAngle((an + ap) / 2);
            } else {
                supportBisector = normalizeAngle((an + ap) / 2);
                if (abs(normalizeAngle(mainBisector - supportBisector)) > Math.PI / 2)
                    supportBisector = normalizeAngle((float) (supportBisector + Math.PI));
            }
        }
    }

    /**
     * One 2π shift only, so inputs beyond (-3π, 3π) stay out of range.
     */
    public static float normalizeAngle(float angle) {
        if (angle > Math.PI)
            angle -= 2 * Math.PI;
        else if (angle < -Math.PI)
            angle += 2 * Math.PI;
        return angle;
    }

}
