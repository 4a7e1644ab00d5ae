/*
 * Sits between the Room DAOs and the screens. It hands out LiveData lists of sketches, filtered by
 * status and by a category list it keeps, and runs most writes off the main thread. updateSketch
 * runs on its own single-thread executor, most other writes go through AsyncTask.execute, and the
 * Single-returning methods query on whatever thread subscribes. Grouping lives in Sketch.groupID
 * plus Group rows: linking creates, joins or merges groups, and removing a member dissolves a
 * group once only one sketch is left. getGeneralInfo builds a plain-text statistics report from
 * the DAO counts.
 */
package com.dortatix.sketchtaskplanner.data;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.dortatix.sketchinglibrary.RenderUtils;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.Utils;

import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.tuple.Pair;

// Connection between data and ui.

public class ViewModel1 extends AndroidViewModel {
    /**
     * Both DAOs come from the database returned by AppDatabase.getAppDatabase.
     */
    private final SketchDAO mSketchDao;
    private final GroupDAO mGroupDao;

    /**
     * One worker thread, so updateSketch jobs run one at a time in submit order. Jobs sent to
     * AsyncTask.execute use another queue, so their order relative to these is not fixed.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // data storages that can be observed (MutableLiveData)
    private MutableLiveData<List<Integer>> filterCategories;

    /**
     * Holds the filename whose group mRelatedSketches shows.
     */
    private final MutableLiveData<String> filterRelated;
    /**
     * Built once, so all observers share one source. switchMap drops the previous group query
     * whenever filterRelated gets a new filename.
     */
    private final LiveData<List<SketchWithGroup>> mRelatedSketches;

    public ViewModel1(@NonNull Application app) {
        super(app);
        AppDatabase db = AppDatabase.getAppDatabase(app);
        mSketchDao = db.sketchDAO();
        mGroupDao = db.groupDAO();

        filterCategories = new MutableLiveData<>();

        // Seeds the category filter with an empty list. The value is posted from a background
        // thread, so the status lists emit nothing until it arrives.
        filterByCategory(new ArrayList<>());


        filterRelated = new MutableLiveData<>();
        mRelatedSketches = Transformations.switchMap(filterRelated, (v) -> mSketchDao.loadSketchesByGroup(v));
    }

    @Override
    protected void onCleared() {
        // Jobs already queued still run; the worker thread then ends.
        executor.shutdown();
    }



    /*********** select LiveData observers to send data in activities ***********/

    public LiveData<List<Sketch>> getSketchesAll() {
        // Passes the DAO's LiveData through unchanged; Room re-queries it on table changes.
        return mSketchDao.loadAll();
    }

    public LiveData<List<Sketch>> getSketches(List<String> list) {
        return mSketchDao.loadList(list);
    }


    /**
     * Each call builds a new switchMap, so a caller should keep and observe the returned object
     * rather than call this repeatedly. Each new category list re-runs loadWait with status 3.
     */
    public LiveData<List<SketchWithGroup>> getSketchesWait() {
        // not observing mSketchDao directly to be able to couple with different filters
        return Transformations.switchMap(filterCategories, (v) -> mSketchDao.loadWait(3, v));
    }

    public LiveData<List<SketchWithGroup>> getSketchesWork() {
        return Transformations.switchMap(filterCategories, (v) -> mSketchDao.loadWork(4, v));
    }

    public LiveData<List<SketchWithGroup>> getSketchesDone() {
        return Transformations.switchMap(filterCategories, (v) -> mSketchDao.loadDone(5, v));
    }

    /**
     * Not narrowed by the category filter.
     */
    public LiveData<List<SketchWithGroup>> getSketchesStatus(int s) {
        return mSketchDao.loadStatus(s);
    }


    public LiveData<Sketch> getSketch(String name) {
        return mSketchDao.load2(name);
    }


    /*********** filters ***********/

    public void filterByCategory(List<String> stringCategories) {
        AsyncTask.execute(() -> {
            // Uses postValue because this runs off the main thread. The switchMaps then re-query
            // with the adjusted list.
            filterCategories.postValue( Category.adjustList(stringCategories) );
        });
    }

    /*********** management ***********/

