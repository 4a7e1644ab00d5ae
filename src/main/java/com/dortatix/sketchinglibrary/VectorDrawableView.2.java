package com.dortatix.sketchinglibrary;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.EditPanel;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Shows a sketch by blitting an off-screen bitmap, with live overlays (current stroke, selection,
 * eraser outline) drawn on top. On attach it finds sibling panels in its parent by their
 * configured IDs and wires them up.
 */
public class VectorDrawableView extends View {
    //region variables
    protected int width,height;
    protected Context context;
    private Layer activeLayer;
    private VectorData vd;
    private PenState penState;
    float pen_x;
    float pen_y;
    private ToolbarLayout toolbar2;
    private View editPanel1;
    private boolean lastSelectionAutomatic;
    private boolean extendedButtonsOnSelectionToolbar;
    private RectF screenRect2,dragCanvasRect;
    private List<PathSketchObject> selectedStrokes;
    private View selectionPanel,selectionPanel2;
    private Bitmap ic_rotate,ic_scale;
    private boolean fillBackground;
    private int editPanelID,layersPanelID,toolbarID,zoomDialID,selectionToolbarHolderID;
    private Path curStrokePath;
    private PenStroke curStroke;
    private int display_debug_info;
    private int debug_text_left,debug_text_bottom;
    private String debug_text = "";
    double selectionRotateAngleStart;
    double selectionRotateAngleCur;
    Bitmap selection_bm = null;
    /**
     * Held for a whole onDraw pass, so anything else holding this lock cannot swap or change the
     * bitmaps in the middle of a frame.
     */
    private final Object renderLock = new Object();
    public interface DrawingBoardListener {
        void zoom_off();
        void zoom_on(float zoom);
    }
    public void setBackgroundPattern(int background_pattern_id){
        vd.layout.grid2 = background_pattern_id;
    }
    public boolean file_exists() {
        String fname2 = VectorData.getFilenameWithSuffix(drawingName, 2);
        File f2 = new File(fname2);
        return f2.exists();
    }

