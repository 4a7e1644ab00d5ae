/*
 * Thins a pen stroke in place. simplify2 takes a span between two kept points and finds the inner
 * point farthest from the straight line joining them, measuring each with segmentDistanceSq. If
 * that point lies beyond the tolerance, it is kept and the span is split there. When no spans are
 * left, the stroke's point list is rewritten with the kept points in their old order.
 */
package com.dortatix.sketchinglibrary.utils;

import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stroke simplification (Ramer–Douglas–Peucker).
 */
public class Simplify {

    /**
     * Squared distance from p to the segment a-b.
     */
    private static float segmentDistanceSq(PenPoint p, PenPoint a, PenPoint b) {
        float x = a.x;
        float y = a.y;
        float dx = b.x - x;
        float dy = b.y - y;
        // When a and b coincide the projection is skipped and the distance to a is returned.
        if (dx != 0 || dy != 0) {
            // t is where p projects on the line a-b, 0 at a and 1 at b, clamped by the branches
            // below; for a=(0,0), b=(10,0), p=(12,1) t is 1.2, b is nearest and the result is
            // 4+1=5.
            float t = ((p.x - x) * dx + (p.y - y) * dy) / (dx * dx + dy * dy);
            if (t > 1) {
                x = b.x;
                y = b.y;
            } else if (t > 0) {
                x += dx * t;
                y += dy * t;
            }
        }
        dx = p.x - x;
        dy = p.y - y;
        return dx * dx + dy * dy;
    }

    /**
     * Drops, in place, the points that lie closer than the tolerance (as a squared distance) to
     * the line kept around them. The first and last points always stay.
     */
    public static void simplify2(PenStroke stroke, float maxDistanceSq) {
        List<PenPoint> points = stroke.points;
        int n = points.size();
        if (n < 3) return;

        boolean[] keep = new boolean[n];
        keep[0] = keep[n - 1] = true;
        Deque<int[]> ranges = new ArrayDeque<>();
        ranges.push(new int[]{0, n - 1});
        while (!ranges.isEmpty()) {
            int[] range = ranges.pop();
            int first = range[0];
            int last = range[1];
            // Starting at the tolerance means only points strictly farther than it are kept; a
            // span without inner points leaves index at -1 and is finished.
            float maxSq = maxDistanceSq;
            int index = -1;
            for (int i = first + 1; i < last; i++) {
                float d = segmentDistanceSq(points.get(i), points.get(first), points.get(last));
                if (d > maxSq) {
                    maxSq = d;
                    index = i;
                }
            }
            if (index >= 0) {
                keep[index] = true;
                // Both halves share the new kept point as an endpoint; the stack stands in for
                // recursion, and the order spans are popped in does not change the result since
                // each only sets flags.
                ranges.push(new int[]{first, index});
                ranges.push(new int[]{index, last});
            }
        }

        List<PenPoint> kept = new ArrayList<>();
        for (int i = 0; i < n; i++)
            if (keep[i]) kept.add(points.get(i));
        points.clear();
        points.addAll(kept);
        stroke.resetCalcStatus();
    }
}
