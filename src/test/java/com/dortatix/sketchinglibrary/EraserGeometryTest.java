/*
 * Checks the segment-against-rectangle geometry behind the eraser using a 10 by 10 square at the
 * origin. Segments that miss it, lie inside it or cross an edge are checked for the integer code
 * returned and for the crossing points written into the two PointF arguments. A second test checks
 * that a line intersection is reported only when the point lies on both segments.
 */
package com.dortatix.sketchinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EraserGeometryTest {

    /**
     * Every case is measured against this square, spanning 0 to 10 on both axes.
     */
    private final RectF eraser = new RectF(0, 0, 10, 10);

    /**
     * Compares both coordinates within 1e-4, since the crossing points come from float arithmetic.
     */
    private void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, 1e-4f);
        assertEquals(y, p.y, 1e-4f);
    }

    @Test
    public void eraserCodesTellWhichEndLiesInside() {
        // Both points start at (-1, -1) so the test can see which of them a call writes.
        PointF in = new PointF(-1, -1);
        PointF out = new PointF(-1, -1);
        // Code 1 is a miss; the segment (20,20)-(30,30) lies wholly outside the square.
        assertEquals(1, Utils.segmentCrossesRectEraser(eraser, 20, 20, 30, 30, in, out));
        // passes the corner: its bounding box meets the square, the segment does not
        assertEquals(1, Utils.segmentCrossesRectEraser(eraser, 8, -5, 15, 2, in, out));
        // Code 2 means both ends lie inside the square.
        assertEquals(2, Utils.segmentCrossesRectEraser(eraser, 2, 2, 8, 8, in, out));
        // Calls returning codes 1 and 2 leave both points at their starting (-1, -1).
        assertPoint(-1, -1, in);
        assertPoint(-1, -1, out);

        // Code 3 means the start is inside and the end outside; only out is filled, where y = 5
        // meets the right edge x = 10.
        assertEquals(3, Utils.segmentCrossesRectEraser(eraser, 5, 5, 15, 5, in, out));
        assertPoint(10, 5, out);
        // Code 4 is the reverse: the start is outside, and in is filled where x = 5 meets the top
        // edge y = 0.
        assertEquals(4, Utils.segmentCrossesRectEraser(eraser, 5, -5, 5, 5, in, out));
        assertPoint(5, 0, in);
        // Code 5 means both ends are outside but the segment crosses. Its slope is 12 / 30 = 0.4,
        // so it enters at x = 0, y = 4 and leaves at x = 10, y = 0 + 0.4 × 20 = 8.
        assertEquals(5, Utils.segmentCrossesRectEraser(eraser, -10, 0, 20, 12, in, out));
        assertPoint(0, 4, in);
        assertPoint(10, 8, out);

        // The boolean form agrees with codes 5 and 1 for the crossing segment and the
        // corner-passing one.
        assertTrue(Utils.segmentCrossesRect(eraser, -10, 0, 20, 12));
        assertFalse(Utils.segmentCrossesRect(eraser, 8, -5, 15, 2));
    }

    @Test
    public void lineIntersectionOnlyWithinBothSegments() {
        PointF p = new PointF();
        assertTrue(Utils.getLineIntersection(0, 0, 10, 10, 0, 10, 10, 0, p));
        assertPoint(5, 5, p);
        // The vertical segment x = 1, from y = -1 to 3, meets the horizontal one at (1, 0).
        assertTrue(Utils.getLineIntersection(0, 0, 4, 0, 1, -1, 1, 3, p));
        assertPoint(1, 0, p);
        // the lines cross at (5, 5), beyond the second segment
        assertFalse(Utils.getLineIntersection(0, 0, 10, 10, 0, 10, 4, 6, p));
        // Parallel segments at y = 0 and y = 1 never meet, so no point is reported.
        assertFalse(Utils.getLineIntersection(0, 0, 10, 0, 0, 1, 10, 1, p));
    }
}
