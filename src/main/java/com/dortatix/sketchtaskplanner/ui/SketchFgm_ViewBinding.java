/*
 * Looks up the views of a sketch screen layout and stores them into the fields of a SketchFgm,
 * then wires the optional confirm and back buttons to the fragment's confirmSketch. The
 * constructor does every lookup at once against the given source view, and unbind() undoes this by
 * clearing each field and detaching the click listeners. The binding keeps its own references to
 * the two buttons so that unbind() can remove their listeners. Calling unbind() a second time
 * throws.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchtaskplanner.R;

public class SketchFgm_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind(). A null value is how a second unbind() call is
   * detected.
   */
  private SketchFgm target;

  /**
   * Holds the confirm button only when it was found, so unbind() knows whether there is a listener
   * to remove.
   */
  private View viewBtnSketchConfirm;

  private View viewBtnSketchBack;

  public SketchFgm_ViewBinding(final SketchFgm target, View source) {
    this.target = target;

    View view;
    // A required lookup throws an IllegalStateException naming the field when the id is absent
    // from the layout or the view has another type, so a layout change fails at bind time rather
    // than at first use.
    target.sketch1 = Utils.findRequiredViewAsType(source, R.id.sketch1, "field 'sketch1'", VectorDrawableView.class);
    target.sketchPanel = Utils.findRequiredView(source, R.id.sketchPanel, "field 'sketchPanel'");
    target.sketchText = Utils.findRequiredViewAsType(source, R.id.sketchText, "field 'sketchText'", AppCompatEditText.class);
    // Unlike the required lookups, plain findViewById leaves btnSketchDrag null when the layout
    // has no such view, so code using it must check for null.
    target.btnSketchDrag = source.findViewById(R.id.btnSketchDrag);
    target.gearboxPanel = Utils.findRequiredView(source, R.id.gearboxPanel, "field 'gearboxPanel'");
    target.sketchLayout = Utils.findRequiredViewAsType(source, R.id.sketchLayout, "field 'sketchLayout'", RelativeLayout.class);
    // This is an optional lookup: tvSketchTitle stays null on layouts without this id.
    target.tvSketchTitle = Utils.findOptionalViewAsType(source, R.id.tvSketchTitle, "field 'tvSketchTitle'", TextView.class);
    target.dropTgtToNext = Utils.findRequiredView(source, R.id.dropTgtToNext, "field 'dropTgtToNext'");
    target.dropTgtToWork = Utils.findRequiredView(source, R.id.dropTgtToWork, "field 'dropTgtToWork'");
    target.dropTgtToDone = Utils.findRequiredView(source, R.id.dropTgtToDone, "field 'dropTgtToDone'");
    target.dropTgtRelatedList = Utils.findRequiredView(source, R.id.dropTgtRelatedList, "field 'dropTgtRelatedList'");
    target.dropTgtSetGroupRect = Utils.findRequiredViewAsType(source, R.id.dropTgtSetGroupRect, "field 'dropTgtSetGroupRect'", Button.class);
    target.dropTgtNewLinked = Utils.findRequiredViewAsType(source, R.id.dropTgtNewLinked, "field 'dropTgtNewLinked'", AppCompatButton.class);
    target.dropTgtSwitchType = Utils.findRequiredViewAsType(source, R.id.dropTgtSwitchType, "field 'dropTgtSwitchType'", AppCompatButton.class);
    // Each button is bound only if it is present. When it is absent, no field is stored and
    // unbind() skips it.
    view = source.findViewById(R.id.btnSketchConfirm);
    if (view != null) {
      viewBtnSketchConfirm = view;
      // DebouncingOnClickListener drops clicks that arrive before the previous one has been
      // processed, so a quick double tap calls confirmSketch once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.confirmSketch();
        }
      });
    }
    view = source.findViewById(R.id.btnSketchBack);
    if (view != null) {
      viewBtnSketchBack = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.confirmSketch();
        }
      });
    }
  }

  @Override
  public void unbind() {
    SketchFgm target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sketch1 = null;
    target.sketchPanel = null;
    target.sketchText = null;
    target.btnSketchDrag = null;
    target.gearboxPanel = null;
    target.sketchLayout = null;
    target.tvSketchTitle = null;
    target.dropTgtToNext = null;
    target.dropTgtToWork = null;
    target.dropTgtToDone = null;
    target.dropTgtRelatedList = null;
    target.dropTgtSetGroupRect = null;
    target.dropTgtNewLinked = null;
    target.dropTgtSwitchType = null;

    // Removing the listeners stops the buttons from holding the fragment through the anonymous
    // listener, which captures target.
    if (viewBtnSketchConfirm != null) {
      viewBtnSketchConfirm.setOnClickListener(null);
      viewBtnSketchConfirm = null;
    }
    if (viewBtnSketchBack != null) {
      viewBtnSketchBack.setOnClickListener(null);
      viewBtnSketchBack = null;
    }
  }
}
