package com.dortatix.sketchtaskplanner.ui;

import static com.dortatix.sketchtaskplanner.ui.GroupsBoardTest.load;
import static com.dortatix.sketchtaskplanner.ui.GroupsBoardTest.offMain;
import static com.dortatix.sketchtaskplanner.ui.GroupsBoardTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.AppDatabase;
import com.dortatix.sketchtaskplanner.data.Sketch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsSketchTest {

    private SketchActivity open(String name, boolean text, boolean advanced) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("TaskGrouping", true).putBoolean("AdvancedTaskSplitting", advanced)
                .putBoolean("TextTasks", text).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SketchActivity.class)
                .putExtra("PARAM_IMG", name).putExtra("PARAM_TEXT", text);
        SketchActivity activity = Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Presses the gearbox handle, then drops it on the given target. */
    private static void dropOn(SketchActivity activity, int targetId) {
        View handle = activity.findViewById(R.id.btnSketchDrag);
        long now = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(targetId).dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DROP).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Sketch> all() {
        return offMain(() -> AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).sketchDAO().loadAll2());
    }

    @Test
    public void newInGroupSplitsTextSelectionIntoLinkedTask() {
        SketchActivity activity = open("NEW_SKETCH", true, false);
        EditText text = activity.findViewById(R.id.sketchText);
        text.setText("first second");
        text.setSelection(6, 12);
        dropOn(activity, R.id.dropTgtNewLinked);
        assertEquals("second", text.getText().toString());

        activity.findViewById(R.id.btnSketchConfirm).performClick();
        String child = shadowOf(activity).getResultIntent().getStringExtra("PARAM_IMG");
        waitFor(() -> all().size() == 2 && load(child) != null && load(child).groupID != null);
        for (Sketch s : all()) {
            assertEquals(load(child).groupID, s.groupID);
            assertEquals(s.filename.equals(child) ? "second" : "first ", s.text);
        }
    }
}
