/*
 * Inflates or wraps the menu_item_with_image layout and holds its FrameLayout root plus two
 * children, the ImageView menuImg and the TextView menuText. Both inflate overloads delegate to
 * bind, which looks up menuImg then menuText and throws a NullPointerException naming whichever is
 * missing first; the private constructor runs only when both are found.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;

public final class MenuItemWithImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView menuImg;

  @NonNull
  public final TextView menuText;

  private MenuItemWithImageBinding(@NonNull FrameLayout rootView, @NonNull ImageView menuImg,
      @NonNull TextView menuText) {
    this.rootView = rootView;
    this.menuImg = menuImg;
    this.menuText = menuText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuItemWithImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached and without a parent, so the root's own layout params attributes are not applied
    // until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuItemWithImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent serves only for layout params here; addView below does the attaching and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.menu_item_with_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuItemWithImageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.menuImg;
      ImageView menuImg = rootView.findViewById(id);
      if (menuImg == null) {
        break missingId;
      }

      id = R.id.menuText;
      // If both children are absent, only menuImg is reported, because the first null check breaks
      // out before this lookup runs.
      TextView menuText = rootView.findViewById(id);
      if (menuText == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after both children were
      // found.
      return new MenuItemWithImageBinding((FrameLayout) rootView, menuImg, menuText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
