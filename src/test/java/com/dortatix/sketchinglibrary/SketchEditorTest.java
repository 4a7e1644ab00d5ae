package com.dortatix.sketchinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.ui.SketchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * The sketch editor as the sketch screen hosts it: SketchActivity inflates fgm_sketch, and the
 * tests drive sketch1 with MotionEvents and the toolbar's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchEditorTest {

    public static Activity open(String img) {
        Intent intent = new Intent().putExtra("PARAM_IMG", img);
        Activity activity = Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static VectorDrawableView sketch(Activity activity) {
        return activity.findViewById(R.id.sketch1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-finger drag in ten steps. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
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
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (s.contentEquals(((TextView) toolbar.getChildAt(i)).getText())) return toolbar.getChildAt(i);
        throw new AssertionError("no tool " + s);
    }

    public static List<PathSketchObject> strokes(VectorDrawableView v) {
        return VectorData.extractStrokes(v.getBytes());
    }

    static int count(VectorDrawableView v) {
        byte[] bytes = v.getBytes();
        return bytes.length == 0 ? 0 : VectorData.extractStrokes(bytes).size();
    }

    @Test
    public void strokeDrawnAndSavedLoadsAgain() throws Exception {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        drag(v, 50, 100, 200, 160);
        assertEquals(1, count(v));
        String path = v.getDrawingNameFull();
        float x = strokes(v).get(0).getPointX(0);

        activity.findViewById(R.id.btnSketchConfirm).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(new File(VectorData.getFilenameWithSuffix(path, 1)).exists());
        assertTrue(new File(VectorData.getFilenameWithSuffix(path, 4)).exists());

        VectorDrawableView reopened = sketch(open(v.getDrawingName()));
        for (int i = 0; i < 100 && reopened.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, count(reopened));
        assertEquals(x, strokes(reopened).get(0).getPointX(0), 0.001f);
    }

    @Test
    public void hardEraserRemovesTheStrokeAndSoftEraserCutsIt() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        drag(v, 40, 150, 280, 150);
        drag(v, 40, 250, 280, 250);
        View eraser = tool(activity, R.string.tool_eraser);
        eraser.performClick();
        drag(v, 160, 100, 160, 200);
        assertEquals(1, count(v));

        // a click on the eraser in use opens its options: soft cuts the segments it crosses
        eraser.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.lib_popup_mode_soft).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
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
        drag(v, 80, 80, 220, 170);
        assertTrue(v.anyStrokesSelected());
        RectF before = v.getSelectionRect();

        drag(v, 150, 125, 190, 165);
        RectF after = v.getSelectionRect();
        float d = 40 / activity.getResources().getDisplayMetrics().density;
        assertEquals(before.left + d, after.left, 0.01f);
        assertEquals(before.bottom + d, after.bottom, 0.01f);
        float moved = strokes(v).get(0).getPointX(0);
        assertNotEquals(x, moved, 1f);

        View undo = activity.findViewById(R.id.btn_undo);
        View redo = activity.findViewById(R.id.btn_redo);
        undo.performClick();
        assertEquals(before, v.getSelectionRect());
        assertEquals(x, strokes(v).get(0).getPointX(0), 0.01f);
        undo.performClick();
        assertFalse(v.anyStrokesSelected());
        undo.performClick();
        assertTrue(v.isEmpty());
        assertFalse(undo.isEnabled());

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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hiddenLayerIsNotRendered() {
        VectorDrawableView v = sketch(open("NEW_SKETCH"));
        int blank = pixel(v, 160, 150);
        drag(v, 40, 150, 280, 150);
        int drawn = pixel(v, 160, 150);
        assertNotEquals(blank, drawn);
        v.hideShowLayer();
        assertEquals(blank, pixel(v, 160, 150));
        v.hideShowLayer();
        assertEquals(drawn, pixel(v, 160, 150));
    }

    private static int pixel(View v, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
