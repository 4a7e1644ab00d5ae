/*
 * Binds the fgm_sketch_tablet_dialog layout with the same view ids, field names and types as the
 * fgm_sketch binding. The two classes are unrelated apart from ViewBinding, so one cannot be
 * passed where the other is expected. bind looks up editPanel1, sketch1, sketchPanel, sketchText
 * and sketchToolbar in that order and throws a NullPointerException naming the first absent id.
 * The root RelativeLayout is kept as both rootView and sketchLayout.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchinglibrary.ui.EditPanel;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchtaskplanner.R;

public final class FgmSketchTabletDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditPanel editPanel1;

  @NonNull
  public final VectorDrawableView sketch1;

  @NonNull
  public final RelativeLayout sketchLayout;

  @NonNull
  public final RelativeLayout sketchPanel;

  @NonNull
  public final AppCompatEditText sketchText;

  @NonNull
  public final ToolbarLayout sketchToolbar;

  private FgmSketchTabletDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull EditPanel editPanel1, @NonNull VectorDrawableView sketch1,
      @NonNull RelativeLayout sketchLayout, @NonNull RelativeLayout sketchPanel,
      @NonNull AppCompatEditText sketchText, @NonNull ToolbarLayout sketchToolbar) {
    this.rootView = rootView;
    this.editPanel1 = editPanel1;
    this.sketch1 = sketch1;
    this.sketchLayout = sketchLayout;
    this.sketchPanel = sketchPanel;
    this.sketchText = sketchText;
    this.sketchToolbar = sketchToolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FgmSketchTabletDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and is not attached; the
    // caller must add getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FgmSketchTabletDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach stays false so the returned View is the layout root that bind needs. Attaching
    // happens on the next line, where a null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.fgm_sketch_tablet_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FgmSketchTabletDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.editPanel1;
      EditPanel editPanel1 = rootView.findViewById(id);
      if (editPanel1 == null) {
        break missingId;
      }

      id = R.id.sketch1;
      VectorDrawableView sketch1 = rootView.findViewById(id);
      if (sketch1 == null) {
        break missingId;
      }

      // The root doubles as sketchLayout without a lookup; the cast throws ClassCastException for
      // a non-RelativeLayout root.
      RelativeLayout sketchLayout = (RelativeLayout) rootView;

      id = R.id.sketchPanel;
      RelativeLayout sketchPanel = rootView.findViewById(id);
      if (sketchPanel == null) {
        break missingId;
      }

      id = R.id.sketchText;
      AppCompatEditText sketchText = rootView.findViewById(id);
      if (sketchText == null) {
        break missingId;
      }

      id = R.id.sketchToolbar;
      ToolbarLayout sketchToolbar = rootView.findViewById(id);
      if (sketchToolbar == null) {
        break missingId;
      }

      return new FgmSketchTabletDialogBinding((RelativeLayout) rootView, editPanel1, sketch1,
          sketchLayout, sketchPanel, sketchText, sketchToolbar);
    }
    // Only reached through a break. id still holds the failed lookup, and getResourceName gives
    // its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
