/*
 * Inflates or wraps the act_sketch layout, whose root is a FrameLayout, and exposes its
 * FragmentContainerView as a field. The inflate overloads create the view hierarchy and pass it to
 * bind. bind finds the container by id and throws a NullPointerException naming fragment2_holder
 * if it is absent.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;

public final class ActSketchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView fragment2Holder;

  private ActSketchBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView fragment2Holder) {
    this.rootView = rootView;
    this.fragment2Holder = fragment2Holder;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActSketchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActSketchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.act_sketch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActSketchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fragment2_holder;
      FragmentContainerView fragment2Holder = rootView.findViewById(id);
      if (fragment2Holder == null) {
        break missingId;
      }

      // The root is cast without a check, so binding a view whose root is not a FrameLayout fails
      // with ClassCastException rather than with the missing-view message.
      return new ActSketchBinding((FrameLayout) rootView, fragment2Holder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
