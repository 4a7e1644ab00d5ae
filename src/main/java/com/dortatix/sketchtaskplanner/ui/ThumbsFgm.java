/*
 * Shows one status's sketches as a grid of thumbnail cards with full-width section rows, fed by
 * LiveData queries from an activity-scoped ViewModel1. onAttach takes the open and action
 * callbacks from the host. onViewCreated binds the views, sizes the grid from the screen's
 * physical width and the CardSize preference, builds the ThumbsAdapter with drag support, and
 * starts refreshList. refreshList swaps in a fresh query for the status, and each emission feeds
 * the adapter, toggles the empty-list image and ends the pull-to-refresh spinner. The host drives
 * scrolling, highlighting and action-mode ending through the remaining methods, several of which
 * assume the view exists.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;
import com.dortatix.sketchtaskplanner.data.SketchWithGroup;
import com.dortatix.sketchtaskplanner.data.ViewModel1;
import com.caverock.androidsvg.SVGImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// Fragment showing a grid of sketch thumbnails filtered by status
public class ThumbsFgm extends Fragment {
    private ViewModel1 mModel;
    @BindView(R.id.rvThumbs) RecyclerView rvThumbs;
    @BindView(R.id.swipe1) SwipeRefreshLayout swipe1;
    @BindView(R.id.emptyListImage) SVGImageView emptyListImage;
    private Unbinder unbinder;
    private SketchOpenCallback sketchOpenCallback;
    private SketchActionCallback sketchActionCallback;
    /**
     * This is the filter value read from the FILTER_STATUS argument. It selects both the query in
     * refreshList and the empty-list artwork.
     */
    private int status;
    public ThumbsFgm() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fgm_list, container, false);
    }

    /**
     * This is created in onViewCreated and is null until then. finishActionMode and
     * scrollToTopOnceADay check for that; the other callers assume it exists.
     */
    private ThumbsAdapter thumbsAdapter;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before any use of rvThumbs, swipe1 or emptyListImage below.
        // onDestroyView releases it.
        unbinder = ButterKnife.bind(this, view);
        // Obtaining the model through the activity's ViewModelProvider gives every fragment of the
        // same activity the same instance.
        mModel = new ViewModelProvider(getActivity()).get(ViewModel1.class);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key reads as 0, which refreshList treats as an ordinary status number. An
        // arguments bundle must be set before the fragment is shown.
        status = getArguments().getInt("FILTER_STATUS");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPx =  displayMetrics.widthPixels;
        // applyDimension gives the pixels per millimetre of the display, so mmWidth is the screen
        // width in millimetres. For example, 1080 px at about 15.7 px/mm is about 68.6 mm.
        float pxPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, displayMetrics);
        float mmWidth = widthPx / pxPerMm;
        // CardSize is stored as a string and scaled by 10 into millimetres per card. With the
        // default 2.1 a card is 21 mm, so a 68.6 mm screen gives floor(3.27) = 3 columns.
        float thumbSize = Utils.strToFloat(prefs.getString("CardSize", "2.1"), 2.1f) * 10;
        // Number of cards that fit across the screen width
        int columns = Math.max(1, (int)Math.floor(mmWidth / thumbSize)-1 + 1);
        // A CardSize wider than the screen still gives one column: GridLayoutManager rejects 0 as
        // a span count.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columns);
        // Section rows take all columns, so each one sits on its own full-width row, while cards
        // take one cell. The lookup reads thumbsAdapter, which is assigned below, but it only runs
        // during layout, after the adapter is set.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                if (thumbsAdapter.getItemViewType(position) == ThumbsAdapter.SECTION_TYPE) return columns;
                else return 1;
            }
        });
        rvThumbs.setLayoutManager(gridLayoutManager);
        // The callbacks were set in onAttach, which runs before onViewCreated, so the adapter
        // receives the host as both listeners.
        thumbsAdapter = new ThumbsAdapter(mModel, sketchOpenCallback, sketchActionCallback,
                getContext(), true);
        thumbsAdapter.setFileDir(Utils.getRootFolder(getActivity()));
        rvThumbs.setAdapter(thumbsAdapter);

        ItemTouchHelper.Callback dragCallback =
                new SimpleItemTouchHelperCallback(thumbsAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(dragCallback);
        touchHelper.attachToRecyclerView(rvThumbs);
        // The adapter gets the helper's startDrag so that it can begin a drag on a view holder
        // itself.
        thumbsAdapter.setOnStartDragListener(touchHelper::startDrag);

        rvThumbs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // when the user starts dragging the list
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    thumbsAdapter.stopAnimation();
                }
            }
        });

        // A pull re-runs the query. The spinner is turned off in the observer once the new list
        // arrives.
        swipe1.setOnRefreshListener(this::refreshList);
        refreshList();
    }

    // Attach the sketchOpenCallback in order to receive the callbacks
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The same host must implement both interfaces. A host lacking either one fails here,
            // before any view is built.
            sketchOpenCallback = (SketchOpenCallback) context;
            sketchActionCallback =(SketchActionCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement ThumbActionsListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on each resume, after onViewCreated has created thumbsAdapter.
        thumbsAdapter.reloadSettings();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This nulls the three bound views, so later code touching them must not run. A second
        // unbind() throws IllegalStateException.
        unbinder.unbind();
    }

    /**
     * Holds the current query so the next refreshList can detach its observers.
     */
    private LiveData<List<SketchWithGroup>> mSketches;
    private void refreshList () {
        // The list of the previous load or pull is no longer observed, so observers don't pile up.
        if (mSketches != null) mSketches.removeObservers(getViewLifecycleOwner());
        // Pick the sketch list matching this fragment's status
        // Statuses 3, 4 and 5 have dedicated queries. Any other value is queried by its number.
        switch (status) {
            case 3:
                mSketches = mModel.getSketchesWait();
                break;
            case 4:
                mSketches = mModel.getSketchesWork();
                break;
            case 5:
                mSketches = mModel.getSketchesDone();
                break;
            default: mSketches = mModel.getSketchesStatus(status);
        }
        // The observer is tied to the view's lifecycle, so it is removed at onDestroyView, before
        // unbind() clears the views it uses.
        mSketches.observe(getViewLifecycleOwner(), sketches -> {
            //            refresh data values for the recyclerView
            if (sketches.size() == 0)
                switch (status) {
                    case 3:
                        showEmptyImage("next.svg");
                        break;
                    case 4:
                        showEmptyImage("work.svg");
                        break;
                    case 5:
                        showEmptyImage("done.svg");
                        break;
                    // Only statuses 3, 4 and 5 have empty-list artwork. For any other status an
                    // empty list hides the image.
                    default:
                        emptyListImage.setVisibility(View.GONE);
                }
            else   emptyListImage.setVisibility(View.GONE);
            // This runs for empty lists too, after the image visibility is set, and passes the
            // status and context along with the rows.
            thumbsAdapter.setDataSet(sketches, status, getContext());
            // The null check guards against swipe1 having been cleared by unbind().
            if (swipe1 != null) {
                swipe1.setRefreshing(false);
            }
        });

    }
    private void showEmptyImage (String filename) {
        // setImageAsset loads the named SVG from the app's assets folder.
        emptyListImage.setImageAsset(filename);
        emptyListImage.setVisibility(View.VISIBLE);
    }
       void sketchHighlight(String sketchId) {
        // The adapter needs the grid's layout manager and the activity to locate the sketch.
        // rvThumbs must be bound when this is called.
        GridLayoutManager layoutManager = (GridLayoutManager)rvThumbs.getLayoutManager();
            thumbsAdapter.sketchHighlight(layoutManager, sketchId, getActivity());
    }
    void finishActionMode () {
        if (thumbsAdapter != null) thumbsAdapter.finishActionMode();
    }

    public void scrollToToday () {
        // The adapter maps the current time to a section position, and the list animates to it.
        rvThumbs.smoothScrollToPosition(thumbsAdapter.getSectionPositionByDue(new Date()));
    }

    public void scrollToTop() {
        rvThumbs.smoothScrollToPosition(0);
    }

    /**
     * Returns true only when it scrolled. dateString must be in the format that dateFormat
     * produces, or it never matches.
     */
    public boolean scrollToTopOnceADay(String dateString, SimpleDateFormat dateFormat) {
        if (thumbsAdapter != null) {

            // A null date at position 0 leaves nothing to compare, so the call returns false
            // without scrolling.
            Date presentDateFirstCard = thumbsAdapter.getSectionByPosition(0);
            if (presentDateFirstCard != null) {
                String presentDateString = dateFormat.format(presentDateFirstCard);
                // Scroll to top when the first section's date matches the given date
                if (dateString.equals(presentDateString)) {
                    scrollToTop();
                    return true;
                } else return false;
            } else return false;
        } else return false;
    }
    public void focus1() {
        // Moves input focus to the grid. This assumes the view is still bound.
        rvThumbs.requestFocus();
    }

}
