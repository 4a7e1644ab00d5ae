package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.AppDatabase;
import com.dortatix.sketchtaskplanner.data.Sketch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class TaskScreenTest {

    ListActivity board;
    ActivityController<SketchActivity> screen;

    @Before
    public void setUp() {
        // TextTasks set means the first-start question was answered, so no tutorial covers the board.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TextTasks", false).commit();
    }

    @After
    public void closeDatabase() throws Exception {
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
        ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(SketchActivity.class.getName(), started.intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(SketchActivity.class, started.intent).setup();
        idle();
        return screen.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void draw(VectorDrawableView v, float x0, float y0, float x1, float y1) {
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
        assertTrue(screen.get().isFinishing());
        shadowOf(board).receiveResult(new Intent(board, SketchActivity.class),
                shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        idle();
    }

    static <T> T until(Callable<T> query) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle();
            FutureTask<T> task = new FutureTask<>(query);
            new Thread(task).start();
            T value = task.get();
            if (value != null) return value;
            Thread.sleep(30);
        }
        throw new AssertionError("not reached in time");
    }

    static Sketch row(String filename) throws Exception {
        return until(() -> AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).sketchDAO().load(filename));
    }

    @Test
    public void newSketchFromFabIsSavedInNext() throws Exception {
        SketchActivity activity = openNewTask();
        VectorDrawableView sketch1 = activity.findViewById(R.id.sketch1);
        draw(sketch1, 50, 100, 200, 250);
        activity.findViewById(R.id.btnSketchConfirm).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0x10B, result.getIntExtra("PARAM_RETURN_ACTION", 0));
        String name = result.getStringExtra("PARAM_IMG");
        returnResult();

        Sketch saved = row(name);
        assertEquals(3, saved.status);
        assertNotNull(saved.created);
        File[] files = board.getFilesDir().listFiles((d, n) -> n.startsWith(name));
        assertTrue(files.length > 0);
        assertTrue(board.findViewById(R.id.fragment1_holder).getRootView()
                .findViewById(com.google.android.material.R.id.snackbar_text).isShown());
    }
}
