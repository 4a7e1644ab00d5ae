/*
 * Checks the board's top bar and keys: the category filter, the statistics dialog, the Today
 * button, the main menu's items, Ctrl shortcuts, and preferences read at start. Tests open the
 * menu or dialog, pick an item by its text through clickListItem, then check the list, the stored
 * preferences or the intent recorded for the next activity. Preferences that only take effect at
 * start are written before start(), or between a destroy and a second start().
 */
package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.intro.IntroAnimationActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BoardMenuTest extends BoardTestBase {

    @Test
    public void filterDialogShowsChosenCategoryOnly() {
        prefs.edit().putBoolean("UseCategories", true).commit();
        start();
        addTask("green", 3);
        addTask("plain", 3);
        model().updateCategory("green", 1);
        // Waits until page 0 has shown the tasks, so the later absence of "plain" comes from the
        // filter, not from a list that has not loaded.
        card(0, "plain");
        activity.findViewById(R.id.btnFilter).performClick();
        idle();
        clickListItem("Green");
        waitFor(() -> findTagged(list(0), "plain") == null);
        assertNotNull(findTagged(list(0), "green"));
        // Picking Green stores the category as the string "1".
        assertEquals("1", prefs.getString("filterCategory", ""));
    }

    @Test
    public void statisticsDialogCountsTasks() {
        prefs.edit().putBoolean("TasksStatistics", true).commit();
        start();
        addTask("a", 4);
        activity.findViewById(R.id.btnStats).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The one task added with status 4 is counted under work.
        assertTrue(message.getText().toString().contains("work - 1"));
    }

    @Test
    public void jumpToTodayAndScrollToTop() {
        start();
        addTask("due", 3);
        model().updateDue("due", 1, d -> { });
        // Ten newer tasks without a due date fill the page ahead of "due", which comes later under
        // tomorrow's header. card() waits for the list to load.
        for (int i = 0; i < 10; i++) addTask("n" + i, 3);
        card(0, "n9");
        assertNull(findTagged(list(0), "due"));
        activity.findViewById(R.id.btnToday).performClick();
        waitFor(() -> findTagged(list(0), "due") != null);

        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        // Scroll to top brings back n9, the newest task, which the Today jump scrolled away from.
        clickListItem(activity.getString(R.string.action_scroll_to_top));
        waitFor(() -> findTagged(list(0), "n9") != null);
    }

    @Test
    public void mainMenuFlushesWorkAndOpensSettingsTutorialAndIntro() {
        start();
        addTask("w", 4);
        pager().selectTab(1);
        idle();
        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        clickListItem(activity.getString(R.string.action_flush_work_to_next));
        // Flushing asks for confirmation first. It takes the status 4 task back to status 3.
        clickText(dialog(), activity.getString(R.string.dlg_confirmation_btn_move));
        waitFor(() -> sketch("w").status == 3);

        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        clickListItem(activity.getString(R.string.action_settings));
        // getNextStartedActivity removes the intent it returns, so each later check sees only the
        // next start.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        clickListItem(activity.getString(R.string.action_replay_tutorial));
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        // The default true makes a false reading show that the tutorial reset wrote the flag.
        assertFalse(prefs.getBoolean("HELP_CHAIN_1_ENDED", true));

        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        clickListItem(activity.getString(R.string.action_replay_intro));
        assertEquals(IntroAnimationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ctrlKeysSwitchTabsAndMakeNewTask() {
        start();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        activity.dispatchKeyEvent(ctrl(KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(1, tabs.getSelectedTabPosition());
        // The tab switch is also saved as currentPage.
        assertEquals(1, prefs.getInt("currentPage", 0));
        activity.dispatchKeyEvent(ctrl(KeyEvent.KEYCODE_DPAD_LEFT));
        idle();
        assertEquals(0, tabs.getSelectedTabPosition());
        activity.dispatchKeyEvent(ctrl(KeyEvent.KEYCODE_N));
        Intent sketch = shadowOf(activity).getNextStartedActivity();
        assertEquals(SketchActivity.class.getName(), sketch.getComponent().getClassName());
        // Ctrl+N opens the sketch screen with PARAM_IMG set to NEW_SKETCH.
        assertEquals("NEW_SKETCH", sketch.getStringExtra("PARAM_IMG"));
    }

    static KeyEvent ctrl(int code) {
        // Both the general and the left Ctrl meta flags are set on a key-down.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
    }

    @Test
    public void preferencesSetDarkModeCardSizeOrientationAndNewButton() {
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabNew).getVisibility());
        // The column count under default preferences, compared after the restart.
        int columns = ((GridLayoutManager) list(0).getLayoutManager()).getSpanCount();
        controller.pause().stop().destroy();

        // Read only at start, so the activity is destroyed before these are written and started
        // again after.
        prefs.edit().putString("DarkMode", "2").putString("CardSize", "1.0").putBoolean("LockPortraitMode", false)
                .putBoolean("AppBarNewTaskBtn", true).commit();
        start();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // With CardSize 1.0 the grid has more columns than with the default.
        assertTrue(((GridLayoutManager) list(0).getLayoutManager()).getSpanCount() > columns);
        assertEquals(View.GONE, activity.findViewById(R.id.fabNew).getVisibility());
        activity.findViewById(R.id.btnNew).performClick();
        assertEquals(SketchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The night mode set through AppCompatDelegate outlives the activity, so it is reset for
        // the tests that follow.
        prefs.edit().remove("DarkMode").commit();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
