package com.dortatix.sketchtaskplanner.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.AppDatabase;
import com.dortatix.sketchtaskplanner.data.Sketch;
import com.dortatix.sketchtaskplanner.data.ViewModel1;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts ListActivity from the launcher intent with the tutorial already passed; tasks go in through ViewModel1. */
abstract class BoardTestBase {
    ActivityController<ListActivity> controller;
    ListActivity activity;
    SharedPreferences prefs;

    @Before
    public void setUpPrefs() {
        forgetEarlierActivities();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("TextTasks", true).commit();
        // The database outlives a test: each test starts with empty tables.
        Completable.fromAction(() -> AppDatabase.getAppDatabase(RuntimeEnvironment.getApplication()).clearAllTables())
                .subscribeOn(Schedulers.io()).blockingAwait();
    }

    @After
    public void closeActivity() {
        if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        idle();
    }

    /**
     * Activities that earlier tests left open are not recreated when this test flips the night
     * mode: their screens would unregister receivers from a registry that has been reset since.
     */
    static void forgetEarlierActivities() {
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
    }

    ListActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dortatix.sketchtaskplanner");
        controller = Robolectric.buildActivity(ListActivity.class, launch).setup();
        activity = controller.get();
        // Taps within a second of the last sketch opening (and of the clock's start) are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return activity;
    }

    ViewModel1 model() { return activity.mModel; }

    /** Puts a text task in through the model, then sets its fields that the model has setters for. */
    void addTask(String name, int status) {
        Sketch s = new Sketch();
        s.filename = name;
        model().updateSketch(s, "Task " + name, null, status, activity);
        waitFor(() -> sketch(name) != null);
    }

    Sketch sketch(String name) {
        List<Sketch> l = model().getSketchListInfo(Collections.singletonList(name)).subscribeOn(Schedulers.io()).blockingGet();
        return l.isEmpty() ? null : l.get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
            idle();
        }
        idle();
    }

    PagerFgm pager() {
        return (PagerFgm) activity.getSupportFragmentManager().findFragmentByTag("pagerThumbsFragment");
    }

    RecyclerView list(int page) {
        return pager().getThumbsFgm(page).getView().findViewById(R.id.rvThumbs);
    }

    /** The card holder of a task on a page, once it is shown. */
    ThumbsAdapter.ViewHolder2 card(int page, String name) {
        View[] found = new View[1];
        waitFor(() -> (found[0] = findTagged(list(page), name)) != null);
        return (ThumbsAdapter.ViewHolder2) list(page).findContainingViewHolder(found[0]);
    }

    static View findTagged(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i).findViewById(R.id.ivDragDue);
            if (v != null && name.equals(v.getTag())) return v;
        }
        return null;
    }

    /** Clicks the first view under root whose text is the given one (or its clickable parent). */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        assertTrue("no view with text " + text, v != null);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the row with this text in the list of the newest popup window or dialog. */
    void clickListItem(String text) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        View v = null;
        for (int i = windows.size() - 1; i >= 0 && v == null; i--) v = findText(windows.get(i), text);
        assertTrue("no item " + text, v != null);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idle();
    }

    View window() { return activity.getWindow().getDecorView(); }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }
}
