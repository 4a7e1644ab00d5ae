/*
 * Room entity for one task, stored in a table with a unique filename and an optional link to a
 * Group row, plus the in-memory helpers around it. These cover a sort order for SketchWithGroup
 * lists and theme checks that decide when a drawing's colours are inverted. The group rectangle is
 * packed into a byte array, and deep copies and field-wise equality are used to spot changes.
 * CompactSketch turns lists of sketches into backup JSON and back. Fields marked @Ignore live only
 * in memory and are lost on a database round trip.
 */
package com.dortatix.sketchtaskplanner.data;

import android.content.Context;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

// One task of the board: a drawing (file named filename) or a text.

@Entity(foreignKeys = @ForeignKey(entity = Group.class, parentColumns = "id", childColumns = "groupID",
        onDelete = ForeignKey.SET_DEFAULT),
        indices = {@Index(value = "filename", unique = true), @Index("groupID")})
public class Sketch {

    // 0 before insert; with autoGenerate Room treats 0 as unset and assigns a new id.
    @PrimaryKey(autoGenerate = true)
    public long id;

    @NonNull
    public String filename;

    @NonNull
    public Date created;

    public Date modified;

    public Date due;

    public Date completed;

    // encoded task text, null for a drawing
    public String text;

    public int favorite;

    public int sequence;

    // 3 next, 4 work, 5 done, 10 deleted
    public int status;

    public int category;

    // Nullable Long so a sketch can be in no group; when its group row is deleted the foreign key
    // sets this column back to its default.
    public Long groupID;

    // 1 dark, 0 light
    public int theme;

    // RectF as 4 floats: left, top, right, bottom
    public byte[] groupRect;

    // old group id of an imported sketch
    @Ignore
    public long oldGroupID;

    @Ignore
    public int groupColor;

    @Ignore
    private boolean fakeGrouped;

    // status first, then the order of the lists: due (none first), sequence, latest modified
    public static final Comparator<SketchWithGroup> SORT_SKETCHES_NORMAL = (o1, o2) -> {
        Sketch s1 = o1.sketch;
        Sketch s2 = o2.sketch;
        // Example: two sketches with status 3, no due date and sequence 2 fall through to
        // modified, compared s2 before s1, so the newer one comes first.
        if (s1.status != s2.status) return Integer.compare(s1.status, s2.status);
        int c = Utils.datesCompare(s1.due, s2.due);
        if (c != 0) return c;
        if (s1.sequence != s2.sequence) return Integer.compare(s1.sequence, s2.sequence);
        return Utils.datesCompare(s2.modified, s1.modified);
    };

    public Sketch() {
    }

    // @Ignore keeps Room on the no-argument constructor; this one starts a new task with status 3
    // (next).
    @Ignore
    public Sketch(@NonNull String filename, int theme) {
        this.filename = filename;
        this.theme = theme;
        this.status = 3;
    }

    public static int getTheme(boolean darkMode) {
        return darkMode ? 1 : 0;
    }

    public static int getTheme(Context context) {
        return getTheme(Utils.isDarkModeOn(context));
    }

    /**
     * 0: drawn in the current theme, 1: light drawing in dark theme, 2: dark drawing in light theme.
     */
    public static int invertRequired(Context context, int theme) {
        // Example: in dark mode (1) a light drawing (theme 0) gives 1; in light mode (0) a dark
        // drawing (theme 1) gives 2.
        int currentTheme = getTheme(context);
        if (theme == currentTheme) return 0;
        return currentTheme == 1 ? 1 : 2;
    }

    /**
     * Strokes drawn in the other theme would be hard to see on this background, so they are
     * inverted.
     */
    public void adaptTheme(VectorDrawableView vectorDrawableView, Context context) {
        if (invertRequired(context, theme) != 0) vectorDrawableView.invert();
    }

    public boolean isGrouped() {
        // fakeGrouped is not stored, so a sketch marked this way counts as grouped only until it
        // is loaded again from the database.
        return groupID != null || fakeGrouped;
    }

    public void setFakeGrouped() {
        fakeGrouped = true;
    }

    public RectF getGroupRect() {
        if (groupRect == null) return null;
        // Reads the four floats in the order setGroupRect wrote them, with ByteBuffer's default
        // big-endian order; the array must hold at least 16 bytes.
        ByteBuffer bb = ByteBuffer.wrap(groupRect);
        return new RectF(bb.getFloat(), bb.getFloat(), bb.getFloat(), bb.getFloat());
    }

    public void setGroupRect(RectF rect) {
        // 16 bytes is 4 floats of 4 bytes each; the rectangle's values are copied into the buffer,
        // so later changes to rect do not reach the stored bytes.
        groupRect = ByteBuffer.allocate(16).putFloat(rect.left).putFloat(rect.top)
                .putFloat(rect.right).putFloat(rect.bottom).array();
    }

    public void clearGroupRect() {
        groupRect = null;
    }

    public boolean isGroupRectSet() {
        return groupRect != null;
    }

    /**
     * A task with text is a text task. Without text, one whose drawing was never saved counts as
     * an empty text task while text tasks are on.
     */
    public boolean isTextTask(boolean textTasks, String folder) {
        if (text != null) return true;
        if (!textTasks) return false;
        // Only the file VectorData names with suffix 2 is checked; if it is missing the drawing
        // counts as never saved.
        String drawing = new File(folder, filename).getAbsolutePath();
        return !new File(VectorData.getFilenameWithSuffix(drawing, 2)).exists();
    }

    public static String statusToString(Context context, int status) {
        switch (status) {
            case 3:
                return context.getString(R.string.sketch_status_next);
            case 4:
                return context.getString(R.string.sketch_status_work);
            case 5:
                return context.getString(R.string.sketch_status_done);
        }
        // Other values, such as 10 for deleted, come back as their number, "10".
        return String.valueOf(status);
    }

