/*
 * Inflates or wraps the li_thumb layout and keeps final references to twelve child views of its
 * ConstraintLayout root: a CardView, two image views, six AppCompatImageButtons and three
 * TextViews. inflate passes the new root to bind, which finds each child by id in declaration
 * order and either builds the instance through the private constructor or throws a
 * NullPointerException naming the first id not found. The root is cast to ConstraintLayout only
 * after every child is found.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;

public final class LiThumbBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * chThumb and ivThumb are declared as different types, ImageView and AppCompatImageView; bind
   * checks each against its own type through the generic result of findViewById.
   */
  @NonNull
  public final ImageView chThumb;

  @NonNull
  public final CardView cvThumb;

  @NonNull
  public final AppCompatImageButton ivCommand;

  @NonNull
  public final AppCompatImageButton ivDragDue;

  @NonNull
  public final AppCompatImageButton ivDragSequence;

  @NonNull
  public final AppCompatImageButton ivHighlight;

  @NonNull
  public final AppCompatImageButton ivLinked;

  @NonNull
  public final AppCompatImageButton ivMenu;

  @NonNull
  public final AppCompatImageView ivThumb;

  @NonNull
  public final TextView taskText;

  @NonNull
  public final TextView tvDebug1;

  @NonNull
  public final TextView tvThumb;

  /**
   * Arguments arrive in the order bind resolves them; adding a child means a new field, a
   * parameter here and a matching lookup in bind, with the argument order of its return statement
   * kept in step.
   */
  private LiThumbBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView chThumb,
      @NonNull CardView cvThumb, @NonNull AppCompatImageButton ivCommand,
      @NonNull AppCompatImageButton ivDragDue, @NonNull AppCompatImageButton ivDragSequence,
      @NonNull AppCompatImageButton ivHighlight, @NonNull AppCompatImageButton ivLinked,
      @NonNull AppCompatImageButton ivMenu, @NonNull AppCompatImageView ivThumb,
      @NonNull TextView taskText, @NonNull TextView tvDebug1, @NonNull TextView tvThumb) {
    this.rootView = rootView;
    this.chThumb = chThumb;
    this.cvThumb = cvThumb;
    this.ivCommand = ivCommand;
    this.ivDragDue = ivDragDue;
    this.ivDragSequence = ivDragSequence;
    this.ivHighlight = ivHighlight;
    this.ivLinked = ivLinked;
    this.ivMenu = ivMenu;
    this.ivThumb = ivThumb;
    this.taskText = taskText;
    this.tvDebug1 = tvDebug1;
    this.tvThumb = tvThumb;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LiThumbBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_width and layout_height attributes do not become layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LiThumbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the ConstraintLayout's size attributes apply even while detached;
    // attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.li_thumb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LiThumbBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id first and breaks on null, so the block exits at the first missing
    // child; later lookups are skipped and only one missing id is reported even if several are
    // absent.
    missingId: {
      id = R.id.chThumb;
      ImageView chThumb = rootView.findViewById(id);
      if (chThumb == null) {
        break missingId;
      }

      id = R.id.cvThumb;
      // If the view under this id is not a CardView, the implicit cast from findViewById throws
      // ClassCastException instead of breaking out.
      CardView cvThumb = rootView.findViewById(id);
      if (cvThumb == null) {
        break missingId;
      }

      id = R.id.ivCommand;
      AppCompatImageButton ivCommand = rootView.findViewById(id);
      if (ivCommand == null) {
        break missingId;
      }

      id = R.id.ivDragDue;
      AppCompatImageButton ivDragDue = rootView.findViewById(id);
      if (ivDragDue == null) {
        break missingId;
      }

      id = R.id.ivDragSequence;
      AppCompatImageButton ivDragSequence = rootView.findViewById(id);
      if (ivDragSequence == null) {
        break missingId;
      }

      id = R.id.ivHighlight;
      AppCompatImageButton ivHighlight = rootView.findViewById(id);
      if (ivHighlight == null) {
        break missingId;
      }

      id = R.id.ivLinked;
      AppCompatImageButton ivLinked = rootView.findViewById(id);
      if (ivLinked == null) {
        break missingId;
      }

      id = R.id.ivMenu;
      AppCompatImageButton ivMenu = rootView.findViewById(id);
      if (ivMenu == null) {
        break missingId;
      }

      id = R.id.ivThumb;
      AppCompatImageView ivThumb = rootView.findViewById(id);
      if (ivThumb == null) {
        break missingId;
      }

      id = R.id.taskText;
      TextView taskText = rootView.findViewById(id);
      if (taskText == null) {
        break missingId;
      }

      // Example: if all lookups up to taskText succeed and tvDebug1 is absent, the break leaves id
      // as R.id.tvDebug1 and tvThumb is never looked up.
      id = R.id.tvDebug1;
      TextView tvDebug1 = rootView.findViewById(id);
      if (tvDebug1 == null) {
        break missingId;
      }

      id = R.id.tvThumb;
      TextView tvThumb = rootView.findViewById(id);
      if (tvThumb == null) {
        break missingId;
      }

      // A wrong root type is reported only for a layout whose twelve children were all found,
      // because this cast runs last.
      return new LiThumbBinding((ConstraintLayout) rootView, chThumb, cvThumb, ivCommand,
          ivDragDue, ivDragSequence, ivHighlight, ivLinked, ivMenu, ivThumb, taskText, tvDebug1,
          tvThumb);
    }
    // getResourceName turns the integer id into its full resource name so the message identifies
    // the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
