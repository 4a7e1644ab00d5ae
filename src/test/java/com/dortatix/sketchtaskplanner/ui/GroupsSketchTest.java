/*
 * Robolectric tests of the editor's grouping features: splitting selected text or strokes into a
 * new linked task, setting and clearing a group header, starting a task from a parent, and opening
 * the linked-tasks list. Each test clears the database through GroupsBoardTest's helper and opens
 * SketchActivity with the preferences it needs. It then moves the drag handle onto drop targets,
 * confirms, and checks the saved tasks and their group by reading the database on another thread.
 * The activity result's PARAM_IMG names the task the editor held when it finished.
 */
package com.dortatix.sketchtaskplanner.ui;

import static com.dortatix.sketchtaskplanner.ui.GroupsBoardTest.load;
import static com.dortatix.sketchtaskplanner.ui.GroupsBoardTest.offMain;
import static com.dortatix.sketchtaskplanner.ui.GroupsBoardTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolButton;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.AppDatabase;
import com.dortatix.sketchtaskplanner.data.Sketch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsSketchTest {

    @Before
    public void setUp() {
        GroupsBoardTest.clearTasks();
    }

    /**
     * Writes the three preferences with commit so they are in place before the activity is built,
     * and passes the name and the text flag as extras. Callers pass "NEW_SKETCH" to start a new
     * task, whose stored name comes back in the result.
     */
    private SketchActivity open(String name, boolean text, boolean advanced) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TaskGrouping", true).putBoolean("AdvancedTaskSplitting", advanced)
                .putBoolean("TextTasks", text).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SketchActivity.class)
                .putExtra("PARAM_IMG", name).putExtra("PARAM_TEXT", text);
        SketchActivity activity = Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Presses the gearbox handle, then drops it on the given target. */
    private static void dropOn(SketchActivity activity, int targetId) {
        // Only the press is sent to the handle. The drop is then dispatched directly to the target
        // view as a built ACTION_DROP event, with no move or enter events in between.
        View handle = activity.findViewById(R.id.btnSketchDrag);
        long now = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(targetId).dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DROP).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tasks in the group of the given one. */
    private static List<Sketch> group(String name) {
        // The named task is loaded inside the same background call, and its groupID selects all
        // members of its group, itself included.
        return offMain(() -> AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).sketchDAO()
                .loadByGroup(load(name).groupID));
    }

    @Test
    public void newInGroupSplitsTextSelectionIntoLinkedTask() {
        SketchActivity activity = open("NEW_SKETCH", true, false);
        EditText text = activity.findViewById(R.id.sketchText);
        text.setText("first second");
        text.setSelection(6, 12);
        dropOn(activity, R.id.dropTgtNewLinked);
        assertEquals("second", text.getText().toString());

        activity.findViewById(R.id.btnSketchConfirm).performClick();
        // After the split the editor holds the new task, so the result names it; the other member
        // of the group of two is the original.
        String child = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        waitFor(() -> load(child) != null && load(child).groupID != null && group(child).size() == 2);
        for (Sketch s : group(child)) assertEquals(s.filename.equals(child) ? "second" : "first ", s.text);
    }

    @Test
    public void ctrlASplitsTheSelectionOfTheMoment() {
        SketchActivity activity = open("NEW_SKETCH", true, false);
        EditText text = activity.findViewById(R.id.sketchText);
        text.setText("first second");
        text.setSelection(6, 12);
        // no drag before the shortcut: the split takes the selection as it is now
        text.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_CTRL_ON));
        assertEquals("second", text.getText().toString());
    }

    @Test
    public void headerIsSetAndClearedAndStartsTheNewLinkedTask() {
        SketchActivity activity = open("NEW_SKETCH", true, true);
        EditText text = activity.findViewById(R.id.sketchText);
        Button headerTarget = activity.findViewById(R.id.dropTgtSetGroupRect);
        text.setText("Head\nbody");
        text.setSelection(2);
        dropOn(activity, R.id.dropTgtSetGroupRect);
        text.setSelection(2);
        dropOn(activity, R.id.dropTgtSetGroupRect);
        assertEquals("Clear header", headerTarget.getText().toString());
        // the header was cleared again: a new linked task starts empty
        text.setSelection(7);
        dropOn(activity, R.id.dropTgtNewLinked);
        assertEquals("", text.getText().toString());

        text.setText("Head\nbody");
        text.setSelection(2);
        dropOn(activity, R.id.dropTgtSetGroupRect);
        assertEquals("Set header", headerTarget.getText().toString());
        text.setSelection(7);
        dropOn(activity, R.id.dropTgtNewLinked);
        assertEquals("Head", text.getText().toString());
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        String child = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        // the group: the first task (no header), the one with the header and the new one
        waitFor(() -> load(child) != null && load(child).groupID != null && group(child).size() == 3);
        // Stored text carries the header line with a "! " prefix, while the editor shows the line
        // without it.
        assertEquals("! Head", load(child).text);
        boolean withHeader = false;
        for (Sketch s : group(child)) withHeader |= "! Head\nbody".equals(s.text);
        assertTrue(withHeader);
    }

    @Test
    public void newLinkedTaskOfTextParentStartsWithItsHeader() {
        SketchActivity first = open("NEW_SKETCH", true, true);
        ((EditText) first.findViewById(R.id.sketchText)).setText("x");
        first.findViewById(R.id.btnSketchConfirm).performClick();
        String parent = shadowOf(first).getResultIntent().getStringExtra("PARAM_IMG");
        waitFor(() -> load(parent) != null);
        // Written directly through the DAO on another thread, which gives the parent a header
        // without driving the editor.
        offMain(() -> { AppDatabase.getAppDatabase(first).sketchDAO().updateText(parent, "! Plan\nstep"); return null; });

        Intent intent = new Intent(first, SketchActivity.class).putExtra("PARAM_IMG", "NEW_SKETCH")
                .putExtra("PARAM_TEXT", true).putExtra("PARAM_PARENT_IMG", parent);
        SketchActivity child = Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
        EditText text = child.findViewById(R.id.sketchText);
        waitFor(() -> "Plan".equals(text.getText().toString()));
        text.append("\nnext");
        child.findViewById(R.id.btnSketchConfirm).performClick();
        String name = shadowOf(child).getResultIntent().getStringExtra("PARAM_IMG");
        waitFor(() -> load(name) != null && load(name).groupID != null);
        assertEquals(load(parent).groupID, load(name).groupID);
        assertEquals("! Plan\nnext", load(name).text);
    }

    @Test
    public void relatedListTargetSavesAndOpensTheLinkedTasksDialog() {
        SketchActivity activity = open("NEW_SKETCH", true, false);
        EditText text = activity.findViewById(R.id.sketchText);
        text.setText("one");
        dropOn(activity, R.id.dropTgtNewLinked);
        text.setText("two");
        // The related-list target is visible once the editor has split off a linked task. Dropping
        // on it finishes the editor with RESULT_OK and the current task's name.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dropTgtRelatedList).getVisibility());
        dropOn(activity, R.id.dropTgtRelatedList);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String name = result.getStringExtra("PARAM_IMG");
        waitFor(() -> load(name) != null && load(name).groupID != null);

        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        list.findViewById(R.id.fabNew).performClick();
        // The result is fed back against the intent recorded from the new-task button, so the list
        // screen handles it as that request's answer and opens the related-tasks dialog.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        DialogTaskList dialog = (DialogTaskList) list.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        waitFor(() -> GroupsBoardTest.card(dialog.rvThumbs, name) != null);
    }

    private static void swipe(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts the strokes in the sketch view's current bytes as decoded by
     * VectorData.extractStrokes.
     */
    private static int strokes(SketchActivity activity) {
        VectorDrawableView sketch = activity.findViewById(R.id.sketch1);
        return VectorData.extractStrokes(sketch.getBytes()).size();
    }

    @Test
    public void selectedStrokesSplitAndGroupRectStrokesStartTheLinkedTask() {
        SketchActivity activity = open("NEW_SKETCH", false, true);
        VectorDrawableView sketch = activity.findViewById(R.id.sketch1);
        swipe(sketch, 40, 40, 100, 60);
        swipe(sketch, 40, 300, 100, 320);
        ((ToolbarLayout) activity.findViewById(R.id.sketchToolbar)).clickToolButton(ToolButton.TOOL_SELECTION);
        swipe(sketch, 20, 20, 120, 80);
        dropOn(activity, R.id.dropTgtSetGroupRect);
        swipe(sketch, 20, 280, 120, 340);
        dropOn(activity, R.id.dropTgtNewLinked);
        // the selected stroke moved here, and the stroke inside the group rect was copied
        assertEquals(2, strokes(activity));
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        String child = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        waitFor(() -> load(child) != null && load(child).groupID != null && group(child).size() == 2);
        String parent = null;
        // The group has two members, so the one not named child is the parent.
        for (Sketch s : group(child)) if (!s.filename.equals(child)) parent = s.filename;
        assertNotNull(load(parent).groupRect);
        assertEquals(load(parent).groupID, load(child).groupID);

        // a new task linked to the parent starts with the parent's strokes inside its group rect
        Intent intent = new Intent(activity, SketchActivity.class).putExtra("PARAM_IMG", "NEW_SKETCH")
                .putExtra("PARAM_PARENT_IMG", parent);
        SketchActivity linked = Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
        // Polled, as the copied stroke may appear only after setup. The count is one because the
        // parent kept only its top stroke.
        waitFor(() -> strokes(linked) == 1);

        // with nothing selected, the target clears the parent's group rect
        SketchActivity reopened = open(parent, false, true);
        // The parent still has one stroke, since the other moved to the child.
        waitFor(() -> strokes(reopened) == 1);
        dropOn(reopened, R.id.dropTgtSetGroupRect);
        assertEquals("Clear header", ((Button) reopened.findViewById(R.id.dropTgtSetGroupRect)).getText().toString());
        // A copy is needed because parent is reassigned in the loop above, and a lambda may
        // capture only effectively final variables.
        String p = parent;
        waitFor(() -> load(p).groupRect == null);
    }
}
