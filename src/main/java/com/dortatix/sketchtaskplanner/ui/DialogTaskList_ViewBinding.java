/*
 * Fills DialogTaskList's two view fields from the inflated layout and sets them back to null on
 * unbind. ButterKnife.bind in the dialog creates this binding.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.sketchtaskplanner.R;

public class DialogTaskList_ViewBinding implements Unbinder {
  private DialogTaskList target;

  public DialogTaskList_ViewBinding(DialogTaskList target, View source) {
    this.target = target;

    // Throws if the layout lacks either id or the view there has another type.
    target.rvThumbs = Utils.findRequiredViewAsType(source, R.id.rvThumbs, "field 'rvThumbs'", RecyclerView.class);
    target.swipe1 = Utils.findRequiredViewAsType(source, R.id.swipe1, "field 'swipe1'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    DialogTaskList target = this.target;
    // A second unbind call fails instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvThumbs = null;
    target.swipe1 = null;
  }
}
