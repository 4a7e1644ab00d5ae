package com.dortatix.sketchtaskplanner.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;
import com.dortatix.sketchtaskplanner.data.Sketch;
import com.dortatix.sketchtaskplanner.data.ViewModel1;
import com.dortatix.sketchtaskplanner.utils.FormatText;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

/**
 * Edits one task as a drawing or as text. Dragging btnSketchDrag onto gearbox targets confirms
 * with a status, splits, groups or dismisses the task. The result goes to the host as filename
 * plus action code.
 */
public class SketchFgm extends AppCompatDialogFragment {

  public static final String PARAM_IMG = "PARAM_IMG";
  public static final String PARAM_STROKES = "PARAM_STROKES";
  public static final String PARAM_TEXT = "PARAM_TEXT";
  /**
   * used when sketching repeated visibleSketch from visibleSketch
   */
  public static final String PARAM_PARENT_IMG = "PARAM_PARENT_IMG";
  /**
   * set when sketch screen is restored to do not mess with sketch confirmation
   * just changes restored to correct value if _IMG parameter was not set in bundle
   */
  public static final String PARAM_NEW = "PARAM_NEW";
  public static final String PARAM_RETURN_ACTION = "PARAM_RETURN_ACTION";
  public static final String NEW_SKETCH = "NEW_SKETCH";
  private static final String PARAM_SKETCH_CONTENTS = "PARAM_SKETCH_CONTENTS";
  private static final String PARAM_TEXT_CONTENTS = "PARAM_TEXT_CONTENTS";
  private ViewModel1 mModel;
  private SketchActionCallback sketchActionCallback;
  private Sketch sketch;       //current sketch
  private SharedPreferences prefs;

  private Unbinder unbinder;

  @BindView(R.id.sketchLayout) RelativeLayout sketchLayout;
  @BindView(R.id.sketch1) VectorDrawableView sketch1;  //drawing view
  @BindView(R.id.sketchText) AppCompatEditText sketchText;  //text view
  @BindView(R.id.btnSketchDrag) View btnSketchDrag;

  @BindView(R.id.sketchPanel) View sketchPanel;
  @BindView(R.id.gearboxPanel) View gearboxPanel;
  private int gearboxVisibility;

  @BindView(R.id.dropTgtSwitchType) AppCompatButton dropTgtSwitchType;  //button to switch between sketch and text
  @BindView(R.id.dropTgtNewLinked) AppCompatButton dropTgtNewLinked;  //button to make linked visibleSketch
  @BindView(R.id.dropTgtSetGroupRect) Button dropTgtSetGroupRect;  //button to indicate and group
  @BindView(R.id.dropTgtToNext) View dropTgtToNext;
  @BindView(R.id.dropTgtToWork) View dropTgtToWork;
  @BindView(R.id.dropTgtToDone) View dropTgtToDone;
  @BindView(R.id.dropTgtRelatedList) View dropTgtRelatedList;
  @BindView(R.id.tvSketchTitle) TextView tvSketchTitle;

  private boolean textTask;
  private int actionOnClose;
  private String parentImg;
  private boolean newSketchRequested;
  private boolean taskGrouping;
  private boolean advancedTaskSplitting;

  private int stSelectionStart;
  private int stSelectionEnd;