    public String getStatusText(Context context) {
        return statusToString(context, status);
    }

    public String toFullString(Context context) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Null dates print as "-"; a category outside CATEGORY_TEXTS prints as its number instead
        // of failing on the array index.
        return "Status: " + statusToString(context, status) +
                "\nCreated: " + (created == null ? "-" : df.format(created)) +
                "\nModified: " + (modified == null ? "-" : df.format(modified)) +
                "\nDue: " + (due == null ? "-" : df.format(due)) +
                "\nCompleted: " + (completed == null ? "-" : df.format(completed)) +
                "\nCategory: " + (category >= 0 && category < Category.CATEGORY_TEXTS.length ?
                        Category.CATEGORY_TEXTS[category] : String.valueOf(category)) +
                "\nGroup: " + (groupID == null ? "-" : String.valueOf(groupID)) +
                "\nSequence: " + sequence +
                "\nFile: " + filename;
    }

    public static Sketch copy(Sketch s) {
        Sketch c = new Sketch();
        c.id = s.id;
        c.filename = s.filename;
        // Date is mutable, so new Date objects are made; the groupRect array is cloned too, while
        // strings are shared since they are immutable.
        c.created = s.created == null ? null : new Date(s.created.getTime());
        c.modified = s.modified == null ? null : new Date(s.modified.getTime());
        c.due = s.due == null ? null : new Date(s.due.getTime());
        c.completed = s.completed == null ? null : new Date(s.completed.getTime());
        c.text = s.text;
        c.favorite = s.favorite;
        c.sequence = s.sequence;
        c.status = s.status;
        c.category = s.category;
        c.groupID = s.groupID;
        c.theme = s.theme;
        c.groupRect = s.groupRect == null ? null : s.groupRect.clone();
        c.oldGroupID = s.oldGroupID;
        c.groupColor = s.groupColor;
        c.fakeGrouped = s.fakeGrouped;
        return c;
    }

    public static List<Sketch> copy(List<Sketch> list) {
        List<Sketch> result = new ArrayList<>();
        for (Sketch s : list) result.add(copy(s));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Sketch that = (Sketch) o;
        // oldGroupID and fakeGrouped are left out, but groupColor counts, so two copies of one row
        // differ when only their group colour does.
        return id == that.id && favorite == that.favorite && sequence == that.sequence &&
                status == that.status && category == that.category && theme == that.theme &&
                groupColor == that.groupColor &&
                Utils.stringsEqual(filename, that.filename) && Utils.stringsEqual(text, that.text) &&
                Utils.datesEqual(created, that.created) && Utils.datesEqual(modified, that.modified) &&
                Utils.datesEqual(due, that.due) && Utils.datesEqual(completed, that.completed) &&
                (groupID == null ? that.groupID == null : groupID.equals(that.groupID)) &&
                Arrays.equals(groupRect, that.groupRect);
    }

    /**
     * The backup's form of a sketch: dates as epoch milliseconds, no row id.
     */
    public static class CompactSketch {
        String filename;
        long created;
        Long modified;
        Long due;
        Long completed;
        String text;
        int favorite;
        int sequence;
        int status;
        int category;
        Long groupID;
        int theme;
        byte[] groupRect;

        public static String toJson(List<Sketch> sketches) {
            List<CompactSketch> list = new ArrayList<>();
            for (Sketch s : sketches) {
                CompactSketch cs = new CompactSketch();
                cs.filename = s.filename;
                // created is read without a null check, matching its @NonNull field; the other
                // dates may be null.
                cs.created = s.created.getTime();
                cs.modified = s.modified == null ? null : s.modified.getTime();
                cs.due = s.due == null ? null : s.due.getTime();
                cs.completed = s.completed == null ? null : s.completed.getTime();
                cs.text = s.text;
                cs.favorite = s.favorite;
                cs.sequence = s.sequence;
                cs.status = s.status;
                cs.category = s.category;
                cs.groupID = s.groupID;
                cs.theme = s.theme;
                cs.groupRect = s.groupRect;
                list.add(cs);
            }
            // Gson writes fields under their Java names, so renaming a CompactSketch field changes
            // the backup format.
            return new Gson().toJson(list);
        }

        /**
         * The sketches come without a group; oldGroupID keeps the old group id so the import can
         * recreate the group.
         */
        public static List<Sketch> fromJson(String json) {
            List<CompactSketch> list = new Gson().fromJson(json,
                    new TypeToken<List<CompactSketch>>(){}.getType());
            // Gson gives null for empty input or the JSON literal null; this is passed on to the
            // caller.
            if (list == null) return null;

            List<Sketch> sketches = new ArrayList<>();
            for (CompactSketch cs : list) {
                // id is left at 0, so Room assigns fresh ids when these sketches are inserted.
                Sketch s = new Sketch();
                s.filename = cs.filename;
                s.created = new Date(cs.created);
                s.modified = cs.modified == null ? null : new Date(cs.modified);
                s.due = cs.due == null ? null : new Date(cs.due);
                s.completed = cs.completed == null ? null : new Date(cs.completed);
                s.text = cs.text;
                s.favorite = cs.favorite;
                s.sequence = cs.sequence;
                s.status = cs.status;
                s.category = cs.category;
                // groupID stays null on the new sketch; a sketch that had no group gets oldGroupID
                // 0.
                s.oldGroupID = cs.groupID == null ? 0 : cs.groupID;
                s.theme = cs.theme;
                s.groupRect = cs.groupRect;
                sketches.add(s);
            }
            return sketches;
        }
    }
}
