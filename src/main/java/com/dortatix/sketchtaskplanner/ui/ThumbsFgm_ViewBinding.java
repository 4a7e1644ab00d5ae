/*
 * Binds the list, pull-to-refresh and empty-image views of a ThumbsFgm from its layout and clears
 * them again on unbind(). All three lookups are required, so a layout missing any of them fails at
 * bind time, and a second unbind() throws.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.sketchtaskplanner.R;
import com.caverock.androidsvg.SVGImageView;

public class ThumbsFgm_ViewBinding implements Unbinder {
  private ThumbsFgm target;

  public ThumbsFgm_ViewBinding(ThumbsFgm target, View source) {
    this.target = target;

    target.rvThumbs = Utils.findRequiredViewAsType(source, R.id.rvThumbs, "field 'rvThumbs'", RecyclerView.class);
    target.swipe1 = Utils.findRequiredViewAsType(source, R.id.swipe1, "field 'swipe1'", SwipeRefreshLayout.class);
    target.emptyListImage = Utils.findRequiredViewAsType(source, R.id.emptyListImage, "field 'emptyListImage'", SVGImageView.class);
  }

  @Override
  public void unbind() {
    ThumbsFgm target = this.target;
    // A null target means the bindings were already cleared, which makes unbind() usable only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvThumbs = null;
    target.swipe1 = null;
    target.emptyListImage = null;
  }
}
