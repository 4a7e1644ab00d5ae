/*
 * Drives the board's menu into the Settings screen and back, as a user would, and checks each
 * change on the board once the result returns. Each test starts a fresh board in startBoard.
 * openSettings records the board's request intent and builds the settings screen from it,
 * clickPref taps a preference row, and backToBoard finishes that screen and hands its result to
 * the board with the same intent. The main looper is paused, so idle() runs after every step that
 * posts work. resetNightMode puts back the night mode that a test may have changed.
 */
package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 10: the board's menu opens Settings; what is changed there shows on the board on return.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBoardTest {
    /**
     * Default shared preferences of the test application; the settings screen writes to them and
     * the tests read them back.
     */
    private SharedPreferences prefs;
    private ActivityController<ListActivity> boardCtl;
    private ListActivity board;
    /**
     * The intent the board started for Settings, kept so the result can be handed back against the
     * same request.
     */
    private Intent settingsRequest;
    private SettingsActivity settings;

    @Before
    public void startBoard() {
        BoardTestBase.forgetEarlierActivities();
        // Clears the database singleton so the board opens a new database for this test's
        // application rather than reusing one from an earlier test.
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("TextTasks", false).commit(); // not a first start: no tutorial
        // setup() takes the board through create, start and resume, so its views exist for
        // findViewById.
        boardCtl = Robolectric.buildActivity(ListActivity.class).setup();
        board = boardCtl.get();
        idle();
    }

    @After
    public void resetNightMode() {
        // The default night mode is static and outlives the activity, so a test that picks Dark
        // would otherwise change the theme of every later test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Runs the tasks queued on the paused main looper up to the current clock; tasks delayed past
     * it stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order: returns the view itself if it matches, else the first
     * match among its descendants, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Main menu button, then its "Settings" item. */
    private void openSettings() {
        board.findViewById(R.id.btnMenu).performClick();
        idle();
        // The menu shows as a popup window; its item list is found inside the content view of the
        // latest popup the application opened.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), ListView.class);
        // Every item is checked and the one whose id is the Settings action is clicked; if none
        // matches, nothing is started, started below is null and reading its request code throws.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.actionSettings)
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
        ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(ListActivity.REQUEST_CODE_SETTINGS, started.requestCode);
        settingsRequest = started.intent;
        // The settings screen is built from the board's own intent, as the system would start it.
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsRequest).setup().get();
        idle();
    }

    private PreferenceFragmentCompat fragment() {
        return fragment(settings);
    }

    /**
     * The preference fragment sits in the activity's content container.
     */
    static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private void clickPref(String key) {
        clickPref(settings, key);
    }

    /** Clicks the row of the preference in the settings list. */
    static void clickPref(SettingsActivity settings, String key) {
        RecyclerView list = fragment(settings).getListView();
        // Adapter position of the key's row; the list only creates row views for positions it has
        // laid out.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(pos);
        // Measuring and laying out the list at 1000 by 1000 pixels after the scroll gives the row
        // at pos a view holder; without it findViewHolderForAdapterPosition returns null and the
        // click throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    /** Back key on the settings screen; its result goes back to the board. */
    private void backToBoard() {
        // Both halves of the key press are sent, as a real back key would send them.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Robolectric does not pass results between activities it built separately, so the result
        // is handed to the board here; settingsRequest lets the board's request code be found for
        // it.
        shadowOf(board).receiveResult(settingsRequest, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
    }

    /**
     * Full round trip for a switch preference: one click flips it, and the board is checked after
     * the return.
     */
    private void toggleOnSettingsAndReturn(String key) {
        openSettings();
        clickPref(key);
        backToBoard();
    }

    @Test
    public void menuOpensSettingsScreen() {
        openSettings();
        PreferenceFragmentCompat f = fragment();
        // The Utils and Debug entries must not be on this screen.
        assertNull(f.findPreference("Utils"));
        assertNull(f.findPreference("Debug"));
        assertTrue(f.findPreference("About").getTitle().toString().startsWith("Version 1.5.1"));
        // TouchMode never chosen: the list shows the automatic mode in use
        assertEquals(settings.getResources().getStringArray(R.array.touch_mode_entries)[0],
                f.findPreference("TouchMode").getSummary().toString());
        // 2.1 is the card size shown when none has been saved.
        assertEquals("2.1", f.findPreference("CardSize").getSummary().toString());
    }

    @Test
    public void darkModeFollowsOnReturn() {
        openSettings();
        clickPref("DarkMode");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the third choice, index 2, of the DarkMode list dialog; the summary must then read
        // Dark.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        idle();
        assertEquals("Dark", fragment().findPreference("DarkMode").getSummary().toString());
        backToBoard();
        // The mode is checked as the app-wide default after the round trip to the board.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void cardSizeOutOfRangeIsClampedAndLaysOutTheBoard() {
        openSettings();
        clickPref("CardSize");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("0.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(settings.getString(R.string.toast_error_value_low), ShadowToast.getTextOfLatestToast());
        assertEquals("1.0", prefs.getString("CardSize", null));
        assertEquals("1.0", fragment().findPreference("CardSize").getSummary().toString());
        backToBoard();
        // the cards are laid out anew when the board is built again: 1 cm cards, more columns
        int before = ((GridLayoutManager) ((RecyclerView) board.findViewById(R.id.rvThumbs)).getLayoutManager()).getSpanCount();
        board = boardCtl.recreate().get();
        idle();
        int after = ((GridLayoutManager) ((RecyclerView) board.findViewById(R.id.rvThumbs)).getLayoutManager()).getSpanCount();
        // Smaller cards fit more columns: going from the default 2.1 down to 1.0 the span count
        // must grow; the message shows both counts.
        assertTrue(before + " -> " + after, after > before);
    }

    @Test
    public void lockPortraitModeFollowsOnReturn() {
        // The board starts locked to portrait while LockPortraitMode has not been turned off.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, board.getRequestedOrientation());
        toggleOnSettingsAndReturn("LockPortraitMode");
        // A default of true makes this fail if the key was never written, so the click must have
        // stored false.
        assertFalse(prefs.getBoolean("LockPortraitMode", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, board.getRequestedOrientation());
    }

    @Test
    public void appBarNewTaskButtonReplacesFabOnReturn() {
        toggleOnSettingsAndReturn("AppBarNewTaskBtn");
        assertEquals(View.GONE, board.findViewById(R.id.fabNew).getVisibility());
        assertEquals(View.VISIBLE, board.findViewById(R.id.btnNew).getVisibility());
    }

    @Test
    public void useCategoriesShowsCategoryPanelOnReturn() {
        // With categories off, the filter button starts hidden.
        assertEquals(View.GONE, board.findViewById(R.id.btnFilter).getVisibility());
        toggleOnSettingsAndReturn("UseCategories");
        assertEquals(View.VISIBLE, board.findViewById(R.id.categoriesPanel).getVisibility());
        assertEquals(View.VISIBLE, board.findViewById(R.id.btnFilter).getVisibility());
    }

    @Test
    public void textTasksMakeNewTasksTextOnReturn() {
        toggleOnSettingsAndReturn("TextTasks");
        // After the switch, the FAB starts the sketch screen in text mode, marked by the
        // PARAM_TEXT extra.
        board.findViewById(R.id.fabNew).performClick();
        idle(); // lets ButterKnife take clicks again
        Intent sketch = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals(SketchActivity.class.getName(), sketch.getComponent().getClassName());
        assertTrue(sketch.getBooleanExtra("PARAM_TEXT", false));
    }
}
