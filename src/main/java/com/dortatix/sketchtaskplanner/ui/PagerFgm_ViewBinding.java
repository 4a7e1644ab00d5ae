/*
 * Looks up the pager and tab layout by id in the given root view and assigns them to PagerFgm's
 * fields, checking each against its expected type. unbind() nulls both fields.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortatix.sketchtaskplanner.R;
import com.google.android.material.tabs.TabLayout;

public class PagerFgm_ViewBinding implements Unbinder {
  private PagerFgm target;

  public PagerFgm_ViewBinding(PagerFgm target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", ViewPager2.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    PagerFgm target = this.target;
    // target doubles as the bound flag, so a second unbind() throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
  }
}