  private BroadcastReceiver screenOnReceiver;  // registered with the view, unregistered with it
  private Disposable sketchLookup;  // disposed with the view, whose fields it fills
  // Kept so that each setTitle replaces them instead of adding one more.
  private View.OnLayoutChangeListener sketchLayoutListener;
  private TextWatcher confirmOnEnterWatcher;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host activity must implement SketchActionCallback, or attaching fails.
      sketchActionCallback = (SketchActionCallback) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement CallbackListener");
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getShowsDialog()) //in dialog mode
    {
      setStyle(STYLE_NO_TITLE, R.style.AppThemeDialog);
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    if (Utils.isTabletSketch(getContext())) {
      return inflater
          .inflate(R.layout.fgm_sketch_tablet_dialog, container, false);
    } else {
      return inflater
          // Inflate the layout for this fragment
          .inflate(R.layout.fgm_sketch, container, false);
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    unbinder = ButterKnife.bind(this, view);

    // Scoped to the activity, so this ViewModel is shared with the activity's other fragments.
    mModel = new ViewModelProvider(getActivity()).get(ViewModel1.class);
    prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

    if (getDialog() != null) {
      getDialog().setOnKeyListener(
          (dialog, keyCode, event) -> {
            // Only ACTION_DOWN confirms, so one press confirms once. Returning true keeps the
            // dialog from closing itself, and confirmSketch decides that.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
              confirmSketch();
              return true;
            }
            // The host activity gets no keys from a dialog: arrows, + and - pan and zoom here.
            return !textTask && sketch1.processKeymapping(event);
          });
    }


    TypedArray a = getContext().getTheme().obtainStyledAttributes(
        new int[]{android.R.attr.colorPrimary});
    final int dragScreenAccentOnColor = a.getColorStateList(0).getDefaultColor();

    //turn off gearBox:
    changeGearboxVisibility(View.GONE);


    //connect all drop targets to drop listener
    View.OnDragListener dropListener = (targetView, event) -> {
      int dragEvent = event.getAction();
      // Every id in dropTargets must be an AppCompatButton in the inflated layout, or this cast
      // throws.
      final AppCompatButton dropTarget = (AppCompatButton) targetView;

      switch (dragEvent) {
        case DragEvent.ACTION_DRAG_ENTERED:
          // A LightingColorFilter with add 0 multiplies the background by the theme's colorPrimary
          // while the drag hovers.
          dropTarget.getBackground().setColorFilter(
              new LightingColorFilter(dragScreenAccentOnColor, 0));
          // returns true to indicate that the View can accept the dragged data.
          return (true);

        case DragEvent.ACTION_DRAG_EXITED:
          // Ignore the event
          dropTarget.getBackground().clearColorFilter();
          return (true);

        case DragEvent.ACTION_DRAG_LOCATION:
          return (true);

        case DragEvent.ACTION_DRAG_ENDED:
          // Posted, not called directly, so the gearbox is hidden after drag dispatch ends. Every
          // target that accepted the drag gets this event.
          dropTarget.post(() -> changeGearboxVisibility(View.GONE));

          // Restores the selection that was collapsed at drag start. It is restored only when
          // start < end and both are below the text length.
          if (textTask) {
            final int maxLength = sketchText.getText().toString().length();
            if (stSelectionStart < maxLength &&
                stSelectionEnd < maxLength &&
                stSelectionStart < stSelectionEnd) {  //was something selected???
              sketchText.setSelection(stSelectionStart, stSelectionEnd);
            }
          }

          // Turns off any color tints
          dropTarget.getBackground().clearColorFilter();
          // Returns true; the value is ignored.
          return (true);


        // Every target accepts the drag. Only a drag without a plain-text clip gets tinted at
        // start.
        case DragEvent.ACTION_DRAG_STARTED:
          // Determines if this View can accept the dragged data
          if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // returns true to indicate that the View can accept the dragged data.
            return (true);
          }
          dropTarget.getBackground().setColorFilter(
              new LightingColorFilter(dragScreenAccentOnColor, 0));
          return (true);
        case DragEvent.ACTION_DROP:
          dropTarget.post(() -> changeGearboxVisibility(View.GONE));

          switch (dropTarget.getId()) {

            case R.id.dropTgtNewLinked:
              createLinkedSketch();
              break;

            case R.id.dropTgtSetGroupRect:
              setGroupRect();
              break;

            case R.id.dropTgtSwitchType:
              switchType();
              break;

            // The "2" targets save with the new status but keep the screen open for a fresh task.
            // The plain ones save and close. The status hidden at setTitle shows 3, 4 and 5 paired
            // with Next, Work and Done.
            case R.id.dropTgtToNext2:
              confirmSketch(3, false);
              break;

            case R.id.dropTgtToWork2:
              confirmSketch(4, false);
              break;

            case R.id.dropTgtToDone2:
              confirmSketch(5, false);
              break;

            case R.id.dropTgtToNext:
              confirmSketch(3, true);
              break;

            case R.id.dropTgtToWork:
              confirmSketch(4, true);
              break;

            case R.id.dropTgtToDone:
              confirmSketch(5, true);
              break;

            case R.id.dropTgtDismiss:
              dismissSketch();
              break;

            // These codes reach the host through actionOnClose after the task is saved.
            case R.id.dropTgtRelatedList:
              sketchConfirmAndActionCallback(SketchActionCallback.TYPE_LINKED_ACTION);
              break;

            case R.id.dropTgtSendOut:
              sendOut();
              break;

            case R.id.dropTgtHighlight:
              sketchConfirmAndActionCallback(SketchActionCallback.ACTION_HIGHLIGHT);
              break;

            case R.id.dropTgtCalendar:
              sketchConfirmAndActionCallback(SketchActionCallback.ACTION_SET_DUE);
              break;

          }
          // Returns true; the value is ignored.
          return (true);

        default:
          Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
          break;
      }
      return (false);
    };


    // Every id here must exist in both layouts, or findViewById returns null and setOnDragListener
    // throws.
    int dropTargets[] =
        {R.id.dropTgtToNext, R.id.dropTgtToWork, R.id.dropTgtToDone,
            R.id.dropTgtToNext2, R.id.dropTgtToWork2, R.id.dropTgtToDone2,
            R.id.dropTgtNewLinked, R.id.dropTgtRelatedList, R.id.dropTgtDismiss,
            R.id.dropTgtSendOut, R.id.dropTgtHighlight, R.id.dropTgtCalendar,
            R.id.dropTgtSetGroupRect, R.id.dropTgtSwitchType};

    for (int dropTarget : dropTargets) {
      view.findViewById(dropTarget).setOnDragListener(dropListener);
    }


    taskGrouping = prefs.getBoolean("TaskGrouping", false); //grouping by shared text header
    advancedTaskSplitting = prefs.getBoolean("AdvancedTaskSplitting", false); //have sketch rect
    // Advanced splitting requires grouping, so it is forced off without it.
    if (!taskGrouping) {
      advancedTaskSplitting = false;
    }

    boolean directSwitch = prefs.getBoolean("DirectSwitchSketchText", false);
    dropTgtSwitchType.setVisibility(directSwitch ? View.VISIBLE : View.GONE);


    View sndBtn = view.findViewById(R.id.dropTgtSendOut);
    if (com.dortatix.sketchinglibrary.Utils
        .isPackageInstalled("com.dortatix.quiettimer", getContext())) {
      prefs.getBoolean("ShowDebugMenu", false);
    }
    sndBtn.setVisibility(View.GONE);

    btnSketchDrag.setOnTouchListener(onTouchListener);

    btnSketchDrag.setVisibility(taskGrouping ? View.VISIBLE : View.GONE);

    // "CheckVsBack" true shows the confirm button and hides the back button.
    final boolean noButtons = prefs.getBoolean("CheckVsBack", true);
    view.findViewById(R.id.btnSketchBack).setVisibility(noButtons ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.btnSketchConfirm).setVisibility(noButtons ? View.VISIBLE : View.GONE);

    SPenSupport.detectOnStart(sketch1);

    sketch1.applyLightIcons(Utils.isDarkModeOn(getActivity()));

    //by default it is all right to close this visibleSketch via back button (or when KEYCODE_BACK received):
    actionOnClose = SketchActionCallback.ACTION_CONFIRM;

    //if when the screen was turned on / unlocked then if keyboard was on it has not reappeared,
    //try to bring it back:
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    getActivity().registerReceiver(screenOnReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {

        if (sketchText != null && sketchText.getVisibility() == View.VISIBLE
            && !sketchText.getText().toString().equals("") //there is text being edited
        ) {
          sketchText.postDelayed(() -> ((InputMethodManager) getContext().
              getSystemService(Context.INPUT_METHOD_SERVICE))
              .toggleSoftInput(InputMethodManager.SHOW_FORCED,
                  InputMethodManager.HIDE_IMPLICIT_ONLY), 100
          );
        }
      }
    }, filter);

    //find out which visibleSketch we should open
    String imgName;
    List<PathSketchObject> incomingStrokes = null;
    boolean textParam = false;

    // First creation reads the arguments, and a restore reads saved state. Without PARAM_NEW,
    // "new" means the name equals NEW_SKETCH.
    if (savedInstanceState == null) {
      Bundle bundle = getArguments();
      if (bundle != null) {
        imgName = bundle.getString(PARAM_IMG, NEW_SKETCH);
        parentImg = bundle.getString(PARAM_PARENT_IMG, null);
        textParam = bundle.getBoolean(PARAM_TEXT, false);
        byte[] strokesBytes = bundle.getByteArray(PARAM_STROKES);
        if (strokesBytes != null) //ignored when incoming visibleSketch has name
        {
          incomingStrokes = VectorData.extractStrokes(strokesBytes);
        }
      } else {
        imgName = NEW_SKETCH;
        parentImg = null;
      }
      newSketchRequested = imgName.equals(NEW_SKETCH);
    } else {
      imgName = savedInstanceState.getString(PARAM_IMG, NEW_SKETCH);
      parentImg = savedInstanceState.getString(PARAM_PARENT_IMG, null);
      textParam = savedInstanceState.getBoolean(PARAM_TEXT, false);
      newSketchRequested = savedInstanceState.getBoolean(PARAM_NEW, imgName.equals(NEW_SKETCH));
    }
    // Copied because textParam is assigned on several branches and is not effectively final, which
    // the lambdas below require.
    boolean incomingText = textParam;

    String rootFolder = Utils.getRootFolder(getActivity()) + File.separator;

    if (imgName.equals(NEW_SKETCH)) {
      //creating new sketch, most likely is going to be linked with parentImg
      //block 'strokes IF CONTRAST LOW' works only in simple case (where they are not splitted from parent)
      sketch = new Sketch(com.dortatix.sketchinglibrary.Utils.generateNewDrawingName(),
          Sketch.getTheme(getActivity()));
      // Parent-derived path. A text task copies the parent's header, and a sketch task copies the
      // parent's strokes inside its group rect. This returns early, so PARAM_STROKES is ignored
      // here.
      if (advancedTaskSplitting && parentImg != null) {
        sketchLookup = mModel.getSketchInfo(parentImg)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (parentSketch, throwable) -> {
                  // A null parent (lookup failed or no record) falls back to an empty task of the
                  // requested type.
                  if (parentSketch != null) {
                    textTask = parentSketch.isTextTask(incomingText, rootFolder);

                    if (textTask) {
                      FormatText.findHeader(parentSketch.text,
                          (headerStart, headerEnd) -> {
                            String session = parentSketch.text.substring(headerStart, headerEnd);
                            sketchText.setText(FormatText.formatText(session));
                          });
                    } else {
                      if (parentSketch.getGroupRect() == null) {
                        // A parent without a group rect yields an empty sketch task, whatever type
                        // was requested.
                        createEmptyTask(false, null);
                      } else {
                        sketch1.load2(rootFolder + parentSketch.filename, () -> {
                          parentSketch.adaptTheme(sketch1, getContext());
                          List<PathSketchObject> subStrokes = sketch1
                              .getStrokesByRect(
                                  sketch1.adaptSelectionRect(parentSketch.getGroupRect()),
                                  true);  //hides strokes with white color if needed
                          // Clear, then rename, so the copied strokes are saved under the new
                          // sketch's file and not the parent's.
                          sketch1.clear();
                          sketch1.giveANewName(rootFolder + File.separator + sketch.filename);
                          sketch1.addStrokes(subStrokes);
                          sketch.setGroupRect(parentSketch.getGroupRect());
                        });
                      }
                    }
                    setTitle(true, true, textTask);
                  } else {
                    createEmptyTask(incomingText, null);
                  }
                });
        return;
      }

      final List<PathSketchObject> finIncomingStrokes = incomingStrokes;
      createEmptyTask(incomingText, () -> {
        // Strokes whose colour is too close to the background are inverted. Theme 1 is compared
        // against black, any other theme against white.
        if (finIncomingStrokes != null && finIncomingStrokes.size() > 0) {
          //if this visibleSketch has white color and theme is light - correct it
          if (com.dortatix.sketchinglibrary.Utils
              .isContrastLow(PathSketchObject.getColor(finIncomingStrokes),
                  sketch.theme == 1 ? Color.BLACK : Color.WHITE)) {
            PenStroke.invertList(finIncomingStrokes);
          }
          sketch1.addStrokes(finIncomingStrokes);
        }
      });

    } else  //opening an existing visibleSketch
    {
      //now find out if visibleSketch was saved + what is its status
      sketchLookup = mModel.getSketchInfo(imgName).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread()).subscribe(
          (storedSketch, throwable) -> {
            // The throwable is not inspected. A missing record just makes a new Sketch under the
            // requested name.
            if (storedSketch == null) {
              sketch = new Sketch(imgName, Sketch.getTheme(getActivity()));
            } else {
              sketch = storedSketch;
            }

            // A fresh open loads the stored file or text. A restore uses the contents saved in the
            // bundle, keeping unsaved edits.
            if (savedInstanceState == null) //create and draw current visibleSketch
            {
              textTask = sketch.isTextTask(incomingText, rootFolder);

              if (!textTask) {
                sketch1.load2(rootFolder + sketch.filename, () -> {
                  sketch.adaptTheme(sketch1, getContext()); //hides strokes with white color if needed
                });
              } else {
                sketchText.setText(FormatText.formatText(sketch.text));
                sketchText.setSelection(sketchText.length());
                sketchText.requestFocus();
              }
            } else //savedInstanceState != null
            {
              textTask = incomingText;
              if (incomingText) {
                String sketchContents = savedInstanceState.getString(
                    PARAM_TEXT_CONTENTS, NEW_SKETCH);
                sketchText.setText(FormatText.formatText(sketchContents));
              } else {
                byte[] sketchBytes = savedInstanceState.getByteArray(PARAM_SKETCH_CONTENTS);
                if (sketchBytes != null) //no byte[] was stored (or orientation of parent visibleSketch changed)
                {
                  List<PathSketchObject> incomingStrokesSaved = VectorData.extractStrokes(sketchBytes);
                  if (incomingStrokesSaved != null && incomingStrokesSaved.size() > 0) {
                    // Clears under the sketch's path, then adds the saved strokes once the clear
                    // completes.
                    sketch1.clear2(rootFolder + sketch.filename,
                        () -> sketch1.addStrokes(incomingStrokesSaved));
                  }
                }
              }
            }
            setTitle(false, sketch.isGrouped(), textTask);
          });
    }

  }

  /**
   * Starts the gearbox drag on touch-down and returns false so the touch is not consumed. The drop
   * handler reads only the target id, never this clip's text.
   */
  View.OnTouchListener onTouchListener = (view, motionEvent) -> {
    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
      final String SHAPEDRAW_FILENAME = "sketch.filename";
      String TAG_PLAIN_TEXT = "text/plain";
      ClipData.Item item = new ClipData.Item(SHAPEDRAW_FILENAME);
      ClipData dragData = new ClipData(SHAPEDRAW_FILENAME, new String[]{TAG_PLAIN_TEXT}, item);
      View.DragShadowBuilder myShadow = new MyDragShadowBuilder(view);
      view.startDrag(dragData, myShadow, null, 0);

      //define, which to target to be hidden, which to show
      if (textTask) {
        // Saved before collapsing the cursor to the end. DRAG_ENDED restores it, and
        // createLinkedSketch and setGroupRect use it as the split range and header position.
        stSelectionStart = sketchText.getSelectionStart();
        stSelectionEnd = sketchText.getSelectionEnd();
        sketchText.setSelection(stSelectionEnd);

        if (advancedTaskSplitting) {
          FormatText.isHeaderDefined(sketchText.getText());
        }
        final boolean cursorInsideHeader = advancedTaskSplitting
            && FormatText.cursorInsideHeader(sketchText.getText(), stSelectionStart);

        dropTgtNewLinked.setText(stSelectionStart == stSelectionEnd
            ? getString(R.string.gearbox_button_new_in_group)
            : getString(R.string.gearbox_button_split));

        dropTgtSetGroupRect.setVisibility(
            !advancedTaskSplitting || !taskGrouping ? View.GONE : View.VISIBLE);
        dropTgtSetGroupRect
            .setText(!cursorInsideHeader ? "Set header" : "Clear header");

      } else {
        dropTgtNewLinked.setText(sketch1.anyStrokesSelected()
            ? getString(R.string.gearbox_button_split)
            : getString(R.string.gearbox_button_new_in_group));

        // Shown only with both settings on and either strokes selected or a rect already set. The
        // label says "Set" when there is something to set from, which matches setGroupRect.
        dropTgtSetGroupRect.setVisibility(
            !advancedTaskSplitting || !taskGrouping || //advanced off or grouping off
                (!sketch1.anyStrokesSelected() && !sketch.isGroupRectSet()) ? //none of strokes selected and visibleSketch not grouped too
                View.GONE : View.VISIBLE); //visibility if advancedTaskSplitting
        dropTgtSetGroupRect
            .setText(sketch1.anyStrokesSelected() || !sketch.isGroupRectSet()
                ? "Set header"
                : "Clear header");
      }

      // Splitting is not offered for an empty task.
      dropTgtNewLinked.setVisibility(!taskIsEmpty() && taskGrouping
          ? View.VISIBLE : View.GONE);

      changeGearboxVisibility(View.VISIBLE);
    }
    return false;
  };


  /**
   * Asks first only when there is content, because createEmptyTask discards it.
   */
  private void switchType() {
    if (!taskIsEmpty()) {
      new AlertDialog.Builder(getContext())
          .setTitle(R.string.dlg_switch_title)
          .setMessage(R.string.dlg_switch_message)
          .setPositiveButton(R.string.dlg_switch_btn_switch,
              (dialog, which) -> {
                createEmptyTask(!textTask);
              })
          .setNegativeButton(R.string.dlg_switch_btn_back, null)
          .show();
    } else {
      createEmptyTask(!textTask);
    }
  }

  /**
   * This overload also stores the chosen type as the "TextTasks" preference. The two-argument
   * overload does not.
   */
  private void createEmptyTask(boolean makeText) {
    createEmptyTask(makeText, null);
    prefs.edit().putBoolean("TextTasks", makeText).apply();
  }

  /**
   * postDrawCallback runs only for sketch tasks. Text tasks ignore it.
   */
  private void createEmptyTask(boolean makeText, SimpleCallback postDrawCallback) {
    sketchText.setText("");
    String fullPath = Utils.getRootFolder(getActivity()) + File.separator
        + sketch.filename;
    if (makeText) {
      sketch1.clear(fullPath);
    } else {
      sketch1.clear2(fullPath, () -> {
        if (postDrawCallback != null) {
          postDrawCallback.action();
        }
      });
    }
    // Status 3 is shown as "new".
    setTitle(sketch.status == 3, sketch.isGrouped(), makeText);
    // Assigned after setTitle. When switching from text to sketch, hideKeyboard inside
    // adaptTextSketch still sees true here and hides the soft keyboard.
    textTask = makeText;
  }

  private void adaptTextSketch(boolean textTask) {
    sketchPanel.setVisibility(textTask ? View.GONE : View.VISIBLE);
    sketchText.setVisibility(textTask ? View.VISIBLE : View.GONE);
    dropTgtSetGroupRect
        .setVisibility(!taskGrouping || textTask || !advancedTaskSplitting
            ? View.GONE : View.VISIBLE);

    dropTgtSwitchType
        .setText(textTask ? R.string.gearbox_button_switch_type_sketch
            : R.string.gearbox_button_switch_type_text);

    if (!textTask) {
      //if screen is rotated and screen rect size changes we have to redraw screen rect
      sketchLayout.removeOnLayoutChangeListener(sketchLayoutListener);
      sketchLayout.addOnLayoutChangeListener(sketchLayoutListener =
          (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Redraws only when the bounds actually changed.
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
              drawTitleForSketch();
            }
          });
      drawTitleForSketch();
      hideKeyboard();
    } else {
      if (prefs.getBoolean("ConfirmTextOnEnter", false)) {
        sketchText.removeTextChangedListener(confirmOnEnterWatcher);
        sketchText.addTextChangedListener(confirmOnEnterWatcher =
            new TextWatcher() {
              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {
                //enter pressed should be now at the end of text
                if (start + count == s.length() && start > 0 && before == 0) //individual character appeared inside the text
                {
                  //observe char
                  int lastLetter = s.length() > 0 ? s.charAt(s.length() - 1) : -1;
                  if (lastLetter == 0xa &&
                      !s.toString().trim().equals("")) {
                    //delete it from text and confirm typing
                    String theString = sketchText.getText().toString();
                    // setText re-enters this watcher with start 0, which the start > 0 test
                    // rejects, so this does not loop. For example, "abc\n" (length 4) becomes
                    // "abc" and the cursor goes to 3.
                    sketchText.setText(theString.substring(0, theString.length() - 1));
                    sketchText.setSelection(theString.length() - 1);

                    confirmSketch();
                  }
                }
              }

              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              }

              @Override
              public void afterTextChanged(Editable s) {
              }
            }
        );
      }

      // Handles ACTION_DOWN only. Ctrl+Enter confirms; Ctrl+2 saves with status 4 and closes;
      // Ctrl+W saves with status 4 and stays; Ctrl+A makes a linked task; Esc dismisses without
      // saving.
      sketchText.setOnKeyListener(
          (view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER //CTRL+ENTER shortcut
                  && (event.getMetaState() & KeyEvent.META_CTRL_ON) > 0
              ) {
                confirmSketch();
                return true;
              } else if (event.getKeyCode() == KeyEvent.KEYCODE_2 //CTRL+2 shortcut
                  && (event.getMetaState() & KeyEvent.META_CTRL_ON) > 0
              ) {
                confirmSketch(4, true);
                return true;
              } else if (event.getKeyCode() == KeyEvent.KEYCODE_W //CTRL+W shortcut
                  && (event.getMetaState() & KeyEvent.META_CTRL_ON) > 0
              ) {
                confirmSketch(4, false);
                return true;
              } else if (event.getKeyCode() == KeyEvent.KEYCODE_A //CTRL+A shortcut
                  && (event.getMetaState() & KeyEvent.META_CTRL_ON) > 0
              ) {
                // No drag saved a selection for this split: the current one is taken.
                stSelectionStart = sketchText.getSelectionStart();
                stSelectionEnd = sketchText.getSelectionEnd();
                createLinkedSketch();
                return true;
              } else if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                dismissSketch();
                return true;
              }
            }
            return false;
          }
      );

      // The cursor goes to the end so earlier text is not left fully selected.
      sketchText.postDelayed(() -> {
        sketchText.requestFocus();
        sketchText.setSelection(sketchText.getText().toString().length());  //prevent from
        // selecting all text when it was typed before
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
            .showSoftInput(sketchText, 0);
      }, 100);

    }
  }

  private void dismissSketch() {
    // Code 12 reports a close without saving. Nothing is written before closeSketch.
    actionOnClose = SketchActionCallback.ACTION_DISMISS;
    closeSketch();
  }

  private void sketchConfirmAndActionCallback(int action) {
    actionOnClose = action;
    confirmSketch();
  }


  ///////////////////////////////////

  @Override
  public void onPause() {
    super.onPause();
    sketch1.pause();
    hideKeyboard();
  }

  private void hideKeyboard() {
    if (textTask) {
      ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(sketchText.getWindowToken(), 0);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    sketch1.resume();

    //if running as Dialog:
    Dialog dialog = getDialog();
    if (dialog != null) //this layout uses variables in dp, Dialog ignores it
    {   //then going to set window size here manually:
      Window window = dialog.getWindow();
      if (window != null) {
        WindowManager.LayoutParams params = window.getAttributes();
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Dialog size in dp converted to pixels. At density 2.0 this gives 960 × 1056 px.
        params.width = (int) (480 * scale);
        params.height = (int) (528 * scale);
        window.setAttributes(params);
      }
    }
    // Every resume resets to the default close code, 11.
    actionOnClose = SketchActionCallback.ACTION_CONFIRM;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the current contents so a restore shows unsaved edits rather than the stored file.
    outState.putString(PARAM_IMG, sketch.filename);
    outState.putBoolean(PARAM_TEXT, textTask);
    outState.putString(PARAM_PARENT_IMG, parentImg);
    outState.putBoolean(PARAM_NEW, newSketchRequested);
    if (textTask) {
      String text = FormatText.encodeText(sketchText.getText());
      outState.putString(PARAM_TEXT_CONTENTS, text);
    } else {
      outState.putByteArray(PARAM_SKETCH_CONTENTS, sketch1.getBytes());
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * The model receives Sketch.copy(sketch), not the live object, which createLinkedSketch and
   * justNew go on to rename.
   */
  private void sketchConfirm(Editable text, int status, String parentImg) {
    mModel.updateSketch(Sketch.copy(sketch),
        FormatText.encodeText(text), parentImg, status, getActivity());
  }

  @Override
  public void onDestroyView() {
    getActivity().unregisterReceiver(screenOnReceiver);
    if (sketchLookup != null) {
      sketchLookup.dispose();
    }
    unbinder.unbind();
    super.onDestroyView();
  }

  //show the gearbox layout with drop targets
  private void changeGearboxVisibility(int visible) {
    // No-op when the value is unchanged, so the posts from every target's DRAG_ENDED animate only
    // once. The field starts at 0, which equals View.VISIBLE, so the first GONE call in
    // onViewCreated does run.
    if (visible != gearboxVisibility) {
      gearboxVisibility = visible;

      TransitionManager.beginDelayedTransition(sketchLayout, new Slide(Gravity.TOP));
      gearboxPanel.setVisibility(visible);
    }
  }


  @OnClick({R.id.btnSketchConfirm, R.id.btnSketchBack})
  @Optional
  void confirmSketch() {
    // A plain confirm passes -2 as the status and closes. The drop targets pass statuses 3, 4 and
    // 5 instead.
    confirmSketch(-2, true);
  }

  private void confirmSketch(int newStatus, boolean finishEditing) {
    if (!taskIsEmpty()) {
      if (!textTask) {
        // The drawing is written to its file first. The record is then updated with null text,
        // since sketch tasks keep no text.
        saveSketch();
        sketchConfirm(null, newStatus, parentImg);
      } else {
        sketchConfirm(sketchText.getText(), newStatus, parentImg);
      }

      //trigger actionCallback immediately, next in line:
      if (finishEditing) {
        closeSketch();
      } else {
        // Stay-open path: the task is saved, and the screen resets to an unrelated fresh task that
        // is reported as new on close.
        this.newSketchRequested = true;
        justNew();
      }
    } else {
      //dialog with questions 'are you sure, you want it empty?'
      new AlertDialog.Builder(getContext())
          .setTitle(R.string.dlg_question)
          .setMessage(R.string.dlg_emptysketch_msg)
          .setPositiveButton(R.string.dlg_emptysketch_btn_back,
              null)
          .setNegativeButton(R.string.dlg_emptysketch_btn_dismiss,
              (dialog, which) -> {
                dismissSketch();
              })
          .show();
    }
  }

  /**
   * result for ONE SINGLE VisibleSketch
   *
   * @return true if there are NO strokes on it
   */
  private boolean taskIsEmpty() {
    // && binds tighter than ||, so this reads (text task and blank text) or (sketch task and empty
    // drawing). Text made only of whitespace counts as empty.
    return textTask && sketchText.getText().toString().trim().equals("") ||
        !textTask && sketch1.isEmpty();
  }


  /**
   * sending these two bytes back, so it can update icons etc
   */
  private void closeSketch() {
    hideKeyboard();
    if (newSketchRequested) {
      // Bit 0x100 sits above every action code used here (3, 6, 7, 11, 12), so the receiver can
      // mask it off to tell that the screen was opened for a new sketch. For example, 11 becomes
      // 0x10B (267).
      actionOnClose |= SketchActionCallback.BIT_NEW_REQUESTED;
    }

    // The host is notified before the dialog is dismissed.
    sketchActionCallback.sketchActionCallback(sketch.filename, actionOnClose);

    if (getShowsDialog()) {
      dismiss();
    }
  }

  /**
   * backs up current visibleSketch, resets all views and fields to create the next one
   * which will belong to the same group/set
   */
  void createLinkedSketch() {

    if (!textTask) {
      //   determine the selected strokes (if there are selected strokes
      // then they will be moved to the next visibleSketch)
      List<PathSketchObject> selectedStrokes = null;
      final boolean anyStrokesSelected = sketch1.anyStrokesSelected();
      if (anyStrokesSelected) {
        selectedStrokes = sketch1.getStrokesSelected();
        sketch1.clearSelection();
      }

      List<PathSketchObject> strokesOfGroup = null;
      if (advancedTaskSplitting) {
        if (sketch.getGroupRect() != null) //mandatory param
        {
          strokesOfGroup = sketch1.getStrokesByRect(
              sketch1.adaptSelectionRect(sketch.getGroupRect()), true);
        }
      }

      //Now save and reset
      saveSketch();
      this.sketchConfirm(null, -2, this.parentImg);
      //save previous + set parentImg to previous name
      this.parentImg = sketch.filename;
      sketch.filename = com.dortatix.sketchinglibrary.Utils.generateNewDrawingName(); //record new filename
      String rootFolder = Utils.getRootFolder(getActivity()) + File.separator;
      sketch1.giveANewName(rootFolder + sketch.filename); //confirm new filename
      sketch1.clear();
      if ((selectedStrokes != null && selectedStrokes.size() > 0)
          || (strokesOfGroup != null && strokesOfGroup.size() > 0)) {
        sketch1.addStrokes(selectedStrokes);
        sketch1.addStrokes(strokesOfGroup);
      }
      sketch1.repaint();
      Toast.makeText(getContext(),
          anyStrokesSelected ? getString(R.string.msg_new_related_split)
              : getString(R.string.msg_new_related_simple),
          Toast.LENGTH_SHORT).show();
    } else    //going to make a visibleSketch linked
    {
      // The selection was captured when the drag started, or at Ctrl+A. With a 5..10 selection in
      // a 12-character text, the saved task keeps characters 0..5 and 10..12 (7 characters). The
      // new task gets the 5 selected characters, preceded by the header and '\n' when a header is
      // defined.
      boolean selectionMade = stSelectionStart != stSelectionEnd;
      FormatText.fixHeaderSpan(sketchText.getText());

      SpannableStringBuilder editedText =
          new SpannableStringBuilder(sketchText.getText());
      SpannableStringBuilder selectedText =
          new SpannableStringBuilder();
      boolean headerSet = false;
      if (advancedTaskSplitting) {
        headerSet = FormatText.isHeaderDefined(sketchText.getText(), selectedText);
      }

      SpannableStringBuilder newText = new SpannableStringBuilder();
      if (selectionMade) //there was some selection made
      {
        if (headerSet) {
          selectedText.append('\n');
        }
        // Append order matters: header first, then the newline added above, then the selection.
        selectedText.append(editedText.subSequence(stSelectionStart, stSelectionEnd));
        newText.append(editedText.subSequence(0, stSelectionStart))
            .append(editedText.subSequence(stSelectionEnd, editedText.length()));
        editedText = newText;
      }
      sketchConfirm(editedText, -2, this.parentImg);
      //save previous + NAME OF ANCESTOR
      parentImg = sketch.filename;
      sketch.filename = com.dortatix.sketchinglibrary.Utils.generateNewDrawingName(); //new filename
      // With no selection and no header, the new linked task starts empty.
      if (!selectionMade && !headerSet) {
        sketchText.setText("");
      } else {
        sketchText.setText(selectedText);
        sketchText.setSelection(sketchText.length()); //put cursor at the end
      }

      Toast.makeText(getContext(), selectionMade ? getString(R.string.msg_new_related_split)
              : getString(R.string.msg_new_related_simple),
          Toast.LENGTH_SHORT).show();
    }
    // A linked task always starts as status 3 and grouped. setFakeGrouped marks it grouped before
    // the model knows of the link.
    newSketchRequested = true;
    sketch.status = 3;
    sketch.setFakeGrouped();    //knowing this visibleSketch has at least been splitted
    setTitle(true, true, textTask);
  }

  /**
   * sends no message back as there is just one message for 'discard everything'
   */
  void justNew() {
    // Drops the parent link and group rect so the next task is unrelated.
    sketch.filename = com.dortatix.sketchinglibrary.Utils.generateNewDrawingName(); //new filename
    parentImg = null;
    sketch.clearGroupRect();
    drawTitleForSketch();
    if (!textTask) {
      String rootFolder = Utils.getRootFolder(getActivity()) + File.separator;
      sketch1.clear(rootFolder + sketch.filename);
    } else {
      sketchText.setText("");
    }
    sketch.status = 3;
    setTitle(true, false, textTask);
    Toast.makeText(getContext(), R.string.action_confirmation_save_and_new, Toast.LENGTH_SHORT)
        .show();
  }


  ///////////////////////////
  //visual part of activity (in main screen or in dialog)
  ///////////////////////////

  /**
   * if it is a new visibleSketch, status is not passed via DB but from button
   * pressed in previous visibleSketch screen
   */
  private void setTitle(boolean itIsNewSketch, boolean isGrouped, boolean textTask) {
    // Shows "new" or the status name, with a lozenge appended when grouped.
    tvSketchTitle.setText(
        getString(R.string.sketch_title,
            (itIsNewSketch ? getString(R.string.status_new)
                : Sketch.statusToString(getContext(), sketch.status))
                + (isGrouped ? ", \u25CA" : ""))
    );

    // Hides the target for the current status. INVISIBLE keeps the other buttons in place.
    View[] doneButtons = new View[]{dropTgtToNext, dropTgtToWork, dropTgtToDone};
    for (View btn : doneButtons) {
      if (sketch.status == 3 && btn == dropTgtToNext
          || sketch.status == 4 && btn == dropTgtToWork
          || sketch.status == 5 && btn == dropTgtToDone) {
        btn.setVisibility(View.INVISIBLE);
      } else {
        btn.setVisibility(View.VISIBLE);
      }
    }

    dropTgtRelatedList.setVisibility(!taskGrouping || !isGrouped ? View.GONE : View.VISIBLE);
    this.adaptTextSketch(textTask);
  }

  private void saveSketch() {
    if (sketch1 != null) {
      // Dialog mode saves without a size. Windowed mode passes the decor view size in pixels.
      if (getShowsDialog()) //in dialog mode
      {
        sketch1.save2(null);
      } else {
        sketch1.save2(new Point(getActivity().getWindow().getDecorView().getWidth(),
            getActivity().getWindow().getDecorView().getHeight()));
      }
    }
  }

  /**
   * display on the background of the drawing area the card rectangle
   * and the dashed group rectangle
   */
  private void drawTitleForSketch() {
    boolean showRect = prefs.getBoolean("DisplayCardRect", true);
    // With both options off, nothing is drawn and the current background stays.
    if (!showRect && !advancedTaskSplitting) {
      return;
    }

    final int width = sketch1.getWidth();
    final int height = sketch1.getHeight();

    // Sizes are 0 before layout, and createBitmap rejects a 0 dimension. The layout listener
    // redraws once sizes exist.
    if (width == 0 || height == 0) {
      return;
    } //we do not have any information on size of drawing area yet

    Bitmap bitmap = Bitmap.createBitmap(width,
        height, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmap);
    if (!getShowsDialog() && showRect) //in windowed mode
    {
      final int titleBarColor = ThumbsAdapter.getCardColor(getContext());

      Paint titlePaint = new Paint() {
        {
          setColor(titleBarColor);
          setStyle(Style.FILL);
        }
      };
      // Portrait draws a square band centred vertically: 1080 × 1920 gives y 420..1500. Landscape
      // draws a band as wide as the decor height, centred horizontally: width 1920 with height
      // 1080 gives x 420..1500.
      if (width < height)    //title bar at top
      {
        float middleLine = height / 2f;
        float middlePart = width / 2f;
        canvas.drawRect(0, middleLine - middlePart,
            width, middleLine + middlePart,
            titlePaint);
      } else //title bar on edge
      {
        float middleLine = width / 2f;
        float middlePart = getActivity().getWindow().getDecorView().getHeight() / 2f;
        canvas.drawRect(middleLine - middlePart, 0,
            middleLine + middlePart, getActivity().getWindow().getDecorView().getHeight(),
            titlePaint);
      }
    }
    if (advancedTaskSplitting) {
      if (sketch != null && sketch.getGroupRect() != null) {
        final int intColor = getActivity().obtainStyledAttributes(
            new int[]{R.attr.colorGroupRectDash}).getColor(0, Color.TRANSPARENT);
        Paint groupPaint = new Paint() {
          {
            // dp scaled to pixels. At density 3 this is a 2.4 px stroke with dashes 6 px on and 45
            // px off.
            float strokeWidth = 0.8f * getResources().getDisplayMetrics().density;
            float onDash = 2f * getResources().getDisplayMetrics().density;
            float offDash = 15f * getResources().getDisplayMetrics().density;

            setColor(intColor);
            setStyle(Style.STROKE);
            setStrokeWidth(strokeWidth);
            setPathEffect(new DashPathEffect(new float[]{onDash, offDash}, 0));
          }
        };
        canvas.drawRect(sketch1.adaptSelectionRect(sketch.getGroupRect())
            , groupPaint);
      }
    }
    // Each call replaces the background with a newly drawn bitmap.
    sketch1.setBackground(
        new BitmapDrawable(sketch1.getContext().getResources(), bitmap)
    );
  }

  private void setGroupRect() {
    // Toggles the header at the cursor position saved when the drag started.
    if (textTask) {
      boolean headerSet = FormatText
          .setHeader(sketchText.getText(), stSelectionStart);
      Toast.makeText(getContext(), headerSet ? "Header set" : "Header cleared", Toast.LENGTH_LONG)
          .show();
    } else {
      // Sets the rect from the selection, or clears it when nothing is selected. Then it persists
      // and redraws.
      if (sketch1.anyStrokesSelected()) {
        sketch.setGroupRect(sketch1.getSelectionRect());
      } else {
        sketch.clearGroupRect();
      }
      sketch1.deselect();
      mModel.updateGroupRect(sketch);
      drawTitleForSketch();
    }
  }

  /**
   * prepares Bundle with arguments for opening SketchScreen
   *
   * @param sketchName    name of the sketch or "NEW_SKETCH" for a new visibleSketch
   * @param parentImgName parent sketch name, left out of the bundle when null
   */
  static Bundle fillSketchBundle(String sketchName, byte[] incomingStrokes,
                                 boolean isText, String parentImgName) {
    Bundle bundle = new Bundle();
    bundle.putString(SketchFgm.PARAM_IMG, sketchName);
    bundle.putByteArray(SketchFgm.PARAM_STROKES, incomingStrokes);
    bundle.putBoolean(SketchFgm.PARAM_TEXT, isText);

    if (parentImgName != null) {
      bundle.putString(SketchFgm.PARAM_PARENT_IMG, parentImgName);
    }
    return bundle;
  }



  private void sendOut() {
    if (textTask) {
      sendOutText("com.dortatix.quiettimer", ".MainActivity");
    } else {
      sketch1.sendSelectedStrokes("com.dortatix.quiettimer",
          ".MainActivity");
    }
  }

  private void sendOutText(String packageName,
                           String className) {
    Intent startIntent =
        new Intent();
    startIntent.setAction(Intent.ACTION_SEND);
    startIntent.setPackage(packageName);
    // The class name is the package plus className, for example "com.x" + ".MainActivity".
    startIntent.setClassName(packageName, packageName + className);
    startIntent.putExtra(Intent.EXTRA_TEXT,
        sketchText.getText().toString().trim());
    startIntent.setType("text/plain");
    startIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
    );
    getActivity().startActivity(startIntent);
  }

  /**
   * The shadow is a circle whose diameter is the mean of the view's width and height, centred
   * under the finger. A 40 × 60 view gives a 50 × 50 shadow touched at 25,25.
   */
  private static class MyDragShadowBuilder extends View.DragShadowBuilder {

    // The drag shadow image, defined as a drawable object
    private static GradientDrawable shadow;

    public MyDragShadowBuilder(View v) {
      super(v);
      // Creates a draggable image that will fill the Canvas provided by the system

      shadow = new GradientDrawable();
      shadow.setShape(GradientDrawable.OVAL);
      shadow.setCornerRadii(new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f});
      shadow.setColor(v.getContext()
          .getResources().getColor(R.color.taskShadow));
    }

    // Defines a callback that sends the drag shadow dimensions and touch point back to the system.
    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
      // Sets the width of the shadow to the mean of width and height of the original View
      int width = (getView().getWidth() + getView().getHeight()) / 2;

      // Sets the height of the shadow to the same value
      int height = (getView().getWidth() + getView().getHeight()) / 2;

      // This sets the drag shadow dimensions to be the same as the
      // Canvas that the system will provide. As a result, the drag shadow will fill the
      // Canvas.
      shadow.setBounds(0, 0, width, height);

      // Sets the size parameter's width and height values. These get back to the system
      // through the size parameter.
      size.set(width, height);

      // Sets the touch point's position to be in the middle of the drag shadow
      touch.set(width / 2, height / 2);
    }

    // Defines a callback that draws the drag shadow in a Canvas that the system constructs
    // from the dimensions passed in onProvideShadowMetrics().
    @Override
    public void onDrawShadow(Canvas canvas) {
      shadow.draw(canvas);
    }
  }
}
