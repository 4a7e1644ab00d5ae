/*
 * Checks what the board's pages show: the page it starts on, a card's text, link and colour marks,
 * section headers, the empty-page picture with pull to refresh, and a page whose view was gone
 * while a task came in. Tasks go in through the model. waitFor polls the lists until the adapters
 * have shown them, and sections() reads the header texts of the laid-out rows.
 */
package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BoardCardsTest extends BoardTestBase {

    @Test
    public void startsOnSavedPage() {
        // Saved before start(), so the activity opens on page 2. The Today button is hidden on
        // that page.
        prefs.edit().putInt("currentPage", 2).commit();
        start();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(View.GONE, activity.findViewById(R.id.btnToday).getVisibility());
    }

    @Test
    public void cardsShowTextCategoryAndLinkInGroupColour() {
        prefs.edit().putBoolean("TaskGrouping", true).commit();
        start();
        addTask("a", 3);
        addTask("b", 3);
        model().updateCategory("a", 1);
        // Linking groups the two tasks. b being grouped shows that the link is stored before the
        // colour is set.
        model().linkSketches("a", "b");
        waitFor(() -> sketch("b").isGrouped());
        model().updateGroupColor("a", 0xFF00FF00);
        waitFor(() -> {
            ThumbsAdapter.ViewHolder2 card = card(0, "a");
            return card != null && card.ivLinked.getVisibility() == View.VISIBLE && card.ivDragDue.getColorFilter() != null;
        });
        ThumbsAdapter.ViewHolder2 a = card(0, "a");
        // addTask stores the text "Task " plus the name.
        assertEquals("Task a", a.taskText.getText().toString());
        assertEquals(View.VISIBLE, a.taskText.getVisibility());
        assertNotNull(a.ivLinked.getColorFilter());
        assertEquals(View.VISIBLE, a.ivCommand.getVisibility());
    }

    @Test
    public void nextHasDueHeadersAndDoneCompletionHeaders() {
        start();
        addTask("later", 3);
        addTask("now", 3);
        addTask("done", 5);
        model().updateDue("later", 1, d -> { });
        // Locale.ROOT keeps the dd.MM.yy header text the same on any default locale.
        String tomorrow = new SimpleDateFormat("dd.MM.yy", Locale.ROOT).format(Utils.getDayStart(1));
        String today = new SimpleDateFormat("dd.MM.yy", Locale.ROOT).format(new Date());
        waitFor(() -> sections(list(0)).contains(tomorrow));
        // Only laid-out rows are read. Tasks without a due date come under "Now", ahead of the
        // task due tomorrow.
        assertEquals(List.of("Now", tomorrow), sections(list(0)));
        // The done task, added with status 5, sits on page 2 under today's date.
        waitFor(() -> sections(list(2)).contains(today));
    }

    @Test
    public void emptyTabShowsImageAndPullRefreshes() {
        start();
        View empty = pager().getThumbsFgm(0).getView().findViewById(R.id.emptyListImage);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        addTask("a", 3);
        waitFor(() -> empty.getVisibility() == View.GONE);

        SwipeRefreshLayout swipe = pager().getThumbsFgm(0).getView().findViewById(R.id.swipe1);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Twelve moves of 90 pixels, from 110 to 1100, pull far enough down to start the refresh,
        // as the assert checks.
        for (int y = 110; y <= 1100; y += 90)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1100, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner's view animation runs as the window draws, and its end starts the refresh. No
        // window draws here, so it is drawn frame by frame at the clock's time.
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            // Setting mDrawingTime to the clock's time lets each draw advance the spinner's
            // animation.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
            return !swipe.isRefreshing();
        });
    }

    @Test
    public void pageWithoutItsViewSkipsChangesAndLoadsThemWithItsNextView() {
        start();
        ThumbsFgm next = pager().getThumbsFgm(0);
        FragmentManager pages = pager().getChildFragmentManager();
        // Detaching drops page 0's view but keeps the fragment. The task is added while no view
        // exists, and attaching builds a new view that has to load it.
        pages.beginTransaction().detach(next).commitNow();
        addTask("a", 3);
        pages.beginTransaction().attach(next).commitNow();
        waitFor(() -> list(0).getAdapter().getItemCount() > 0);
    }

    /**
     * Rows without a tvSection add nothing, so the list holds only headers, in layout order.
     */
    static List<String> sections(RecyclerView rv) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.tvSection);
            if (tv != null) result.add(tv.getText().toString());
        }
        return result;
    }
}
