package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.dortatix.sketchtaskplanner.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVMRuntime;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The first-run tutorial on the board, where the intro animation is not allowed (32-bit process),
 * driven by touches on the overlays as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /** The database outlives a test: the tutorial starts with no tasks. */
    @Before
    public void emptyTables() {
        GroupsBoardTest.clearTasks();
    }

    @After
    public void tearDown() {
        ShadowVMRuntime.reset();
    }

    public static void settle() throws InterruptedException {
        // Room writes and LiveData run on background threads, the card poll on the main looper.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets time pass until the board shows what the background database work gave it. */
    static void waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 200 && !shown.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(shown.getAsBoolean());
    }

    /** Taps the middle of view, through the window, so the topmost overlay gets it first. */
    static void tap(Activity activity, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The overlays now over the activity. */
    public static int overlays(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialIntroView) count++;
        }
        return count;
    }

    static ViewGroup topOverlay(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View top = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue("no overlay shown", top instanceof MaterialIntroView);
        return (ViewGroup) top;
    }

    /** The info text (resId) or the Skip button ("Skip") of the top overlay. */
    static TextView overlayView(Activity activity, String text) {
        ViewGroup overlay = topOverlay(activity);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            if (child instanceof Button && text.equals(((Button) child).getText().toString())) return (Button) child;
            if (child instanceof ViewGroup) {
                TextView info = (TextView) ((ViewGroup) child).getChildAt(1);
                if (text.equals(info.getText().toString())) return info;
            }
        }
        throw new AssertionError("overlay without " + text);
    }

    /** Taps the target of the overlay showing the text helpText. */
    static void tapStep(ListActivity board, int helpText, View target) throws InterruptedException {
        overlayView(board, board.getString(helpText));
        tap(board, target);
    }

    /** Taps the create control under the first overlay, writes a text task and goes back. */
    static void createTaskThroughOverlay(ActivityController<ListActivity> controller) throws InterruptedException {
        ListActivity board = controller.get();
        // A second passes first: the board drops opens within a second of the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapStep(board, R.string.help_text_2, board.findViewById(R.id.fabNew));
        Intent open = shadowOf(board).getNextStartedActivity();
        assertEquals(SketchActivity.class.getName(), open.getComponent().getClassName());
        controller.pause().stop();
        SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class, open).setup().get();
        ((EditText) sketch.findViewById(R.id.sketchText)).setText("Buy milk");
        sketch.onBackPressed();
        controller.restart();
        waitFor(() -> card(board, 0) != null);
        shadowOf(board).receiveResult(open, shadowOf(sketch).getResultCode(), shadowOf(sketch).getResultIntent());
        controller.resume();
        settle();
    }

    static ActivityController<ListActivity> firstStart() throws InterruptedException {
        ShadowVMRuntime.setIs64Bit(false);
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        settle();
        return controller;
    }

    /** The first card on the page shown at index page of the pager's list, or null. */
    static View card(ListActivity board, int page) {
        ViewGroup pages = (ViewGroup) ((ViewGroup) board.findViewById(R.id.pager)).getChildAt(0);
        View list = pages.getChildAt(page) == null ? null : pages.getChildAt(page).findViewById(R.id.rvThumbs);
        return list == null ? null : list.findViewById(R.id.cvThumb);
    }

    @Test
    public void firstStartRunsTheChainToItsEndWithTheToast() throws InterruptedException {
        ActivityController<ListActivity> controller = firstStart();
        ListActivity board = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(board);
        assertTrue(prefs.contains("TextTasks"));
        assertEquals(1, overlays(board));

        createTaskThroughOverlay(controller);
        assertEquals(1, overlays(board));
        assertEquals(View.VISIBLE, board.findViewById(R.id.layoutHelpProtector).getVisibility());
        tapStep(board, R.string.help_text_4, card(board, 0));
        TabLayout tabs = board.findViewById(R.id.tab_layout);
        tapStep(board, R.string.help_text_5, tabs);
        tapStep(board, R.string.help_text_6, card(board, 0).findViewById(R.id.ivCommand));
        waitFor(() -> card(board, 0) == null); // the task went on to Work
        tapStep(board, R.string.help_text_7, ((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        assertEquals(1, tabs.getSelectedTabPosition());
        tapStep(board, R.string.help_text_8, card(board, 1).findViewById(R.id.ivDragDue));
        assertEquals(View.VISIBLE, board.findViewById(R.id.dropPanel).getVisibility());
        tapStep(board, R.string.help_text_9, board.findViewById(R.id.dropPanelTop));

        assertEquals(0, overlays(board));
        assertEquals(board.getString(R.string.action_confirmation_end_tutorial), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, board.findViewById(R.id.dropPanel).getVisibility());
        assertEquals(View.GONE, board.findViewById(R.id.layoutHelpProtector).getVisibility());
        assertTrue(prefs.getBoolean("HELP_CHAIN_3", false));
    }

    @Test
    public void skipEndsTheTutorial() throws InterruptedException {
        ActivityController<ListActivity> controller = firstStart();
        ListActivity board = controller.get();
        tap(board, overlayView(board, "Skip"));
        assertEquals(0, overlays(board));

        // Nothing of the chain comes back on the next start.
        controller.pause().stop().destroy();
        ListActivity again = Robolectric.buildActivity(ListActivity.class).setup().get();
        settle();
        assertEquals(0, overlays(again));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Clicks the item itemId of the board's main menu. */
    public static void mainMenu(ListActivity board, int itemId) throws InterruptedException {
        board.findViewById(R.id.btnMenu).performClick();
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("menu item not shown");
    }

    @Test
    public void replayTutorialStartsTheChainAgain() throws InterruptedException {
        ActivityController<ListActivity> controller = firstStart();
        ListActivity board = controller.get();
        createTaskThroughOverlay(controller);
        tap(board, overlayView(board, "Skip"));
        assertEquals(0, overlays(board));
        ((TabLayout) board.findViewById(R.id.tab_layout)).getTabAt(2).select();

        mainMenu(board, R.id.actionReplayTutorial);
        assertEquals(0, ((TabLayout) board.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(1, overlays(board));
        createTaskThroughOverlay(controller);
        // help4 was shown before; the replay cleared that, so it shows again.
        tapStep(board, R.string.help_text_4, card(board, 0));
        overlayView(board, board.getString(R.string.help_text_5));
    }
}
