/*
 * Inflates or wraps the help layout, checks that its FrameLayout root contains a view with id
 * layoutHelpProtector, and keeps both in final fields; inflate delegates to bind, which is the
 * only caller of the private constructor.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;

public final class HelpBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as a plain View, so a view of any class under this id satisfies bind.
   */
  @NonNull
  public final View layoutHelpProtector;

  private HelpBinding(@NonNull FrameLayout rootView, @NonNull View layoutHelpProtector) {
    this.rootView = rootView;
    this.layoutHelpProtector = layoutHelpProtector;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HelpBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout params attributes are ignored until something adds the
    // view to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HelpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout params only; attaching happens in the addView call below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HelpBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.layoutHelpProtector;
      View layoutHelpProtector = rootView.findViewById(id);
      if (layoutHelpProtector == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout's root is not a FrameLayout.
      return new HelpBinding((FrameLayout) rootView, layoutHelpProtector);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
