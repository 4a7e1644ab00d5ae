/*
 * Binds the fgm_sketch layout: an EditPanel, a VectorDrawableView, an inner RelativeLayout, an
 * AppCompatEditText and a ToolbarLayout, all under a RelativeLayout root. Both inflate overloads
 * produce the hierarchy and hand it to bind. bind resolves the ids in a fixed order and either
 * returns a binding with every field set or throws a NullPointerException naming the first id it
 * could not find. The root is stored as both rootView and sketchLayout.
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

public final class FgmSketchBinding implements ViewBinding {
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

  private FgmSketchBinding(@NonNull RelativeLayout rootView, @NonNull EditPanel editPanel1,
      @NonNull VectorDrawableView sketch1, @NonNull RelativeLayout sketchLayout,
      @NonNull RelativeLayout sketchPanel, @NonNull AppCompatEditText sketchText,
      @NonNull ToolbarLayout sketchToolbar) {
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
  public static FgmSketchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FgmSketchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflater returns the layout root rather than the parent, which is
    // what bind must receive. The addView below attaches when asked and needs a non-null parent.
    View root = inflater.inflate(R.layout.fgm_sketch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FgmSketchBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so on a break it names the view that just failed. For
    // example, a missing sketchText gives a message with sketchText's resource name, after
    // editPanel1, sketch1 and sketchPanel were found.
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

      // sketchLayout is the root itself. A root of another type throws ClassCastException at this
      // cast, after editPanel1 and sketch1 were found but before the later lookups.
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

      return new FgmSketchBinding((RelativeLayout) rootView, editPanel1, sketch1, sketchLayout,
          sketchPanel, sketchText, sketchToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