    public void updateSketch(Sketch sketch, String drawingFilePath, String parentName,
                             int status, Activity activity) {

        // Everything below runs on the single executor. It reads the current row first to choose
        // between insert and update.
        executor.execute(() -> {
            String name = sketch.filename;
            Sketch existingSketch = mSketchDao.load(name);

            Sketch parent;
            if (parentName != null) {
                parent = mSketchDao.load(parentName);
            } else parent = null;
            Date currTime = new Date();
            // Theme value taken from the activity's dark-mode setting at save time.
            int theme = Sketch.getTheme(Utils.isDarkModeOn(activity));

            if (existingSketch == null) {  // insert
                Sketch newSketch = new Sketch();
                newSketch.filename = name;
                // -2 means no explicit status, so a new sketch starts at 3: status -2 gives 3,
                // while status 4 stays 4.
                newSketch.status = status == -2 ? 3 : status;
                newSketch.modified = currTime;
                newSketch.created = currTime;
                // A sketch created already at status 5 gets its completion time set to now.
                if (newSketch.status == 5) newSketch.completed = currTime;


                // Places the new sketch after all others; for example, a highest sequence of 7
                // gives 8.
                newSketch.sequence = mSketchDao.getMaxSequence() + 1;


                newSketch.theme = theme;
                newSketch.text = drawingFilePath;

                // Category is inherited only when the parent has a nonzero one.
                if (parent != null && parent.category != 0) newSketch.category = parent.category;

                // The incoming groupRect wins; otherwise the parent's is copied.
                if (sketch.getGroupRect() != null) newSketch.groupRect = sketch.groupRect;
                else if (parent != null) newSketch.groupRect = parent.groupRect;


                // The returned row id is stored so the in-memory object matches the row.
                long id = mSketchDao.save(newSketch);
                newSketch.id = id;
                // Reassigned so that linkSketches below receives the row just written.
                existingSketch = newSketch;
            } else {  // update
                // Every save bumps modified, even when nothing else changes.
                mSketchDao.update(name, currTime);
                // With -2 or an unchanged status, nothing is written here. Otherwise this class's
                // updateStatus queues the change on AsyncTask, stamping completed for status 5, so
                // it runs on another thread rather than inside this job.
                if (status != -2 && status != existingSketch.status) updateStatus(existingSketch.filename, status);
                if (existingSketch.theme != theme) mSketchDao.updateTheme(name, theme);
                // An empty path is stored as null, so an empty string never reaches the text
                // column.
                mSketchDao.updateText(name, drawingFilePath != null && !drawingFilePath.equals("") ? drawingFilePath : null);

                // Fills the category from the parent only when the sketch has none.
                if (parent != null && parent.category != 0 && existingSketch.category == 0)
                    mSketchDao.updateCategory(existingSketch.filename, parent.category);
            }


            // Any non-null path, including an empty one, removes the vector drawing stored under
            // the sketch's filename in the root folder.
            if (drawingFilePath != null) deleteDrawing(activity, name);

            // existingSketch was read before this job's updates, so its groupID is the one it had
            // before this call.
            if (parent != null) linkSketches(existingSketch, parent);
        });
    }

    /**
     * The drawing is addressed as the root folder plus the sketch filename.
     */
    private static void deleteDrawing(Activity activity, String sketchFilename) {
        VectorData.deleteDrawing(Utils.getRootFolder(activity) + File.separator + sketchFilename);
    }

    public void importSketch(Sketch sketch) {
        // Runs on the caller's thread, with no executor.
        mSketchDao.save(sketch);
    }


    /**
     * Loads the row before deleting so the groupID is still known. The group check comes after the
     * delete, so groupSize counts only the remaining members.
     */
    private void deleteSketch(String name) {
        AsyncTask.execute(() -> {
            Sketch sketch = mSketchDao.load(name);
            mSketchDao.delete(name);
            if (sketch.isGrouped()) removeGroupWithSingleTask(sketch.groupID);
        });
    }

    public void deleteSketchWithDrawing(String name, Activity activity) {
        // The file is removed right away on the caller's thread; the row is removed later on
        // AsyncTask.
        deleteDrawing(activity, name);
        deleteSketch(name);
    }


