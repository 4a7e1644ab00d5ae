/*
 * Inflates or wraps the act_intro_animation layout and keeps a typed reference to its
 * AnimationView, so callers avoid repeated findViewById calls. Both inflate overloads end in bind,
 * which looks the view up under the given root and throws if it is absent. getRoot returns the
 * RelativeLayout root for setContentView or a parent container.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.intro.AnimationView;

public final class ActIntroAnimationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AnimationView animationView;

  private ActIntroAnimationBinding(@NonNull RelativeLayout rootView,
      @NonNull AnimationView animationView) {
    this.rootView = rootView;
    this.animationView = animationView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActIntroAnimationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActIntroAnimationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the inflater take layout params from the
    // parent without adding the view. The addView below does the attaching, and it throws a
    // NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.act_intro_animation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActIntroAnimationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.animationView;
      AnimationView animationView = rootView.findViewById(id);
      if (animationView == null) {
        break missingId;
      }

      return new ActIntroAnimationBinding((RelativeLayout) rootView, animationView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
