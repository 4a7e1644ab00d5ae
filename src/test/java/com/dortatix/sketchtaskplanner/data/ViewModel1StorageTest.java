/*
 * Tests the task board's data operations by calling ViewModel1 methods as the screens do and
 * reading the results straight from the DAOs or from LiveData the model exposes. Most model calls
 * return before their database work ends, so each step is followed by await, which idles the main
 * looper and polls a condition for roughly five seconds. Direct DAO reads go through bg on one
 * shared background thread. Setup clears all tables, and teardown clears them again, closes the
 * database and nulls its static instance so the next test builds a new one.
 */
package com.dortatix.sketchtaskplanner.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.Utils;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The task jobs of the board, through ViewModel1 as the screens call it, on the real Room database.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewModel1StorageTest {
    private ComponentActivity activity;
    private ViewModel1 model;
    private SketchDAO dao;
    private GroupDAO groups;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so it is an active owner
        // and LiveData delivers to observers registered with it.
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        // The model is scoped to this activity, as the screens obtain it.
        model = new ViewModelProvider(activity).get(ViewModel1.class);
        dao = AppDatabase.getAppDatabase(activity).sketchDAO();
        groups = AppDatabase.getAppDatabase(activity).groupDAO();
        // the view model factory keeps the first test's Application, so this may be its file
        bg(() -> { AppDatabase.getAppDatabase(activity).clearAllTables(); return null; });
    }

    @After
    public void tearDown() throws Exception {
        // the database is one instance per process; each test gets a fresh one
        Field f = AppDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        bg(() -> { ((AppDatabase) f.get(null)).clearAllTables(); return null; });
        ((AppDatabase) f.get(null)).close();
        f.set(null, null);
    }

    /**
     * A condition may throw, since DAO reads through bg throw checked exceptions.
     */
    interface Cond { boolean ok() throws Exception; }

    /**
     * Up to 500 tries 10 ms apart, about five seconds; each try idles the main looper so LiveData
     * deliveries and main-thread callbacks run. The final idle and assertTrue make a timeout fail
     * on the condition's last value.
     */
    private static void await(Cond cond) throws Exception {
        for (int i = 0; i < 500 && !cond.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cond.ok());
    }

    /**
     * One thread, so background calls run one at a time in the order submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    // Room refuses queries on the main thread
    private static <T> T bg(Callable<T> c) throws Exception {
        return IO.submit(c).get();
    }

    /**
     * Reads by filename; the waits below treat null as no such row.
     */
    private Sketch row(String name) throws Exception {
        return bg(() -> dao.load(name));
    }

    // a ThumbsFgm observes its list with the activity as owner
    private AtomicReference<List<SketchWithGroup>> observe(LiveData<List<SketchWithGroup>> data) {
        // The reference holds the latest list emitted and stays null until the first delivery.
        AtomicReference<List<SketchWithGroup>> ref = new AtomicReference<>();
        data.observe(activity, ref::set);
        return ref;
    }

    /**
     * Names keep the list's order; before any delivery the result is an empty list.
     */
    private static List<String> names(AtomicReference<List<SketchWithGroup>> list) {
        List<String> names = new ArrayList<>();
        if (list.get() != null) for (SketchWithGroup s : list.get()) names.add(s.sketch.filename);
        return names;
    }

    // as SketchFgm confirms an edited task
    private void save(String name, String text, String parent, int status) throws Exception {
        // Sketch(name, 0) stands for a task not yet stored; the wait returns once its row exists.
        model.updateSketch(new Sketch(name, 0), text, parent, status, activity);
        await(() -> row(name) != null);
    }

    @Test
    public void newTaskGetsStatus3NextSequenceAndItsParentsCategoryGroupRectAndGroup() throws Exception {
        // Observed before any save so the list is already live when c is added.
        AtomicReference<List<SketchWithGroup>> next = observe(model.getSketchesWait());
        save("p", "parent", null, -2);
        model.updateCategory("p", 2);
        Sketch p = row("p");
        p.setGroupRect(new RectF(1, 2, 3, 4));
        // Category and group rect writes run in the background, so both are awaited before p's
        // values are relied on.
        model.updateGroupRect(p);
        await(() -> row("p").category == 2 && row("p").isGroupRectSet());

        // Called directly because save would wait only for c's row, while here the parent also has
        // to become grouped.
        model.updateSketch(new Sketch("c", 0), null, "p", -2, activity);
        await(() -> names(next).contains("c") && row("p").isGrouped());

        Sketch c = row("c");
        // c was passed status -2 and is stored with 3, one after its parent in sequence, with the
        // parent's category and rect and in one group with it.
        assertEquals(3, c.status);
        assertEquals(p.sequence + 1, c.sequence);
        assertEquals(2, c.category);
        assertEquals(new RectF(1, 2, 3, 4), c.getGroupRect());
        assertNotNull(c.groupID);
        assertEquals(c.groupID, row("p").groupID);
        // A new row gets equal created and modified times and no completed time.
        assertEquals(c.created, c.modified);
        assertNull(c.completed);
    }

    @Test
    public void updateStampsModifiedKeepsCreatedAndMovesToDoneWithCompleted() throws Exception {
        save("a", "one", null, -2);
        Sketch before = row("a");
        // Dates have millisecond resolution; the pause makes the new modified time strictly later.
        Thread.sleep(5);

        // A copy is passed so before keeps the old values for comparison.
        model.updateSketch(Sketch.copy(before), "two", null, 5, activity);
        await(() -> row("a").status == 5);

        Sketch after = row("a");
        assertEquals("two", after.text);
        assertEquals(before.created, after.created);
        assertTrue(after.modified.after(before.modified));
        assertNotNull(after.completed);
    }

    @Test
    public void nextStatusCyclesAndOnlyADirectMoveToDoneStampsCompleted() throws Exception {
        save("a", "t", null, -2);
        // A task saved with -2 goes to 4 on the first step; the next step to 5 stamps completed,
        // and a further step goes back to 4.
        model.changeToNextStatus("a");
        await(() -> row("a").status == 4);
        assertNull(row("a").completed);
        model.changeToNextStatus("a");
        await(() -> row("a").status == 5 && row("a").completed != null);
        Date completed = row("a").completed;
        model.changeToNextStatus("a");
        await(() -> row("a").status == 4);
        // Leaving done keeps the old completed time.
        assertEquals(completed, row("a").completed);

        // the snackbar's undo is not a direct action
        Thread.sleep(5);
        // The false flag marks a move that is not a direct action; after the pause a new stamp
        // would differ, yet completed is unchanged.
        model.updateStatus("a", 5, false);
        await(() -> row("a").status == 5);
        assertEquals(completed, row("a").completed);
    }

    @Test
    public void dueByDaysStartsTodayOrContinuesFromAFutureDueAtLocalMidnight() throws Exception {
        save("a", "t", null, 4);
        AtomicReference<Date> shown = new AtomicReference<>();

        // The callback receives the date the screen shows; it must equal the stored due.
        model.updateDue("a", 2, shown::set);
        await(() -> shown.get() != null);
        assertEquals(Utils.getDayStart(2), shown.get());
        assertEquals(Utils.getDayStart(2), row("a").due);
        // Setting a due changes the status from 4 to 3.
        assertEquals(3, row("a").status);

        // scheduled and due in two days: one more week from there
        model.updateDue("a", 7, shown::set);
        // The due was already two days ahead, so seven more days give day 9, not day 7.
        await(() -> Utils.getDayStart(9).equals(row("a").due));
        assertEquals(Utils.getDayStart(9), shown.get());

        // "today" clears the due
        model.updateDue("a", 0, shown::set);
        await(() -> row("a").due == null);
    }

    @Test
    public void dueByDateIsStoredAtLocalMidnightAndSchedulesTheTask() throws Exception {
        save("a", "t", null, 5);
        AtomicReference<Date> shown = new AtomicReference<>();

        // GregorianCalendar months count from 0, so 0 is January; the expected value is that day's
        // midnight in the default time zone.
        model.updateDue("a", 2031, 0, 15, shown::set);
        await(() -> shown.get() != null);

        Date midnight = new GregorianCalendar(2031, 0, 15).getTime();
        assertEquals(midnight, shown.get());
        assertEquals(midnight, row("a").due);
        // Setting a due moves the task from done (5) to 3.
        assertEquals(3, row("a").status);
    }

    @Test
    public void categoriesFilterTheNextAndDoneLists() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        AtomicReference<List<SketchWithGroup>> next = observe(model.getSketchesWait());
        AtomicReference<List<SketchWithGroup>> done = observe(model.getSketchesDone());
        save("a", "t", null, -2);
        save("b", "t", null, -2);
        save("c", "t", null, -2);
        save("d", "t", null, 5);
        model.updateCategory("b", 1);
        model.updateCategory("c", 2);
        model.updateCategory("d", 1);
        // a, b and c are in the next list and d in done; the wait covers the category writes
        // before any filter is applied.
        await(() -> row("c").category == 2 && row("d").category == 1 && names(next).size() == 3);

        // Filtering on category 1 leaves b in next and d in done.
        Category.setCategory(1, true, prefs, model);
        await(() -> names(next).equals(Collections.singletonList("b")));
        assertEquals(Collections.singletonList("d"), names(done));

        Category.setCategory(2, true, prefs, model);
        await(() -> names(next).size() == 2 && names(next).containsAll(Arrays.asList("b", "c")));
        // The chosen categories are stored in preferences as a semicolon-separated list.
        assertEquals("1;2", prefs.getString("filterCategory", ""));

        Category.setCategory(2, false, prefs, model);
        Category.setCategory(1, false, prefs, model);
        await(() -> names(next).size() == 3);
        // The default is null, so an empty string here shows the key is kept blank rather than
        // removed.
        assertEquals("", prefs.getString("filterCategory", null));
    }

    @Test
    public void linkingMakesJoinsAndMergesGroupsShownAsRelated() throws Exception {
        for (String name : Arrays.asList("a", "b", "c", "d", "e")) save(name, "t", null, -2);
        AtomicReference<List<SketchWithGroup>> related = observe(model.getRelatedSketches());

        model.linkSketches(Arrays.asList("a", "b"));  // selected cards
        await(() -> row("b").isGrouped());
        long first = row("a").groupID;
        // c joins the group b is already in.
        model.linkSketches("c", "b");
        model.linkSketches(Arrays.asList("d", "e"));
        await(() -> row("c").isGrouped() && row("e").isGrouped());
        // groupID is a Long; the cast unboxes it so the long overload of assertEquals is used.
        assertEquals(first, (long) row("c").groupID);
        long second = row("d").groupID;
        assertNotEquals(first, second);

        // d's group merges into a's: d and e move to the first group and the second group's row is
        // deleted.
        model.linkSketches("d", "a");
        await(() -> row("d").groupID == first && row("e").groupID == first);
        await(() -> bg(() -> groups.load(second)) == null);  // deleted after its members moved

        model.filterRelated("e");
        // The related list for e covers every member of its merged group, all five tasks.
        await(() -> names(related).size() == 5);
    }

    @Test
    public void removingFromAGroupDissolvesAGroupLeftWithOneTask() throws Exception {
        for (String name : Arrays.asList("a", "b", "c")) save(name, "t", null, -2);
        model.linkSketches(Arrays.asList("a", "b", "c"));
        await(() -> row("c").isGrouped());
        long group = row("a").groupID;

        // Removing one of three leaves b and c in the same group.
        model.removeFromGroup("a");
        await(() -> !row("a").isGrouped());
        assertEquals(group, (long) row("b").groupID);
        assertEquals(group, (long) row("c").groupID);

        // A group left with only c is dissolved: c is ungrouped, b has no group, and the group row
        // is deleted.
        model.removeFromGroup("b");
        await(() -> !row("c").isGrouped());
        assertNull(row("b").groupID);
        await(() -> bg(() -> groups.load(group)) == null);
    }

    @Test
    public void groupColourIsReadUpdatedAndShownOnTheCards() throws Exception {
        AtomicReference<List<SketchWithGroup>> next = observe(model.getSketchesWait());
        for (String name : Arrays.asList("a", "b", "c")) save(name, "t", null, -2);
        model.linkSketches("a", "b");
        await(() -> row("a").isGrouped());

        // The colour is set through a and read through b, since it belongs to the group.
        model.updateGroupColor("a", 0xFF3366CC);
        // getGroupColor is read on the io scheduler because Room refuses main-thread queries;
        // blockingGet waits for the value.
        await(() -> model.getGroupColor("b").subscribeOn(Schedulers.io()).blockingGet() == 0xFF3366CC);
        await(() -> next.get().size() == 3 && next.get().stream()
                .allMatch(s -> s.groupColor == (s.sketch.filename.equals("c") ? 0 : 0xFF3366CC)));
        assertEquals(0, (int) model.getGroupColor("c").subscribeOn(Schedulers.io()).blockingGet());
    }

    @Test
    public void sequencesAreReassignedInDisplayOrder() throws Exception {
        AtomicReference<List<SketchWithGroup>> done = observe(model.getSketchesDone());
        for (String name : Arrays.asList("a", "b", "c")) save(name, "t", null, 5);
        // The done list starts in save order: a, b, c.
        await(() -> names(done).equals(Arrays.asList("a", "b", "c")));

        // the card dragged to the front, as ThumbsAdapter hands over its display order
        List<SketchWithGroup> shown = new ArrayList<>(done.get());
        // remove(2) takes c and add(0, …) puts it in front, giving c, a, b.
        shown.add(0, shown.remove(2));
        List<Sketch> display = new ArrayList<>();
        for (SketchWithGroup s : shown) display.add(s.sketch);
        model.updateSequence(Sketch.copy(display));

        await(() -> names(done).equals(Arrays.asList("c", "a", "b")));
        // Sequences are renumbered from 1 in the handed-over order.
        assertEquals(1, row("c").sequence);
        assertEquals(2, row("a").sequence);
        assertEquals(3, row("b").sequence);
    }

    @Test
    public void generalInfoCountsTodaysTasksAndTomorrowsDue() throws Exception {
        // the statistics queries group by UTC days
        TimeZone zone = TimeZone.getDefault();
        // The default zone is restored in finally so later tests see the original zone even if
        // generalInfo fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            generalInfo();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void generalInfo() throws Exception {
        save("work", "t", null, 4);
        save("done", "t", null, 5);
        save("next", "t", null, -2);
        AtomicReference<Date> due = new AtomicReference<>();
        // Of the three tasks only next gets a due, one day ahead, so tomorrow's line carries the
        // single 1 in its middle figure.
        model.updateDue("next", 1, due::set);
        await(() -> due.get() != null);

        String info = model.getGeneralInfo().subscribeOn(Schedulers.io()).blockingGet();

        // Dates in the report appear as yyyy-MM-dd; ROOT locale keeps the digits independent of
        // the device locale.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        assertTrue(info, info.contains("  work - 1\n"));
        assertTrue(info, info.contains("  done today - 1\n"));
        // Today's line is wrapped in > and <; the last line is for earlier days and is all zero
        // here.
        assertTrue(info, info.contains(">" + day.format(new Date()) + " - 3 / 0 / 1<\n"));
        assertTrue(info, info.contains("  " + day.format(Utils.getDayStart(1)) + " - 0 / 1 / 0\n"));
        assertTrue(info, info.endsWith("before - 0 / 0 / 0\n"));
    }

    @Test
    public void cleanDbPurgesDeletedTasksWithTheirDrawingsAndDissolvesTheirGroup() throws Exception {
        for (String name : Arrays.asList("a", "b", "c")) save(name, null, null, -2);
        model.linkSketches("a", "b");
        await(() -> row("a").isGrouped());
        File drawing = new File(VectorData.getFilenameWithSuffix(
                new File(Utils.getRootFolder(activity), "a").getAbsolutePath(), 1));
        assertTrue(drawing.createNewFile());

        model.updateStatus("a", 10);  // deleted, as the list marks it
        await(() -> row("a").status == 10);
        // cleanDB removes a's row and its drawing file, and b, left alone in the group, is
        // ungrouped; c is untouched.
        model.cleanDB(activity);

        await(() -> row("a") == null && !row("b").isGrouped());
        assertTrue(row("c") != null);
        assertTrue(!drawing.exists());
    }

    @Test
    public void backupFormRoundTripsAndTheImportRecreatesTheGroup() throws Exception {
        Sketch s = new Sketch("a", 1);
        s.created = new Date(1000);
        s.modified = new Date(2000);
        s.completed = new Date(3000);
        s.text = "t";
        s.status = 5;
        s.sequence = 4;
        s.category = 2;
        s.favorite = 1;
        s.groupID = 7L;
        s.setGroupRect(new RectF(1, 2, 3, 4));
        Sketch b = Sketch.copy(s);
        b.filename = "b";

        // The compact JSON round trip brings the group back in oldGroupID with groupID null.
        List<Sketch> back = Sketch.CompactSketch.fromJson(Sketch.CompactSketch.toJson(Arrays.asList(s, b)));

        Sketch a = back.get(0);
        assertNull(a.groupID);
        assertEquals(7, a.oldGroupID);
        a.groupID = 7L;
        // With groupID restored the sketch equals the original, so every other field survived the
        // round trip.
        assertEquals(s, a);

        // as Backup imports them, off the main thread
        bg(() -> {
            // groupID is cleared before each import, and the groups are rebuilt only in a second
            // pass, once all rows exist.
            for (Sketch x : back) { x.groupID = null; model.importSketch(x); }
            for (Sketch x : back) model.updateGroupOnImport(x, x.oldGroupID);
            return null;
        });
        assertEquals(7, (long) row("a").groupID);
        assertEquals(7, (long) row("b").groupID);
        // The import recreates group 7 itself, and b keeps the group rect it was given.
        assertNotNull(bg(() -> groups.load(7)));
        assertEquals(s.getGroupRect(), row("b").getGroupRect());
    }
}