    /**
     * Reassigns the sequence values the sketches already hold, in list order, so the set of values
     * stays the same. Example: sequences 5, 2, 9 sort to 2, 5, 9. The first sketch gets 2 and the
     * second gets 5, and both are written; the third keeps 9 and is skipped.
     */
    public void updateSequence(List<Sketch> list) {
        AsyncTask.execute(() -> {
            List<Integer> arr = new ArrayList<>();  // unordered
            for (int i = 0; i < list.size(); i++) arr.add(list.get(i).sequence);
            Collections.sort(arr);

            Sketch sketch;
            int newSeq;
            List<Pair<String, Integer>> newList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {  // ascending number for LiveData
                sketch = list.get(i);
                newSeq = arr.get(i);
                if (sketch.sequence != newSeq) {
                    newList.add(Pair.of(sketch.filename, newSeq));
                }
            }
            // One transaction covers all changed rows, so observers are notified of the new order
            // together.
            mSketchDao.updateSequences(newList);
        });
    }

    public void updateStatus(String name, int newStatus) {
        // Treated as a direct action, so moving to 5 stamps the completion time.
        updateStatus(name, newStatus, true);
    }

    public void updateStatus(String name, int newStatus, boolean directAction) {
        // schedule, work, done
        AsyncTask.execute(() -> {
            mSketchDao.updateStatus(name, newStatus);
            // Only a direct move to 5 sets completed; other changes leave the existing value in
            // place.
            if (directAction && newStatus == 5) {
                mSketchDao.updateCompleted(name, new Date());
            }
        });
    }

    /**
     * Reads the current status and steps it: 3 and 5 go to 4, and 4 goes to 5. Any other status is
     * left as is.
     */
    public void changeToNextStatus(String name) {
        AsyncTask.execute(() -> {
            // cycle from Work to Done
            Sketch sketch = mSketchDao.load(name);
            int s = sketch.status;

            // Each step goes through updateStatus, which queues another AsyncTask job, so a move
            // from 4 to 5 also stamps completed.
            if (s == 5) updateStatus(name, 4);
            else if (s == 3) updateStatus(name, 4);
            else if (s == 4) updateStatus(name, 5);
        });
    }


    /**
     * Moves every sketch at status 1 to 4 and every sketch at status 2 to 5. It writes through the
     * DAO directly, so completed is not stamped.
     */
    public void DEBUGaction() {
        AsyncTask.execute(() -> {

            List<Sketch> list = mSketchDao.loadAll2();
            int s;
            for (Sketch sketch : list) {
                s = sketch.status;
                if (s == 1) mSketchDao.updateStatus(sketch.filename, 4);
                else if (s == 2) mSketchDao.updateStatus(sketch.filename, 5);
            }

        });
    }

