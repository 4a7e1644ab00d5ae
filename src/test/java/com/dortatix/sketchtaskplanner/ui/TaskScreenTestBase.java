/*
 * Shared setup and helpers for tests that drive the board and the task screen. Each test starts
 * with an empty database, opens the board and then the screen in the order the app would, and
 * sends touch, drag and key input. After each test the database singleton is closed and cleared,
 * so the next test gets a new one. until is the common wait: it idles the main looper and polls a
 * query on a fresh thread, and row, card and openExisting build on it.
 */
package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipDescription;
import android.content.Intent;
import android.view.DragEvent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.AppDatabase;
import com.dortatix.sketchtaskplanner.data.Sketch;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Starts the board and the task screen as a user does, and reads what they save. */
public abstract class TaskScreenTestBase {

    /**
     * The board of the current test, reassigned by openNewTask and by tests that build their own.
     */
    ListActivity board;
    /**
     * Controller of the last task screen started, kept so tests can recreate it and read its
     * result.
     */
    ActivityController<SketchActivity> screen;

    @Before
    public void setUp() {
        // TextTasks set means the first-start question was answered, so no tutorial covers the board.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TextTasks", false).commit();
        // Tables are cleared through until, so the database call runs on a separate thread.
        until(() -> { AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).clearAllTables(); return true; });
    }

    @After
    public void closeDatabase() throws Exception {
        // The singleton is closed and set to null by reflection, so each test opens its own
        // database instance.
        Field f = AppDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        AppDatabase db = (AppDatabase) f.get(null);
        if (db != null) db.close();
        f.set(null, null);
    }

    /** The board, then the task screen it starts with the FAB. */
    SketchActivity openNewTask() {
        board = Robolectric.buildActivity(ListActivity.class).setup().get();
        // The board drops opens within a second of the previous one (the clock starts near 0 here).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        board.findViewById(R.id.fabNew).performClick();
        return startedScreen();
    }

    SketchActivity startedScreen() {
        // The next intent the board started for a result; it must name SketchActivity.
        ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(SketchActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen is built from that intent, so it gets the extras the board put there.
        screen = Robolectric.buildActivity(SketchActivity.class, started.intent).setup();
        idle();
        return screen.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void draw(VectorDrawableView v, float x0, float y0, float x1, float y1) {
        // One stroke: a down at (x0,y0), ten moves 20 ms apart along a straight line, and an up at
        // (x1,y1) at 220 ms. For draw(v, 50, 100, 200, 250) the moves run (65,115), (80,130) and
        // so on up to (200,250).
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** Hands the screen's result to the board as the system would. */
    void returnResult() {
        // The screen must have finished before its result counts.
        assertTrue(screen.get().isFinishing());
        // The result goes to the board with an intent naming the screen's class, then the looper
        // is idled so the board's handling runs.
        shadowOf(board).receiveResult(new Intent(board, SketchActivity.class),
                shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        idle();
    }

    static <T> T until(Callable<T> query) {
        // Up to 100 tries: each idles the main looper, runs the query on a new thread and waits
        // for it; null means try again after 30 ms, so the wait gives up after about three seconds
        // plus query time.
        for (int i = 0; i < 100; i++) {
            idle();
            FutureTask<T> task = new FutureTask<>(query);
            new Thread(task).start();
            try {
                T value = task.get();
                if (value != null) return value;
                Thread.sleep(30);
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("not reached in time");
    }

    static Sketch row(String filename) {
        // Waits for the row to exist, since load alone may return null.
        return until(() -> load(filename));
    }

    static Sketch load(String filename) {
        return AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).sketchDAO().load(filename);
    }

    static void prefs(String key, boolean value) {
        // commit writes synchronously, so the value is in place before the next screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(key, value).commit();
    }

    /** Drags the gearbox button onto a target of the gearbox. */
    static void drop(Activity a, int targetId) {
        long t = SystemClock.uptimeMillis();
        // A touch down on the drag button must open the gearbox panel before any drop.
        a.findViewById(R.id.btnSketchDrag).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(a.findViewById(R.id.gearboxPanel).getVisibility() == View.VISIBLE);
        // The clip is labeled sketch.filename with type text/plain; the target sees this
        // description in every event.
        ClipDescription clip = new ClipDescription("sketch.filename", new String[]{"text/plain"});
        View target = a.findViewById(targetId);
        // Sends the drag events in the order the system would: start, enter, drop, end.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setClipDescription(clip).build());
        idle();
    }

    static int strokes(String path) {
        // Counts the strokes in the first layer of the vector file at path.
        return new VectorData(path, true).firstLayer().numberStrokes();
    }

    String drawAndConfirm() {
        SketchActivity activity = openNewTask();
        draw(activity.findViewById(R.id.sketch1), 50, 100, 200, 250);
        activity.findViewById(R.id.btnSketchConfirm).performClick();
        String name = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        returnResult();
        return name;
    }

    /** The first card shown on a page of the board (0 Next, 1 Work, 2 Done). */
    View card(int page) {
        PagerFgm pager = (PagerFgm) board.getSupportFragmentManager().findFragmentByTag("pagerThumbsFragment");
        pager.selectTab(page);
        // Up to 150 rounds; each idles and then runs an empty until, which idles again and waits
        // one thread hop, giving the list time to bind its first card.
        for (int i = 0; i < 150; i++) {
            idle();
            // Returns the first card view in the page's list, if one is bound yet.
            View card = pager.getThumbsFgm(page).rvThumbs.findViewById(R.id.cvThumb);
            if (card != null) return card;
            until(() -> true);
        }
        throw new AssertionError("no card on page " + page);
    }

    /** Taps the task's card on the board. */
    SketchActivity openExisting(int page) {
        // The same two-second gap as in openNewTask, before the board will open another task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        card(page).performClick();
        SketchActivity activity = startedScreen();
        VectorDrawableView sketch1 = activity.findViewById(R.id.sketch1);
        TextView text = activity.findViewById(R.id.sketchText);
        // Waits until the screen has loaded the task, either strokes or text.
        until(() -> sketch1.isEmpty() && text.length() == 0 ? null : true);
        return activity;
    }
}
