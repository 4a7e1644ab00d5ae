/*
 * Tests two things about strokes. One is cutting a pen stroke in the middle of a walk over its
 * point pairs, as the soft eraser does. The other is that the cached outline paths of pen and
 * marker strokes stay within each stroke's own rectangle. Strokes are built as points along y 0,
 * with width 2 and pressure 0.5, so every outline extends 1 to each side.
 */
package com.dortatix.sketchinglibrary.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StrokeSplitTest {

    private static PenStroke line(float... xs) {
        PenStroke s = new PenStroke(2f, 0xFF0000FF);
        for (float x : xs) s.addPoint(new PenPoint(x, 0, 0.5f));
        return s;
    }

    private static void assertRect(RectF expected, RectF actual) {
        assertEquals(expected.left, actual.left, 0.01f);
        assertEquals(expected.top, actual.top, 0.01f);
        assertEquals(expected.right, actual.right, 0.01f);
        assertEquals(expected.bottom, actual.bottom, 0.01f);
    }

    /**
     * Takes the exact bounds of the stroke's cached Path.
     */
    private static RectF pathBounds(PathSketchObject pso) {
        RectF r = new RectF();
        pso.getPath().computeBounds(r, true);
        return r;
    }

    @Test
    public void splitDuringTheWalkPutsTheRestRightAfterTheStroke() {
        PenStroke a = line(0, 10, 20, 30);
        PenStroke b = line(100, 110);
        Layer layer = new Layer();
        layer.addStroke(a);
        layer.addStroke(b);
        // Points from x 0 to 30 with width 2 give bounds from -1 to 31 horizontally and -1 to 1
        // vertically.
        assertRect(new RectF(-1, -1, 31, 1), pathBounds(a));
        List<PathSketchObject> cache = new ArrayList<>();
        List<Integer> visited = new ArrayList<>();

        // as the soft eraser does when the segment ending at point 2 lies inside it
        a.iteratePointPairs((prev, cur, idx) -> {
            visited.add(idx);
            if (idx == 2) a.movePoints(PathSketchObject.createEmpty(a), idx, layer, cache);
        });

        // After the cut, a keeps points 0 and 1 only, so no pair 3 is left to visit.
        assertEquals(Arrays.asList(1, 2), visited);
        PenStroke rest = (PenStroke) layer.objects.get(1);
        // The new stroke is inserted straight after a, ahead of b, and is also appended to the
        // cache list.
        assertEquals(Arrays.asList(a, rest, b), layer.objects);
        assertEquals(Arrays.asList((PathSketchObject) rest), cache);
        assertEquals(2, a.pointsCount());
        assertEquals(10f, a.getPointX(1), 0f);
        assertEquals(2, rest.pointsCount());
        assertEquals(20f, rest.getPointX(0), 0f);
        assertEquals(30f, rest.getPointX(1), 0f);
        // The cut-off part keeps the colour and size of the original.
        assertEquals(a.color, rest.color);
        assertEquals(a.size, rest.size, 0f);
        // cached outlines follow the cut
        assertRect(new RectF(-1, -1, 11, 1), pathBounds(a));
        assertRect(new RectF(19, -1, 31, 1), pathBounds(rest));
    }

    @Test
    public void outlinesStayWithinTheStrokeRect() {
        PenStroke pen = line(0, 50, 100);
        assertRect(pen.getRect(), pathBounds(pen));
        // A single point still yields a non-empty outline inside its rectangle.
        PenStroke dot = line(7);
        assertFalse(pathBounds(dot).isEmpty());
        assertTrue(dot.getRect().contains(pathBounds(dot)));

        MarkerStroke marker = new MarkerStroke(pen);
        marker.width = 4;
        marker.angle = 0.5f;
        RectF outline = pathBounds(marker);
        assertFalse(outline.isEmpty());
        assertTrue(marker.getRect().contains(outline));
        // createEmpty copies the marker's width and angle but no points; the source marker keeps
        // its three points.
        MarkerStroke empty = (MarkerStroke) PathSketchObject.createEmpty(marker);
        assertTrue(empty.isEmpty());
        assertEquals(4f, empty.width, 0f);
        assertEquals(0.5f, empty.angle, 0f);
        assertEquals(3, marker.pointsCount());
        // a straight marker line simplified to its two ends still fills a band
        assertRect(new RectF(-2, -2, 102, 2), pathBounds(new MarkerStroke(line(0, 100))));
    }
}
