/*
 * Inflates or wraps the gear_panel layout and holds direct references to its fourteen
 * AppCompatButton children and its GridLayout root, so callers reach those views without repeated
 * lookups. Both inflate overloads end in bind, which is the only path that builds an instance
 * because the constructor is private. bind looks each button up by id in a fixed order, stops at
 * the first one it cannot find and throws a NullPointerException naming it; otherwise it casts the
 * root to GridLayout. The fields are final, so one instance stays tied to the view tree it was
 * bound to.
 */
package com.dortatix.sketchtaskplanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.dortatix.sketchtaskplanner.R;

public final class GearPanelBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; bind stores the same object in gearboxPanel as well.
   */
  @NonNull
  private final GridLayout rootView;

  /**
   * Each button field is filled only after its lookup in bind returned non-null, which makes the
   * NonNull annotation hold for every instance.
   */
  @NonNull
  public final AppCompatButton dropTgtCalendar;

  @NonNull
  public final AppCompatButton dropTgtDismiss;

  @NonNull
  public final AppCompatButton dropTgtHighlight;

  @NonNull
  public final AppCompatButton dropTgtNewLinked;

  @NonNull
  public final AppCompatButton dropTgtRelatedList;

  @NonNull
  public final AppCompatButton dropTgtSendOut;

  @NonNull
  public final AppCompatButton dropTgtSetGroupRect;

  @NonNull
  public final AppCompatButton dropTgtSwitchType;

  @NonNull
  public final AppCompatButton dropTgtToDone;

  @NonNull
  public final AppCompatButton dropTgtToDone2;

  @NonNull
  public final AppCompatButton dropTgtToNext;

  @NonNull
  public final AppCompatButton dropTgtToNext2;

  @NonNull
  public final AppCompatButton dropTgtToWork;

  @NonNull
  public final AppCompatButton dropTgtToWork2;

  /**
   * Not a separate child: bind assigns the cast root view here, so gearboxPanel and getRoot()
   * return the same object.
   */
  @NonNull
  public final GridLayout gearboxPanel;

  private GearPanelBinding(@NonNull GridLayout rootView,
      @NonNull AppCompatButton dropTgtCalendar, @NonNull AppCompatButton dropTgtDismiss,
      @NonNull AppCompatButton dropTgtHighlight, @NonNull AppCompatButton dropTgtNewLinked,
      @NonNull AppCompatButton dropTgtRelatedList, @NonNull AppCompatButton dropTgtSendOut,
      @NonNull AppCompatButton dropTgtSetGroupRect, @NonNull AppCompatButton dropTgtSwitchType,
      @NonNull AppCompatButton dropTgtToDone, @NonNull AppCompatButton dropTgtToDone2,
      @NonNull AppCompatButton dropTgtToNext, @NonNull AppCompatButton dropTgtToNext2,
      @NonNull AppCompatButton dropTgtToWork, @NonNull AppCompatButton dropTgtToWork2,
      @NonNull GridLayout gearboxPanel) {
    // Only stores its arguments with no null checks; bind calls this only after every lookup
    // succeeded.
    this.rootView = rootView;
    this.dropTgtCalendar = dropTgtCalendar;
    this.dropTgtDismiss = dropTgtDismiss;
    this.dropTgtHighlight = dropTgtHighlight;
    this.dropTgtNewLinked = dropTgtNewLinked;
    this.dropTgtRelatedList = dropTgtRelatedList;
    this.dropTgtSendOut = dropTgtSendOut;
    this.dropTgtSetGroupRect = dropTgtSetGroupRect;
    this.dropTgtSwitchType = dropTgtSwitchType;
    this.dropTgtToDone = dropTgtToDone;
    this.dropTgtToDone2 = dropTgtToDone2;
    this.dropTgtToNext = dropTgtToNext;
    this.dropTgtToNext2 = dropTgtToNext2;
    this.dropTgtToWork = dropTgtToWork;
    this.dropTgtToWork2 = dropTgtToWork2;
    this.gearboxPanel = gearboxPanel;
  }

  /**
   * The covariant return narrows ViewBinding.getRoot to GridLayout, so callers can use GridLayout
   * methods without a cast.
   */
  @Override
  @NonNull
  public GridLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GearPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the root's own layout_width and layout_height
    // attributes are not turned into layout params and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GearPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so the parent only supplies layout params; attaching is
    // done by the explicit addView below, which throws a NullPointerException if attachToParent is
    // true and parent is null.
    View root = inflater.inflate(R.layout.gear_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind checks every required child, so a layout missing one fails when it is inflated rather
    // than when a field is first used.
    return bind(root);
  }

  @NonNull
  public static GearPanelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup so that after a break it still holds the id that
    // failed; the label and the later String may share a name because Java keeps labels in a
    // separate namespace.
    missingId: {
      id = R.id.dropTgtCalendar;
      // findViewById searches rootView and its descendants and returns the declared type, so a
      // view with this id but another class raises ClassCastException here instead of yielding
      // null.
      AppCompatButton dropTgtCalendar = rootView.findViewById(id);
      if (dropTgtCalendar == null) {
        break missingId;
      }

      id = R.id.dropTgtDismiss;
      AppCompatButton dropTgtDismiss = rootView.findViewById(id);
      if (dropTgtDismiss == null) {
        break missingId;
      }

      id = R.id.dropTgtHighlight;
      AppCompatButton dropTgtHighlight = rootView.findViewById(id);
      if (dropTgtHighlight == null) {
        break missingId;
      }

      id = R.id.dropTgtNewLinked;
      AppCompatButton dropTgtNewLinked = rootView.findViewById(id);
      if (dropTgtNewLinked == null) {
        break missingId;
      }

      id = R.id.dropTgtRelatedList;
      AppCompatButton dropTgtRelatedList = rootView.findViewById(id);
      if (dropTgtRelatedList == null) {
        break missingId;
      }

      id = R.id.dropTgtSendOut;
      AppCompatButton dropTgtSendOut = rootView.findViewById(id);
      if (dropTgtSendOut == null) {
        break missingId;
      }

      id = R.id.dropTgtSetGroupRect;
      AppCompatButton dropTgtSetGroupRect = rootView.findViewById(id);
      if (dropTgtSetGroupRect == null) {
        break missingId;
      }

      id = R.id.dropTgtSwitchType;
      AppCompatButton dropTgtSwitchType = rootView.findViewById(id);
      if (dropTgtSwitchType == null) {
        break missingId;
      }

      id = R.id.dropTgtToDone;
      AppCompatButton dropTgtToDone = rootView.findViewById(id);
      if (dropTgtToDone == null) {
        break missingId;
      }

      id = R.id.dropTgtToDone2;
      AppCompatButton dropTgtToDone2 = rootView.findViewById(id);
      if (dropTgtToDone2 == null) {
        break missingId;
      }

      id = R.id.dropTgtToNext;
      AppCompatButton dropTgtToNext = rootView.findViewById(id);
      if (dropTgtToNext == null) {
        break missingId;
      }

      id = R.id.dropTgtToNext2;
      AppCompatButton dropTgtToNext2 = rootView.findViewById(id);
      if (dropTgtToNext2 == null) {
        break missingId;
      }

      id = R.id.dropTgtToWork;
      AppCompatButton dropTgtToWork = rootView.findViewById(id);
      if (dropTgtToWork == null) {
        break missingId;
      }

      id = R.id.dropTgtToWork2;
      AppCompatButton dropTgtToWork2 = rootView.findViewById(id);
      if (dropTgtToWork2 == null) {
        break missingId;
      }

      // A cast, not a lookup: if the root is not a GridLayout this throws ClassCastException, and
      // only after all fourteen button checks have passed.
      GridLayout gearboxPanel = (GridLayout) rootView;

      return new GearPanelBinding((GridLayout) rootView, dropTgtCalendar, dropTgtDismiss,
          dropTgtHighlight, dropTgtNewLinked, dropTgtRelatedList, dropTgtSendOut,
          dropTgtSetGroupRect, dropTgtSwitchType, dropTgtToDone, dropTgtToDone2, dropTgtToNext,
          dropTgtToNext2, dropTgtToWork, dropTgtToWork2, gearboxPanel);
    }
    // Reached only through a break. Example: if the first nine buttons resolve but dropTgtToDone2
    // does not, id holds R.id.dropTgtToDone2, the five lookups after it never run, and the message
    // ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
