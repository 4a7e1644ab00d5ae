/*
 * Inflates or wraps the sketch_top_panel layout and holds its RelativeLayout root, three
 * AppCompatImageButtons and the TextView tvSketchTitle. inflate delegates to bind, which looks up
 * the buttons, then takes the root itself as buttonPanel2, then looks up the title, throwing a
 * NullPointerException naming the first missing id. buttonPanel2 and getRoot therefore return the
 * same object.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;

public final class SketchTopPanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageButton btnSketchBack;

  @NonNull
  public final AppCompatImageButton btnSketchConfirm;

  @NonNull
  public final AppCompatImageButton btnSketchDrag;

  /**
   * Not a separate child: bind stores the root view here as well.
   */
  @NonNull
  public final RelativeLayout buttonPanel2;

  @NonNull
  public final TextView tvSketchTitle;

  private SketchTopPanelBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageButton btnSketchBack, @NonNull AppCompatImageButton btnSketchConfirm,
      @NonNull AppCompatImageButton btnSketchDrag, @NonNull RelativeLayout buttonPanel2,
      @NonNull TextView tvSketchTitle) {
    this.rootView = rootView;
    this.btnSketchBack = btnSketchBack;
    this.btnSketchConfirm = btnSketchConfirm;
    this.btnSketchDrag = btnSketchDrag;
    this.buttonPanel2 = buttonPanel2;
    this.tvSketchTitle = tvSketchTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SketchTopPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is left detached and its size attributes are not turned into
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SketchTopPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; attachToParent true needs a non-null parent for the
    // addView call.
    View root = inflater.inflate(R.layout.sketch_top_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SketchTopPanelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnSketchBack;
      AppCompatImageButton btnSketchBack = rootView.findViewById(id);
      if (btnSketchBack == null) {
        break missingId;
      }

      id = R.id.btnSketchConfirm;
      AppCompatImageButton btnSketchConfirm = rootView.findViewById(id);
      if (btnSketchConfirm == null) {
        break missingId;
      }

      id = R.id.btnSketchDrag;
      AppCompatImageButton btnSketchDrag = rootView.findViewById(id);
      if (btnSketchDrag == null) {
        break missingId;
      }

      // This cast sits between lookups, so a root that is not a RelativeLayout throws
      // ClassCastException before tvSketchTitle is checked; with all three buttons present and a
      // wrong root type, a missing title is never reported.
      RelativeLayout buttonPanel2 = (RelativeLayout) rootView;

      // id is set again after the cast so that a failure of this lookup reports tvSketchTitle, not
      // btnSketchDrag.
      id = R.id.tvSketchTitle;
      TextView tvSketchTitle = rootView.findViewById(id);
      if (tvSketchTitle == null) {
        break missingId;
      }

      return new SketchTopPanelBinding((RelativeLayout) rootView, btnSketchBack, btnSketchConfirm,
          btnSketchDrag, buttonPanel2, tvSketchTitle);
    }
    // Example: with btnSketchBack and btnSketchConfirm found but btnSketchDrag absent, id is
    // R.id.btnSketchDrag and neither the root cast nor the title lookup runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
