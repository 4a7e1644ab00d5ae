/*
 * Wires a ViewHolder2 to its thumbnail row layout. The constructor finds each required view by id,
 * casts it into the holder's matching field, and attaches click and long-click listeners that
 * forward to the holder's handler methods. The five views that get listeners are also kept in this
 * object's own fields, because unbind still needs them after it has nulled the holder fields, so
 * that it can detach those listeners. unbind works once per binding: it drops target first, so a
 * second call throws.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dortatix.sketchtaskplanner.R;

public class ThumbsAdapter$ViewHolder2_ViewBinding implements Unbinder {
  private ThumbsAdapter.ViewHolder2 target;

  /**
   * These views stay referenced until unbind detaches their listeners and clears them.
   */
  private View cvThumbView;

  private View ivMenuView;

  private View ivLinkedView;

  private View ivCommandView;

  private View ivHighlightView;

  public ThumbsAdapter$ViewHolder2_ViewBinding(final ThumbsAdapter.ViewHolder2 target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws when source has no view with this id; the description names the
    // field and both methods, so that failure points at the binding that needed the view.
    view = Utils.findRequiredView(source, R.id.cvThumb, "field 'cvThumb', method 'clickThumb', and method 'longClickThumb'");
    target.cvThumb = Utils.castView(view, R.id.cvThumb, "field 'cvThumb'", CardView.class);
    cvThumbView = view;
    // The debouncing listener passes a click on to doClick, but clicks that arrive right after one
    // another are collapsed so the handler runs once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickThumb();
      }
    });
    // longClickThumb's result is returned as is, so that method decides whether the long press is
    // consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.longClickThumb();
      }
    });
    target.tvThumb = Utils.findRequiredViewAsType(source, R.id.tvThumb, "field 'tvThumb'", TextView.class);
    target.tvDebug1 = Utils.findRequiredViewAsType(source, R.id.tvDebug1, "field 'tvDebug1'", TextView.class);
    target.ivThumb = Utils.findRequiredViewAsType(source, R.id.ivThumb, "field 'ivThumb'", AppCompatImageView.class);
    view = Utils.findRequiredView(source, R.id.ivMenu, "field 'ivMenu' and method 'menuClick'");
    target.ivMenu = Utils.castView(view, R.id.ivMenu, "field 'ivMenu'", ImageButton.class);
    ivMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.menuClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivLinked, "field 'ivLinked' and method 'linkedClick'");
    target.ivLinked = Utils.castView(view, R.id.ivLinked, "field 'ivLinked'", ImageButton.class);
    ivLinkedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.linkedClick();
      }
    });
    target.ivDragSequence = Utils.findRequiredView(source, R.id.ivDragSequence, "field 'ivDragSequence'");
    target.ivDragDue = Utils.findRequiredViewAsType(source, R.id.ivDragDue, "field 'ivDragDue'", ImageButton.class);
    view = Utils.findRequiredView(source, R.id.ivCommand, "field 'ivCommand', method 'commandClick', and method 'commandLongClick'");
    target.ivCommand = Utils.castView(view, R.id.ivCommand, "field 'ivCommand'", ImageButton.class);
    ivCommandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.commandClick();
      }
    });
    // commandLongClick returns nothing, so this listener reports the long press as consumed
    // itself, and no plain click follows it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        target.commandLongClick();
        return true;
      }
    });
    target.taskText = Utils.findRequiredViewAsType(source, R.id.taskText, "field 'taskText'", TextView.class);
    target.chThumb = Utils.findRequiredView(source, R.id.chThumb, "field 'chThumb'");
    view = Utils.findRequiredView(source, R.id.ivHighlight, "field 'ivHighlight' and method 'clickHighlight'");
    // ivHighlight is declared as a plain View, so it needs no cast.
    target.ivHighlight = view;
    ivHighlightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickHighlight();
      }
    });
  }

  @Override
  public void unbind() {
    // Reading target and then clearing it before anything else makes a repeated unbind throw
    // instead of working on fields that are already null.
    ThumbsAdapter.ViewHolder2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cvThumb = null;
    target.tvThumb = null;
    target.tvDebug1 = null;
    target.ivThumb = null;
    target.ivMenu = null;
    target.ivLinked = null;
    target.ivDragSequence = null;
    target.ivDragDue = null;
    target.ivCommand = null;
    target.taskText = null;
    target.chThumb = null;
    target.ivHighlight = null;

    // Listeners are removed through the kept references, since the holder fields were nulled just
    // above; this stops the views from calling back into the holder after unbind.
    cvThumbView.setOnClickListener(null);
    cvThumbView.setOnLongClickListener(null);
    cvThumbView = null;
    ivMenuView.setOnClickListener(null);
    ivMenuView = null;
    ivLinkedView.setOnClickListener(null);
    ivLinkedView = null;
    ivCommandView.setOnClickListener(null);
    ivCommandView.setOnLongClickListener(null);
    ivCommandView = null;
    ivHighlightView.setOnClickListener(null);
    ivHighlightView = null;
  }
}
