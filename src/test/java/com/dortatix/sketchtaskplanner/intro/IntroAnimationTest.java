/*
 * Exercises the intro animation from the board: the replay menu entry starts
 * IntroAnimationActivity, which is then built from the captured intent, driven by synthetic
 * touches and Back keys, and its result handed back to the board. The step shown is read by
 * drawing the animation view onto a bitmap and taking the last text Robolectric recorded. A second
 * test raises an exception through the default uncaught handler that is in place after the board
 * starts, then checks that the next board start skips the intro and that a replay asks first.
 * Setup clears the process-wide handler and reports a 64-bit runtime; teardown restores both.
 */
package com.dortatix.sketchtaskplanner.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.ui.ListActivity;
import com.dortatix.sketchtaskplanner.ui.TutorialTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowVMRuntime;

/**
 * The intro animation, where it may run (64-bit process, as on the test machines): started from
 * the board, stepped through by taps, flings and Back, and the warning after a crash during it.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroAnimationTest {
    /**
     * The handler in place before the test, restored in tearDown so later tests keep it.
     */
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Cleared so that the handler called in the crash test can only be one installed after
        // this point, by the app.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ShadowVMRuntime.setIs64Bit(true);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        ShadowVMRuntime.reset();
    }

    /** The name of the artboard the animation view draws now. */
    private static String shownStep(Activity intro) {
        View view = intro.findViewById(R.id.animationView);
        // The bitmap takes the view's laid-out size; the view draws itself into it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // The last recorded text event is the latest drawText call; with no text drawn the index
        // would be -1.
        return drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text;
    }

    /** A touch on the animation view from x0 to x1, quick enough to be a fling when they differ. */
    private static void swipe(Activity intro, float x0, float x1) {
        View view = intro.findViewById(R.id.animationView);
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves 10 ms apart, each a further quarter of the way, then the up at 50 ms;
            // with x0 equal to x1 nothing moves and it is a plain tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
    }

    private static void back(Activity intro) {
        // Activity acts on Back when the key comes up, so both down and up are sent.
        intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        intro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void replayIntroPlaysTheSixStepsAndReturnsToTheBoard() throws InterruptedException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored before the board is built so it applies from its creation.
        prefs.edit().putBoolean("TextTasks", true).apply();
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity board = controller.get();
        TutorialTest.settle();
        // This start of the board opens no other activity.
        assertNull(shadowOf(board).getNextStartedActivity());

        TutorialTest.mainMenu(board, R.id.actionReplayIntro);
        Intent start = shadowOf(board).getNextStartedActivity();
        assertEquals(IntroAnimationActivity.class.getName(), start.getComponent().getClassName());
        // Starting the replay records IntroStarted in preferences.
        assertTrue(prefs.getBoolean("IntroStarted", false));
        // The board is paused and stopped, as when the intro covers it.
        controller.pause().stop();

        // Built from the captured intent so the intro gets whatever extras the board put in it.
        Activity intro = Robolectric.buildActivity(IntroAnimationActivity.class, start).setup().get();
        int width = intro.findViewById(R.id.animationView).getWidth();
        assertEquals("step1", shownStep(intro));
        swipe(intro, 10, 10); // ends the entering
        swipe(intro, 10, 10); // plays the exit
        swipe(intro, 10, 10); // goes on
        assertEquals("step2", shownStep(intro));
        // A fling from right to left moves on a step; the opposite fling moves back.
        swipe(intro, width - 10, 10);
        assertEquals("step3", shownStep(intro));
        swipe(intro, 10, width - 10);
        assertEquals("step2", shownStep(intro));
        for (int step = 3; step <= 6; step++) {
            // Back moves forward through the steps, from step 3 to step 6.
            back(intro);
            assertEquals("step" + step, shownStep(intro));
        }
        assertFalse(intro.isFinishing());
        back(intro);
        // Back on the last step finishes the intro.
        assertTrue(intro.isFinishing());

        controller.restart();
        // The board is restarted and given the intro's result code and intent, as the system would
        // on return.
        shadowOf(board).receiveResult(start, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        controller.resume();
        TutorialTest.settle();
        // Once the intro ends, IntroStarted is removed and the board starts nothing more.
        assertFalse(prefs.contains("IntroStarted"));
        assertEquals(0, TutorialTest.overlays(board));
        assertNull(shadowOf(board).getNextStartedActivity());
    }

    @Test
    public void firstStartPlaysTheIntroAndAfterACrashInItTheReplayAsksFirst() throws InterruptedException {
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        TutorialTest.settle();
        ListActivity board = controller.get();
        assertEquals(0, TutorialTest.overlays(board));
        // A first start with fresh preferences plays the intro at once and shows no tutorial
        // overlay.
        Intent start = shadowOf(board).getNextStartedActivity();
        assertEquals(IntroAnimationActivity.class.getName(), start.getComponent().getClassName());

        // The intro crashes the app; the next start of the board learns of it.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("in the intro"));
        // The board is destroyed and a new one built, standing in for the next launch.
        controller.pause().stop().destroy();
        board = Robolectric.buildActivity(ListActivity.class).setup().get();
        TutorialTest.settle();
        // After the crash, starting the board no longer plays the intro.
        assertNull(shadowOf(board).getNextStartedActivity());

        TutorialTest.mainMenu(board, R.id.actionReplayIntro);
        // Replay now starts nothing and shows a warning dialog first.
        assertNull(shadowOf(board).getNextStartedActivity());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TutorialTest.settle();
        start = shadowOf(board).getNextStartedActivity();
        assertEquals(IntroAnimationActivity.class.getName(), start.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(board);
        // Confirming clears the crash flag, sets IntroStarted again and starts the intro.
        assertFalse(prefs.contains("LastIntroCrashed"));
        assertTrue(prefs.getBoolean("IntroStarted", false));
    }
}
