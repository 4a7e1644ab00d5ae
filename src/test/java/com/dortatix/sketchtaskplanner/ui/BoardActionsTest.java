/*
 * Drives the board in ListActivity through the actions on a task card: the command button, the due
 * handle's drop panel, the card menu and the drag handle. Each test starts the activity, adds
 * tasks through the model and works the views. It then re-reads the stored task with waitFor until
 * the expected status, due, category or sequence shows, because the views and the database change
 * only after the looper runs. Undo is reached by its text in the window. dragDueTo acts out the
 * whole drag, from the press on the handle to the end of the drag.
 */
package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BoardActionsTest extends BoardTestBase {

    @Test
    public void commandButtonMovesTaskOnWithUndo() {
        start();
        addTask("a", 3);
        card(0, "a").ivCommand.performClick();
        // The command icon takes a status 3 task to status 4. waitFor re-reads the row and idles
        // the looper, so the check does not depend on when the write lands.
        waitFor(() -> sketch("a").status == 4);
        // The Undo text only appears after the move, so it is awaited before clickText, which
        // asserts that it exists.
        waitFor(() -> findText(window(), "Undo") != null);
        clickText(window(), "Undo");
        waitFor(() -> sketch("a").status == 3);
    }

    @Test
    public void dueHandleDropsSetDueAndCategory() {
        // Written before start() so that the activity reads it as it is created; the category drop
        // area dropCat2 is used later in this test.
        prefs.edit().putBoolean("UseCategories", true).commit();
        start();
        addTask("a", 4);
        // A status 4 task lists on page 1, which is where dragDueTo looks for it.
        pager().selectTab(1);
        idle();
        dragDueTo("a", R.id.dropDue2);
        // A drop on dropDue2 sets status 3 and the start of tomorrow as the due date.
        waitFor(() -> sketch("a").status == 3 && Utils.getDayStart(1).equals(sketch("a").due));
        // With status 3 the task now lists on page 0.
        pager().selectTab(0);
        idle();
        dragDueTo("a", R.id.dropDue6);   // a scheduled future due moves on from itself
        // The due date lands on the day start 29 days ahead.
        waitFor(() -> Utils.getDayStart(29).equals(sketch("a").due));
        dragDueTo("a", R.id.dropDue1);
        // dropDue1 clears the due date.
        waitFor(() -> sketch("a").due == null);
        dragDueTo("a", R.id.dropCat2);
        waitFor(() -> sketch("a").category == 2);
        dragDueTo("a", R.id.dropDue7);
        // dropDue7 opens a date picker instead of setting a date. Confirming its preset date gives
        // today's day start.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Utils.getDayStart(0).equals(sketch("a").due));
        // After the drop the panel is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.dropPanel).getVisibility());
    }

    /** Presses the card's due handle, then drags over the drop area and drops there, as the window would. */
    void dragDueTo(String name, int areaId) {
        // Only pages 0 and 1 are told apart: any page other than page 0's fragment counts as 1.
        int page = pager().getCurThumbsFgm() == pager().getThumbsFgm(0) ? 0 : 1;
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the due handle opens the drop panel, as the assert below checks.
        card(page, name).ivDragDue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dropPanel).getVisibility());
        View area = activity.findViewById(areaId);
        int[] at = new int[2];
        // Window coordinates, because the drag events go to the decor view, which takes window
        // positions.
        area.getLocationInWindow(at);
        ClipData clip = new ClipData(name, new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(name));
        View root = window();
        // Aims at the centre of the area. For an area at (100, 200) sized 80×40, this gives (140,
        // 220).
        float x = at[0] + area.getWidth() / 2f, y = at[1] + area.getHeight() / 2f;
        // The events come in the order the system sends them. Only ACTION_DROP carries the clip;
        // the others carry just its description. setResult(true) reports the drop as taken.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP,
                DragEvent.ACTION_DRAG_ENDED})
            root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setResult(true)
                    .setClipDescription(clip.getDescription()).setClipData(action == DragEvent.ACTION_DROP ? clip : null).build());
        idle();
    }

    @Test
    public void cardMenuDeletesWithUndoAndForGoodOnTimeout() {
        start();
        addTask("a", 3);
        card(0, "a").ivMenu.performClick();
        idle();
        // Delete does not remove the row at once: it sets status 10, which Undo can take back to
        // 3.
        clickText(dialog(), activity.getString(R.string.dlg_task_action_delete));
        waitFor(() -> sketch("a").status == 10);
        waitFor(() -> findText(window(), "Undo") != null);
        clickText(window(), "Undo");
        waitFor(() -> sketch("a").status == 3);

        card(0, "a").ivMenu.performClick();
        idle();
        clickText(dialog(), activity.getString(R.string.dlg_task_action_delete));
        waitFor(() -> findText(window(), "Undo") != null);
        // Advances the looper clock by four seconds and runs what falls due. The Undo period runs
        // out, and the row is then removed for good.
        shadowIdle(Duration.ofSeconds(4));
        waitFor(() -> sketch("a") == null);
    }

    @Test
    public void deletedTaskIsRemovedAtNextStart() {
        start();
        addTask("a", 3);
        // Sets status 10 straight through the model, bypassing the menu and its timer.
        model().updateStatus("a", 10);
        waitFor(() -> sketch("a").status == 10);
        // The activity is destroyed and started afresh; the task marked 10 is gone after the
        // restart.
        controller.pause().stop().destroy();
        start();
        waitFor(() -> sketch("a") == null);
    }

    @Test
    public void dragHandleReordersAndPushToTop() throws Exception {
        start();
        // The 5 ms pauses give the three tasks distinct creation times, so the newest-first order
        // is fixed.
        for (String n : new String[] {"a", "b", "c"}) { addTask(n, 4); Thread.sleep(5); }
        pager().selectTab(1);
        idle();
        // Work lists the newest first: c, b, a. The handle of a is dragged onto c.
        RecyclerView rv = list(1);
        ThumbsAdapter.ViewHolder2 a = card(1, "a"), c = card(1, "c");
        // Adds the offsets of the item, the card and the handle, plus 5 pixels, to hit inside the
        // handle in list coordinates.
        float x = a.itemView.getLeft() + a.ivDragSequence.getLeft() + a.cvThumb.getLeft() + 5;
        float y = a.itemView.getTop() + a.ivDragSequence.getTop() + a.cvThumb.getTop() + 5;
        float dy = c.itemView.getTop() - a.itemView.getTop() - 10;  // just past the top of c
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move is taken over by the touch helper, the second moves the card.
        for (int i = 1; i <= 2; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Runs a second of looper time so the dragged card settles and the new order is stored.
        shadowIdle(Duration.ofSeconds(1));
        // a, dropped above c, takes sequence 1; c moves to 2 and b to 3.
        waitFor(() -> sketch("a").sequence == 1 && sketch("c").sequence == 2 && sketch("b").sequence == 3);

        // "Push to the top" of the card menu puts b first.
        card(1, "b").ivMenu.performClick();
        idle();
        clickText(dialog(), "Push to the top");
        waitFor(() -> sketch("b").sequence == 1);
    }

    /**
     * Unlike idle(), with its fixed 50 ms, this advances the main looper's clock by d and runs
     * everything due within that time.
     */
    static void shadowIdle(Duration d) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(d);
    }
}
