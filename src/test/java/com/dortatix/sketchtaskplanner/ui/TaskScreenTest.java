/*
 * Opens the task screen from the board the way a user does, by FAB, keyboard shortcut or card tap,
 * and checks each way it can close: confirm, back, Escape, Enter and drops on the gearbox targets.
 * After the screen finishes, returnResult hands its result to the board. The tests then read the
 * saved row and vector file back through the helpers of TaskScreenTestBase, polling with until
 * because rows, files, thumbnails and dialogs may appear only later. Each close is checked by its
 * return-action code and by the status stored for each task.
 */
package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.AppDatabase;
import com.dortatix.sketchtaskplanner.data.Sketch;
import com.dortatix.sketchtaskplanner.utils.FormatText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The task screen (issue 8): its jobs as the board starts them. */
@RunWith(RobolectricTestRunner.class)
public class TaskScreenTest extends TaskScreenTestBase {

    @Test
    public void newSketchFromFabIsSavedInNext() throws Exception {
        SketchActivity activity = openNewTask();
        VectorDrawableView sketch1 = activity.findViewById(R.id.sketch1);
        assertTrue(sketch1.getBackground() instanceof BitmapDrawable); // the card rectangle
        // One stroke from (50,100) to (200,250); the file must then hold exactly one stroke.
        draw(sketch1, 50, 100, 200, 250);
        activity.findViewById(R.id.btnSketchConfirm).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 0x10B is the return action expected for a plain confirm of a new task; the board acts on
        // it in returnResult.
        assertEquals(0x10B, result.getIntExtra("PARAM_RETURN_ACTION", 0));
        String name = result.getStringExtra("PARAM_IMG");
        returnResult();

        Sketch saved = row(name);
        assertEquals(3, saved.status);
        assertNotNull(saved.created);
        String path = new File(board.getFilesDir(), name).getPath();
        assertEquals(1, strokes(path));
        // A companion file with suffix 4 must be written beside the vector file.
        assertTrue(new File(VectorData.getFilenameWithSuffix(path, 4)).exists());
        android.widget.ImageView thumb = card(0).findViewById(R.id.ivThumb);
        // until polls the getter until the thumbnail has a drawable, as it is filled in after the
        // card shows.
        until(thumb::getDrawable);
        // The snackbar is looked up from the root view of the board's window.
        assertTrue(board.findViewById(R.id.fragment1_holder).getRootView()
                .findViewById(com.google.android.material.R.id.snackbar_text).isShown());
    }

    @Test
    public void emptyTaskAsksBeforeItIsDismissed() {
        SketchActivity activity = openNewTask();
        // With nothing drawn, confirm asks a question instead of finishing.
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        assertFalse(activity.isFinishing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0x10C, shadowOf(activity).getResultIntent().getIntExtra("PARAM_RETURN_ACTION", 0));
        // until returns on the first non-null answer, so a size of 0 is accepted at once; it shows
        // nothing was stored by that moment.
        assertEquals(0, until(() -> AppDatabase.getAppDatabase(activity).sketchDAO().loadAll2().size()).intValue());
    }

