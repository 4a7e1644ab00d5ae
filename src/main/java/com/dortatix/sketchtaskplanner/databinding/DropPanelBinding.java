/*
 * Binds the drop_panel layout: a RelativeLayout root holding a categories LinearLayout, a top
 * strip typed as a plain View, and FrameLayout targets named dropCat and dropDue. inflate creates
 * the hierarchy and delegates to bind. bind finds each child by id in declaration order and either
 * returns a binding with every field set or throws, naming the first absent id. The root appears
 * twice, as rootView and as dropPanel.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;

public final class DropPanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout categoriesPanel;

  @NonNull
  public final FrameLayout dropCat1;

  @NonNull
  public final FrameLayout dropCat2;

  @NonNull
  public final FrameLayout dropDue1;

  @NonNull
  public final FrameLayout dropDue2;

  @NonNull
  public final FrameLayout dropDue3;

  @NonNull
  public final FrameLayout dropDue5;

  @NonNull
  public final FrameLayout dropDue6;

  @NonNull
  public final FrameLayout dropDue7;

  @NonNull
  public final RelativeLayout dropPanel;

  @NonNull
  public final View dropPanelTop;

  /**
   * Receives views that bind has already verified; rootView and dropPanel are passed the same
   * object.
   */
  private DropPanelBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout categoriesPanel, @NonNull FrameLayout dropCat1,
      @NonNull FrameLayout dropCat2, @NonNull FrameLayout dropDue1, @NonNull FrameLayout dropDue2,
      @NonNull FrameLayout dropDue3, @NonNull FrameLayout dropDue5, @NonNull FrameLayout dropDue6,
      @NonNull FrameLayout dropDue7, @NonNull RelativeLayout dropPanel,
      @NonNull View dropPanelTop) {
    this.rootView = rootView;
    this.categoriesPanel = categoriesPanel;
    this.dropCat1 = dropCat1;
    this.dropCat2 = dropCat2;
    this.dropDue1 = dropDue1;
    this.dropDue2 = dropDue2;
    this.dropDue3 = dropDue3;
    this.dropDue5 = dropDue5;
    this.dropDue6 = dropDue6;
    this.dropDue7 = dropDue7;
    this.dropPanel = dropPanel;
    this.dropPanelTop = dropPanelTop;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DropPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view as the layout root, which bind requires;
    // parent only supplies layout params here. Attaching happens on the next line, so a null
    // parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.drop_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropPanelBinding bind(@NonNull View rootView) {
    // Tracks the id being resolved so the error path can report it. Because the lookups run top to
    // bottom, a layout lacking both dropCat2 and dropDue1 reports dropCat2.
    int id;
    missingId: {
      id = R.id.categoriesPanel;
      LinearLayout categoriesPanel = rootView.findViewById(id);
      if (categoriesPanel == null) {
        break missingId;
      }

      id = R.id.dropCat1;
      FrameLayout dropCat1 = rootView.findViewById(id);
      if (dropCat1 == null) {
        break missingId;
      }

      id = R.id.dropCat2;
      FrameLayout dropCat2 = rootView.findViewById(id);
      if (dropCat2 == null) {
        break missingId;
      }

      id = R.id.dropDue1;
      FrameLayout dropDue1 = rootView.findViewById(id);
      if (dropDue1 == null) {
        break missingId;
      }

      id = R.id.dropDue2;
      FrameLayout dropDue2 = rootView.findViewById(id);
      if (dropDue2 == null) {
        break missingId;
      }

      id = R.id.dropDue3;
      FrameLayout dropDue3 = rootView.findViewById(id);
      if (dropDue3 == null) {
        break missingId;
      }

      id = R.id.dropDue5;
      FrameLayout dropDue5 = rootView.findViewById(id);
      if (dropDue5 == null) {
        break missingId;
      }

      id = R.id.dropDue6;
      FrameLayout dropDue6 = rootView.findViewById(id);
      if (dropDue6 == null) {
        break missingId;
      }

      id = R.id.dropDue7;
      FrameLayout dropDue7 = rootView.findViewById(id);
      if (dropDue7 == null) {
        break missingId;
      }

      // The panel is the root itself, so there is no findViewById and no null check. The cast
      // throws ClassCastException for a non-RelativeLayout root, before dropPanelTop is looked up.
      RelativeLayout dropPanel = (RelativeLayout) rootView;

      id = R.id.dropPanelTop;
      // Typed as View, so any widget type carrying this id satisfies the lookup.
      View dropPanelTop = rootView.findViewById(id);
      if (dropPanelTop == null) {
        break missingId;
      }

      return new DropPanelBinding((RelativeLayout) rootView, categoriesPanel, dropCat1, dropCat2,
          dropDue1, dropDue2, dropDue3, dropDue5, dropDue6, dropDue7, dropPanel, dropPanelTop);
    }
    // Only a break reaches here; the thrown NullPointerException carries the full resource name of
    // the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
