/*
 * Builds a rotated rectangle around one stroke point and copies chosen corners into two
 * support-point lists. calc must run before getSourceRect or addPoints, since both read the
 * corners it fills. The caller writes the two neighbour angles, and toSector and fromSector turn
 * them into the quadrant that addPoints rotates corner indices by.
 */
package com.dortatix.sketchinglibrary.data;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class MarkerPointCalc {

    public static final int SECTOR_1 = 0;
    public static final int SECTOR_2 = 1;
    public static final int SECTOR_3 = 2;
    public static final int SECTOR_4 = 3;
    public double angleNext;
    public float x = 0f;
    public float y = 0f;
    int sector = -1;
    public double anglePrev = 0;
    public List<PointF> supportPoints1 = new ArrayList<>();
    public List<PointF> supportPoints2 = new ArrayList<>();
    private final PointF[] corners = new PointF[4];

    public MarkerPointCalc() {
    }

    public MarkerPointCalc(Coordinate coordinate) {
        this();
        x = coordinate.x;
        y = coordinate.y;
    }


    public int toSector() {
        return sector(angleNext);
    }

    public int fromSector() {
        return sector(anglePrev);
    }

    /**
     * The corners lie hypot(width, size) from (x, y) in cyclic order, so the rectangle spans
     * 2*width along angle and 2*size across it. Example: angle 0, width 2, size 1 gives (x-2,
     * y-1), (x+2, y-1), (x+2, y+1), (x-2, y+1).
     */
    public void calc(float width, float size, float angle) {

        double a = Math.hypot(width, size);
        double halfAngle = Math.atan2(size, width);

        corners[0] = new PointF(
                (float) (x - a * Math.cos(angle + halfAngle)),
                (float) (y - a * Math.sin(angle + halfAngle))
        );

        corners[1] = new PointF(
                (float) (x - a * Math.cos(angle - halfAngle + Math.PI)),
                (float) (y - a * Math.sin(angle - halfAngle + Math.PI))
        );

        corners[2] = new PointF(
                (float) (x - a * Math.cos(angle + halfAngle + Math.PI)),
                (float) (y - a * Math.sin(angle + halfAngle + Math.PI))
        );

        corners[3] = new PointF(
                (float) (x - a * Math.cos(angle - halfAngle)),
                (float) (y - a * Math.sin(angle - halfAngle))
        );
    }

    public Path getSourceRect() {

        Path path = new Path();
        path.moveTo(corners[0].x, corners[0].y);

        for (int i = 1; i < corners.length; i++)
            path.lineTo(corners[i].x, corners[i].y);

        path.close();

        return path;
    }

    /**
     * Overwrites the given index array with the rotated indices and appends the shared corner
     * objects, not copies; {1, 2, 3} with sector 3 appends corners 0, 1 and 2.
     */
    void addPoints(List<PointF> supportPoints, int[] points, int sector) {
        for (int i = 0; i < points.length; i++) // rotate the indices by the sector
            points[i] = (points[i] + sector) % corners.length;

        for (int point : points) {
            supportPoints.add(corners[point]);
        }
    }

    /**
     * Quadrants are numbered counter-clockwise from the positive axis; exactly -π/2, 0 and π/2
     * fall into the higher quadrant.
     */
    private static int sector(double angle) {
        if (angle < -Math.PI / 2) return MarkerPointCalc.SECTOR_3;
        if (angle < 0) return MarkerPointCalc.SECTOR_4;
        if (angle < Math.PI / 2) return MarkerPointCalc.SECTOR_1;
        return MarkerPointCalc.SECTOR_2;
    }
}
