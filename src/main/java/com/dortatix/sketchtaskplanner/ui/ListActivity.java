/*
 * Runs the main task list screen. On creation it records whether the last intro crashed, installs
 * the crash handler, applies the night mode, binds the views, sets up the view model with the
 * stored category filter, and attaches one drag listener to every drop area. Tasks open either as
 * a dialog fragment or as SketchActivity for a result. Results and card actions all arrive in
 * sketchActionCallback, which dispatches to linking, due dates, highlighting, deletion and status
 * changes. Database reads run on the io scheduler and are handled on the main thread, often with a
 * Snackbar undo, and most methods read the shared prefs field.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.TopExceptionHandler;
import com.dortatix.sketchtaskplanner.Utils;
import com.dortatix.sketchtaskplanner.data.Category;
import com.dortatix.sketchtaskplanner.data.Sketch;
import com.dortatix.sketchtaskplanner.data.ViewModel1;
import com.dortatix.sketchtaskplanner.intro.IntroAnimationActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ListActivity extends AppCompatActivity implements SketchOpenCallback, SketchActionCallback {

    /**
     * Request codes that onActivityResult uses to tell the settings, sketch and intro results
     * apart.
     */
    private static final int REQUEST_CODE_SKETCH = 152;
    public static final int REQUEST_CODE_SETTINGS = 151;
    public static final int REQUEST_CODE_INTRO = 153;

    /**
     * Drop panel holding the due and category targets; it stays GONE until a drag starts and
     * slides in through showDropPanel.
     */
    @BindView(R.id.dropPanel) View dropPanel;
    @BindView(R.id.buttonPanel1) View buttonPanel1;
    /**
     * Obtained from ViewModelProvider, so it survives configuration changes; every read and write
     * of task data goes through it.
     */
    ViewModel1 mModel;
    @BindView(R.id.fabNew) FloatingActionButton fabNew;
    @BindView(R.id.btnNew) View btnNew;
    private Tutorial tutorial;
    private SharedPreferences prefs;
    /**
     * Filename of the last sketch confirmed through ACTION_CONFIRM, used as the link target by
     * TYPE_LINKED_ACTION_LAST_OPENED; it is empty until the first confirmation.
     */
    private String lastOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefs must be assigned first because the crash check, switchDarkMode and loadSettings
        // all read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // IntroStarted is removed only when the intro returns (REQUEST_CODE_INTRO). If it is still
        // present together with a retrieved error report, the intro is taken to have crashed and
        // the flag becomes LastIntroCrashed.
        if (TopExceptionHandler.retrieveLastErrorReport(this) && prefs.contains("IntroStarted")) {
            prefs.edit().remove("IntroStarted").putBoolean("LastIntroCrashed", true).apply();
        }
        // Installed after the previous report has been retrieved above.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        // Night mode is set before setContentView so the layout inflates with the chosen theme.
        switchDarkMode();

        setContentView(R.layout.act_main);
        ButterKnife.bind(this);

        mModel = new ViewModelProvider(this).get(ViewModel1.class);
        mModel.filterByCategory(Category.getCategories(prefs));
        mModel.cleanDB(this);
        dropPanel.setVisibility(View.GONE);
        // A single listener serves all drop areas. Plain-text drags are accepted at DRAG_STARTED,
        // and ENTERED breaks out to the highlight at the bottom. EXITED, DROP and ENDED return
        // early.
        View.OnDragListener dragListener = (v, event) -> {
            int dragAction = event.getAction();
            FrameLayout area = (FrameLayout) v;
            switch (dragAction) {
                case DragEvent.ACTION_DRAG_STARTED:
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        return true;
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED: break;
                case DragEvent.ACTION_DRAG_LOCATION: return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    colorizeDropArea(area, false);
                    return true;
                case DragEvent.ACTION_DROP:
                    processDrop(event, area);
                    return true;
                case DragEvent.ACTION_DRAG_ENDED: // Turns off any color tints when dragging ends
                    colorizeDropArea(area, false);
                    // Posted so the panel is hidden after the current drag event has been
                    // dispatched, not during it.
                    area.post(() -> showDropPanel(false));
                    return true;
                default:
                    Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
                    return false;
            }
            // Highlights the area under the drag
            colorizeDropArea(area, true);
            return true;
        };

        // The tag of each area, not its id, decides what processDrop does with a drop.
        final int[] dropAreas = {R.id.dropDue1, R.id.dropDue2, R.id.dropDue3, R.id.dropDue5, R.id.dropDue6, R.id.dropDue7,
                R.id.dropCat1, R.id.dropCat2};
        for (final int areaId: dropAreas) findViewById(areaId).setOnDragListener(dragListener);

        // On tablets a default card size of "4.2" is written once and committed synchronously, so
        // it is in place before anything reads it.
        if (!prefs.contains("CardSize") && Utils.isTablet(this))
            prefs.edit().putString("CardSize","4.2").commit();

        lastOpened = "";
        tutorial = new Tutorial(this);
        loadSettings();

        // Skipped on recreation, for example after rotation, so a shared sketch is not opened a
        // second time.
        if (savedInstanceState == null) processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An existing instance that receives a new intent handles it here with the same logic as
        // onCreate.
        processIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from sketching or settings can advance the tutorial.
        tutorial.autoStart();
    }

    /**
     * Slides the panel from the top. The interpolator maps i in [0,1] to 0.5+i/2 when showing and
     * to i/2 when hiding; at i=0.5 that gives 0.75 or 0.25. The FAB hides while the panel is
     * visible.
     */
    private void showDropPanel(boolean show) {
        TransitionManager.beginDelayedTransition(findViewById(R.id.dropPanelOuterLayout),
                new Slide(Gravity.TOP).setInterpolator((float i) -> (show ? .5f : 0) + i / 2));
        if (show) { dropPanel.setVisibility(View.VISIBLE); fabHideShow(true); }
        else { dropPanel.setVisibility(View.GONE); fabHideShow(false); }
    }

    private void fabHideShow(boolean hide) {
        // When the new-task button sits in the app bar, the FAB stays GONE (see loadSettings), so
        // it must not be shown again here.
        if (prefs.getBoolean("AppBarNewTaskBtn", false)) return;
        if (hide) fabNew.hide(); else fabNew.show();
    }

    private void colorizeDropArea(FrameLayout v, boolean highlight) {
        // Only the first child is recoloured, and only if it is a TextView. An empty area keeps
        // its background too.
        if (v.getChildCount() > 0) {
            View child = v.getChildAt(0);
            if (child instanceof TextView)
                ((TextView) child).setTextColor(getResources().getColor(highlight ? R.color.colorAccent1 : R.color.textNormal1));
            v.setBackgroundColor(highlight ? getResources().getColor(R.color.textNormal1) : Color.TRANSPARENT);
        }
    }

    /**
     * The first clip item's text is taken as the sketch filename. Tags beginning with "due" give a
     * day offset, "picker" opens the date dialog, and "cat" sets the category.
     */
    private void processDrop(DragEvent event, FrameLayout v) {
        ClipData.Item item = event.getClipData().getItemAt(0);
        String sketchFilename = String.valueOf(item.getText());
        String dropTag = String.valueOf(v.getTag());
        if (dropTag.startsWith("due")) {
            // dueToday and any unrecognised "due" tag keep the offset at 0. The month target is a
            // fixed 28 days, not a calendar month.
            int dPlus = 0;
            switch (dropTag) {
                case "duePlusOneDay": dPlus = 1; break;
                case "duePlus2D": dPlus = 2; break;
                case "duePlusOneWeek": dPlus = 7; break;
                case "duePlusOneMonth": dPlus = 28; break;
                case "dueToday": break;
            }
            // The snackbar is wrapped in runOnUiThread so it is built on the main thread whatever
            // thread the model calls back on.
            mModel.updateDue(sketchFilename, dPlus,
                    date -> runOnUiThread(() -> showDueSnackbar(sketchFilename, date)));
        } else if (dropTag.startsWith("picker"))
            setDueViaDatePicker(sketchFilename);
        else if (dropTag.startsWith("cat"))
            mModel.updateCategory(sketchFilename, dropTag.equals("cat1") ? 1 : (dropTag.equals("cat2") ? 2 : 0));
    }

    /**
     * Returns true when an item was handled and false for unknown ids, so the menu can process
     * them.
     */
    private boolean processMenuItems(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: onBackPressed(); return true;
            case R.id.actionDebug: Toast.makeText(this, "Debug action", Toast.LENGTH_LONG).show(); return true;
            // Moves tasks in bulk to status 4, the status that sketchHighlight maps to tab 1,
            // after the user confirms. The menu shows this item only while page 1 is current.
            case R.id.actionFlushWorkToNext: new AlertDialog.Builder(this/*ACTIVITY CONTEXT*/)
                    .setTitle(R.string.dlg_confirmation_title).setMessage(R.string.dlg_confirmation_flush_work_to_next_message)
                    .setPositiveButton(R.string.dlg_confirmation_btn_move, (dialog, which) -> {
                        mModel.massStatusChange(4);
                    }).setNegativeButton(R.string.dlg_confirmation_btn_cancel, null).show(); return true;
            case R.id.actionScrollToTop: getPagerFgm().getCurThumbsFgm().scrollToTop(); return true;
            case R.id.actionSettings: startActivityForResult(new Intent(this, SettingsActivity.class),
                              REQUEST_CODE_SETTINGS); return true;
            case R.id.actionReplayIntro: tutorial.playIntroduction(); return true;
            case R.id.actionReplayTutorial: tutorial.replay(); return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The intro case is last, so it needs no break. It clears IntroStarted whatever the result
        // code was.
        switch(requestCode) {
            case REQUEST_CODE_SETTINGS:
                if (resultCode == Activity.RESULT_OK) loadSettings(); break;
            // A missing PARAM_RETURN_ACTION arrives as 0 and is dispatched like any other action
            // value.
            case REQUEST_CODE_SKETCH: if (resultCode == Activity.RESULT_OK)
                sketchActionCallback(intent.getStringExtra("PARAM_IMG"),
                                     intent.getIntExtra("PARAM_RETURN_ACTION", 0)); break;
            case REQUEST_CODE_INTRO: prefs.edit().remove("IntroStarted").apply();
        }
    }

    /**
     * Both new-task buttons go through sketchOpenCallback and share its one-second guard.
     */
    @OnClick({R.id.fabNew,R.id.btnNew}) void actionNew() { sketchOpenCallback("NEW_SKETCH", null); }
    @OnClick(R.id.btnToday) void actionJumpToday() { getPagerFgm().getCurThumbsFgm().scrollToToday(); }
    /**
     * Statistics text is built off the main thread and shown as the dialog message.
     */
    @OnClick(R.id.btnStats) void actionStatistics() { mModel.getGeneralInfo().subscribeOn(Schedulers.io()).
            observeOn(AndroidSchedulers.mainThread()).subscribe((stats,throwable) ->
            new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.dlg_task_statistics).setMessage(stats).show()); }

    @OnClick(R.id.btnMenu) void actionMainMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v /*button*/);
        popup.getMenuInflater().inflate(R.menu.menu_list, popup.getMenu());
        // Item visibility is set per popup from the current prefs and intro state, since the menu
        // is inflated anew on each click.
        popup.getMenu().findItem(R.id.actionFlushWorkToNext).setVisible(prefs.getInt("currentPage",0) == 1);
        popup.getMenu().findItem(R.id.actionReplayIntro).setVisible(IntroAnimationActivity.runningAllowed());
        MenuItem debugItem = popup.getMenu().findItem(R.id.actionDebug);
        prefs.getBoolean("ShowDebugMenu", false);
        debugItem.setVisible(false);
        popup.setOnMenuItemClickListener(this::processMenuItems);
        // A MenuPopupHelper wraps the same menu so icons can be forced, and it is what shows the
        // menu. Icons are not forced in right-to-left layouts.
        MenuPopupHelper popupHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), v);
        if (ViewCompat.getLayoutDirection(v) != ViewCompat.LAYOUT_DIRECTION_RTL) popupHelper.setForceShowIcon(true);
        popupHelper.setGravity(Gravity.END); popupHelper.show();
    }

    private long lastOpenSketch;
    private static final long DEBUG_DURATION = 250;
    /**
     * Uses elapsedRealtime, which wall-clock changes do not affect. With taps at 5000 ms and 5600
     * ms the second is ignored; a tap at 6100 ms opens.
     */
    @Override public void sketchOpenCallback(String sketchFile, View view) {
        if (SystemClock.elapsedRealtime() - lastOpenSketch < 1000L) return; // Ignores repeated opens within a second
        lastOpenSketch = SystemClock.elapsedRealtime();
        openSketch(sketchFile, view, null, null);
    }

    /**
     * Non-null strokes come from a shared drawing, and then text mode is never used.
     * filenameParent, when given, is the sketch the new task gets linked to.
     */
    private void openSketch(String sketchFile, View view, byte[] strokes, String filenameParent) {
        boolean useText = strokes == null && prefs.getBoolean("TextTasks", false);
        // The tablet check picks a non-cancelable dialog fragment; otherwise SketchActivity is
        // started for a result.
        if (Utils.isTabletSketch(this)) {
            SketchFgm sketchDialog = new SketchFgm();
            sketchDialog.setArguments(SketchFgm.fillSketchBundle(sketchFile, strokes, useText, filenameParent));
            // Back presses and outside touches cannot dismiss the sketch, so it closes only
            // through its own actions.
            sketchDialog.setCancelable(false);
            sketchDialog.show(getSupportFragmentManager(), "dialog");
        } else { // Start SketchActivity
            Intent intent = new Intent(this, SketchActivity.class);
            intent.putExtra("PARAM_IMG", sketchFile);
            intent.putExtra("PARAM_STROKES", strokes);
            intent.putExtra("PARAM_TEXT", useText);
            if (filenameParent != null) intent.putExtra("PARAM_PARENT_IMG", filenameParent);
            // The result returns through onActivityResult with REQUEST_CODE_SKETCH and is routed
            // to sketchActionCallback.
            startActivityForResult(intent, REQUEST_CODE_SKETCH);
        }
    }

    /**
     * Card actions and sketch results both arrive here as one int. For example, the new-requested
     * bit combined with ACTION_CONFIRM in the low bits shows the "created" snackbar.
     */
    @Override public void sketchActionCallback(String sketchFilename, int sketchAction) {
        int action = sketchAction & MASK_ACTION;   // Get sketch ACTION from 8 lower bits
        boolean newTask = (sketchAction & BIT_NEW_REQUESTED) > 0; // Get "new Tasks" FLAG from next higher bit

        switch (action) {
            case TYPE_START_DRAG: showDropPanel(true); break;
            case TYPE_LINKED_ACTION: sketchShowRelative(sketchFilename); break;
            case TYPE_LINKED_ACTION_REMOVE: mModel.removeFromGroup(sketchFilename);
                    Toast.makeText(getBaseContext(), R.string.action_confirmation_link_broken, Toast.LENGTH_SHORT).show(); break;
            case TYPE_LINKED_ACTION_LAST_OPENED: mModel.linkSketches(sketchFilename, lastOpened);
                    Toast.makeText(getBaseContext(), R.string.action_confirmation_linked, Toast.LENGTH_SHORT).show(); break;
            case ACTION_SET_DUE: setDueViaDatePicker(sketchFilename); break;
            case ACTION_HIGHLIGHT: sketchHighlight(sketchFilename); break;
            case ACTION_DELETE_SKETCH: deleteTasks(Collections.singletonList(sketchFilename)); break;
            case ACTION_CHANGE_STATUS:
            case CHANGE_STATUS_WITH_HIGHLIGHT:
                // The current status is read before changing so Undo can restore it. The highlight
                // variant also jumps to the card in its new tab.
                mModel.getSketchInfo(sketchFilename).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((sketch,throwable) -> { if (sketch != null) {
                    int oldStatus = sketch.status;
                    mModel.changeToNextStatus(sketchFilename);
                    Snackbar.make(findViewById(R.id.fragment1_holder), R.string.snack_task_status_changed_title, Snackbar.LENGTH_LONG).
                            setAction(R.string.snack_btn_undo, v -> mModel.updateStatus(sketchFilename, oldStatus, false)).show();
                    if (action == CHANGE_STATUS_WITH_HIGHLIGHT) sketchHighlight(sketchFilename);
                } else Toast.makeText(getBaseContext(), R.string.toast_sketch_not_found, Toast.LENGTH_LONG).show(); });
                break;
            // Several filenames arrive joined by ';' and are split back into a list.
            case ACTION_DELETE_MULTIPLE_SKETCHES: deleteTasks(Arrays.asList(sketchFilename.split(";"))); break;
            case ACTION_CONFIRM:
                if (newTask) Snackbar.make(findViewById(R.id.fragment1_holder), getString(R.string.snack_task_created), Snackbar.LENGTH_LONG).
                        setAction(R.string.snack_btn_jump, v -> sketchHighlight(sketchFilename)).show();
                // Recorded so a later "link to last opened" action has a target.
                lastOpened = sketchFilename;
                tutorial.showHelp4CardDelayed();
                break;
            case ACTION_DISMISS: tutorial.showHelp2New(); break;
            // Opens a blank sketch with this task as its parent. It bypasses the one-second guard
            // because it calls openSketch directly.
            case TYPE_ADD_EMPTY_LINKED_TASK: openSketch("NEW_SKETCH", null, null, sketchFilename);
                     Toast.makeText(getBaseContext(), R.string.action_confirmation_linked, Toast.LENGTH_SHORT).show(); break;
            }
    }

    /**
     * Deletion is two-phase. Every task is first set to status 10, and Undo restores each original
     * status. The drawing and record are removed only when the snackbar times out; any other
     * dismissal leaves the tasks at status 10.
     */
    private void deleteTasks(List<String> filenames) {
        mModel.getSketchListInfo(filenames).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((sketches, throwable) -> { if (sketches != null) {
            for (final Sketch sketch: sketches) mModel.updateStatus(sketch.filename, 10);
            // The message is singular for exactly one task and plural otherwise.
            Snackbar.make(findViewById(R.id.fragment1_holder), sketches.size() == 1 ? R.string.snack_task_deleted_title : R.string.snack_tasks_deleted_title, Snackbar.LENGTH_LONG).
                    setAction(R.string.snack_btn_undo, v -> { for (final Sketch sketch: sketches) mModel.updateStatus(sketch.filename, sketch.status, false); }).
                    addCallback(new Snackbar.Callback() {
                        @Override public void onDismissed(Snackbar snackbar, int event) { super.onDismissed(snackbar, event);
                            if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                                for (final Sketch sketch : sketches)
                                    mModel.deleteSketchWithDrawing(sketch.filename, ListActivity.this);
                            }
                        }}).show();
        } else Toast.makeText(getBaseContext(), R.string.toast_sketch_not_found, Toast.LENGTH_LONG).show(); });
    }

    /**
     * The picker starts at today, or at the existing due date if that lies in the future.
     * setMinDate blocks past days, and weeks start on Monday from Lollipop on.
     */
    private void setDueViaDatePicker(String sketchFilenameToDue) {
        mModel.getSketchInfo(sketchFilenameToDue).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((sketch, throwable) -> { if (sketch != null) {
            Calendar today = Calendar.getInstance();
            if (sketch.due != null && sketch.due.after(today.getTime()))  today.setTime(sketch.due); // Today or existing date
            // Year, 0-based month and day from the picker are passed unchanged to the model, which
            // reports back the stored date.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> mModel.updateDue(sketchFilenameToDue, year, month, dayOfMonth,
                    date -> showDueSnackbar(sketchFilenameToDue, date)),
                    today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
            datePickerDialog.show();
        } else Toast.makeText(getBaseContext(), R.string.toast_sketch_not_found, Toast.LENGTH_LONG).show(); });
    }

    private void showDueSnackbar(String sketchFilename, Date date) {
        // A null date is shown as the "today" text. Otherwise the date is shown as
        // day.month.two-digit year with Locale.ROOT, so the format does not depend on the device
        // locale.
        Snackbar.make(findViewById(R.id.fragment1_holder), getString(R.string.snack_due_on)+" "+
                (date == null ? getString(R.string.due_today) : new SimpleDateFormat("dd.MM.yy", Locale.ROOT).format(date)),
                Snackbar.LENGTH_LONG).setAction(R.string.snack_btn_jump, v -> sketchHighlight(sketchFilename)).show();
    }

    /**
     * Status selects the tab: 4 goes to tab 1, 5 to tab 2, anything else to tab 0. Then the card
     * is highlighted in that tab's thumbnails.
     */
    public void sketchHighlight(String sketchFilename) {
        mModel.getSketchInfo(sketchFilename).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((sketch, throwable) -> { if (sketch != null) {
            int status = sketch.status == 4 ? 1 : (sketch.status == 5 ? 2 : 0);
            PagerFgm pager = getPagerFgm();
            pager.selectTab(status);
            pager.getThumbsFgm(status).sketchHighlight(sketchFilename);
        } else Toast.makeText(getBaseContext(), R.string.toast_sketch_not_found, Toast.LENGTH_LONG).show(); });
    }

    /**
     * Shows DialogTaskList for the given sketch, passed as PARAM_IMG in its arguments.
     */
    public void sketchShowRelative(String sketchFile) { DialogTaskList dialogTaskList = new DialogTaskList();
        Bundle bundle = new Bundle(); bundle.putString("PARAM_IMG", sketchFile); dialogTaskList.setArguments(bundle);
        dialogTaskList.show(getSupportFragmentManager(), "dialog"); }

    /**
     * Runs at creation and again after Settings returns OK. The FAB and btnNew are always opposite
     * in visibility, and the category panel and filter button share one flag.
     */
    private void loadSettings() {
        switchDarkMode();
        fabNew.setVisibility(prefs.getBoolean("AppBarNewTaskBtn", false) ? View.GONE : View.VISIBLE);
        btnNew.setVisibility(prefs.getBoolean("AppBarNewTaskBtn", false) ? View.VISIBLE : View.GONE);
        boolean visible = prefs.getBoolean("UseCategories", false);
        findViewById(R.id.categoriesPanel).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnFilter).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnStats).setVisibility(prefs.getBoolean("TasksStatistics", false) ? View.VISIBLE : View.GONE);
        Utils.lockOrientation(this);
    }

    private void switchDarkMode() {
        // "1" forces light and "2" forces dark. Any other value, including the default "0",
        // follows the system.
        String darkMode = prefs.getString("DarkMode", "0");
        if ("1".equals(darkMode)) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);  else
        if ("2".equals(darkMode)) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES); else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private void processIntent(Intent intent) {
        try { // Process intents passed to application
        // Only ACTION_SEND with this MIME type and a Strokes extra is handled. A sketch opens only
        // if the first layer has at least one stroke; any parse exception is logged and the intent
        // ignored.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "application/vectordrawingsketch-stream".equals(intent.getType()) &&
                intent.hasExtra("Strokes")) {
                byte[] strokes = intent.getByteArrayExtra("Strokes");
                if (strokes != null && VectorData.readStrokes(strokes).firstLayer().numberStrokes() > 0)
                    openSketch("NEW_SKETCH", null, strokes, null);
        }} catch (Exception e) {
            Log.e("MyApp", "Error parsing intent " + e.toString());
        }
    }

    /**
     * Each checkbox change is stored immediately through Category.setCategory with prefs and the
     * model, without waiting for the dialog to close.
     */
    @OnClick(R.id.btnFilter) void filterCategories() { new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Categories")
            .setMultiChoiceItems(Category.CATEGORY_TEXTS, Category.getChecked(prefs),
                    (dialog, which, isChecked) -> Category.setCategory(which, isChecked, prefs, mModel))
            .show(); }

    /**
     * Looked up by tag on every call rather than cached, so it reflects the fragment currently
     * attached.
     */
    private PagerFgm getPagerFgm() { return (PagerFgm) getSupportFragmentManager()
            .findFragmentByTag("pagerThumbsFragment"); }

    /**
     * Ctrl+Left and Ctrl+Right switch tabs and Ctrl+N creates a task. All other keys go to the
     * default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.isCtrlPressed()) {
            int kCode = event.getKeyCode();
            if (kCode == KeyEvent.KEYCODE_DPAD_LEFT/*CTRL_LEFT*/) { getPagerFgm().selectPrevTab();  return true; }
            if (kCode == KeyEvent.KEYCODE_DPAD_RIGHT/*CTRL_RIGHT*/){ getPagerFgm().selectNextTab();  return true; }
            if (kCode == KeyEvent.KEYCODE_N/*CTRL_N*/)    { actionNew();                    return true; }
        } return super.onKeyDown(keyCode, event);
    }
}
