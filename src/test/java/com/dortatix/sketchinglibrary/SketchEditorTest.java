/*
 * Runs the real sketch screen under Robolectric and judges the editor by what it exposes: stroke
 * bytes from getBytes decoded by VectorData, the selection rectangle, the undo and redo buttons,
 * preferences, toasts and started intents. Static helpers start the activity, synthesize
 * one-finger, two-finger and stylus gestures, and find toolbar buttons by their text. Every
 * gesture helper ends by idling the main looper, so work the view posts has run before the
 * assertions. Screen distances are in pixels, while the selection rectangle is expected in pixels
 * divided by the display density.
 */
package com.dortatix.sketchinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.ScreenLayout;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.ui.SketchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sketch editor as the sketch screen hosts it: SketchActivity inflates fgm_sketch, and the
 * tests drive sketch1 with MotionEvents and the toolbar's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchEditorTest {

    /**
     * The PARAM_IMG extra names the drawing; the tests pass "NEW_SKETCH" for a blank one and a
     * saved drawing's name to reopen it.
     */
    public static Activity open(String img) {
        Intent intent = new Intent().putExtra("PARAM_IMG", img);
        Activity activity = Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens a saved sketch and waits for the database to answer and the drawing to load. */
    public static Activity openSaved(String name) throws InterruptedException {
        Activity activity = open(name);
        // Polls at most 100 times, 20 ms apart (about 2 s), until the view holds content; if
        // loading never finishes, the loop simply ends and the caller's assertions fail.
        for (int i = 0; i < 100 && sketch(activity).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        return activity;
    }

    /**
     * The view is looked up by the sketch1 id inside the inflated layout.
     */
    public static VectorDrawableView sketch(Activity activity) {
        return activity.findViewById(R.id.sketch1);
    }

    public static void idle() {
        // Runs everything queued on the paused main looper; without it, posted updates would not
        // yet have happened when a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-finger drag in ten steps. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share the down time t. Moves come every 20 ms and the up at t + 240. Move i
        // lies i/10 of the way, so move 10 already sits on (x1, y1). For example, 50 to 200 gives
        // x = 65, 80, …, 200.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** The toolbar button showing the text, e.g. "eraser". */
    public static View tool(Activity activity, int text) {
        ViewGroup toolbar = activity.findViewById(R.id.sketchToolbar);
        String s = activity.getString(text);
        // Compares the label against the string resource text; every child checked is cast to
        // TextView, so a child of another type before the match would throw ClassCastException.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (s.contentEquals(((TextView) toolbar.getChildAt(i)).getText())) return toolbar.getChildAt(i);
        // A missing tool fails the test with its label rather than returning null.
        throw new AssertionError("no tool " + s);
    }

    public static List<PathSketchObject> strokes(VectorDrawableView v) {
        // Decodes whatever bytes the view returns for its drawing.
        return VectorData.extractStrokes(v.getBytes());
    }

    public static int count(VectorDrawableView v) {
        byte[] bytes = v.getBytes();
        // Empty bytes count as zero strokes without being decoded.
        return bytes.length == 0 ? 0 : VectorData.extractStrokes(bytes).size();
    }

    @Test
    public void strokeDrawnAndSavedLoadsAgain() throws Exception {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        // A straight diagonal drag yields one stroke.
        drag(v, 50, 100, 200, 160);
        assertEquals(1, count(v));
        // the straight line is simplified to its two ends
        assertEquals(2, strokes(v).get(0).pointsCount());
        // The full path is kept to check the saved files; the short name from getDrawingName is
        // what reopens the drawing.
        String path = v.getDrawingNameFull();
        float x = strokes(v).get(0).getPointX(0);

        // Confirm saves and finishes the activity. Suffixes 1 and 4 are the stroke file and the
        // thumbnail image checked next.
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(new File(VectorData.getFilenameWithSuffix(path, 1)).exists());
        assertTrue(new File(VectorData.getFilenameWithSuffix(path, 4)).exists());

        VectorDrawableView reopened = sketch(openSaved(v.getDrawingName()));
        assertEquals(1, count(reopened));
        // The reloaded stroke keeps the same first x, to within 0.001.
        assertEquals(x, strokes(reopened).get(0).getPointX(0), 0.001f);
    }

    @Test
    public void hardEraserRemovesTheStrokeAndSoftEraserCutsIt() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        // Two horizontal strokes at y 150 and y 250. The vertical eraser drag at x 160, from y 100
        // to 200, crosses only the first one.
        drag(v, 40, 150, 280, 150);
        drag(v, 40, 250, 280, 250);
        View eraser = tool(activity, R.string.tool_eraser);
        eraser.performClick();
        drag(v, 160, 100, 160, 200);
        // The default eraser removes the crossed stroke whole, leaving one.
        assertEquals(1, count(v));

        // a click on the eraser in use opens its options: soft cuts the segments it crosses
        eraser.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.lib_popup_mode_soft).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // This drag crosses the remaining stroke at y 250, and the soft eraser cuts it in two, so
        // the count becomes 2.
        drag(v, 160, 200, 160, 300);
        assertEquals(2, count(v));
    }

    @Test
    public void selectionMovedChangesItsBoundsAndUndoRedoRestoreEachStep() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        drag(v, 100, 100, 200, 150);
        float x = strokes(v).get(0).getPointX(0);
        tool(activity, R.string.tool_selection).performClick();
        // The selection drag from (80,80) to (220,170) encloses the whole stroke drawn from
        // (100,100) to (200,150).
        drag(v, 80, 80, 220, 170);
        assertTrue(v.anyStrokesSelected());
        RectF before = v.getSelectionRect();

        // A drag starting inside the selection moves it by 40 px on each axis.
        drag(v, 150, 125, 190, 165);
        RectF after = v.getSelectionRect();
        // The selection rectangle is in pixels divided by density, so a 40 px move shifts it by 40
        // / density; at density 2 that is 20.
        float d = 40 / activity.getResources().getDisplayMetrics().density;
        assertEquals(before.left + d, after.left, 0.01f);
        assertEquals(before.bottom + d, after.bottom, 0.01f);
        float moved = strokes(v).get(0).getPointX(0);
        // The stroke's own points move too, by more than 1 unit.
        assertNotEquals(x, moved, 1f);

        View undo = activity.findViewById(R.id.btn_undo);
        View redo = activity.findViewById(R.id.btn_redo);
        // Each undo reverses one step in turn: the move, then the selection, then the stroke
        // itself. After the third undo the drawing is empty and undo is disabled.
        undo.performClick();
        assertEquals(before, v.getSelectionRect());
        assertEquals(x, strokes(v).get(0).getPointX(0), 0.01f);
        undo.performClick();
        assertFalse(v.anyStrokesSelected());
        undo.performClick();
        assertTrue(v.isEmpty());
        assertFalse(undo.isEnabled());

        // Redo replays the same three steps in order, ending at the moved rectangle and points,
        // with redo then disabled.
        redo.performClick();
        assertEquals(1, count(v));
        redo.performClick();
        assertTrue(v.anyStrokesSelected());
        redo.performClick();
        assertEquals(after, v.getSelectionRect());
        assertEquals(moved, strokes(v).get(0).getPointX(0), 0.01f);
        assertFalse(redo.isEnabled());
    }

    @Test
    public void selectionScaledByItsCornerHandleAndUndone() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        drag(v, 100, 100, 200, 200);
        tool(activity, R.string.tool_selection).performClick();
        drag(v, 80, 80, 220, 220);
        RectF before = v.getSelectionRect();
        // adaptSelectionRect gives the rectangle in view pixels, so its top right corner is where
        // the drag grabs the scaling handle.
        float right = v.adaptSelectionRect(before).right;
        float top = v.adaptSelectionRect(before).top;

        // the top right corner scales, the bottom left stays
        drag(v, right, top, right + 60, top);
        RectF after = v.getSelectionRect();
        assertEquals(before.left, after.left, 0.01f);
        assertEquals(before.bottom, after.bottom, 0.01f);
        // The width grows by the 60 px drag expressed in selection units, 60 / density.
        assertEquals(before.width() + 60 / activity.getResources().getDisplayMetrics().density, after.width(), 0.01f);
        activity.findViewById(R.id.btn_undo).performClick();
        // One undo restores the rectangle from before the scaling.
        assertEquals(before, v.getSelectionRect());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hiddenLayerIsNotRendered() {
        VectorDrawableView v = sketch(open("NEW_SKETCH"));
        // The pixel at (160, 150) is read blank, then on the stroke drawn through it.
        int blank = pixel(v, 160, 150);
        drag(v, 40, 150, 280, 150);
        int drawn = pixel(v, 160, 150);
        assertNotEquals(blank, drawn);
        // hideShowLayer toggles visibility; the test expects the blank pixel while hidden and the
        // drawn one once shown again.
        v.hideShowLayer();
        assertEquals(blank, pixel(v, 160, 150));
        v.hideShowLayer();
        assertEquals(drawn, pixel(v, 160, 150));
    }

    /** Screen x 50 of a stroke drawn now, in drawing coordinates. */
    private static float drawingXAt50(VectorDrawableView v) {
        drag(v, 50, 300, 150, 300);
        // Each call adds a new stroke, so the last one in the list is the one just drawn.
        List<PathSketchObject> l = strokes(v);
        return l.get(l.size() - 1).getPointX(0);
    }

    @Test
    public void arrowKeysPanAndPlusMinusZoom() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        float x0 = drawingXAt50(v);
        // The right arrow pans so that screen x 50 lands on a drawing x smaller by 25 × density;
        // at density 1 that is 25.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        float step = 25 * activity.getResources().getDisplayMetrics().density;
        assertEquals(x0 - step, drawingXAt50(v), 0.01f);
        // Equals zooms in by a factor of 1.2, dividing that drawing x by 1.2: -120 would become
        // -100. Minus then zooms out by the same factor and restores it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_EQUALS));
        assertEquals((x0 - step) / 1.2f, drawingXAt50(v), 0.01f);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
        assertEquals(x0 - step, drawingXAt50(v), 0.01f);
    }

    @Test
    public void twoFingersPanTheCanvasAndDrawNothing() {
        VectorDrawableView v = sketch(open("NEW_SKETCH"));
        float x0 = drawingXAt50(v);
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at (100,100). The second joins at (100,250) as pointer index
        // 1, which is encoded into the action bits by ACTION_POINTER_INDEX_SHIFT.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0));
        // Both fingers move right 10 px per step, reaching dx = 100 before the second finger lifts
        // and then the first.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, i * 10));
        v.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 200, 100, 0));
        idle();
        // Only the stroke drawn by drawingXAt50 exists, so the two-finger gesture drew nothing.
        assertEquals(1, count(v));
        // The canvas followed the fingers by 100 px, so screen x 50 now maps to a drawing x 100
        // lower, to within 1.
        assertEquals(x0 - 100, drawingXAt50(v), 1f);
    }

    /**
     * Builds one event carrying two pointers, the second with id 1, both at x 100 + dx and at y
     * 100 and 250. The time t + 20 + 2·dx puts steps of dx 10, 20, … exactly 20 ms apart.
     */
    private static MotionEvent twoFingers(long t, int action, float dx) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = 100 + dx;
        c[0].y = 100;
        c[1].x = 100 + dx;
        c[1].y = 250;
        return MotionEvent.obtain(t, t + 20 + (long) dx * 2, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void firstStylusTouchSwitchesToStylusModeAndItsButtonErases() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        // The first touch from a stylus stores TouchMode "2" and hides the canvas-dragging tool.
        stylus(v, 0, 40, 150, 280, 150);
        assertEquals(1, count(v));
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("TouchMode", null));
        assertEquals(View.GONE, tool(activity, R.string.lib_tool_drag_canvas).getVisibility());

        // now a finger moves the canvas and draws nothing
        drag(v, 50, 250, 200, 250);
        assertEquals(1, count(v));
        // the first stylus button erases for one stroke (PenButtonFunction1), then the pen is back
        stylus(v, MotionEvent.BUTTON_STYLUS_PRIMARY, 160, 100, 160, 200);
        // The vertical erase at x 160 crosses the stroke at y 150, and the count rises to 2, so
        // that stroke is cut rather than removed.
        assertEquals(2, count(v));
        stylus(v, 0, 40, 400, 280, 400);
        // With the button released, the stylus draws again and adds a third stroke.
        assertEquals(3, count(v));
    }

    private static void stylus(View v, int buttons, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.TOOL_TYPE_STYLUS, buttons, x0, y0, x1, y1);
    }

    private static void touch(View v, int toolType, int buttons, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Step 0 is the down and step 11 the up, with steps 1 to 10 as moves. f is capped at 1, so
        // the up repeats the end point.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 10) / 10f;
            MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties()};
            p[0].toolType = toolType;
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords()};
            c[0].x = x0 + (x1 - x0) * f;
            c[0].y = y0 + (y1 - y0) * f;
            c[0].pressure = 0.5f;
            // Every event carries the given tool type and button state, with a pressure of 0.5.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 1, p, c, 0, buttons, 1, 1, 0, 0, 0, 0));
        }
        idle();
    }

    @Test
    public void penButtonSelectsAndAPenDownOutsideTheSelectionDrawsAgain() {
        // The preference is written before the activity opens. With "2", the tertiary button's
        // drag from (20,120) to (300,180) selects the enclosed stroke.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PenButtonFunction2", "2").commit();
        VectorDrawableView v = sketch(open("NEW_SKETCH"));
        stylus(v, 0, 40, 150, 280, 150);
        stylus(v, MotionEvent.BUTTON_TERTIARY, 20, 120, 300, 180);
        assertTrue(v.anyStrokesSelected());
        // A plain pen-down at y 400, outside the selection, clears it and draws a second stroke.
        stylus(v, 0, 40, 400, 280, 400);
        assertFalse(v.anyStrokesSelected());
        assertEquals(2, count(v));
    }

    @Test
    public void fingerAutoSelectionReachesFiveMmOnScreenAtAnyZoom() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        // Zooms out four steps before drawing, so the selection reach is tested away from the
        // default zoom.
        for (int i = 0; i < 4; i++)
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
        stylus(v, 0, 40, 150, 280, 150);
        v.EXPERIMENTALSwitchAutoSelect();
        float mm4 = (float) Utils.convertMmToPixel(activity, 4);
        // A finger tap with equal start and end, 4 mm below the stroke, still has to select it.
        touch(v, MotionEvent.TOOL_TYPE_FINGER, 0, 160, 150 + mm4, 160, 150 + mm4);
        assertTrue(v.anyStrokesSelected());
    }

    @Test
    public void strokesFromAnotherAppPasteInPlaceWhilePannedAndZoomed() {
        VectorDrawableView v = sketch(open("NEW_SKETCH"));
        // The view is panned and zoomed before drawing, so pasting must undo that transform.
        v.setScreenLayout(30, -20, 2f);
        drag(v, 100, 100, 200, 150);
        byte[] bytes = v.getBytes();
        // The view receives its own stroke bytes back through a SEND intent of the sketch stream
        // type.
        v.processIntent(new Intent(Intent.ACTION_SEND).setType("application/vectordrawingsketch-stream")
                .putExtra("Strokes", bytes));
        v.pasteInPlace();
        RectF strokes = v.absoluteToScreen(PathSketchObject.getRect(VectorData.extractStrokes(bytes)));
        // The expected selection is the strokes' screen rectangle taken relative to the view
        // centre and divided by Utils.density, so the pasted copy lands where the strokes are
        // shown.
        RectF expected = new RectF((strokes.left - v.getWidth() / 2f) / Utils.density,
                (strokes.top - v.getHeight() / 2f) / Utils.density,
                (strokes.right - v.getWidth() / 2f) / Utils.density,
                (strokes.bottom - v.getHeight() / 2f) / Utils.density);
        assertEquals(expected, v.getSelectionRect());
    }

    @Test
    public void ruledGridDrawsTheCompanionOfItsFirstMainLine() {
        Context context = RuntimeEnvironment.getApplication();
        // One grid unit is 5 mm in pixels.
        float unit = (float) Utils.convertMmToPixel(context, 5);
        List<Float> ys = new ArrayList<>();
        // A Canvas that records the start y of every drawLine call and draws nothing.
        Canvas canvas = new Canvas() {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                ys.add(y0);
            }
        };
        // the first main line lies 1.5 units below the top, too near to step back one group
        VectorDrawableView.drawBackgroundGrid(canvas, 0, 1.5f * unit - 200, 1, new Rect(0, 0, 100, 400),
                ScreenLayout.Grid.BKGRID_RULED_15_5MM, 100, 400, context, new Paint(), false);
        // Sorting puts the topmost lines first: the main line at 1.5 units and its companion one
        // unit below it, at 2.5.
        Collections.sort(ys);
        assertEquals(1.5f * unit, ys.get(0), 0.01f);
        assertEquals(2.5f * unit, ys.get(1), 0.01f);
    }

    @Test
    public void pdfExportThatCannotBeWrittenIsNotReportedAsSaved() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        drag(v, 40, 150, 280, 150);
        // Robolectric's PdfDocument has no native document, so writing the PDF fails
        v.savePDF();
        idle();
        // No snackbar action appears, so nothing offers to open a file; the toast beginning "PDF
        // not saved" is the only report.
        assertNull(activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PDF not saved"));
    }

    @Test
    public void selectedStrokesAreSentToTheOtherApp() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        drag(v, 40, 150, 280, 150);
        drag(v, 40, 300, 280, 300);
        tool(activity, R.string.tool_selection).performClick();
        drag(v, 20, 120, 300, 180);
        PackageInfo app = new PackageInfo();
        app.packageName = "com.dortatix.quiettimer";
        // Registers the target package with the shadow package manager, so the send finds an
        // installed app.
        shadowOf(activity.getPackageManager()).installPackage(app);

        // Two strokes exist, but only the one at y 150 lies inside the selection.
        v.sendSelectedStrokes("com.dortatix.quiettimer", ".MainActivity");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The component class is the package name joined to ".MainActivity".
        assertEquals("com.dortatix.quiettimer.MainActivity", sent.getComponent().getClassName());
        // The Strokes extra holds only the selected stroke.
        assertEquals(1, VectorData.extractStrokes(sent.getByteArrayExtra("Strokes")).size());
    }

    @Test
    public void layersAreAddedSelectedAndDeletedWithUndo() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        // The test expects count to follow the selected layer: the stroke goes onto the new layer,
        // and selecting the next layer shows an empty one.
        v.addLayer();
        drag(v, 40, 150, 280, 150);
        assertEquals(1, count(v));
        v.selectNextLayer();
        assertEquals(0, count(v));
        // Deleting the empty layer leaves the selection on the layer with the stroke. Undo brings
        // the empty layer back and selects it again.
        v.deleteLayer();
        assertEquals(1, count(v));
        activity.findViewById(R.id.btn_undo).performClick();
        assertEquals(0, count(v));
        // Two more deletes still leave the layer with the stroke selected.
        v.deleteLayer();
        v.deleteLayer();
        assertEquals(1, count(v));
    }

    private static int pixel(View v, int x, int y) {
        // Renders the whole view into an ARGB_8888 bitmap to read one pixel; real pixel values
        // need native graphics mode, which hiddenLayerIsNotRendered sets.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
