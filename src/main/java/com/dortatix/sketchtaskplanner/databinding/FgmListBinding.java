/*
 * Wraps the fgm_list layout, exposing an SVGImageView, a RecyclerView and a SwipeRefreshLayout
 * under a RelativeLayout root. inflate builds the hierarchy and hands it to bind. bind resolves
 * the three ids in order and throws a NullPointerException with the first missing id's name, so a
 * returned binding never holds a null view.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;
import com.caverock.androidsvg.SVGImageView;

public final class FgmListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SVGImageView emptyListImage;

  @NonNull
  public final RecyclerView rvThumbs;

  @NonNull
  public final SwipeRefreshLayout swipe1;

  private FgmListBinding(@NonNull RelativeLayout rootView, @NonNull SVGImageView emptyListImage,
      @NonNull RecyclerView rvThumbs, @NonNull SwipeRefreshLayout swipe1) {
    this.rootView = rootView;
    this.emptyListImage = emptyListImage;
    this.rvThumbs = rvThumbs;
    this.swipe1 = swipe1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FgmListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FgmListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attach is forced to false so the returned view is the layout root that bind expects. The
    // addView below does the attaching, and it fails if attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.fgm_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FgmListBinding bind(@NonNull View rootView) {
    // After a break, id still holds the failed lookup's id. With emptyListImage and rvThumbs both
    // absent, the message names emptyListImage because it is checked first.
    int id;
    missingId: {
      id = R.id.emptyListImage;
      SVGImageView emptyListImage = rootView.findViewById(id);
      if (emptyListImage == null) {
        break missingId;
      }

      id = R.id.rvThumbs;
      RecyclerView rvThumbs = rootView.findViewById(id);
      if (rvThumbs == null) {
        break missingId;
      }

      id = R.id.swipe1;
      SwipeRefreshLayout swipe1 = rootView.findViewById(id);
      if (swipe1 == null) {
        break missingId;
      }

      return new FgmListBinding((RelativeLayout) rootView, emptyListImage, rvThumbs, swipe1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
