/*
 * Feeds a RecyclerView grid of sketch tasks. setDataSet wraps each SketchWithGroup in a DataItem,
 * inserts section header items according to the page status, and applies the changes through
 * DiffUtil. onBindViewHolder fills header rows and thumbnail rows, showing either text or a bitmap
 * decoded off the main thread, and sets control visibility by status and selection mode. Thumbnail
 * rows forward taps, menu choices and drags to SketchOpenCallback, SketchActionCallback,
 * OnStartDragListener or the ViewModel1. A support ActionMode drives multi-selection: mmode is
 * non-null while it runs and selectedItems holds the chosen adapter positions. Until setDataSet
 * supplies a list, mDataSet is null and getItemCount reports 0.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;
import com.dortatix.sketchtaskplanner.data.Backup;
import com.dortatix.sketchtaskplanner.data.Category;
import com.dortatix.sketchtaskplanner.data.Sketch;
import com.dortatix.sketchtaskplanner.data.SketchWithGroup;
import com.dortatix.sketchtaskplanner.data.ViewModel1;
import com.dortatix.sketchtaskplanner.utils.FormatText;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Each position in selection, menus, scrolling and moves indexes straight into mDataSet, with
 * headers counted.
 */
public class ThumbsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One list entry: either a section header (section set, data null) or a sketch row (data set,
     * section null). animateHighlight asks the next bind to flash the row once.
     */
    public static class DataItem {
        public String section;
        public Sketch data;
        public boolean animateHighlight;

        /** section info */
        public DataItem(String section) {
            this.data = null;
            this.section = section;
            this.animateHighlight = false;
        }

        /** data info */
        public DataItem(Sketch data, List<DataItem> dataItems) {
            this.data = data;
            this.section = null;
            this.animateHighlight = false;

            // Carries over a pending highlight from the entry with the same filename in the
            // previous list, so a refresh that arrives before the row is bound does not drop the
            // flash; with no previous list the flag stays false.
            if (dataItems != null) {
                for (DataItem singleItem : dataItems) {
                    if (singleItem.data != null) {
                        if (singleItem.data.filename.equals(data.filename)) {
                            this.animateHighlight = singleItem.animateHighlight;
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            if (section != null)
                return "section: " + section;
            else if (data != null)
                return "data: " + data.toString() + " "  + (animateHighlight ? "highlight" : "no highlight");
            else
                return "empty";
        }

        /**
         * Two headers compare by title. Two sketch rows compare by Sketch.equals plus the
         * highlight flag, so a pending highlight makes DiffUtil see changed contents and rebind
         * the row. A header compared with a sketch row falls through to the flag comparison, but
         * setDataSet's areItemsTheSame already rejects such pairs before contents are compared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DataItem dataItem = (DataItem) o;
            if (section != null && dataItem.section != null)
                return section.equals(dataItem.section);
            if (data != null && dataItem.data != null)
                return data.equals(dataItem.data) && animateHighlight == dataItem.animateHighlight;
            return animateHighlight == dataItem.animateHighlight;
        }

        /**
         * Inserts a date header before each run of sketches that share a calendar day, using
         * completed for status 5 and due for status 3; any other status returns the list
         * untouched. Example: days D, D, E give header D, a, b, header E, c. Every entry is read
         * as a sketch, so the list must not contain headers yet.
         */
        public static void addSectionsDates(List<DataItem> dataItems, int status, Context context) {
            if (status != 5 && status != 3) return;
            // Because the start value is not null, a first sketch without a date still gets the
            // section_now header, and a dated one gets a header unless it falls on the epoch day.
            Date prevDate = new Date(0);
            for (int i = 0; i < dataItems.size(); i++) {
                Sketch sketch = dataItems.get(i).data;
                boolean actionFound;
                Date actionDate;
                if (status == 5) {
                    actionFound = true;
                    actionDate = sketch.completed;
                } else {
                    actionFound = true;
                    actionDate = sketch.due;
                }

                boolean addSection = false;
                // After an undated sketch, only a dated one opens a new section, so consecutive
                // undated sketches share one section_now header.
                if (prevDate == null) {
                    if (actionDate != null)
                        addSection = true;
                } else {
                    if (actionDate != null)
                        addSection = !DateUtils.isSameDay(actionDate, prevDate);
                    else
                        addSection = true;
                }

                if (addSection) {
                    // Sketches with no date get the section_now text; the others get their day in
                    // sectionDateFormat.
                    dataItems.add(i, new DataItem(actionFound && actionDate == null ? context.getString(R.string.section_now) : sectionDateFormat.format(actionDate)));
                    // The insert pushes the sketch to i+1; this extra step plus the loop's own
                    // step moves past both the header and the sketch.
                    i++;
                }
                prevDate = actionDate;
            }
        }

        /**
         * Adds a header with the sketch's status text wherever the status differs from the row
         * before. The start value -2 makes the first row open a section unless its own status is
         * -2. Equal statuses in a row share one header, but a status that comes back later gets
         * another header.
         */
        public static void addSectionsStatuses(List<DataItem> dataItems, Context context) {
            int prevStatus = -2;
            for (int i = 0; i < dataItems.size(); i++) {
                Sketch item = dataItems.get(i).data;
                if (prevStatus != item.status)
                {
                    dataItems.add(i, new DataItem(item.getStatusText(context)));
                    i++;
                    prevStatus = item.status;
                }
            }
        }

        /**
         * Returns the sketches in list order without headers; the Sketch objects added are the
         * ones the items hold.
         */
        public static List<Sketch> getData(List<DataItem> dataItems) {
            List<Sketch> result = new ArrayList<>();
            for (int i = 0; i < dataItems.size(); i++)
                if (dataItems.get(i).data != null) {
                    result.add(dataItems.get(i).data);
                }
            return result;
        }
    }

    /**
     * View type ids from getItemViewType; onCreateViewHolder inflates the section layout for
     * SECTION_TYPE and the thumbnail layout for anything else.
     */
    private static final int DATA_TYPE = 1;
    public static final int SECTION_TYPE = 0;
    public static final int SPAN_COUNT = 3;

    private final ViewModel1 mModel;
    /**
     * Null until the first setDataSet; after that the same list object is cleared and refilled on
     * each update.
     */
    private List<DataItem> mDataSet;
    private final Context context;
    private OnStartDragListener mDragStartListener;
    private boolean textTasks;
    private boolean taskGrouping;
    private SketchOpenCallback sketchOpenCallback;
    private SketchActionCallback sketchActionCallback;
    /**
     * Formats date header titles; getSectionByPosition parses titles back with this same pattern,
     * so the two must stay in step.
     */
    static final SimpleDateFormat sectionDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.ROOT);
    /**
     * Shows the completion time on rows of a status 5 page.
     */
    final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ROOT);
    /**
     * Page status from the last setDataSet. On the -2 page headers come from statuses and only the
     * command and highlight buttons show; on the 3 and 5 pages headers are dates.
     */
    private int status;
    /**
     * Set only in the constructor: true when the adapter was built selectable and task grouping
     * was on at that moment. reloadSettings leaves it unchanged.
     */
    private boolean itemsSelectionActive;
    private ActionMode mmode;
    private String fileDir;
    /**
     * Card color captured from the first card that gets selected or highlighted; the highlight
     * animation blends back toward it.
     */
    private ColorStateList defaultCardBackgroundColor;
    private boolean multiSelect = false;
    /**
     * Adapter positions of the selected rows, in the order they were chosen; the first entry
     * decides the link-break menu item and is the target of info and link-break.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    private ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Rebinding every row now that mmode is set makes onBindViewHolder hide the controls
            // and show each row's selection state.
            multiSelect = true;
            mmode = mode;
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            notifyDataSetChanged();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Reads selectedItems.get(0), so the mode must start with at least one selection;
            // longClickThumb adds the pressed index before it starts the mode.
            manageMenu(mode, mDataSet.get(selectedItems.get(0)).data);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.actionDelete:
                    // Selected filenames are joined with ';' and the last separator is removed, so
                    // a and b become "a;b"; with nothing selected no callback is made.
                    StringBuilder builder = new StringBuilder();
                    for (Integer integer : selectedItems) {
                        builder.append(mDataSet.get(integer).data.filename).append(";");
                    }
                    if (selectedItems.size() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                        sketchActionCallback.sketchActionCallback(builder.toString(), SketchActionCallback.ACTION_DELETE_MULTIPLE_SKETCHES);
                    }
                    mode.finish();
                    break;
                case R.id.actionLinkMake:
                    List<String> filenames = new ArrayList<>();
                    for (int index : selectedItems) {
                        filenames.add(mDataSet.get(index).data.filename);
                    }
                    mModel.linkSketches(filenames);
                    mode.finish();
                    break;
                case R.id.actionLinkBreak:
                    // Acts on the first selected sketch; manageMenu shows this action only when
                    // exactly one grouped sketch is selected.
                    if (selectedItems.size() > 0 && sketchActionCallback != null)
                        sketchActionCallback.sketchActionCallback(mDataSet.get(selectedItems.get(0)).data.filename, SketchActionCallback.TYPE_LINKED_ACTION_REMOVE);

                    mode.finish();
                    break;
                case R.id.actionInfo:
                    if (selectedItems.size() > 0)
                        infoDialog(mDataSet.get(selectedItems.get(0)).data, context);
                    mode.finish();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Every way the mode ends (a menu action, back, deselecting the last row,
            // finishActionMode) comes through here. Clearing the selection and mmode before the
            // full rebind gives every row its normal controls back.
            multiSelect = false;
            selectedItems.clear();
            mmode = null;
            notifyDataSetChanged();
        }
    };

    /**
     * Reads TextTasks and TaskGrouping once from the default shared preferences; reloadSettings
     * refreshes both flags later.
     */
    public ThumbsAdapter(ViewModel1 model, SketchOpenCallback sketchOpenCallback, SketchActionCallback sketchActionCallback, Context context, boolean selectable) {
        super();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.mModel = model;
        this.sketchOpenCallback = sketchOpenCallback;
        this.sketchActionCallback = sketchActionCallback;
        this.textTasks = sharedPref.getBoolean("TextTasks", false);
        this.context = context;
        this.taskGrouping = sharedPref.getBoolean("TaskGrouping", false);
        this.itemsSelectionActive = selectable && taskGrouping;
    }

    /**
     * Rows use a fixed dark card color in dark mode and white otherwise.
     */
    public static int getCardColor(Context context) {
        return Utils.isDarkModeOn(context) ? -14671840 : Color.WHITE;
    }

    public void setOnStartDragListener(OnStartDragListener onStartDragListener) {
        this.mDragStartListener = onStartDragListener;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
    }

    @Override
    public int getItemViewType(int position) {
        // Expects mDataSet to be set; RecyclerView asks only for positions below getItemCount.
        return mDataSet.get(position).section != null ? SECTION_TYPE : DATA_TYPE;
    }

    /**
     * Polls from a background thread for the filename, because the row may not be in the list yet.
     * It checks every 100 ms and gives up after 1500 ms, so at most 15 searches. An interrupt also
     * stops it.
     */
    public void sketchHighlight(GridLayoutManager layoutMgr, String filename, FragmentActivity activity) {
        // Each round posts one search to the main thread and then sleeps; it does not wait for
        // that search to finish.
        Thread thread = new Thread(() -> {
            // found is written on the main thread and read by this worker thread, so it must be
            // atomic. Once it is set, later posted searches skip their loop.
            AtomicBoolean found = new AtomicBoolean();
            long wait = 0;
            while (true) {
                // The search, the scroll, the flag change and the notify happen on the main
                // thread, where setDataSet refills the list.
                activity.runOnUiThread(() -> {
                    // The loop condition checks found, so the search stops at the first matching
                    // row.
                    for (int i=0; !found.get() && i < mDataSet.size(); i++) {
                        if (mDataSet.get(i).section == null && mDataSet.get(i).data.filename.equals(filename)) {
                            layoutMgr.scrollToPosition(i);
                            mDataSet.get(i).animateHighlight = true;
                            notifyItemChanged(i);
                            found.set(true);
                        }
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e("Error", e.toString());
                    break;
                }
                wait += 100;
                // This check sees the results of searches posted in earlier rounds. A search
                // posted in the last round can still run after the loop has ended.
                if (found.get() || wait >= 1500) break;
            }
        });
        thread.start();
    }

    /**
     * Header row that shows one section title.
     */
    class ViewHolder1 extends RecyclerView.ViewHolder {
        @BindView(R.id.tvSection)
        TextView tvSection;

        ViewHolder1(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Thumbnail row. ButterKnife.bind in the constructor fills the fields and connects the
     * annotated click handlers.
     */
    class ViewHolder2 extends RecyclerView.ViewHolder {

        @BindView(R.id.tvThumb) TextView tvThumb;
        @BindView(R.id.tvDebug1) TextView tvDebug1;
        @BindView(R.id.ivThumb) AppCompatImageView ivThumb;
        @BindView(R.id.ivDragSequence) View ivDragSequence;
        @BindView(R.id.ivDragDue) ImageButton ivDragDue;
        @BindView(R.id.ivMenu) ImageButton ivMenu;
        @BindView(R.id.ivLinked) ImageButton ivLinked;
        @BindView(R.id.ivCommand) ImageButton ivCommand;
        @BindView(R.id.ivHighlight) View ivHighlight;
        @BindView(R.id.taskText) TextView taskText;
        @BindView(R.id.chThumb) View chThumb;
        @BindView(R.id.cvThumb) CardView cvThumb;

        ViewHolder2(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // The debug label starts hidden, and binding never shows it again.
            tvDebug1.setVisibility(View.GONE);

            // Pressing the sequence handle starts a reorder drag through mDragStartListener, which
            // must be set with setOnStartDragListener before rows take touches. Returning false
            // leaves the event to other handlers.
            ivDragSequence.setOnTouchListener((v, event) -> {
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: mDragStartListener.onStartDrag(this);
                }
                return false;
            });
            // Pressing the due handle starts a platform drag that carries the filename as plain
            // text, with a shadow sized like ivThumb, and then tells the callback TYPE_START_DRAG.
            // Without a sketchActionCallback nothing happens.
            ivDragDue.setOnTouchListener((v, event) -> {
                switch(event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (sketchActionCallback != null) {
                            String filename = getFilename();
                            ClipData.Item item = new ClipData.Item(filename);
                            ClipData dragData = new ClipData(filename, new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, item);
                            v.startDrag(dragData, new MyDragShadowBuilder(ivThumb), null, 0);
                            sketchActionCallback.sketchActionCallback(null, SketchActionCallback.TYPE_START_DRAG);
                        }
                }
                return false;
            });
        }

        /**
         * The default color is captured before the gray overwrites it. The lighting filter
         * multiplies by black, which zeroes each pixel's color, and then adds colorAccent1, so the
         * thumbnail shows as solid accent.
         */
        public void onItemSelected() {
            retrieveDefaultCardColor();
            cvThumb.setCardBackgroundColor(Color.LTGRAY);
            ivThumb.setColorFilter(new LightingColorFilter(Color.BLACK, ContextCompat.getColor(ivThumb.getContext(), R.color.colorAccent1)));
        }

        /**
         * Stores the color only on the first call, so later selections or highlights cannot
         * replace the base color with their own tint.
         */
        private void retrieveDefaultCardColor() {
            if (defaultCardBackgroundColor == null)
                defaultCardBackgroundColor = cvThumb.getCardBackgroundColor();
        }

        /**
         * Restores the unselected look: card color, the thumbnail inversion for the sketch's
         * theme, and chThumb hidden.
         */
        public void onItemClear() {
            resetCardBackground();
            adaptImgInversion(getSketch());
            chThumb.setVisibility(View.GONE);
        }

        /**
         * invertRequired's result picks the filter: 0 clears it, 1 applies light-to-dark, 2
         * applies dark-to-light, and any other value leaves the current filter in place.
         */
        private void adaptImgInversion(final Sketch sketch) {
            int invert = Sketch.invertRequired(context, sketch.theme);
            switch (invert) {
                case 0:
                    ivThumb.clearColorFilter();
                    break;
                case 2:
                    ivThumb.setColorFilter(ColorConversion.getFilterDark2Light());
                    break;
                case 1:
                    ivThumb.setColorFilter(ColorConversion.getFilterLight2Dark());
                    break;
            }
        }

        private void resetCardBackground() {
            cvThumb.setCardBackgroundColor(getCardColor(cvThumb.getContext()));
        }

        /**
         * Outside selection mode a tap opens the sketch and passes the thumbnail view along;
         * inside it the tap toggles this row's selection.
         */
        @OnClick(R.id.cvThumb)
        void clickThumb() {
            if (mmode == null) {
                if (sketchOpenCallback != null)
                    sketchOpenCallback.sketchOpenCallback(getFilename(), ivThumb);
            } else
                selectItem(getBindingAdapterPosition());
        }

        /**
         * Outside selection mode a long press starts the action mode with this row preselected,
         * but only when selection is allowed and grouping is on; the cast needs the card's context
         * to be an AppCompatActivity. It always returns true, so the long press is consumed in
         * every case.
         */
        @OnLongClick(R.id.cvThumb)
        boolean longClickThumb() {
            final int index = getBindingAdapterPosition();
            if (mmode == null) {
                if (itemsSelectionActive && taskGrouping) {
                    selectedItems.add(index);
                    ((AppCompatActivity) cvThumb.getContext()).startSupportActionMode(actionModeCallbacks);
                }
            } else
                selectItem(index);
            return true;
        }

        /**
         * Every action captures the sketch that was bound when the menu opened, so it targets that
         * filename even if the row is rebound before the user chooses.
         */
        @OnClick(R.id.ivMenu)
        void menuClick() {
            Context ctx = ivMenu.getContext();
            final Sketch sketch = getSketch();
            PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("ShowDebugMenu", false);
            new Utils.MenuImgBuilder(ctx)
                    .setTitle(ctx.getString(R.string.dlg_task_title))
                    .add( R.string.dlg_task_action_delete, R.drawable.ic_tcm_delete, () -> sketchActionCallback.sketchActionCallback(sketch.filename, SketchActionCallback.ACTION_DELETE_SKETCH) )
                    .add( R.string.dlg_task_item_set_due, R.drawable.ic_tcm_due, () -> sketchActionCallback.sketchActionCallback(sketch.filename, SketchActionCallback.ACTION_SET_DUE) )
                    .add( taskGrouping, R.string.dlg_task_item_add_linked_task, R.drawable.ic_tcm_add_linked_task, () -> sketchActionCallback.sketchActionCallback(sketch.filename, SketchActionCallback.TYPE_ADD_EMPTY_LINKED_TASK) )
                    .add( taskGrouping && sketch.isGrouped() && sketchActionCallback != null, R.string.dlg_task_item_break_link, R.drawable.ic_tcm_break, () -> sketchActionCallback.sketchActionCallback(sketch.filename, SketchActionCallback.TYPE_LINKED_ACTION_REMOVE))
                    .add( taskGrouping && sketch.isGrouped() && sketchActionCallback != null, R.string.dlg_task_item_linked, R.drawable.ic_tcm_chain, () -> sketchActionCallback.sketchActionCallback(sketch.filename, SketchActionCallback.TYPE_LINKED_ACTION) )
                    .add( false, R.string.dlg_task_item_link_last_opened, () -> sketchActionCallback.sketchActionCallback(sketch.filename, SketchActionCallback.TYPE_LINKED_ACTION_LAST_OPENED) )
                    .add( sketch.status == 4 && getBindingAdapterPosition() > 0, "Push to the top", R.drawable.ic_tcm_move_to_the_top, () -> {
                        // The position is read again when the action runs, since the row may have
                        // moved while the menu was open.
                        onItemMove(getBindingAdapterPosition(), 0);
                        // The move changes the list in memory; onItemMoveFinished then saves the
                        // new order and renumbers the sequences.
                        onItemMoveFinished();
                        sketchActionCallback.sketchActionCallback(sketch.filename, SketchActionCallback.ACTION_HIGHLIGHT);
                    } )
                    .add( false, R.string.dlg_task_action_info, R.drawable.ic_tcm_info, () -> infoDialog(sketch, ctx) )
                    .add( false, "Export", R.drawable.ic_tcm_export, () -> Backup.export(Utils.scanForActivity(ctx), sketch.filename) )
                    .add( false, "GroupRect -> whole group", R.drawable.ic_tcm_debug, () -> mModel.DEBUGcopyGroupRectAcrossGroup(sketch) )
                    .show();
        }

        @OnClick(R.id.ivLinked)
        void linkedClick() {
            if (sketchActionCallback != null)
                sketchActionCallback.sketchActionCallback(getFilename(), SketchActionCallback.TYPE_LINKED_ACTION);
        }

        /**
         * On the -2 page the ViewModel moves the sketch to its next status directly; on other
         * pages the callback handles the change.
         */
        @OnClick(R.id.ivCommand)
        void commandClick() {
            String filename = getFilename();
            if (status == -2) {
                mModel.changeToNextStatus(filename);
            } else
                sketchActionCallback.sketchActionCallback(filename, SketchActionCallback.ACTION_CHANGE_STATUS);
        }

        /**
         * Has no effect on the -2 page; elsewhere it asks for a status change with highlight.
         */
        @OnLongClick(R.id.ivCommand)
        void commandLongClick() {
            if (status == -2)
                return;
            sketchActionCallback.sketchActionCallback(getFilename(), SketchActionCallback.CHANGE_STATUS_WITH_HIGHLIGHT);
        }

        @OnClick(R.id.ivHighlight)
        void clickHighlight() {
            sketchActionCallback.sketchActionCallback(getFilename(), SketchActionCallback.ACTION_HIGHLIGHT);
        }

        /**
         * Toggles index in selectedItems. Removal looks up the entry's position first, because
         * passing an int straight to remove would remove by position, not by value. Deselecting
         * the last row ends the mode, which clears state through onDestroyActionMode; otherwise
         * the title and menu are refreshed and only this row is rebound.
         */
        private void selectItem(int index) {
            if (selectedItems.contains(index)) {
                for (int i = 0; i < selectedItems.size(); i++)
                    if (selectedItems.get(i) == index) {
                        selectedItems.remove(i);
                        break;
                    }
            } else {
                selectedItems.add(index);
            }

            if (selectedItems.size() > 0) {
                manageMenu(mmode, mDataSet.get(selectedItems.get(0)).data);
                notifyItemChanged(index);
            } else
                mmode.finish();
        }

        private String getFilename() {
            return getSketch().filename;
        }

        /**
         * Uses the holder's current bound position, so it returns the sketch at this row now; it
         * must be called while the holder is bound to a position.
         */
        private Sketch getSketch() {
            return mDataSet.get(getBindingAdapterPosition()).data;
        }
    }

    /**
     * Shadow builder for the note data item being dragged
     * The shadow has the same appearance and dimensions as the data item's
     * CardView, except that the background color is set to TaskShadow
     */
    private static class MyDragShadowBuilder extends View.DragShadowBuilder {

        // The drag shadow image, defined as a drawable object
        private static Drawable shadow;

        public MyDragShadowBuilder(View v) {
            super(v);
            // Only this solid taskShadow color is drawn; the view passed in supplies just the size
            // and the density.
            shadow = new ColorDrawable(v.getContext().getResources().getColor(R.color.taskShadow));
        }

        // Defines a callback that sends the drag shadow dimensions and touch point back to the system.
        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            int width = getView().getWidth();
            int height = getView().getHeight();

            shadow.setBounds(0, 0, width, height);

            // Sets the size parameter's width and height values. These get back to the system
            // through the size parameter.
            size.set(width, height);

            // Sets the touch point horizontally centered, 48dp from the top of the drag shadow
            float density = getView().getContext().getResources().getDisplayMetrics().density;
            // Example: a 300 by 400 px view at density 2 gets the touch point (150, 96).
            touch.set(width / 2, (int) (48 * density));
        }

        // Defines a callback that draws the drag shadow in a Canvas that the system constructs
        // from the dimensions passed into onProvideShadowMetrics().
        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }
    }

    /**
     * Receives the holder whose sequence handle was pressed, so the reorder drag can be started
     * for it.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == SECTION_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_section, parent, false);
            return new ViewHolder1(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_thumb, parent, false);
            return new ViewHolder2(v);
        }
    }

    /**
     * At most one highlight animation runs at a time: onBindViewHolder cancels the previous one
     * through stopAnimation before it starts a new one.
     */
    private ValueAnimator animation;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // fill the thumb data
        if (mDataSet.get(position).section != null) {
            ViewHolder1 vh = (ViewHolder1) holder;
            vh.tvSection.setText(mDataSet.get(position).section);
        } else {
            ViewHolder2 vh = (ViewHolder2) holder;
            if (mDataSet.get(position).animateHighlight) {
                // The flag is cleared as soon as it is used, so a later rebind of the same row
                // does not flash again.
                mDataSet.get(position).animateHighlight = false;
                vh.retrieveDefaultCardColor();
                stopAnimation();
                // Each cycle animates 1 to 0 to 1. blendARGB gives the default color at 1 and
                // colorAccent1 at 0, so the card dips to the accent and back; with repeat count 2
                // the cycle plays three times, 2100 ms in all.
                animation = ValueAnimator.ofFloat(1f, 0f, 1f);
                animation.setDuration(700); // if you are increasing the repeat count, you may want to increase the duration as well
                animation.setRepeatCount(2);
                animation.addUpdateListener(animator -> vh.cvThumb.setCardBackgroundColor(ColorUtils.blendARGB(ContextCompat.getColor(vh.cvThumb.getContext(), R.color.colorAccent1), defaultCardBackgroundColor.getDefaultColor(), (Float) animator.getAnimatedValue())));
                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // onAnimationEnd also runs after a cancel, so the card returns to its
                        // normal color either way.
                        vh.resetCardBackground();
                    }
                });
                animation.start();
            } else
                vh.resetCardBackground();

            final Sketch sketch = mDataSet.get(position).data;
            final boolean showTaskText = sketch.isTextTask(textTasks, fileDir);

            // Clearing the image first keeps a reused holder from showing the previous sketch's
            // image while the new one loads.
            vh.ivThumb.setImageBitmap(null);
            vh.taskText.setVisibility(showTaskText ? View.VISIBLE : View.GONE);
            if (showTaskText) {
                vh.taskText.setText(FormatText.formatText(sketch.text));
            } else {
                // The file is the sketch filename with suffix 4 inside fileDir, decoded on the
                // computation scheduler and delivered on the main thread. A failed decode arrives
                // as an error, so bitmap is null and the image stays empty.
                Single.fromCallable(() -> BitmapFactory.decodeFile(new File(fileDir, VectorData.getFilenameWithSuffix(sketch.filename, 4)).getAbsolutePath()))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((bitmap, throwable) -> {
                            // ivDragDue's tag holds the filename the holder shows now: a late result
                            // for the sketch it showed before is dropped.
                            if (!sketch.filename.equals(vh.ivDragDue.getTag())) return;
                            vh.adaptImgInversion(sketch);
                            vh.ivThumb.setImageBitmap(bitmap);
                        });
            }
            
            // Category color 0 means no tint on the due handle.
            final int taskColor = Category.getColor(sketch.category, vh.ivDragDue.getResources());
            if (taskColor != 0) {
                vh.ivDragDue.setColorFilter(new PorterDuffColorFilter(taskColor, PorterDuff.Mode.SRC_IN));
            } else {
                vh.ivDragDue.clearColorFilter();
            }
            
            // Setting the tag after the decode has started still works, because the result is
            // posted to the main thread, which finishes this bind first.
            vh.ivDragDue.setTag(sketch.filename);

            if (status != -2 && mmode == null) {  // dont show linked status on faked pages and when selection is on
                vh.ivLinked.setVisibility(taskGrouping && sketch.isGrouped() ? View.VISIBLE : View.GONE);
                vh.ivLinked.setColorFilter(sketch.groupColor);
            }

            // Picks the command icon and label from the sketch's own status; other statuses hide
            // the button, but the later steps can show it again.
            switch (sketch.status) {
                case 3:
                    vh.ivCommand.setContentDescription(vh.ivCommand.getContext().getResources().getString(R.string.btn_command_button_next));
                    vh.ivCommand.setImageResource(R.drawable.ic_arrow_right);
                    break;
                case 4:
                    vh.ivCommand.setContentDescription(vh.ivCommand.getContext().getResources().getString(R.string.btn_command_button_work));
                    vh.ivCommand.setImageResource(R.drawable.ic_arrow_right);
                    break;
                case 5:
                    vh.ivCommand.setContentDescription(vh.ivCommand.getContext().getResources().getString(R.string.btn_command_button_done));
                    vh.ivCommand.setImageResource(R.drawable.ic_arrow_left);
                    break;
                default:
                    vh.ivCommand.setContentDescription(vh.ivCommand.getContext().getResources().getString(R.string.btn_command_button));
                    vh.ivCommand.setVisibility(View.GONE);
            }

            // Sets controls by page status; any status not listed hides them all, and outside
            // selection mode showControls below brings back the command, menu and due handle.
            switch (status) {
                case -2:
                    vh.ivCommand.setVisibility(View.VISIBLE);
                    vh.ivDragSequence.setVisibility(View.GONE);
                    vh.tvThumb.setVisibility(View.GONE);
                    vh.ivMenu.setVisibility(View.GONE);
                    vh.ivDragDue.setVisibility(View.GONE);
                    vh.ivLinked.setVisibility(View.GONE);
                    vh.ivHighlight.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    vh.ivDragSequence.setVisibility(View.VISIBLE);
                    vh.tvThumb.setText("");
                    vh.tvThumb.setVisibility(View.INVISIBLE);
                    vh.ivHighlight.setVisibility(View.GONE);
                    break;
                case 3:
                    vh.ivDragSequence.setVisibility(View.VISIBLE);
                    vh.tvThumb.setText("");
                    vh.tvThumb.setVisibility(View.INVISIBLE);
                    vh.ivHighlight.setVisibility(View.GONE);
                    break;
                case 5:
                    vh.ivDragSequence.setVisibility(View.INVISIBLE);
                    vh.tvThumb.setText(sketch.completed == null ? "empty" : timeFormat.format(sketch.completed));
                    vh.tvThumb.setVisibility(View.VISIBLE);
                    vh.ivHighlight.setVisibility(View.GONE);
                    break;
                default:
                    hideControls(vh);
            }

            // Selection mode overrides the status layout: all controls are hidden. Unselected rows
            // still run onItemClear, so a reused holder loses any selected look it had.
            if (mmode != null) {
                hideControls(vh);
                if (selectedItems.contains(position)) {
                    vh.onItemSelected();
                    vh.chThumb.setVisibility(View.VISIBLE);
                } else
                    vh.onItemClear();
            } else {
                vh.onItemClear();
                if (status != -2)
                    showControls(vh);
            }
        }
    }

    /**
     * The cancel triggers the end listener, which resets that card's color.
     */
    public void stopAnimation() {
        if (animation != null && animation.isRunning())
            animation.cancel();
    }

    private void hideControls(ViewHolder2 vh) {
        vh.ivCommand.setVisibility(View.GONE);
        vh.ivDragSequence.setVisibility(View.GONE);
        vh.tvThumb.setVisibility(View.GONE);
        vh.ivMenu.setVisibility(View.GONE);
        vh.ivDragDue.setVisibility(View.GONE);
        vh.ivLinked.setVisibility(View.GONE);
        vh.ivHighlight.setVisibility(View.GONE);
    }

    private void showControls(ViewHolder2 vh) {
        vh.ivCommand.setVisibility(View.VISIBLE);
        vh.ivMenu.setVisibility(View.VISIBLE);
        vh.ivDragDue.setVisibility(View.VISIBLE);
    }

    /**
     * Info and link-break apply to one item, and link-make to several. Example: two selected rows
     * give the title "Items 2" and show only link-make.
     */
    private void manageMenu(ActionMode mode, Sketch sketch) {
        mode.setTitle("Items " + selectedItems.size());
        Menu menu = mode.getMenu();
        boolean oneSelectedItem = selectedItems.size() == 1;
        menu.findItem(R.id.actionInfo).setVisible(oneSelectedItem);
        menu.findItem(R.id.actionLinkMake).setVisible(!oneSelectedItem);
        menu.findItem(R.id.actionLinkBreak).setVisible(oneSelectedItem && sketch.isGrouped());
    }

    /**
     * Uses AppThemeDialog through a ContextThemeWrapper and shows the sketch's full description.
     */
    private void infoDialog(Sketch sketch, Context context) {
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppThemeDialog))
                .setTitle(R.string.dlg_task_action_info)
                .setMessage(sketch.toFullString(context) + "\n")
                .show();
    }


    @Override
    public int getItemCount() {
        return mDataSet == null ? 0 : mDataSet.size();
    }

    /**
     * status is stored even when data is null; in that case the list is left as it was. Each
     * sketch gets its group color and is stored as a Sketch.copy, together with the highlight flag
     * carried over from the current list.
     */
    public void setDataSet(List<SketchWithGroup> data, int status, Context context) {
        this.status = status;
        if (data == null)
            return;

        final List<DataItem> newData = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            SketchWithGroup sketchWithGroup = data.get(i);
            // groupColor is written onto the incoming sketch itself, before Sketch.copy is called.
            sketchWithGroup.sketch.groupColor = sketchWithGroup.groupColor;
            newData.add(new DataItem(Sketch.copy(sketchWithGroup.sketch), mDataSet));
        }
        if (status == 5 || status == 3)
            DataItem.addSectionsDates(newData, status, context);
        else if (status == -2)
            DataItem.addSectionsStatuses(newData, context);

        // The first load inserts all rows; later loads diff the old list against the new one.
        if (mDataSet == null) {
            mDataSet = newData;
            notifyItemRangeInserted(0, newData.size());
        } else {
            // Headers match by title and sketches by filename; contents use DataItem.equals, so a
            // changed sketch or highlight flag rebinds the row.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return mDataSet.size();
                }

                @Override
                public int getNewListSize() {
                    return newData.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    DataItem di1 = newData.get(newItemPosition);
                    DataItem di2 = mDataSet.get(oldItemPosition);
                    if (di1.section != null && di2.section != null)
                        return di1.section.equals(di2.section);
                    if (di1.data != null && di2.data != null)
                        return di1.data.filename.equals(di2.data.filename);
                    return false;
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return newData.get(newItemPosition).equals(mDataSet.get(oldItemPosition));
                }
            });
            // The list is refilled only after calculateDiff, since the callback reads mDataSet as
            // the old list. Dispatching after the refill lets rebinds read the new items.
            mDataSet.clear();
            mDataSet.addAll(newData);
            diffResult.dispatchUpdatesTo(this);
        }
    }

    /**
     * Rebinds only the first row with that filename; headers are skipped.
     */
    public void updateSketch(final String filename) {
        for (int i = 0; i < mDataSet.size(); i++) {
            if (mDataSet.get(i).data != null && mDataSet.get(i).data.filename.equals(filename)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Changes the in-memory order only. Example: moving 4 to 1 takes the item out at 4 and puts it
     * back at 1, so the items that were at 1 to 3 move down one place. onItemMoveFinished saves
     * the result.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        mDataSet.add(toPosition, mDataSet.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public void onItemMoveFinished() {
        // Hands the sketches in their new order, without headers, to the model.
        mModel.updateSequence(Sketch.copy(DataItem.getData(mDataSet)));

        // Gives the existing sequence values back to the rows in ascending order by list position.
        // Example: rows holding 7, 2, 5 after a move get 2, 5, 7.
        List<Integer> sequences = new ArrayList<>();
        for (int i=0; i < mDataSet.size(); i++)
            if (mDataSet.get(i).data != null) sequences.add(mDataSet.get(i).data.sequence);
        Collections.sort(sequences);

        int j=0;
        for (int i=0; i < mDataSet.size(); i++) {
            if (mDataSet.get(i).data != null) {
                mDataSet.get(i).data.sequence = sequences.get(j);
                j++;
            }
        }
    }

    /**
     * Rebinds all rows only when TextTasks or TaskGrouping has changed.
     */
    public void reloadSettings() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean textTasksNew = sharedPref.getBoolean("TextTasks", false);
        boolean taskGroupingNew = sharedPref.getBoolean("TaskGrouping", false);
        if (textTasks != textTasksNew || taskGrouping != taskGroupingNew) {
            textTasks = textTasksNew;
            taskGrouping = taskGroupingNew;
            notifyDataSetChanged();
        }
    }

    /**
     * Ending the mode runs onDestroyActionMode, which clears the selection.
     */
    void finishActionMode() {
        if (mmode != null) {
            mmode.finish();
        }
    }

    /** @return date if found, null otherwise */
    public Date getSectionByPosition(int position) {
        if (mDataSet == null || mDataSet.size() == 0)
            return null;
        DataItem item = mDataSet.get(position);
        // A header whose title does not parse as a date in the section format gives null through
        // the ParseException.
        if (item.section != null) {
            try {
                return sectionDateFormat.parse(mDataSet.get(position).section);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the first sketch row whose due date is strictly after due. If there is none, it
     * returns the position of the last header, or 0. Rows without a due date are skipped. Example:
     * header, a (due earlier), header, b (due later) gives 3.
     */
    public int getSectionPositionByDue(Date due) {
        if (mDataSet == null) return 0;
        int position = 0;
        for (int i=0; i < mDataSet.size(); i++) {
            DataItem item = mDataSet.get(i);
            if (item.section != null) {
                position = i;
            } else if (item.data.due != null && item.data.due.after(due)) {
                return i;
            }
        }
        return position;
    }

    /**
     * Returns nothing: it scrolls each row with that filename to sit 40% of the layout height
     * below the top, for example 400 px in a 1000 px layout, and flags it so the next bind flashes
     * it.
     */
    public void getPositionByFilename(String filename, GridLayoutManager mgrLayout) {
        if (mDataSet != null) {
            for (int i = 0; i < mDataSet.size(); i++) {
                ThumbsAdapter.DataItem di = mDataSet.get(i);
                if (di.data != null && di.data.filename.equals(filename)) {
                    int scrollHeight = (int) (mgrLayout.getHeight() * 0.4);
                    mgrLayout.scrollToPositionWithOffset(i, scrollHeight);
                    di.animateHighlight = true;
                    notifyItemChanged(i);
                }
            }
        }
    }
}
