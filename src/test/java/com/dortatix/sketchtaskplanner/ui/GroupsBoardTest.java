/*
 * Robolectric tests of task grouping on the list screen: linking, unlinking, deleting and
 * inspecting cards through the action mode, the card menu and the related-tasks dialog. Each test
 * starts from an emptied database with the TaskGrouping and TextTasks preferences on and a freshly
 * set up ListActivity. It adds tasks through the activity's model, clicks views directly, then
 * polls the database or the card list until the expected state appears. Database reads run on
 * another thread through offMain and block the test until they finish. The static helpers waitFor,
 * offMain, load, card and clearTasks are also used by GroupsSketchTest.
 */
package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.AppDatabase;
import com.dortatix.sketchtaskplanner.data.Sketch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GroupsBoardTest {

    /**
     * The list screen under test; built in setUp, and rebuilt in
     * cardsWiderThanTheScreenShowOnePerRow after a preference change.
     */
    private ListActivity activity;

    @Before
    public void setUp() {
        // Runs before the activity is built, so the first board shows no cards left by an earlier
        // test.
        clearTasks();
        // commit writes synchronously, unlike apply, so the activity built on the next line
        // already reads both flags.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TaskGrouping", true).putBoolean("TextTasks", true).commit();
        activity = Robolectric.buildActivity(ListActivity.class).setup().get();
    }

    /**
     * Polls the condition for up to 15 seconds of wall-clock time, draining the main looper and
     * sleeping 20 ms between checks, so that background database work and the UI updates it posts
     * can land. The final assertion makes a timeout fail the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper, such as callbacks posted from background
            // threads, which the test thread would otherwise never reach.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        // One more drain after the loop, so UI work posted around the last check is applied before
        // the final assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The database instance outlives a test, so its tasks are removed first. */
    static void clearTasks() {
        offMain(() -> { AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).clearAllTables(); return null; });
    }

    /**
     * Submits the call to a new single-thread executor and blocks on get, so the work runs on a
     * thread other than the test's. Any failure, including an exception thrown by the call and
     * wrapped in ExecutionException, is rethrown unchecked.
     */
    static <T> T offMain(Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads one task by name on another thread; callers treat a null result as not yet saved.
     */
    static Sketch load(String name) {
        return offMain(() -> AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).sketchDAO().load(name));
    }

    /**
     * Saves a new task through the activity's model with the text "task " plus the name and the
     * given status, then polls until the row can be loaded. This means later steps never see a
     * missing task.
     */
    private void addTask(String name, int status) {
        activity.mModel.updateSketch(new Sketch(name, 0), "task " + name, null, status, activity);
        waitFor(() -> load(name) != null);
    }

    /**
     * Adds every name as a task with status 3 and links them all. It then waits for two things:
     * the last task's groupID in the database, and the link icon on the first card, so that
     * callers can click that icon at once.
     */
    private void addLinked(String... names) {
        for (String name : names) addTask(name, 3);
        activity.mModel.linkSketches(Arrays.asList(names));
        waitFor(() -> load(names[names.length - 1]).groupID != null);
        waitFor(() -> card(names[0]) != null && card(names[0]).findViewById(R.id.ivLinked).getVisibility() == View.VISIBLE);
    }

    /**
     * The pager fragment is found by its tag, and its current thumbnails fragment supplies the
     * RecyclerView that is searched.
     */
    private View card(String name) {
        PagerFgm pager = (PagerFgm) activity.getSupportFragmentManager().findFragmentByTag("pagerThumbsFragment");
        return card(pager.getCurThumbsFgm().rvThumbs, name);
    }

    /**
     * Matches only children the RecyclerView currently holds, identified by the tag on their
     * ivDragDue view. A card that is not yet bound or laid out gives null, which is why callers
     * poll through waitFor.
     */
    static View card(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            // Children without an ivDragDue view get a null tag, which never equals a name.
            Object tag = child.findViewById(R.id.ivDragDue) == null ? null : child.findViewById(R.id.ivDragDue).getTag();
            if (name.equals(tag)) return child;
        }
        return null;
    }

    /**
     * Depth-first, pre-order search: a group is tested before its children, and the first match
     * wins, or null if none matches.
     */
    static View find(View v, java.util.function.Predicate<View> test) {
        if (test.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Only views laid out as ActionMenuItemView are searched, so the item must be shown in a bar
     * rather than hidden. Its absence fails the assertion below.
     */
    private void clickAction(int id) {
        View item = find(activity.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                && ((ActionMenuItemView) v).getItemData().getItemId() == id);
        assertNotNull(item);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the item of the card menu (an image-and-text menu in a dialog) showing this text. */
    private void clickCardMenu(String name, int textId) {
        // The card menu opens as a dialog, so after draining the looper the newest dialog is
        // searched for the TextView whose text equals the string resource.
        card(name).findViewById(R.id.ivMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View text = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && activity.getString(textId).contentEquals(((TextView) v).getText()));
        View item = text;
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longPress(String name) {
        // In these tests, a long click on cvThumb starts selection with this card selected.
        card(name).findViewById(R.id.cvThumb).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogTaskList relatedDialog() {
        // Null while no fragment is attached under the tag "dialog", for example after the dialog
        // has closed.
        return (DialogTaskList) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void longPressSelectsCardsAndLinksThem() {
        addTask("a1", 3);
        addTask("a2", 3);
        waitFor(() -> card("a1") != null && card("a2") != null);
        longPress("a1");
        // While selecting, a plain click adds a2 to the selection instead of opening it, so the
        // link action covers both cards.
        card("a2").findViewById(R.id.cvThumb).performClick();
        clickAction(R.id.actionLinkMake);
        waitFor(() -> load("a1").groupID != null && load("a2").groupID != null);
        assertEquals(load("a1").groupID, load("a2").groupID);
    }

    @Test
    public void actionModeBreaksLinkOfOneCard() {
        addLinked("b1", "b2");
        // Only b1 is selected, so the break action applies to it alone.
        longPress("b1");
        clickAction(R.id.actionLinkBreak);
        waitFor(() -> load("b1").groupID == null);
        // a group left with one task is dissolved
        waitFor(() -> load("b2").groupID == null);
    }

    @Test
    public void actionModeDeletesSeveral() {
        addTask("c1", 3);
        addTask("c2", 3);
        addTask("c3", 3);
        waitFor(() -> card("c3") != null);
        longPress("c1");
        card("c3").findViewById(R.id.cvThumb).performClick();
        clickAction(R.id.actionDelete);
        waitFor(() -> load("c1").status == 10 && load("c3").status == 10);
        assertEquals(3, load("c2").status);
    }

    @Test
    public void actionModeShowsInfoOfOneCard() {
        addTask("d1", 3);
        waitFor(() -> card("d1") != null);
        longPress("d1");
        clickAction(R.id.actionInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        TextView message = info.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("File: d1"));
    }

    @Test
    public void linkIconOpensRelatedTasksWithStatusHeadersAndOpensOne() {
        addLinked("e1", "e2");
        addTask("e3", 4);
        // Linking e3 to e1 adds it to the group e1 already shares with e2, so the dialog opened
        // from e2 lists e3 under the sketch_status_work section header.
        activity.mModel.linkSketches("e3", "e1");
        waitFor(() -> load("e3").groupID != null);
        // frames now come only as the clock is advanced, so the highlight pulse can be watched
        ShadowChoreographer.setPaused(true);
        card("e2").findViewById(R.id.ivLinked).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogTaskList dialog = relatedDialog();
        assertNotNull(dialog);
        // the task it was opened for is highlighted: its card pulses towards the accent colour
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The tag sits on ivDragDue inside the card layout while the colour is on the
            // CardView, so the CardView is matched through its parent.
            return find(dialog.rvThumbs, v -> v instanceof CardView && v.getParent() != null
                    && "e2".equals(((View) v.getParent()).findViewById(R.id.ivDragDue).getTag())
                    && ((CardView) v).getCardBackgroundColor().getDefaultColor() != ThumbsAdapter.getCardColor(activity)) != null;
        });
        assertNotNull(card(dialog.rvThumbs, "e3"));
        assertNotNull(find(dialog.rvThumbs, v -> v.getId() == R.id.tvSection
                && activity.getString(R.string.sketch_status_work).contentEquals(((TextView) v).getText())));

        // Advances the paused clock by two seconds before e3 is clicked, so the pending frames run
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        card(dialog.rvThumbs, "e3").findViewById(R.id.cvThumb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking a card in the dialog starts the editor with that task's name as PARAM_IMG and
        // closes the dialog.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("e3", opened.getStringExtra("PARAM_IMG"));
        assertNull(relatedDialog());
    }

    @Test
    public void colourButtonStoresGroupColourForLinkIcons() {
        addLinked("f1", "f2");
        card("f1").findViewById(R.id.ivLinked).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog related = (AlertDialog) relatedDialog().getDialog();
        related.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The picker is a second dialog, so the wait ends once the latest dialog is no longer the
        // related one.
        waitFor(() -> ShadowDialog.getLatestDialog() != related);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View blue = find(picker.getWindow().getDecorView(), v -> v.getBackground() instanceof GradientDrawable
                && ((GradientDrawable) v.getBackground()).getColor().getDefaultColor() == 0xFF2196F3);
        blue.performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PorterDuffColorFilter blueFilter = new PorterDuffColorFilter(0xFF2196F3, PorterDuff.Mode.SRC_ATOP);
        waitFor(() -> card("f2") != null && blueFilter.equals(((android.widget.ImageView) card("f2").findViewById(R.id.ivLinked)).getColorFilter()));
    }

    @Test
    public void cardsWiderThanTheScreenShowOnePerRow() {
        // the settings allow up to 10 cm, wider than the 5 cm screen here
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("CardSize", "10").commit();
        // Rebuilt so that the new CardSize is read; the activity from setUp was created before the
        // change.
        activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        addLinked("i1", "i2");
        card("i1").findViewById(R.id.ivLinked).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even when one card is wider than the screen, the grid keeps one column rather than none.
        assertEquals(1, ((GridLayoutManager) relatedDialog().rvThumbs.getLayoutManager()).getSpanCount());
    }

    @Test
    public void cardMenuAddsLinkedTaskBreaksLinkAndListsLinked() {
        // The card menu is checked for three actions in turn. Adding a linked task starts the
        // editor with NEW_SKETCH and g1 as parent. Listing linked tasks opens the related dialog.
        // Breaking the link on g2 ungroups both members of the pair.
        addLinked("g1", "g2");
        clickCardMenu("g1", R.string.dlg_task_item_add_linked_task);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("NEW_SKETCH", opened.getStringExtra("PARAM_IMG"));
        assertEquals("g1", opened.getStringExtra("PARAM_PARENT_IMG"));

        clickCardMenu("g1", R.string.dlg_task_item_linked);
        assertNotNull(relatedDialog());
        // The dialog is closed and the looper drained, so the next card menu opens on the board
        // and not over the dialog.
        relatedDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        clickCardMenu("g2", R.string.dlg_task_item_break_link);
        waitFor(() -> load("g2").groupID == null && load("g1").groupID == null);
    }

    @Test
    public void linkToLastOpenedLinksToTheLastConfirmedTask() {
        addTask("h1", 3);
        addTask("h2", 3);
        // These two calls, with codes 11 and 5, stand for results returned for h1 and then h2. The
        // test expects them to link h2 to h1, putting both in one group.
        activity.sketchActionCallback("h1", 11);
        activity.sketchActionCallback("h2", 5);
        waitFor(() -> load("h1").groupID != null && load("h2").groupID != null);
        assertEquals(load("h1").groupID, load("h2").groupID);
    }
}