    @Test
    public void textTaskKeysSaveToWorkStayAndConfirm() {
        prefs("TextTasks", true);
        board = Robolectric.buildActivity(ListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Ctrl+N on the board does the FAB's job and starts a new task.
        board.onKeyDown(KeyEvent.KEYCODE_N, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N, 0, KeyEvent.META_CTRL_ON));
        SketchActivity activity = startedScreen();
        EditText text = activity.findViewById(R.id.sketchText);
        assertTrue(text.isShown());
        text.setText(FormatText.formatText("! Shop\nmilk"));
        // Ctrl+W saves the text as its own task and keeps the screen open, with an empty field for
        // the next one.
        text.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 0, KeyEvent.META_CTRL_ON));
        idle();
        assertFalse(activity.isFinishing());
        assertEquals("", text.getText().toString());
        text.setText("bread");
        // Ctrl+Enter confirms the second text, which finishes the screen.
        text.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_CTRL_ON));
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        returnResult();
        assertEquals("bread", row(name).text);
        // The confirmed task gets status 3 and the one saved with Ctrl+W gets status 4.
        assertEquals(3, row(name).status);
        List<Sketch> all = until(() -> AppDatabase.getAppDatabase(board).sketchDAO().loadAll2());
        // The order of loadAll2 is not relied on: the earlier task is whichever row is not the
        // confirmed one.
        Sketch milk = all.get(0).filename.equals(name) ? all.get(1) : all.get(0);
        assertEquals("! Shop\nmilk", milk.text);
        assertEquals(4, milk.status);
    }

    @Test
    public void gearboxSwitchesEmptySketchToText() {
        prefs("TaskGrouping", true);
        prefs("DirectSwitchSketchText", true);
        SketchActivity activity = openNewTask();
        // Dropping on the switch target with an empty sketch turns the screen to text and also
        // stores TextTasks as on.
        drop(activity, R.id.dropTgtSwitchType);
        EditText text = activity.findViewById(R.id.sketchText);
        assertTrue(text.isShown());
        assertFalse(activity.findViewById(R.id.sketchPanel).isShown());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("TextTasks", false));
        text.setText("plan");
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        returnResult();
        assertEquals("plan", row(name).text);
    }

    @Test
    public void enterConfirmsTextAndEscDismisses() {
        prefs("TextTasks", true);
        prefs("ConfirmTextOnEnter", true);
        SketchActivity activity = openNewTask();
        EditText text = activity.findViewById(R.id.sketchText);
        // saved to Work, the screen stays for the next task: Enter still confirms that one once
        text.setText("milk");
        text.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 0, KeyEvent.META_CTRL_ON));
        text.setText("eggs");
        // A trailing newline confirms when ConfirmTextOnEnter is on, and the newline is not kept
        // in the field or the saved text.
        text.append("\n");
        idle();
        assertEquals("eggs", text.getText().toString());
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        returnResult();
        assertEquals("eggs", row(name).text);

        // The confirmed task is the first card on page 0, so tapping it reopens that text.
        activity = openExisting(0);
        text = activity.findViewById(R.id.sketchText);
        assertEquals("eggs", text.getText().toString());
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        // Escape dismisses the open task with return action 12.
        assertEquals(12, shadowOf(activity).getResultIntent().getIntExtra("PARAM_RETURN_ACTION", 0));
    }

    @Test
    public void existingSketchIsShownAndEditsSaved() {
        String name = drawAndConfirm();
        Sketch before = row(name);
        SketchActivity activity = openExisting(0);
        VectorDrawableView sketch1 = activity.findViewById(R.id.sketch1);
        assertFalse(sketch1.isEmpty());
        // A second stroke below the first; after confirm the file holds two.
        draw(sketch1, 60, 300, 220, 320);
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        // Confirming an existing task returns action 11, not the 0x10B of a new one.
        assertEquals(11, shadowOf(activity).getResultIntent().getIntExtra("PARAM_RETURN_ACTION", 0));
        returnResult();
        assertEquals(2, strokes(new File(board.getFilesDir(), name).getPath()));
        // Polls until the modified date moves past the first save; the created date must stay the
        // same.
        Sketch after = until(() -> load(name).modified.after(before.modified) ? load(name) : null);
        assertEquals(before.created, after.created);
    }

    @Test
    public void drawingFromOtherThemeIsShownInverted() {
        String name = drawAndConfirm();
        int drawn = new VectorData(new File(board.getFilesDir(), name).getPath(), true).firstLayer().objects.get(0).color;
        // Marks the row as drawn under theme 1 through the DAO, run off the main thread like every
        // until query.
        until(() -> { AppDatabase.getAppDatabase(board).sketchDAO().updateTheme(name, 1); return true; });
        SketchActivity activity = openExisting(0);
        byte[] shown = ((VectorDrawableView) activity.findViewById(R.id.sketch1)).getBytes();
        // Opening the task then shows the stroke in a different color from the one stored.
        assertNotEquals(drawn, VectorData.readStrokes(shown).firstLayer().objects.get(0).color);
    }

    @Test
    public void gearboxSavesToDoneAndStaysThenToWork() {
        prefs("TaskGrouping", true);
        SketchActivity activity = openNewTask();
        VectorDrawableView sketch1 = activity.findViewById(R.id.sketch1);
        draw(sketch1, 50, 100, 200, 250);
        // Dropping on Done2 saves the drawing and keeps the screen, with the canvas cleared for
        // another task.
        drop(activity, R.id.dropTgtToDone2);
        assertFalse(activity.isFinishing());
        assertTrue(sketch1.isEmpty());
        draw(sketch1, 50, 100, 200, 250);
        // The second drawing goes to Work, which closes the screen.
        drop(activity, R.id.dropTgtToWork);
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        assertEquals(0x10B, shadowOf(activity).getResultIntent().getIntExtra("PARAM_RETURN_ACTION", 0));
        returnResult();
        // The Work task has status 4; the other row, from the first drop, has status 5 and a
        // completion date.
        assertEquals(4, row(name).status);
        List<Sketch> all = until(() -> AppDatabase.getAppDatabase(board).sketchDAO().loadAll2());
        assertEquals(2, all.size());
        Sketch done = all.get(0).filename.equals(name) ? all.get(1) : all.get(0);
        assertEquals(5, done.status);
        assertNotNull(done.completed);
    }

    @Test
    public void gearboxCalendarOpensDatePickerOnBoard() {
        prefs("TaskGrouping", true);
        SketchActivity activity = openNewTask();
        draw(activity.findViewById(R.id.sketch1), 50, 100, 200, 250);
        drop(activity, R.id.dropTgtCalendar);
        // The calendar target returns 0x106; the board then opens a date picker, which until waits
        // for.
        assertEquals(0x106, shadowOf(activity).getResultIntent().getIntExtra("PARAM_RETURN_ACTION", 0));
        returnResult();
        until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog ? true : null);
    }

    @Test
    public void gearboxHighlightShowsTheCardsTab() {
        prefs("TaskGrouping", true);
        SketchActivity activity = openNewTask();
        draw(activity.findViewById(R.id.sketch1), 50, 100, 200, 250);
        drop(activity, R.id.dropTgtToWork);
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        returnResult();
        // Waits for the Work row to exist with status 4, so its card is on page 1 before it is
        // tapped.
        until(() -> load(name) != null && load(name).status == 4 ? true : null);
        activity = openExisting(1);
        ((PagerFgm) board.getSupportFragmentManager().findFragmentByTag("pagerThumbsFragment")).selectTab(0);
        idle();
        drop(activity, R.id.dropTgtHighlight);
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra("PARAM_RETURN_ACTION", 0));
        returnResult();
        // The highlight, return action 7, must make the board store page 1 as its current page.
        until(() -> PreferenceManager.getDefaultSharedPreferences(board).getInt("currentPage", 0) == 1 ? true : null);
    }

    @Test
    public void gearboxDismissSavesNothing() {
        prefs("TaskGrouping", true);
        SketchActivity activity = openNewTask();
        draw(activity.findViewById(R.id.sketch1), 50, 100, 200, 250);
        drop(activity, R.id.dropTgtDismiss);
        assertEquals(0x10C, shadowOf(activity).getResultIntent().getIntExtra("PARAM_RETURN_ACTION", 0));
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        // until treats null as not yet and would fail after its tries, so the result is wrapped in
        // an Optional: an empty one is a final answer that no row exists.
        assertNull(until(() -> java.util.Optional.ofNullable(AppDatabase.getAppDatabase(activity).sketchDAO().load(name))).orElse(null));
    }

    @Test
    public void backButtonConfirmsWhenCheckVsBackIsOff() {
        // With CheckVsBack off the confirm button is hidden and the back button saves instead.
        prefs("CheckVsBack", false);
        SketchActivity activity = openNewTask();
        assertFalse(activity.findViewById(R.id.btnSketchConfirm).isShown());
        draw(activity.findViewById(R.id.sketch1), 50, 100, 200, 250);
        activity.findViewById(R.id.btnSketchBack).performClick();
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        returnResult();
        assertEquals(3, row(name).status);
    }

    @Test
    public void rotationKeepsUnsavedStrokes() {
        SketchActivity activity = openNewTask();
        draw(activity.findViewById(R.id.sketch1), 50, 100, 200, 250);
        // recreate destroys the screen and builds it again from its saved state, as a rotation
        // does.
        screen.recreate();
        idle();
        activity = screen.get();
        VectorDrawableView sketch1 = activity.findViewById(R.id.sketch1);
        // The restored strokes may appear later, so the test waits for them before confirming.
        until(() -> sketch1.isEmpty() ? null : true);
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        returnResult();
        assertEquals(1, strokes(new File(board.getFilesDir(), name).getPath()));
    }

    @Test
    public void rotationKeepsUnsavedText() {
        prefs("TextTasks", true);
        SketchActivity activity = openNewTask();
        ((EditText) activity.findViewById(R.id.sketchText)).setText("call Bob");
        screen.recreate();
        idle();
        // The text typed before the rebuild must still be in the field.
        assertEquals("call Bob", ((EditText) screen.get().findViewById(R.id.sketchText)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletDialogReportsToBoard() {
        board = Robolectric.buildActivity(ListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        board.findViewById(R.id.fabNew).performClick();
        idle();
        assertNull(shadowOf(board).getNextStartedActivity());
        SketchFgm dialog = (SketchFgm) board.getSupportFragmentManager().findFragmentByTag("dialog");
        View view = dialog.getView();
        draw(view.findViewById(R.id.sketch1), 50, 100, 200, 250);
        // Confirm inside the dialog reports straight to the board, so no returnResult is needed.
        view.findViewById(R.id.btnSketchConfirm).performClick();
        idle();
        assertNull(board.getSupportFragmentManager().findFragmentByTag("dialog"));
        // the closed screen listens no more for the screen to come on
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertTrue(board.findViewById(R.id.fragment1_holder).getRootView()
                .findViewById(com.google.android.material.R.id.snackbar_text).isShown());
        // Exactly one row is stored for the confirmed sketch.
        assertEquals(1, until(() -> AppDatabase.getAppDatabase(board).sketchDAO().loadAll2()).size());
    }
}
