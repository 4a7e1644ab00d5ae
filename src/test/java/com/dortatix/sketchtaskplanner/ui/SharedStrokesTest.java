/*
 * Sends sketch strokes to the board as another app would, through an ACTION_SEND intent with the
 * vector stream type, and checks what the board does with them. share builds the intent and
 * strokes serializes a drawing of one stroke. A well-formed share makes the board start the task
 * screen with the drawing, which is saved as a new task on confirm. Malformed, missing or empty
 * payloads start nothing.
 */
package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.dortatix.sketchinglibrary.VectorDrawableView;

import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.Sketch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/** Strokes shared by another app (issue 12), through the board's intent filter. */
@RunWith(RobolectricTestRunner.class)
public class SharedStrokesTest extends TaskScreenTestBase {

    /**
     * A null array leaves the Strokes extra out entirely, giving a share with no payload.
     */
    static Intent share(byte[] strokes) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/vectordrawingsketch-stream");
        if (strokes != null) intent.putExtra("Strokes", strokes);
        return intent;
    }

    /**
     * One stroke of width 4 in the given color through five points, from (40,80) to (160,160) in
     * steps of 30 right and 20 down, each with pressure 0.5.
     */
    static byte[] strokes(int color) {
        VectorData vd = new VectorData();
        PenStroke stroke = new PenStroke(4f, color);
        for (int i = 0; i < 5; i++) stroke.addPoint(new PenPoint(40 + 30 * i, 80 + 20 * i, 0.5f));
        vd.firstLayer().addStroke(stroke);
        return VectorData.writeStrokes(vd);
    }

    @Test
    public void sharedStrokesOpenAsNewTaskAndAreSaved() {
        // The manifest must route ACTION_SEND with this MIME type to the board.
        assertEquals(ListActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share(new byte[0]), 0).activityInfo.name);
        // Text tasks are on, yet a shared drawing must still open as a sketch and be stored with
        // no text.
        prefs("TextTasks", true);
        board = Robolectric.buildActivity(ListActivity.class, share(strokes(Color.BLUE))).setup().get();
        SketchActivity activity = startedScreen();
        VectorDrawableView sketch1 = activity.findViewById(R.id.sketch1);
        // The drawing reaches the view after the screen starts, so the test waits until the view
        // holds strokes.
        until(() -> sketch1.isEmpty() ? null : true);
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        returnResult();
        Sketch task = row(name);
        assertNull(task.text);
        assertEquals(3, task.status);
        // The saved file is read back: its first object must be the shared stroke, with all five
        // points and its blue color.
        PathSketchObject saved = new VectorData(new File(board.getFilesDir(), name).getPath(), true)
                .firstLayer().objects.get(0);
        assertEquals(5, saved.pointsCount());
        assertEquals(Color.BLUE, saved.color);
    }

    @Test
    public void whiteStrokesAreInvertedOnLightThemeViaNewIntent() {
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        board = controller.get();
        assertNull(shadowOf(board).getNextStartedActivity());
        // Moves the clock on two seconds before the share arrives, for the same reason as in
        // openNewTask.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // newIntent delivers the share to the board that is already running.
        controller.newIntent(share(strokes(Color.WHITE)));
        SketchActivity activity = startedScreen();
        VectorDrawableView sketch1 = activity.findViewById(R.id.sketch1);
        until(() -> sketch1.isEmpty() ? null : true);
        // A white stroke must be shown in another color under the test's default light theme.
        assertNotEquals(Color.WHITE, VectorData.readStrokes(sketch1.getBytes()).firstLayer().objects.get(0).color);
    }

    @Test
    public void malformedSharesLeaveTheBoard() {
        ActivityController<ListActivity> controller =
                Robolectric.buildActivity(ListActivity.class, share(new byte[]{1, 2, 3})).setup();
        // Three bad shares in a row: a short malformed array at start, then no extra at all, then
        // an empty array; none may start a screen or stop the board.
        controller.newIntent(share(null));
        controller.newIntent(share(new byte[0]));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
