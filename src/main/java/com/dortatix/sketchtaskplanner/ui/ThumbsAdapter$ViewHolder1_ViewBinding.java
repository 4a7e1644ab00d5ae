/*
 * Connects a ViewHolder1 to its section layout: the constructor finds the required tvSection view
 * in the source view and stores it in the holder, and unbind clears that field once and throws if
 * it is called again.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.sketchtaskplanner.R;

public class ThumbsAdapter$ViewHolder1_ViewBinding implements Unbinder {
  private ThumbsAdapter.ViewHolder1 target;

  public ThumbsAdapter$ViewHolder1_ViewBinding(ThumbsAdapter.ViewHolder1 target, View source) {
    this.target = target;

    target.tvSection = Utils.findRequiredViewAsType(source, R.id.tvSection, "field 'tvSection'", TextView.class);
  }

  @Override
  public void unbind() {
    ThumbsAdapter.ViewHolder1 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvSection = null;
  }
}
