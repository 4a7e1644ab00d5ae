/*
 * Static helpers for backup and maintenance: permission prompts, exporting sketches to a shared
 * zip, picking and importing a backup zip, and wiping all sketches and groups. Export and clearDB
 * take the current sketch list from ViewModel1's LiveData with a one-shot observer, then do file
 * or database work off the main thread and post results back with runOnUiThread. Import extracts
 * the archive into the app's root folder, rebuilds Sketch rows from the bundled JSON, renders
 * thumbnails, inserts each row, and relinks groups in a second pass. Errors from each step are
 * gathered in a StringBuilder and shown in a final toast.
 */
package com.dortatix.sketchtaskplanner.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.dortatix.sketchinglibrary.RenderUtils;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;
import com.dortatix.sketchtaskplanner.ui.SettingsActivity;
import com.dortatix.sketchtaskplanner.ui.SimpleCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ObjectUtils;

public class Backup {

    /**
     * Returns true and runs the callback at once when the permission is already granted. Otherwise
     * it shows an explanation dialog, whose OK button requests the permission under requestCode,
     * and returns false without running the callback, so the activity must act on the permission
     * result itself.
     */
    static boolean checkFilePermission(final int requestCode, final String permission,
                                       final Activity activity, final SimpleCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.dlg_backup_permission_title)
                    .setMessage(R.string.dlg_backup_permission_msg)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission}, requestCode);
                    }).create().show();
            return false;
        } else {
            if (callback != null) {
                callback.action();
            }
            return true;
        }
    }

    /**
     * A null groupName exports every sketch; otherwise only sketches of that one group are loaded,
     * through a single-element name list. The activity must also be a ViewModelStoreOwner, or the
     * cast below throws.
     */
    public static void export(Activity activity, String groupName) {
        Toast.makeText(activity, "Starting export [" + (groupName == null ? "all" : groupName) + "]",
                Toast.LENGTH_LONG).show();

        ViewModel1 model = new ViewModelProvider((ViewModelStoreOwner) activity).get(ViewModel1.class);

        LiveData<List<Sketch>> ld;
        if (groupName == null) {
            ld = model.getSketchesAll();
        } else {
            List<String> names = new ArrayList<>();
            names.add(groupName);
            ld = model.getSketches(names);
        }

        // observeForever must be called on the main thread; removing the observer in its first
        // onChanged means only the first list delivered is exported, and later database changes do
        // not start another export.
        ld.observeForever(new Observer<List<Sketch>>() {
            @Override
            public void onChanged(List<Sketch> sketches) {
                ld.removeObserver(this);

                // Zipping runs on a plain thread so the UI thread is not blocked by file work.
                new Thread(() -> {
                    final StringBuilder errorList = new StringBuilder();

                    // Pattern gives two-digit year, month, day, then hour, minute and second;
                    // Locale.ROOT keeps ASCII digits whatever the user's locale.
                    String exportFilename = "SketchTaskBoard_backup_" +
                            new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()) +
                            ".zip";

                    // The zip lives in the cache directory and is shared as a content Uri;
                    // getUriForFile throws IllegalArgumentException if no provider with that
                    // authority covers this path.
                    File zipFile = new File(activity.getCacheDir(), exportFilename);
                    Uri zipUri = FileProvider.getUriForFile(activity,
                            "com.dortatix.fileprovider", zipFile);

                    // export files
                    List<String> sketchFiles = new ArrayList<>();
                    for (Sketch sketch : sketches) {
                        sketchFiles.add(sketch.filename);
                    }

                    // The rows' metadata travel as JSON inside the zip next to the drawing files;
                    // importBackup passes the same 1 and "sketches" to VectorData and reads this
                    // JSON back with fromJson, so the two calls must stay in step.
                    String json = Sketch.CompactSketch.toJson(sketches);
                    VectorData.exportSketches(sketchFiles, Utils.getRootFolder(activity),
                            zipFile.getAbsolutePath(), 1, errorList, json, "sketches");

                    // Intents and toasts must be started from the UI thread; the toast shows
                    // whatever errors exportSketches appended.
                    activity.runOnUiThread(() -> {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, zipUri);
                        intent.setType("application/zip");
                        activity.startActivity(Intent.createChooser(intent, "Send a sketch"));

                        Toast.makeText(activity, errorList.toString(), Toast.LENGTH_LONG).show();
                    });

                }).start();
            }
        });
    }

    public static void pickBackupFile(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            Intent chooser = Intent.createChooser(intent, "Open file");
            // 154 is the request code the activity must check to pass the picked Uri on to
            // importBackup.
            activity.startActivityForResult(chooser, SettingsActivity.REQUEST_CODE_IMPORT);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No suitable File Manager was found.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the whole import on a background thread; the activity must be a ViewModelStoreOwner for
     * the ViewModel lookup.
     */
    public static void importBackup(Activity activity, Uri uri) {
        Toast.makeText(activity, "Import started", Toast.LENGTH_LONG).show();

        new Thread(() -> {
            final StringBuilder errorList = new StringBuilder();

            try {
                // Shown as 0 of 0 until the number of sketches in the backup is known.
                ImportNotification.showNotification(activity, 0, 0);

                ViewModel1 model = new ViewModelProvider((ViewModelStoreOwner) activity).get(ViewModel1.class);

                String path = Utils.getRootFolder(activity);
                // Extracts the archive into the root folder and returns the JSON written by
                // export.
                String json = VectorData.importBackup(uri, true, path, activity, 1,
                        errorList, "sketches");

                // fromJson may return null, in which case no rows are inserted or relinked.
                List<Sketch> newSketches = Sketch.CompactSketch.fromJson(json);

                // Set before the loop so it is in place before any thumbnail below is rendered.
                com.dortatix.sketchinglibrary.Utils.density = activity.getResources().getDisplayMetrics().density;

                if (newSketches != null) {
                    // Negating the comparison sorts by filename in descending order, e.g. "a",
                    // "c", "b" become "c", "b", "a"; ObjectUtils.compare ranks a null filename
                    // lowest, so such sketches end up last.
                    Collections.sort(newSketches, (left, right) -> -ObjectUtils.compare(left.filename, right.filename));

                    AtomicInteger counter = new AtomicInteger();
                    for (Sketch sketch : newSketches) {
                        // incrementAndGet yields 1 to n, so three sketches report 1 of 3, 2 of 3,
                        // then 3 of 3.
                        ImportNotification.showNotification(activity, counter.incrementAndGet(), newSketches.size());

                        // don't create thumbs for text
                        if (!sketch.isTextTask(true, path)) {
                            RenderUtils.saveThumb2(new File(path, sketch.filename).getAbsolutePath());
                        }

                        model.importSketch(sketch);
                    }

                    // relink imported sketches to their groups
                    for (Sketch sketch : newSketches) {
                        // Runs only after every sketch is inserted; sketches whose oldGroupID is 0
                        // or below are left unlinked.
                        if (sketch.oldGroupID > 0) {
                            model.updateGroupOnImport(sketch, sketch.oldGroupID);
                        }
                    }
                }

                ImportNotification.hideNotification(activity);

            } catch (Exception e) {
                ImportNotification.hideNotification(activity);
                errorList.append("Error: ");
                errorList.append(e.toString());
            }

            activity.runOnUiThread(() -> Toast.makeText(activity, errorList.toString(),
                    Toast.LENGTH_LONG).show());
        }).start();
    }

    /**
     * Informational dialog only; OK just closes it.
     */
    public static void deniedAlert(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_permission_request_title)
                .setMessage(R.string.dlg_permission_request_text)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    /**
     * Asks for confirmation first; nothing is deleted on Cancel.
     */
    public static void clearDB(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dlg_backup_cleardb_title)
                .setMessage(R.string.dlg_backup_cleardb_msg)
                .setPositiveButton("OK", (dialog, which) -> {
                    ViewModel1 model = new ViewModelProvider((ViewModelStoreOwner) activity).get(ViewModel1.class);

                    LiveData<List<Sketch>> ld = model.getSketchesAll();
                    // One-shot observer, as in export: it detaches on the first list so the
                    // deletions below cannot fire it again.
                    ld.observeForever(new Observer<List<Sketch>>() {
                        @Override
                        public void onChanged(List<Sketch> sketches) {
                            ld.removeObserver(this);

                            // Deletion runs on AsyncTask's serial executor, off the UI thread.
                            AsyncTask.execute(() -> {
                                for (Sketch sketch : sketches) {
                                    // Removes the row and its drawing for each filename.
                                    model.deleteSketchWithDrawing(sketch.filename, activity);
                                }

                                // Groups are removed only after every sketch is gone.
                                model.deleteGroups();

                                activity.runOnUiThread(() -> {
                                    Toast.makeText(activity, R.string.backup_cleardb_complete,
                                            Toast.LENGTH_LONG).show();
                                });
                            });
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

}
