/*
 * Drives the sketch editor's toolbar, option dialogs, undo and paste buttons and selection panel
 * with Robolectric clicks and synthetic drags, then checks the view's strokes, selection and
 * button states. Each test opens a fresh editor through the shared helpers from SketchEditorTest
 * and reaches tools either by toolbar child index or by the tool's label string. Results are read
 * back through count, strokes and the view's selection queries. A pen's option dialog is fetched
 * as the latest dialog shown, so the click that opens it must come right before that lookup. The
 * static clipboard is emptied before every test so a cut in one test cannot enable paste in
 * another.
 */
package com.dortatix.sketchinglibrary.ui;

import static com.dortatix.sketchinglibrary.SketchEditorTest.count;
import static com.dortatix.sketchinglibrary.SketchEditorTest.drag;
import static com.dortatix.sketchinglibrary.SketchEditorTest.idle;
import static com.dortatix.sketchinglibrary.SketchEditorTest.open;
import static com.dortatix.sketchinglibrary.SketchEditorTest.openSaved;
import static com.dortatix.sketchinglibrary.SketchEditorTest.sketch;
import static com.dortatix.sketchinglibrary.SketchEditorTest.strokes;
import static com.dortatix.sketchinglibrary.SketchEditorTest.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.sketchinglibrary.Utils;
import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchtaskplanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The editor's toolbar, popup, edit panel and selection panel, as fgm_sketch inflates them.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchPanelsTest {

    /**
     * JUnit runs this before each test; Utils.clipboardStrokes is static and outlives a single
     * test, so without this a cut elsewhere would leave paste enabled at the first assertion of
     * pasteUndoAndRedoButtonsFollowTheView.
     */
    @Before
    public void emptyClipboard() {
        Utils.clipboardStrokes.clear();
    }

    @Test
    public void toolChosenOnTheToolbarDecidesWhatADragDoes() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        // With the canvas-drag tool a drag moves the view and adds no stroke, which is why the
        // sketch is still empty afterwards.
        tool(activity, R.string.lib_tool_drag_canvas).performClick();
        drag(v, 50, 100, 200, 160);
        assertTrue(v.isEmpty());

        ViewGroup toolbar = activity.findViewById(R.id.sketchToolbar);
        // Toolbar child 0 is treated as a pen: after choosing it, the same drag adds exactly one
        // stroke, the canvas drag having added none.
        toolbar.getChildAt(0).performClick();
        drag(v, 50, 100, 200, 160);
        assertEquals(1, count(v));

        // the fourth pen is a marker
        toolbar.getChildAt(3).performClick();
        // The marker line runs at y 300, clear of the first stroke's 100 to 160 band, and being
        // the second stroke drawn it is read at index 1.
        drag(v, 50, 300, 200, 300);
        assertTrue(strokes(v).get(1) instanceof MarkerStroke);

        tool(activity, R.string.tool_selection).performClick();
        // The rectangle from (30, 80) to (220, 180) encloses the first stroke's whole span, (50,
        // 100) to (200, 160), but not the marker at y 300.
        drag(v, 30, 80, 220, 180);
        assertTrue(v.anyStrokesSelected());
    }

    @Test
    public void penSizeAndColourFromThePopupMakeTheNextStroke() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        // Child 0 is already the pen in use on a new sketch, so one click opens its options,
        // unlike the eraser in the next test, which needs a click to choose it and a second for
        // the dialog.
        View pen = ((ViewGroup) activity.findViewById(R.id.sketchToolbar)).getChildAt(0);
        // a click on the pen in use opens its options
        pen.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar size = dialog.findViewById(R.id.lib_popup_size);
        // One DPAD_RIGHT press moves the SeekBar by a single key step; the size check below
        // expects that step to give a 1.5 mm pen.
        size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ViewGroup colours = dialog.findViewById(R.id.lib_popup_colors);
        // The fourth colour swatch; the colour it gives is the one asserted after the drag.
        colours.getChildAt(3).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button applies the choices; idle() runs before drawing so work posted by
        // that click has finished when the next stroke starts.
        idle();

        drag(v, 50, 100, 200, 160);
        PathSketchObject stroke = strokes(v).get(0);
        assertEquals(0xFFE53935, stroke.color);
        // mm2px turns millimetres into pixels, and the 0.001 tolerance absorbs float rounding in
        // that conversion.
        assertEquals(Utils.mm2px(1.5f), stroke.size, 0.001f);
    }

    @Test
    public void chosenToolsComeBackWhenTheScreenIsOpenedAgain() throws Exception {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        // One horizontal stroke across y 150, from x 40 to 280.
        drag(v, 40, 150, 280, 150);
        View eraser = tool(activity, R.string.tool_eraser);
        eraser.performClick();
        eraser.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The soft mode is chosen; after reopening, a vertical erase at x 160 crosses this stroke
        // at y 150 and the count goes from 1 to 2, so the eraser split the stroke and its mode
        // came back with the tool.
        dialog.findViewById(R.id.lib_popup_mode_soft).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirm saves the drawing; idle() lets the save finish before openSaved reads it back by
        // the name the old view kept.
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        idle();

        activity = openSaved(v.getDrawingName());
        v = sketch(activity);
        // The eraser is found checked without any click, so the chosen tool was restored from the
        // saved state.
        assertTrue(((CompoundButton) tool(activity, R.string.tool_eraser)).isChecked());
        drag(v, 160, 100, 160, 200);
        assertEquals(2, count(v));
    }

    @Test
    public void pasteUndoAndRedoButtonsFollowTheView() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        View paste = activity.findViewById(R.id.btn_paste);
        View undo = activity.findViewById(R.id.btn_undo);
        View redo = activity.findViewById(R.id.btn_redo);
        // A new sketch has nothing to undo or redo, and the clipboard was emptied in
        // emptyClipboard, so all three start disabled.
        assertFalse(paste.isEnabled() || undo.isEnabled() || redo.isEnabled());

        drag(v, 50, 100, 200, 160);
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertTrue(v.isEmpty());
        // Undoing the only stroke empties the history, leaving undo off and redo on; redo then
        // restores the stroke and turns itself off.
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertEquals(1, count(v));
        assertFalse(redo.isEnabled());

        tool(activity, R.string.tool_selection).performClick();
        drag(v, 30, 80, 220, 180);
        // Cut removes the selected stroke and fills the clipboard, which enables paste.
        activity.findViewById(R.id.stCut).performClick();
        assertTrue(v.isEmpty());
        assertTrue(paste.isEnabled());
        paste.performClick();
        // Pasted strokes come back selected, and paste goes disabled right after the click.
        assertTrue(v.anyStrokesSelected());
        assertFalse(paste.isEnabled());
    }

    @Test
    public void selectionPanelButtonsActOnTheSelection() {
        Activity activity = open("NEW_SKETCH");
        VectorDrawableView v = sketch(activity);
        drag(v, 50, 100, 200, 160);
        tool(activity, R.string.tool_selection).performClick();
        drag(v, 30, 80, 220, 180);

        // Duplicate doubles the stroke count while leaving exactly one stroke selected.
        activity.findViewById(R.id.stDuplicate).performClick();
        assertEquals(2, count(v));
        assertEquals(1, v.getStrokesSelected().size());

        // Clearing the selection drops it without deleting anything, so the count stays at 1.
        activity.findViewById(R.id.stClearSelection).performClick();
        assertFalse(v.anyStrokesSelected());
        assertEquals(1, count(v));

        drag(v, 30, 80, 220, 180);
        // After Change colour, a click on toolbar child 2 gives the selection that pen's colour
        // and its 0.5 mm size, as checked on the first stroke.
        activity.findViewById(R.id.stChangeColor).performClick();
        ((ViewGroup) activity.findViewById(R.id.sketchToolbar)).getChildAt(2).performClick();
        assertEquals(0xFF1E88E5, strokes(v).get(0).color);
        assertEquals(Utils.mm2px(0.5f), strokes(v).get(0).size, 0.001f);
    }
}