    //endregion
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor has no real parent panels or loaded data, so wiring is skipped there.
        if (isInEditMode()) return ;//safety net
        View parent = (View) getParent(),editPanel2;
        View activity = parent.findViewById(editPanelID);
        editPanel1 = activity;
        if (activity instanceof EditPanel) {
            ((EditPanel)activity).
                    setCallbacks(1,null,null,null).
                    setCallbacks(2,this::paste,this::pasteInPlace,(cb)->pasteCallback=cb).
                    setCallbacks(3,this::undo,null,(cb)->undoCallback=cb).
                    setCallbacks(4,this::redo,null,(cb)->redoCallback=cb);
            // Strokes may already be on the clipboard from earlier, so the paste button starts
            // enabled to match.
            if (Utils.clipboardStrokes.size()>0)
                feedbackPasteButton(true);
        }
        activity = parent.findViewById(layersPanelID);
        if (activity instanceof LayersLayout)
            setLayersPanel((LayersLayout) activity);
        activity = parent.findViewById(zoomDialID);
        if (activity instanceof TextView) {
            final TextView zoom_info1 = (TextView) activity;
            setSketchEvents(new VectorDrawableView.DrawingBoardListener() {

                @Override
                public void zoom_off() {
                }

                @Override
                public void zoom_on(float value) {
                    String z;
                    // Below 1% zoom, two decimals are kept so the label never reads "0%". For
                    // example 0.005 shows "0.50%" and 0.25 shows "25%".
                    if (value<0.01)
                        z = String.format(Locale.ROOT, "%.2f%%", value*100);
                    else
                        z = String.format(Locale.ROOT, "%.0f%%", value*100);
                    zoom_info1.setText(z);
                }
            });
            // This is called only after the listener is set, so the label can be filled right
            // away.
            report_zoom_to_parent(vd.layout.zoom);
            zoom_info1.setOnClickListener(view -> action_reset_zoom());
        }
        activity = parent.findViewById(toolbarID);
        if (activity instanceof ToolbarLayout) {
            toolbar2 = (ToolbarLayout) activity;
            toolbar2.setClickButtonsListener(new ToolbarLayout.ClickButtonsListener() {
                @Override
                public void setPen(PenState ps) {
                    VectorDrawableView.this.setPen(ps);
                }
                @Override
                public void changePenOfSelection(PenState ps) {
                    VectorDrawableView.this.changePenOfSelection(ps);
                }
                @Override
                public void setEraser(float size, boolean constant) {
                    VectorDrawableView.this.setEraser(size,constant);
                }
                @Override
                public void setMode(int mode) {
                    // Toolbar mode numbers differ from view modes: toolbar 1 (selection) maps to
                    // view mode 3 and toolbar 2 (drawing) maps to view mode 2. Any other value is
                    // ignored.
                    switch (mode) {
                        case 1://selection
                            VectorDrawableView.this.setMode(3);
                            lastSelectionAutomatic = false;
                            break;
                        case 2://drawing
                            VectorDrawableView.this.setMode(2);
                            break;
                    }
                }

                @Override
                public void setSelectionHardMode(boolean hardMode) {
                    VectorDrawableView.this.setSelectionHardMode(hardMode);
                }

                @Override
                public void clearAction() {
                    // Only the single-layer path is recorded in the undo manager. With more
                    // layers, clear() is called and the dialog text differs.
                    boolean single_layer = vd.vectorData.size() == 1;
                    new AlertDialog.Builder(getContext()).
                            setTitle("Warning").
                            setMessage("Clear the current sketch?" + (single_layer ? "" : "\nBe careful! The action is UNDOABLE!")).
                            setPositiveButton("Clear", (dialogInterface, i) -> {
                                if (single_layer) {
                                    // The undo snapshot must be taken before the strokes are
                                    // cleared, and post-processing must run after, so the change
                                    // is bracketed.
                                    undoManager.transformStrokesCreate(activeLayer);
                                    activeLayer.clearStrokes();
                                    undoManager.transformStrokesPostProcessing(activeLayer);
                                }
                                else
                                    clear();
                                // Runs for both branches, so the cleared state is painted.
                                renderScreen();
                            }).setNegativeButton("Cancel", null).show();
                }
            });
            // This must run after toolbar2 is assigned, because the lambda reads it.
            setSelectionSwitchListener(()->toolbar2.clickToolButton(2));
            toolbar2.selectActiveButton(false);
        }
        activity = parent.findViewById(selectionToolbarHolderID);
        if (activity instanceof ViewGroup) {
            ViewGroup selectionToolbarHolder = (ViewGroup) activity;
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null root means the panel takes its layout params from the holder in addView.
            editPanel2 = layoutInflater.inflate(R.layout.selection_panel, null);
            selectionPanel2 = editPanel2;
            setSelectionPanelListeners(editPanel2);
            selectionToolbarHolder.addView(editPanel2);
        }
        // The floating panel is always added to the parent, so the parent must be a
        // RelativeLayout. onDraw also reads its params as MarginLayoutParams.
        inflateSelectionPanel();
        applyLightIcons(applyLightIcons);
    }

    private String drawingName = "points";
    protected UndoManager undoManager;

    private Rect screenRect;
    private Canvas screen_canvas;
    private Bitmap screen_bm = null;
    private Bitmap bitmap2;
    private Canvas canvas2;
    private Paint paint_path,paint_debug_text,paint_text,paint_background,paint_sel_path,paint_sel_path2,paint_eraser_outline;
    private boolean loadDeferred = false;
    private int cur_mode = 1;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bitmaps are rebuilt only when the bounds change, because each rebuild allocates two
        // full-screen ARGB_8888 buffers.
        if (!changed) return;
        width = right - left;
        height = bottom - top;
        screenRect = new Rect(0,0,width,height);
        screenRect2  = new RectF(0,0,width,height);
        screen_bm = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        screen_canvas = new Canvas(screen_bm);
        // A second full-size buffer with its own canvas, sized with screen_bm on every rebuild.
        bitmap2 = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        canvas2 = new Canvas(bitmap2);
        // Loading waits until the size is known and the bitmaps exist. loadMain runs before
        // loadStep2, and clearing the flag makes this happen once.
        if (loadDeferred) {
            loadMain();
            loadStep2();
            loadDeferred = false;
        }
        debug_text_left = 0;
        // The debug text baseline sits at 15/16 of the height in integer math. For example, a
        // height of 1600 gives 1500.
        debug_text_bottom = height * 15 / 16;
        renderScreen();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (renderLock) {
            if (screen_bm != null) {
                // While dragCanvasRect is set, the whole frame is stretched into it and only that
                // area gets the background fill.
                if (dragCanvasRect != null) {
                    if (fillBackground)
                        canvas.drawRect(dragCanvasRect, paint_background);
                    canvas.drawBitmap(screen_bm, screenRect, dragCanvasRect, null);
                } else {
                    if (fillBackground)
                        canvas.drawColor(vd.layout.backgroundColor);
                    canvas.drawBitmap(screen_bm, 0, 0, null);
                }
            }
            // The stroke being drawn is painted live on top, not taken from screen_bm.
            if (curStrokePath != null) {
                paint_path.setColor(curStroke.color);
                canvas.drawPath(curStrokePath, paint_path);
            }
            // The selection rectangle is drawn in every mode except 2.
            if (cur_mode != 2 && !selectionRectEmpty)//not in drawing->redraw selection rect
                drawSelectionRect(canvas);
            if (cur_mode == 3 && !selectionRectEmpty && selection_bm != null) {//selection
                // The panel is inflated lazily if it is not there yet.
                if (selectionPanel == null)
                    inflateSelectionPanel();
                // Large selections get the floating panel pinned under the rectangle's bottom-left
                // corner. Small ones hide it.
                if (selectionIsLarge()) {
                    switchSelectionPanelVisibility(selectionPanel);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) selectionPanel.getLayoutParams();
                    params.leftMargin = (int) selectionRect.left;
                    params.topMargin = (int) selectionRect.bottom;
                    selectionPanel.requestLayout();
                    selectionPanel.setVisibility(VISIBLE);
                } else
                    selectionPanel.setVisibility(GONE);
                if (selectionPanel2 != null) {
                    switchSelectionPanelVisibility(selectionPanel2);
                    selectionPanel2.setVisibility(VISIBLE);
                }
            } else {
                if (selectionPanel != null)
                    selectionPanel.setVisibility(GONE);
                if (selectionPanel2 != null)
                    selectionPanel2.setVisibility(GONE);
            }
            // The eraser outline shows only in mode 1 with an eraser pen. pen_x <= 0 is treated as
            // "no pointer". The square's side is the stroke width at full pressure.
            if (cur_mode == 1 && penState.isEraser() && pen_x > 0) {
                float radius = RenderUtils.pressureToWidth(1f,penState.size,vd.layout.zoom) / 2;
                canvas.drawRect(pen_x - radius, pen_y - radius, pen_x + radius, pen_y + radius, paint_eraser_outline);
            }
            // Debug text is drawn only at level 5 or higher.
            if (display_debug_info >= 5)
                canvas.drawText(debug_text, debug_text_left, debug_text_bottom, paint_debug_text);
        }
    }

    private void inflateSelectionPanel() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectionPanel = layoutInflater.inflate(R.layout.selection_panel, null);
        selectionPanel.setVisibility(GONE);
        setSelectionPanelListeners(selectionPanel);
        ((RelativeLayout) getParent()).addView(selectionPanel);
    }

    private void switchSelectionPanelVisibility(View selectionPanel1) {
        // Buttons that act on strokes are hidden when nothing is selected. stSelectionToStroke
        // ignores the selection count.
        int visibility = selectedStrokes.size() == 0 ? GONE : VISIBLE;
        selectionPanel1.findViewById(R.id.stClearSelection).setVisibility(visibility);
        selectionPanel1.findViewById(R.id.stChangeColor).setVisibility(visibility);
        selectionPanel1.findViewById(R.id.stCut).setVisibility(visibility);
        selectionPanel1.findViewById(R.id.stDuplicate).setVisibility(visibility);
        boolean expanded = ((CompoundButton) selectionPanel1.findViewById(R.id.stExpandCollapse)).isChecked();
        // The picker needs three things: the extended flag, the expand toggle on, and a non-empty
        // selection.
        selectionPanel1.findViewById(R.id.stPicker).setVisibility(extendedButtonsOnSelectionToolbar && expanded ? visibility : GONE);
        selectionPanel1.findViewById(R.id.stSelectionToStroke).setVisibility(extendedButtonsOnSelectionToolbar && expanded ? VISIBLE : GONE);
        selectionPanel1.findViewById(R.id.stExpandCollapse).setVisibility(extendedButtonsOnSelectionToolbar ? VISIBLE : GONE);
    }

    private void setSelectionPanelListeners(View editPanel1) {
        editPanel1.findViewById(R.id.stClearSelection).setOnClickListener((v)->clearSelection());
        // Toolbar-bound buttons are wired only if toolbar2 was found first. That is why
        // onAttachedToWindow looks up the toolbar before creating any selection panel.
        if (toolbar2 != null) {
            editPanel1.findViewById(R.id.stChangeColor).setOnClickListener((v)->toolbar2.wfActivateChangePen(false));
            editPanel1.findViewById(R.id.stChangeColor).setOnLongClickListener((v)->{toolbar2.wfActivateChangePen(true);return true;});
            toolbar2.registerExternalButton((CompoundButton) editPanel1.findViewById(R.id.stChangeColor), 10);
            toolbar2.registerExternalButton((CompoundButton) editPanel1.findViewById(R.id.stPicker), 12);
        }
        editPanel1.findViewById(R.id.stCut).setOnClickListener((v)->cut());
        // A long press copies without cutting.
        editPanel1.findViewById(R.id.stCut).setOnLongClickListener((v)->{copy();return true;});
        editPanel1.findViewById(R.id.stSelectionToStroke).setOnClickListener((v)-> {
            EXPERIMENTALSelectionToStroke();
        });
        // Duplicate is copy then paste, so it replaces the clipboard contents.
        editPanel1.findViewById(R.id.stDuplicate).setOnClickListener((v)->{copy();paste();});
        editPanel1.findViewById(R.id.stPicker).setOnClickListener((v)-> {
            // The picker takes its color and size from the first selected stroke only.
            if (selectedStrokes.size()>0)
                toolbar2.wfActivateColorPicker(new PenState(selectedStrokes.get(0).color,selectedStrokes.get(0).size,0));
        });
        ((CompoundButton) editPanel1.findViewById(R.id.stExpandCollapse)).setOnCheckedChangeListener((view, checked)-> {
            // This repeats the visibility rule from switchSelectionPanelVisibility, without the
            // extended-buttons check.
            int visibility = selectedStrokes.size() == 0 ? GONE : VISIBLE;
            editPanel1.findViewById(R.id.stPicker).setVisibility(!checked?GONE:visibility);
            editPanel1.findViewById(R.id.stSelectionToStroke).setVisibility(!checked?GONE:VISIBLE);
        });
    }

    private void drawSelectionRect(Canvas canvas) {
        // A failure drawing the selection bitmap shows a toast instead of ending the frame. The
        // outline below is still drawn.
        try {
            if (selection_bm != null) {
                switch (cur_mode) {
                    case 6://transform
                        canvas.drawBitmap(selection_bm, getTransformMatrix(false, selectionRect, selectionTransformedRect), paint_text);
                        break;
                    case 7://rotate
                        canvas.drawBitmap(selection_bm, getRotationMatrix(false, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect), paint_text);
                        break;
                    default:
                        Matrix matrix5 = new Matrix();
                        // Uniform scale from the rectangle's width. For example, a 300 px wide
                        // rect over a 150 px bitmap gives 2.0, and the height scales the same way.
                        float scale = selectionRect.width() / selection_bm.getWidth();
                        matrix5.postScale(scale, scale);
                        matrix5.postTranslate(selectionRect.left, selectionRect.top);
                        canvas.drawBitmap(selection_bm, matrix5, paint_text);
                }
            }
        } catch (Exception e) {
            Toast.makeText(context,"Selection too large? "+e.toString(), Toast.LENGTH_LONG).show();
        }
        //draw selection outline and guidelines
        switch (cur_mode) {
            case 4:
                if (selectionGuidelines>=1) {
                    canvas.drawLine(selectionDragStartPoint.x, 0, selectionDragStartPoint.x, height, paint_sel_path2);
                    canvas.drawLine(0, selectionDragStartPoint.y, width, selectionDragStartPoint.y, paint_sel_path2);
                }
                canvas.drawRect(selectionRect, paint_sel_path);
                if (selectionGuidelines>=2) {
                    // Millimetres per screen pixel, from 25.4 mm per inch divided by (zoom × dpi).
                    // For example, zoom 1 at 254 dpi gives 0.1, so a 50 px offset prints "5.00".
                    float scale = 25.4f / (vd.layout.zoom * Utils.dpi);
                    printText(String.format(Locale.ROOT, "%.2f", (selectionRect.left - selectionDragStartPoint.x) * scale), new PointF(0, selectionDragStartPoint.y), canvas, Paint.Align.LEFT, Paint.Align.CENTER);
                    printText(String.format(Locale.ROOT, "%.2f", (selectionRect.top - selectionDragStartPoint.y) * scale), new PointF(selectionDragStartPoint.x, 0), canvas, Paint.Align.CENTER, Paint.Align.RIGHT);
                }
                break;
            case 6:
                if (selectionGuidelines>=1) {
                    // This is the angle of the diagonal from bottom-left to top-right. It is
                    // negated because screen y grows downward. It is then mirrored when the
                    // transformed rect crosses below or left of the original.
                    double m = -Math.atan2(selectionRect.bottom - selectionRect.top, selectionRect.right - selectionRect.left);
                    if (selectionTransformedRect.top > selectionRect.bottom) m = -m;
                    if (selectionTransformedRect.right < selectionRect.left) m = Math.PI - m;
                    // Twice the larger screen side, so a guideline from any on-screen point runs
                    // past every edge.
                    float len = Math.max(width, height) * 2;
                    canvas.drawLine(selectionRect.left, selectionRect.bottom, (float) (selectionRect.left + len * Math.cos(m)), (float) (selectionRect.bottom + len * Math.sin(m)), paint_sel_path2);
                    canvas.drawRect(selectionRect, paint_sel_path2);
                }
                canvas.drawRect(getRightRect(selectionTransformedRect), paint_sel_path);
                if (selectionGuidelines>=2) {
                    // Prints the x and y scale factors. For example, a width going from 200 to 300
                    // prints "1.50".
                    printText(String.format(Locale.ROOT, "%.2f x %.2f",selectionTransformedRect.width()/selectionRect.width(),selectionTransformedRect.height()/selectionRect.height()),
                            new PointF(selectionRect.left, Math.min(selectionTransformedRect.top, selectionRect.top)), canvas, Paint.Align.LEFT, Paint.Align.LEFT);
                }
                break;
            case 7: {
                float len = Math.max(width, height) * 2;
                //guideline to starting
                if (selectionGuidelines>=1)
                    canvas.drawLine(selectionRect.centerX(), selectionRect.centerY(),
                            (float) (selectionRect.centerX() + len * Math.cos(selectionRotateAngleStart)), (float) (selectionRect.centerY() + len * Math.sin(selectionRotateAngleStart)), paint_sel_path2);
                //guideline to current
                if (selectionGuidelines>=1)
                    canvas.drawLine(selectionRect.centerX(), selectionRect.centerY(),
                            (float) (selectionRect.centerX() + len * Math.cos(selectionRotateAngleCur)), (float) (selectionRect.centerY() + len * Math.sin(selectionRotateAngleCur)), paint_sel_path);
                //main rect
                Path path = new Path();
                path.addRect(selectionRect, Path.Direction.CW);
                // Rotates about the rect centre: move the centre to the origin, rotate, then move
                // back. Changing this order would rotate around the top-left corner instead.
                Matrix m2 = new Matrix();
                m2.postTranslate(-selectionRect.centerX(), -selectionRect.centerY());
                m2.postRotate((float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart));
                m2.postTranslate(selectionRect.centerX(), selectionRect.centerY());
                path.transform(m2);
                canvas.drawPath(path, paint_sel_path);
                if (selectionGuidelines>=2){
                    double angle = selectionRotateAngleCur - selectionRotateAngleStart;
                    // A negative difference is shown as its positive equivalent, so -π/2 prints
                    // "270°".
                    if (angle<0)
                        angle = 2 * Math.PI + angle;
                    printText(String.format(Locale.ROOT, "%.0f\u00b0", Math.toDegrees(angle)), new PointF(selectionRect.left, selectionRect.top),
                            canvas, Paint.Align.RIGHT, Paint.Align.LEFT);
                }
            }
            break;
            default:
                canvas.drawRect(selectionRect, paint_sel_path);
                if (displaySelectionManipulators()) {
                    canvas.drawBitmap(ic_scale, new Rect(0, 0, ic_scale.getWidth(), ic_scale.getHeight()), getSelectionManipRightRect(), paint_sel_path2);
                    canvas.drawBitmap(ic_rotate, new Rect(0, 0, ic_rotate.getWidth(), ic_rotate.getHeight()), getSelectionManipLeftRect(), paint_sel_path2);
                }
        }
    }

    /**
     * selectionRect is the source of the mode 6 transform and selectionTransformedRect is its
     * target. The mode 7 rotation turns selectionRect about its centre.
     */
    private RectF selectionRect,selectionTransformedRect;
    private boolean selectionRectEmpty;
    /** This stores the initial mouse coordinates at selection size/rotate/transform manipulations */
    private PointF selectionDragStartPoint;
    private boolean applyLightIcons;
    /** Selection guidelines: lines from 1, text from 2. */
    private int selectionGuidelines;

    /**
     * Set by the EditPanel through setCallbacks during attach, and null when no edit panel exists.
     */
    private EditButtonCallbackListener pasteCallback;
    public EditButtonCallbackListener undoCallback,redoCallback;
}
