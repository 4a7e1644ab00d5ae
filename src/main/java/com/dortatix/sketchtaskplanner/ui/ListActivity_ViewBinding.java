/*
 * Connects a ListActivity to its layout. The constructor looks up each required view by id, stores
 * four of them in the activity's fields, and attaches click listeners that forward to the
 * activity's action methods; unbind() reverses all of that. The view references kept in this
 * object exist so unbind() can detach those listeners later. Every lookup is required, so a
 * missing id makes construction throw rather than leave a null field.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.sketchtaskplanner.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ListActivity_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind(), and serves as the flag that rejects a second call.
   */
  private ListActivity target;

  private View fabNewView;
  private View btnNewView;
  private View btnTodayView;
  private View btnStatsView;
  private View btnMenuView;
  private View btnFilterView;

  public ListActivity_ViewBinding(ListActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ListActivity_ViewBinding(final ListActivity target, View source) {
    this.target = target;

    View view;
    target.dropPanel = Utils.findRequiredView(source, R.id.dropPanel, "field 'dropPanel'");
    // The description string appears only in the error raised when the id is not in the layout.
    view = Utils.findRequiredView(source, R.id.fabNew, "field 'fabNew' and method 'actionNew'");
    target.fabNew = Utils.castView(view, R.id.fabNew, "field 'fabNew'", FloatingActionButton.class);
    fabNewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionNew();
      }
    });
    // Both fabNew and btnNew are wired to actionNew, so either control triggers the same action.
    view = Utils.findRequiredView(source, R.id.btnNew, "field 'btnNew' and method 'actionNew'");
    target.btnNew = view;
    btnNewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionNew();
      }
    });
    target.buttonPanel1 = Utils.findRequiredView(source, R.id.buttonPanel1, "field 'buttonPanel1'");
    // btnToday, btnStats, btnMenu and btnFilter get no activity field. Only their listener is
    // wired, and the view is kept here for unbind().
    view = Utils.findRequiredView(source, R.id.btnToday, "method 'actionJumpToday'");
    btnTodayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionJumpToday();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStats, "method 'actionStatistics'");
    btnStatsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.actionStatistics();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnMenu, "method 'actionMainMenu'");
    btnMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // This is the only handler that passes the clicked view on to the activity.
        target.actionMainMenu(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFilter, "method 'filterCategories'");
    btnFilterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.filterCategories();
      }
    });
  }

  @Override
  public void unbind() {
    ListActivity target = this.target;
    // A second unbind() throws instead of silently repeating the clears.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dropPanel = null;
    target.fabNew = null;
    target.btnNew = null;
    target.buttonPanel1 = null;

    // Clearing the listeners drops the anonymous classes' references to target, so these views
    // stop keeping the activity reachable.
    fabNewView.setOnClickListener(null);
    fabNewView = null;
    btnNewView.setOnClickListener(null);
    btnNewView = null;
    btnTodayView.setOnClickListener(null);
    btnTodayView = null;
    btnStatsView.setOnClickListener(null);
    btnStatsView = null;
    btnMenuView.setOnClickListener(null);
    btnMenuView = null;
    btnFilterView.setOnClickListener(null);
    btnFilterView = null;
  }
}
