/*
 * Robolectric tests of the settings screen's backup actions. They export tasks, drawings and
 * groups to a zip shared through a FileProvider, clear the database, and import the zip again.
 * They also check that a zip without task data is rejected and that an alert follows a denied
 * storage permission. Before SettingsActivity is built, each test resets the AppDatabase singleton
 * and the FileProvider path cache, so the database and paths belong to this test's environment.
 * Database calls run through onDb on a new thread, and asynchronous outcomes are polled with
 * waitFor.
 */
package com.dortatix.sketchtaskplanner.ui;

import static com.dortatix.sketchtaskplanner.ui.SettingsBoardTest.clickPref;
import static com.dortatix.sketchtaskplanner.ui.SettingsBoardTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.AppDatabase;
import com.dortatix.sketchtaskplanner.data.Group;
import com.dortatix.sketchtaskplanner.data.Sketch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Issue 10: backups from the settings screen: export, clear the database, import the zip again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    private SettingsActivity settings;
    private AppDatabase db;

    @Before
    public void openSettings() {
        // Clearing the static instance makes getAppDatabase build a new database for this test
        // instead of returning the one kept from an earlier test.
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        // paths cached by an earlier test's FileProvider point into that test's folders
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        db = AppDatabase.getAppDatabase(settings);
    }

    /** Room refuses the main thread: runs the query on another one. */
    private static <T> T onDb(Callable<T> query) throws Exception {
        // get blocks until the query ends, and rethrows any failure wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task).start();
        return task.get();
    }

    /**
     * Up to 200 checks, each after draining the looper and sleeping 25 ms, gives about 5 seconds
     * in all. The last check is asserted.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    private File drawing(String name) {
        return new File(settings.getFilesDir(), name);
    }

    /**
     * Writes a drawing file with one two-point stroke in the first layer at a path under the files
     * folder. It then saves a Sketch row with status 4 in the given group, so both the file and
     * the row can be checked after the round trip.
     */
    private void addTask(String name, long group) throws Exception {
        VectorData vd = new VectorData();
        vd.drawingName = drawing(name).getAbsolutePath();
        PenStroke stroke = new PenStroke(4, Color.BLACK);
        stroke.points.add(new PenPoint(10, 10, 1));
        stroke.points.add(new PenPoint(80, 60, 1));
        vd.vectorData.get(0).objects.add(stroke);
        vd.save();
        Sketch sketch = new Sketch();
        sketch.filename = name;
        sketch.created = new Date();
        sketch.status = 4;
        sketch.groupID = group;
        onDb(() -> db.sketchDAO().save(sketch));
    }

    @Test
    public void exportClearImportBringsBackTasksDrawingsAndGroup() throws Exception {
        Group group = new Group();
        group.id = 7;
        onDb(() -> db.groupDAO().save(group));
        addTask("t1", 7);
        addTask("t2", 7);

        clickPref(settings, "ExportBackup");
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        // Export starts an outer intent whose EXTRA_INTENT is an ACTION_SEND share carrying the
        // zip's content URI.
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dortatix.fileprovider", zip.getAuthority());

        // Clearing is confirmed in its dialog. The test then waits until no task and no group 7
        // remain, and checks that the drawing file with suffix 1 was deleted as well.
        clickPref(settings, "ClearDatabase");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> onDb(() -> db.sketchDAO().loadAll2().isEmpty() && db.groupDAO().load(7) == null));
        assertFalse(new File(VectorData.getFilenameWithSuffix(drawing("t1").getAbsolutePath(), 1)).exists());
        waitFor(() -> settings.getString(R.string.backup_cleardb_complete).equals(ShadowToast.getTextOfLatestToast()));

        clickPref(settings, "ImportBackup");
        // Import starts a content picker for a result under REQUEST_CODE_IMPORT. The test answers
        // it with the exported zip's URI as the data.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.REQUEST_CODE_IMPORT, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(zip));
        // After import, both tasks are back in group 7 and each drawing again holds its single
        // stroke.
        waitFor(() -> onDb(() -> db.sketchDAO().loadByGroup(7).size() == 2 && db.groupDAO().load(7) != null));
        for (String name : new String[]{"t1", "t2"}) {
            String path = drawing(name).getAbsolutePath();
            assertEquals(1, new VectorData(path, true).firstLayer().numberStrokes());
            assertTrue(name, new File(VectorData.getFilenameWithSuffix(path, 4)).exists()); // thumbnail rebuilt
        }
        waitFor(() -> "".equals(ShadowToast.getTextOfLatestToast())); // finished without errors
        assertTrue(shadowOf(settings.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void importOfFileWithoutTasksReportsErrorAndAddsNothing() throws Exception {
        // An empty file is offered for import; it has no sketches.json, so a toast must name that
        // file, and no task or notification may appear.
        File notBackup = new File(settings.getCacheDir(), "other.zip");
        assertTrue(notBackup.createNewFile());
        Uri uri = FileProvider.getUriForFile(settings, "com.dortatix.fileprovider", notBackup);
        clickPref(settings, "ImportBackup");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("no sketches.json"));
        List<Sketch> all = onDb(() -> db.sketchDAO().loadAll2());
        assertTrue(all.isEmpty());
        assertTrue(shadowOf(settings.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void deniedPermissionShowsAlert() {
        // Calls the permission callback directly with a denial for the export request code. The
        // activity must then show an alert with the permission request text.
        settings.onRequestPermissionsResult(SettingsActivity.REQUEST_CODE_PERMISSION_EXPORT,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(settings.getString(R.string.dlg_permission_request_text),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
