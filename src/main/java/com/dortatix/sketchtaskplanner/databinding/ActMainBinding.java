/*
 * Binds the act_main layout's image buttons, panels, floating action button, fragment container
 * and title text to final fields, so the activity can read them directly. Either inflate overload
 * leads into bind. bind resolves each id under the given root in a fixed order and either returns
 * a fully populated binding or throws, naming the first id it could not find, so no field is ever
 * left null. The root must be a RelativeLayout, and it is stored twice, as rootView and as
 * mainLayout.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageButton btnFilter;

  @NonNull
  public final AppCompatImageButton btnMenu;

  @NonNull
  public final AppCompatImageButton btnNew;

  @NonNull
  public final AppCompatImageButton btnNewSketch;

  @NonNull
  public final AppCompatImageButton btnNewText;

  @NonNull
  public final AppCompatImageButton btnStats;

  @NonNull
  public final AppCompatImageButton btnToday;

  @NonNull
  public final RelativeLayout buttonPanel1;

  @NonNull
  public final FrameLayout dropPanelOuterLayout;

  @NonNull
  public final FloatingActionButton fabNew;

  @NonNull
  public final FragmentContainerView fragment1Holder;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final TextView tvSketchTitle;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; the constructor
   * itself checks nothing.
   */
  private ActMainBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageButton btnFilter, @NonNull AppCompatImageButton btnMenu,
      @NonNull AppCompatImageButton btnNew, @NonNull AppCompatImageButton btnNewSketch,
      @NonNull AppCompatImageButton btnNewText, @NonNull AppCompatImageButton btnStats,
      @NonNull AppCompatImageButton btnToday, @NonNull RelativeLayout buttonPanel1,
      @NonNull FrameLayout dropPanelOuterLayout, @NonNull FloatingActionButton fabNew,
      @NonNull FragmentContainerView fragment1Holder, @NonNull RelativeLayout mainLayout,
      @NonNull TextView tvSketchTitle) {
    this.rootView = rootView;
    this.btnFilter = btnFilter;
    this.btnMenu = btnMenu;
    this.btnNew = btnNew;
    this.btnNewSketch = btnNewSketch;
    this.btnNewText = btnNewText;
    this.btnStats = btnStats;
    this.btnToday = btnToday;
    this.buttonPanel1 = buttonPanel1;
    this.dropPanelOuterLayout = dropPanelOuterLayout;
    this.fabNew = fabNew;
    this.fragment1Holder = fragment1Holder;
    this.mainLayout = mainLayout;
    this.tvSketchTitle = tvSketchTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false). With no parent, the root gets no parent-derived
    // layout params and stays detached, and the caller places it, for example with
    // setContentView(getRoot()).
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is always false here, even when attachToParent is true. Inflating with true would
    // return the parent rather than the layout root, and bind would then search the wrong view.
    // The explicit addView does the attaching instead.
    View root = inflater.inflate(R.layout.act_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMainBinding bind(@NonNull View rootView) {
    // id holds the most recent id looked up, so after a break it names the view that was missing.
    // For example, if btnNew is absent, the checks stop at the third lookup and the message
    // reports btnNew's resource name.
    int id;
    // The labelled block lets any failed lookup jump to the shared error path below with one
    // break, instead of repeating the throw after each check.
    missingId: {
      id = R.id.btnFilter;
      AppCompatImageButton btnFilter = rootView.findViewById(id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      AppCompatImageButton btnMenu = rootView.findViewById(id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnNew;
      AppCompatImageButton btnNew = rootView.findViewById(id);
      if (btnNew == null) {
        break missingId;
      }

      id = R.id.btnNewSketch;
      AppCompatImageButton btnNewSketch = rootView.findViewById(id);
      if (btnNewSketch == null) {
        break missingId;
      }

      id = R.id.btnNewText;
      AppCompatImageButton btnNewText = rootView.findViewById(id);
      if (btnNewText == null) {
        break missingId;
      }

      id = R.id.btnStats;
      AppCompatImageButton btnStats = rootView.findViewById(id);
      if (btnStats == null) {
        break missingId;
      }

      id = R.id.btnToday;
      AppCompatImageButton btnToday = rootView.findViewById(id);
      if (btnToday == null) {
        break missingId;
      }

      id = R.id.buttonPanel1;
      RelativeLayout buttonPanel1 = rootView.findViewById(id);
      if (buttonPanel1 == null) {
        break missingId;
      }

      id = R.id.dropPanelOuterLayout;
      FrameLayout dropPanelOuterLayout = rootView.findViewById(id);
      if (dropPanelOuterLayout == null) {
        break missingId;
      }

      id = R.id.fabNew;
      FloatingActionButton fabNew = rootView.findViewById(id);
      if (fabNew == null) {
        break missingId;
      }

      id = R.id.fragment1_holder;
      FragmentContainerView fragment1Holder = rootView.findViewById(id);
      if (fragment1Holder == null) {
        break missingId;
      }

      // mainLayout needs no lookup because it is the root view itself. A root that is not a
      // RelativeLayout throws ClassCastException here, before the tvSketchTitle lookup runs.
      RelativeLayout mainLayout = (RelativeLayout) rootView;

      id = R.id.tvSketchTitle;
      TextView tvSketchTitle = rootView.findViewById(id);
      if (tvSketchTitle == null) {
        break missingId;
      }

      return new ActMainBinding((RelativeLayout) rootView, btnFilter, btnMenu, btnNew, btnNewSketch,
          btnNewText, btnStats, btnToday, buttonPanel1, dropPanelOuterLayout, fabNew,
          fragment1Holder, mainLayout, tvSketchTitle);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
