/*
 * Shows, in a dialog, the sketches that the view model relates to one image name from the fragment
 * arguments, as a grid whose column count comes from the screen width and a card-size preference.
 * The view model filters the list and publishes it as LiveData. Each delivery is sorted and pushed
 * into ThumbsAdapter, and a swipe runs the filter again. Clicks and actions on items go to the
 * host activity through the two callbacks captured in onAttach, and then the dialog closes. A
 * neutral button edits the group colour stored for the image.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dortatix.colorpicker.ColorPickerDialog;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;
import com.dortatix.sketchtaskplanner.data.Sketch;
import com.dortatix.sketchtaskplanner.data.ViewModel1;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class DialogTaskList extends AppCompatDialogFragment {
    @BindView(R.id.rvThumbs)
    RecyclerView rvThumbs;
    @BindView(R.id.swipe1)
    SwipeRefreshLayout swipe1;

    /**
     * Argument key for the image name. onCreateDialog reads it, and that value drives both the
     * related-sketch filter and the group colour.
     */
    public static final String PARAM_IMG = "PARAM_IMG";

    private String img;
    private Unbinder unbinder;

    private ViewModel1 mModel;
    private SketchOpenCallback sketchOpenCallback;    // For when a sketch item is clicked. Attached at onAttach
    private SketchActionCallback sketchActionCallback; // Called on actions on sketch items. Attached at onAttach
    private ThumbsAdapter thumbsAdapter;
    /**
     * Starts false and flips on the first list delivery, so the jump to the image's own item
     * happens once per fragment and not again on swipe refreshes.
     */
    private final AtomicBoolean firstTimeHighlighted = new AtomicBoolean();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so each dialog instance gets its own model and filtered list
        // rather than sharing the activity's.
        mModel = new ViewModelProvider(this).get(ViewModel1.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fgm_list, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AppThemeDialog))
                .setTitle(R.string.dlg_linked_title)
                .setView(dialogView)
                .setPositiveButton(R.string.dlg_linked_btn_close, null);

                // Loads the group colour off the main thread and shows the picker on it (with the view's
                // context: the dialog, and so this fragment, is gone by then); a stored
                // 0 opens the picker at red.
                builder.setNeutralButton(R.string.dlg_linked_btn_color, (dialogInterface, which) ->
                        mModel.getGroupColor(img).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((color, error) -> {
                            // A failed load opens no picker: there is no colour to start from.
                            if (error != null) return;
                            new ColorPickerDialog(dialogView.getContext())
                                .setInitialColor(color == 0? Color.RED : color)
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Ok", newColor ->
                                        mModel.updateGroupColor(img, newColor))
                                .show();
                        }));


        // Must run before rvThumbs and swipe1 are used below; until then both fields are null.
        unbinder = ButterKnife.bind(this, dialogView);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        img = getArguments().getString(PARAM_IMG);

        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Pixels per millimetre on this display, used to turn the screen width into millimetres.
        float px1mm = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM, 1, metric);

        // card size preference is in centimetres; wider than the screen still gives one column
        int columns = Math.max(1, (int) Math.floor(
                (metric.widthPixels / px1mm) /
                (10f * Utils.strToFloat(sharedPreferences.getString("CardSize", "2.1"),2.1f))));

        // Example: a 70 mm wide display with the 2.1 cm default gives floor(70 / 21) = 3 columns.
        // That default applies when no CardSize preference is stored.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columns);
        // Section rows take every column, so headers sit on their own line. The lookup reads
        // thumbsAdapter only at layout time, and by then the adapter has been assigned below.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 0 spans the whole row
                return thumbsAdapter.getItemViewType(position) == ThumbsAdapter.SECTION_TYPE
                        ? columns
                        : 1;
            }
        });
        rvThumbs.setLayoutManager(gridLayoutManager);

        // Both item callbacks forward to the host activity first and dismiss the dialog
        // afterwards.
        thumbsAdapter = new ThumbsAdapter(mModel, (sketch, sketchView) -> {
            sketchOpenCallback.sketchOpenCallback(sketch, sketchView);
            this.dismiss();
        }, (sketch, sketchActionTypes) -> {
            sketchActionCallback.sketchActionCallback(sketch, sketchActionTypes);
            this.dismiss();
        }, getContext(), false);

        thumbsAdapter.setFileDir(Utils.getRootFolder(getActivity()));
        rvThumbs.setAdapter(thumbsAdapter);
        rvThumbs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Stops the adapter's running animation as soon as the user starts dragging the
                // list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    thumbsAdapter.stopAnimation();
            }
        });

        swipe1.setOnRefreshListener(
                () -> this.refreshList()
        );

        // First load: filters by img and registers the observer. Swipe refreshes repeat the same
        // two steps.
        refreshList();
        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement both interfaces. A host missing either one fails
            // here with a ClassCastException.
            sketchOpenCallback = (SketchOpenCallback) context;
            sketchActionCallback = (SketchActionCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ThumbActionsListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // The observer is registered with the fragment as owner, not with the view's lifecycle, so
        // it is removed here to stop deliveries into views that were just unbound.
        mModel.getRelatedSketches().removeObservers(this);
    }

    private void refreshList() {
        // Asks the model to recompute the related list; the observer below receives the result.
        mModel.filterRelated(img);
        // The previous refresh's observer goes, so each delivery reaches the adapter once.
        mModel.getRelatedSketches().removeObservers(this);
        mModel.getRelatedSketches().observe(this, sketches -> {
            // Sorted in place before the list is handed to the adapter.
            Collections.sort(sketches, Sketch.SORT_SKETCHES_NORMAL);
            thumbsAdapter.setDataSet(sketches, -2, getContext());

            // Clears the swipe spinner on every delivery, including the initial load.
            swipe1.setRefreshing(false);
            if (!this.firstTimeHighlighted.getAndSet(true))
                    thumbsAdapter.getPositionByFilename(img,
                            (GridLayoutManager) rvThumbs.getLayoutManager());
        });
    }
}