    // inverts every drawing and regenerates its thumbnail
    public void DEBUGactionInvert(Activity activity) {
        AsyncTask.execute(() -> {
            List<Sketch> list = mSketchDao.loadAll2();

            for (Sketch sketch : list) {
                // A failure on one file is logged, and the loop moves on to the next sketch.
                try {
                    File file = new File(Utils.getRootFolder(activity), sketch.filename);
                    String filepath = file.getAbsolutePath();

                    VectorData vd = new VectorData(filepath, true);
                    vd.invert();
                    vd.save();

                    RenderUtils.saveThumb2(filepath);
                } catch (Exception e) {
                    Log.e("MyApp", "Error processing vector data: " + e.toString());
                }
            }

            // The Toast is shown through runOnUiThread because this lambda runs on a background
            // thread.
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, "Invert complete", Toast.LENGTH_LONG).show());
        });
    }


    /**
     * Called on the background thread that wrote the due date, not on the main thread.
     */
    public interface DateCallback {
        void action(Date d);
    }

    /**
     * A dayInc of zero or less clears the due date. A positive value sets it to local midnight
     * dayInc days ahead. In both cases the status becomes 3.
     */
    public void updateDue(String name, int dayInc, DateCallback callback) {
        AsyncTask.execute(() -> {
            Date date = null;
            Sketch sketch = mSketchDao.load(name);

            if (dayInc > 0) {
                Calendar c = Calendar.getInstance();  // today

                // continue from a future due date of a scheduled sketch
                if (sketch.due != null && sketch.due.after(c.getTime()) &&
                        sketch.status == 3)
                    c.setTime(sketch.due);

                // For a scheduled sketch whose due is later than now, counting starts from that
                // due: a due 3 days ahead plus a dayInc of 2 gives 5 days ahead. Otherwise
                // counting starts from now. Calendar.add carries over into the next month or year.
                c.add(Calendar.DATE, dayInc);

                // Zeroes the time of day so due values compare as whole days, which the exact
                // match in getCountNextDate depends on.
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                date = c.getTime();
            }
            mSketchDao.updateStatusDue(name, date);
            // The callback gets the stored value, which is null when the due date was cleared.
            callback.action(date);
        });
    }


    /**
     * month is zero-based as in Calendar. Out-of-range values roll over because Calendar is
     * lenient by default; for example, day 32 lands in the next month.
     */
    public void updateDue(String name, int year, int month, int day, DateCallback callback) {
        AsyncTask.execute(() -> {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date d = c.getTime();
            // Also resets the status to 3 through updateStatusDue.
            mSketchDao.updateStatusDue(name, d);
            callback.action(d);
        });
    }

    public void updateCategory(String filename, int cat) {
        AsyncTask.execute(() -> mSketchDao.updateCategory(filename, cat));
    }


    // sketches of the same group
    public Single<List<SketchWithGroup>> getCustomList(String filenameChild) {
        // Single.create defers the work, so the blocking DAO calls run on the subscribing thread.
        // A missing or ungrouped sketch yields an empty list.
        return Single.create(emitter -> {
            List<SketchWithGroup> list = new ArrayList<>();
            Sketch sketch = mSketchDao.load(filenameChild);
            if (sketch != null && sketch.isGrouped()) {
                list.addAll(mSketchDao.loadByGroup2(sketch.groupID));
                Collections.sort(list, Sketch.SORT_SKETCHES_NORMAL);
            }
            emitter.onSuccess(list);
        });
    }

    /**
     * Emits true only when the sketch's group has more than one row.
     */
    public Single<Boolean> anyRelatives(String filenameChild) {
        return Single.create(emitter -> {
            Sketch sketch = mSketchDao.load(filenameChild);
            if (sketch != null && sketch.isGrouped())
                emitter.onSuccess(mSketchDao.groupSize(sketch.groupID) > 1);

            emitter.onSuccess(false);
        });
    }


    public String getFilename(long id) {
        // Blocking query on the caller's thread.
        return mSketchDao.getFilename(id);
    }


    /**
     * Detaches one sketch, then dissolves the group if only one member is left.
     */
    public void removeFromGroup(String name) {
        AsyncTask.execute(() -> {
            Sketch sketch = mSketchDao.load(name);

            if (sketch != null && sketch.isGrouped()) {
                mSketchDao.updateGroup(name, Group.NO_GROUP);
                removeGroupWithSingleTask(sketch.groupID);
            }
        });
    }

    /**
     * Example: if one of two members is removed, groupSize returns 1, so the remaining member is
     * set to Group.NO_GROUP and the Group row is deleted.
     */
    private void removeGroupWithSingleTask(Long groupID) {
        // if only 1 sketch left -> delete group & auto-change child sketch
        if (mSketchDao.groupSize(groupID) == 1) removeGroup(groupID, Group.NO_GROUP);
    }

    private void removeGroup(long groupID, Long newGroupID) {
        // Loads the members before any change, moves each one to newGroupID, then deletes the old
        // Group row. Passing Group.NO_GROUP dissolves the group; passing another id merges into
        // it.
        List<Sketch> sketches = mSketchDao.loadByGroup(groupID);
        for (Sketch s : sketches) {
            mSketchDao.updateGroup(s.filename, newGroupID);
        }
        mGroupDao.delete(groupID);
    }

    /**
     * Links the first name with each later one, reloading both on every pass so grouping made in
     * earlier passes is seen. Example with A, B, C: the first pass puts A and B in a new group,
     * and the second finds A grouped and C not, so C joins that group.
     */
    public void linkSketches(List<String> list) {
        AsyncTask.execute(() -> {
            for (int i = 1; i < list.size(); i++) {
                linkSketches(mSketchDao.load(list.get(0)),
                        mSketchDao.load(list.get(i)));
            }
        });
    }

    /**
     * Runs on the caller's thread. The Group row is given the passed id, so imported sketches keep
     * sharing it.
     */
    public void updateGroupOnImport(Sketch sketch, long newGroupID) {
        // creates the group with this id if it doesn't exist yet
        if (mGroupDao.load(newGroupID) == null) {
            Group group = new Group();
            group.id = newGroupID;
            mGroupDao.save(group);
        }

        mSketchDao.updateGroup(sketch.filename, newGroupID);
    }

    public void linkSketches(String name, String nameParent) {
        AsyncTask.execute(() -> {
            // Empty, null or identical names, or names with no row, end the job without changes.
            if (name == null || name.equals("") || nameParent == null || nameParent.equals("") ||
                    name.equals(nameParent)) return;

            Sketch sketch = mSketchDao.load(name);
            Sketch parent = mSketchDao.load(nameParent);
            if (sketch == null || parent == null) return;

            linkSketches(sketch, parent);
        });
    }

    /**
     * Four cases, decided by which sketches are grouped. If neither is, a new group is made for
     * both. If only one is, the other joins its group. If both are in different groups, the
     * sketch's group merges into the parent's and the sketch's group is deleted.
     */
    private void linkSketches(Sketch sketch, Sketch parent) {
        if (!sketch.isGrouped() && !parent.isGrouped()) {  // create new
            Group g = new Group();

            // save returns the new row id, which both sketches then point to.
            long id = mGroupDao.save(g);
            g.id = id;

            mSketchDao.updateGroup(sketch.filename, id);
            mSketchDao.updateGroup(parent.filename, id);
            return;
        }

        if (!sketch.isGrouped() && parent.isGrouped()) {  // join
            mSketchDao.updateGroup(sketch.filename, parent.groupID);
            return;
        }

        if (sketch.isGrouped() && !parent.isGrouped()) {  // join
            mSketchDao.updateGroup(parent.filename, sketch.groupID);
            return;
        }

        // both isGrouped
        if (sketch.groupID.equals(parent.groupID)) return;  // do not merge grouped twice
        removeGroup(sketch.groupID, parent.groupID); // merge groups
    }


    public void deleteGroups() {
        // Deletes Group rows only, on the caller's thread; sketches keep their groupID values.
        mGroupDao.deleteAll();
    }

    /**
     * Emits the group's color, or 0 for a missing or ungrouped sketch. The queries run on the
     * subscribing thread.
     */
    public Single<Integer> getGroupColor(String name) {
        return Single.create(emitter -> {
            Sketch sketch = mSketchDao.load(name);
            if (sketch != null && sketch.isGrouped())
                emitter.onSuccess(mGroupDao.load(sketch.groupID).color);

            emitter.onSuccess(0);
        });
    }

    public void updateGroupColor(String name, int color) {
        AsyncTask.execute(() -> {
            Sketch sketch = mSketchDao.load(name);
            // Ungrouped or missing sketches are ignored.
            if (sketch != null && sketch.isGrouped()) mGroupDao.updateColor(sketch.groupID, color);
        });
    }

    // resets every sketch of the given status to scheduled without due date
    public void massStatusChange(int status) {
        AsyncTask.execute(() -> {
            for (Sketch sketch : mSketchDao.loadByStatus2(status)) {
                // updateStatusDue sets status 3 and a null due in one transaction per sketch.
                mSketchDao.updateStatusDue(sketch.filename, null);
            }
        });
    }

    /*********** statistics ***********/

    public Single<String> getGeneralInfo() {
        // Runs on the subscribing thread and builds a text report: current counts, then per-day
        // and per-month rows of created, next-due and done counts, newest first.
        return Single.create(emitter -> {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.ROOT);
            StringBuilder sb = new StringBuilder();
            Date tomorrow = Utils.getDayStart(1);
            Date today = Utils.getDayStart(0);

            sb.append("Now:\n");
            sb.append("  work - ").append(mSketchDao.getCount(4)).append("\n");
            sb.append("  next now - ").append(mSketchDao.getCountNextNow()).append("\n");
            sb.append("  next today - ").append(mSketchDao.getCountNextDate(today)).append("\n");
            sb.append("  next missed - ").append(mSketchDao.getCountNextBefore(today)).append("\n");
            // Counts completion times from today through tomorrow, both ends included.
            sb.append("  done today - ").append(mSketchDao.getCountDoneDate(today, tomorrow)).append("\n");
            sb.append("Created / Next-Due / Done:\n");

            sb.append("By day:\n");
            // Counts are fetched once for the whole window; each row then looks up its own label.
            Date dayFrom = Utils.getDayStart(-5);
            List<SketchDAO.TaskGroupStat> doneByDay = mSketchDao.getCountDoneByDay(dayFrom);
            List<SketchDAO.TaskGroupStat> nextDueByDay = mSketchDao.getCountNextDueByDay(dayFrom);
            List<SketchDAO.TaskGroupStat> createdByDay = mSketchDao.getCountCreatedByDay(dayFrom);
            // Eight rows, from two days ahead down to five days back, with today wrapped in > and
            // <.
            for (int i = 2; i >= -5; i--) {
                String day = dayFormat.format(Utils.getDayStart(i));
                // Compares formatted labels, so only the calendar day matters.
                boolean isToday = day.equals(dayFormat.format(new Date()));
                sb.append(isToday ? ">" : "  ");
                sb.append(day);
                sb.append(" - ");
                sb.append(getCount(createdByDay, day));
                sb.append(" / ");
                sb.append(getCount(nextDueByDay, day));
                sb.append(" / ");
                sb.append(getCount(doneByDay, day));
                sb.append(isToday ? "<" : "");
                sb.append('\n');
            }

            sb.append("By month:\n");
            Date monthFrom = Utils.getMonthStart(-5);
            List<SketchDAO.TaskGroupStat> createdByMonth = mSketchDao.getCountCreatedByMonth(monthFrom);
            List<SketchDAO.TaskGroupStat> nextDueByMonth = mSketchDao.getCountNextDueByMonth(monthFrom);
            List<SketchDAO.TaskGroupStat> doneByMonth = mSketchDao.getCountDoneByMonth(monthFrom);
            // The after row has no created or done counts, so those columns print 0. The middle
            // column counts status-4 dues later than Utils.getMonthStart(3).
            sb.append("after - ");
            sb.append(0);
            sb.append(" / ");
            sb.append(mSketchDao.getCountNextDueAfter(Utils.getMonthStart(3)));
            sb.append(" / ");
            sb.append(0);
            sb.append("\n");
            // Same eight-row layout as the by-day table, using month labels.
            for (int i = 2; i >= -5; i--) {
                String month = monthFormat.format(Utils.getMonthStart(i));
                boolean isThisMonth = month.equals(monthFormat.format(new Date()));
                sb.append(isThisMonth ? ">" : "  ");
                sb.append(month);
                sb.append(" - ");
                sb.append(getCount(createdByMonth, month));
                sb.append(" / ");
                sb.append(getCount(nextDueByMonth, month));
                sb.append(" / ");
                sb.append(getCount(doneByMonth, month));
                sb.append(isThisMonth ? "<" : "");
                sb.append('\n');
            }

            // The before row counts everything older than monthFrom.
            emitter.onSuccess(sb.append("before - ").append(mSketchDao.getCountCreatedBefore(monthFrom))
                    .append(" / ").append(mSketchDao.getCountNextDueBefore(monthFrom)).append(" / ")
                    .append(mSketchDao.getCountDoneBefore(monthFrom)).append("\n").toString());
        });
    }

    // count of the stat with the given date string, 0 if none
    private int getCount(List<SketchDAO.TaskGroupStat> list, String strDate) {
        for (SketchDAO.TaskGroupStat stat : list) {
            // The first match wins; GROUP BY in the queries yields at most one row per label.
            if (strDate.equals(stat.strDate)) return stat.count;
        }
        return 0;
    }

    public Single<Sketch> getSketchInfo(String name) {
        // Emits the row for name, with the blocking query running on the subscribing thread.
        return Single.create(emitter -> emitter.onSuccess(mSketchDao.load(name)));
    }

    public Single<List<Sketch>> getSketchListInfo(List<String> list) {
        return Single.create(emitter -> emitter.onSuccess(mSketchDao.loadList2(list)));
    }

    public void filterRelated(String name) {
        // Posted from a background thread; mRelatedSketches then switches to that sketch's group.
        AsyncTask.execute(() -> filterRelated.postValue(name));
    }

    public LiveData<List<SketchWithGroup>> getRelatedSketches() {
        return mRelatedSketches;
    }

    public void cleanDB(Activity activity) {
        AsyncTask.execute(() -> {
            // Every status-10 sketch is removed along with its drawing, and each row deletion is
            // queued as its own AsyncTask job.
            for (Sketch sketch : mSketchDao.loadByStatus2(10)) {
                deleteSketchWithDrawing(sketch.filename, activity);
            }
        });
    }

    public void updateGroupRect(Sketch sketch) {
        AsyncTask.execute(() -> mSketchDao.updateGroupRect(sketch.filename, sketch.groupRect));
    }

    public void DEBUGcopyGroupRectAcrossGroup(Sketch sketch) {
        // Copies this sketch's groupRect to every member of its group, including itself.
        AsyncTask.execute(() -> {
            for (Sketch s : mSketchDao.loadByGroup(sketch.groupID)) {
                mSketchDao.updateGroupRect(s.filename, sketch.groupRect);
            }
        });
    }

}
