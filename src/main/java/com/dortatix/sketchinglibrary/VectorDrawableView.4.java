package com.dortatix.sketchinglibrary;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.sketchinglibrary.data.Coordinate;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import java.util.List;

public class VectorDrawableView extends View {

    private int modeTemporaryChanged;

    protected Context context;

    private int touchMode;

    // sketch-data
    private VectorData vd;

    // color/width selection. Undo
    private PenState penState;
    protected UndoManager undoManager;
    private PointF selectionStartPoint;
    private PointF selectionEndPoint;
    private RectF selectionRect;
    private RectF selectionTransformedRect;
    private List<PathSketchObject> selectedStrokes;
    private boolean selectionRectEmpty;
    private boolean selectionHardMode;

    private int cur_mode = 1;
    private Layer activeLayer;
    protected int width, height;
    private List<PathSketchObject> strokesCache;
    float pen_x, pen_y;

    private ToolbarLayout toolbar2;

    private double lastVelocity;
    private boolean vary_pen_size_finger;
    private long last_draw_t;
    float last2_draw_x1, last2_draw_y1;

    ButtonBackclickListener selectionSwitchListener;

    private boolean snapSelectionToGrid;

    private Rect dirtyRect;
    private Canvas screen_canvas;
    private boolean sketchChanged;

    Bitmap selection_bm = null;

    // Copy (Cut)/Paste Buttons
    private EditButtonCallbackListener cutCallback;
    private EditButtonCallbackListener pasteCallback;

    private boolean processSelection(int age, float px, float py) {
        boolean drawingSelection = false;

        switch (age) {
            // A new rubber-band drag first commits any previous selection. Start and end both take
            // the touch point, so the rect has zero size until the pen moves.
            case 0: // stroke start
                fix_drag_selection();
                selectionRectEmpty = false;
                drawingSelection = true;
                // duplicate for double-initialization of end-point
                selectionStartPoint.x = px;
                selectionStartPoint.y = py;
                selectionEndPoint.x = px;
                selectionEndPoint.y = py;
                break;
            case 2: // stroking
                selectionEndPoint.x = px;
                selectionEndPoint.y = py;
                selectionRect.set(
                        Math.min(selectionStartPoint.x, selectionEndPoint.x),
                        Math.min(selectionStartPoint.y, selectionEndPoint.y),
                        Math.max(selectionStartPoint.x, selectionEndPoint.x),
                        Math.max(selectionStartPoint.y, selectionEndPoint.y));
                invalidate();
                drawingSelection = true;
                break;
            case 1: // stroke end
                // Strokes are taken from the active layer before the undo entry is recorded. The
                // entry then holds the final rect and stroke list, with the rect in absolute
                // coordinates.
                init_drag_selection(selectionHardMode);
                undoManager.addUndoSelect(getActiveLayer(),
                        screenToAbsolute(selectionRect), selectedStrokes);
                if(toolbar2!=null && toolbar2.wfChangePenContinuousRecoloringActive()){
                    toolbar2.wfChangePenOfSelection();
                }
                drawingSelection = true;
                renderScreen();
                sketchChanged = true;
                break;
            default:
                break;
        }
        return drawingSelection;
    }

    /**
     * Drag handler for resizing the selection. The age codes match the other touch handlers: 0
     * starts a stroke, 2 continues it and 1 ends it. Any other value returns false.
     */
    private boolean processSelectionTransform(int age, float px, float py) {
        switch (age) {
            // Stroke start has no break and falls into the stroking case. This means the first
            // touch already sets the transformed rect and requests a redraw, after the undo state
            // is recorded.
            case 0: // stroke start
                undoManager.transformSelectionCreate(screenToAbsolute(selectionRect),
                        selectedStrokes);
            case 2: // stroking
                // The pen drags the top-right corner. Left and bottom stay fixed, so px sets the
                // right edge and py sets the top.
                selectionTransformedRect.set(selectionRect.left, py, px,
                        selectionRect.bottom);
                invalidate();
                return true;
            case 1: // stroke end
                transformSelectedStrokes(getTransformMatrix(true,
                        selectionRect, selectionTransformedRect));
                // The selection rect takes the normalized result of the drag. This matters when
                // the pen crossed past the fixed edges.
                selectionRect.set(getRightRect(selectionTransformedRect));
                undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);

                saveSelectionBitmap();
                cur_mode = 3;
                renderScreen();
                return true;
            default:
                break;
        }
        return false;
    }

    double selectionRotateAngleStart;
    double selectionRotateAngleCur;

    private boolean processSelectionRotate(int age, float px, float py) {
        if (age == 0) {
            undoManager.transformSelectionCreate(screenToAbsolute(selectionRect), selectedStrokes);
            // The angles are measured around the selection centre with atan2, in radians. Only the
            // difference between start and current angle is used.
            selectionRotateAngleStart = Math.atan2(py - selectionRect.centerY(), px - selectionRect.centerX());
            selectionRotateAngleCur = selectionRotateAngleStart;
        } else if (age == 2) {
            selectionRotateAngleCur = Math.atan2(py - selectionRect.centerY(), px - selectionRect.centerX());
            invalidate();
        } else if (age == 1) {
            RectF initialRect = new RectF(selectionRect);
            transformSelectedStrokes(getRotationMatrix(true, selectionRotateAngleStart, selectionRotateAngleCur, selectionRect));
            Matrix m = new Matrix();

            // The rotation is converted to degrees for Matrix. mapRect then replaces the selection
            // rect with the axis-aligned bounds of the rotated rect, so it grows for angles that
            // are not multiples of 90°.
            m.postRotate((float) Math.toDegrees(selectionRotateAngleCur - selectionRotateAngleStart), selectionRect.centerX(), selectionRect.centerY());
            m.mapRect(selectionRect);

            saveSelectionBitmap();
            undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);
            cur_mode = 3;
            renderScreen();
        } else {
            return false;
        }
        return true;
    }

     /**
      * This path skips the commit that setMode does. It also notifies the listener when mode 3 is
      * entered.
      */
     public void setModeHard(int mode) {
        if (cur_mode!=mode) {

            cur_mode = mode;
            // selected mode
            if(mode==3) {
                if(selectionSwitchListener!=null) {
                    selectionSwitchListener.select();
                }
            }
         }
     }
    /**
     * Leaving mode 3 or 4 commits the current selection back into the layer before the mode
     * changes.
     */
    public void setMode(int mode) {
        if(mode==cur_mode)return;
        if((cur_mode==4 || cur_mode==3)
                && mode!=cur_mode) {
            fix_drag_selection();
            invalidate();
        }

        cur_mode = mode;
    }

    public void setSelectionHardMode(boolean hard) {
        selectionHardMode = hard;
    }

    /**
     * Stylus Callbacks
     */


    // temporary eraser
    private boolean touchEraser(MotionEvent e, float x, float y, int age) {
        boolean res=true;
        switch (age) {
            case 0: // stroke start
                EXPERIMENTALbuildStrokesCache();
                Utils.expandDirtyRect(x, y, 1, true, dirtyRect, penState.size, vd.layout.zoom);
                undoManager.transformStrokesCreate(activeLayer);
                drawEraser(x, y, true);
                break;
            case 2: // stroking
                // Historical points are erased in order before the current one, so fast moves
                // leave no gaps.
                pen_x = x;
                pen_y = y;
                int historySize = e.getHistorySize();
                for (int i = 0; i < historySize; i++) {
                    float historicalX = e.getHistoricalX(i);
                    float historicalY = e.getHistoricalY(i);
                    Utils.expandDirtyRect(historicalX, historicalY, 1, false, dirtyRect, penState.size, vd.layout.zoom);
                    debug_eraser(historicalX, historicalY);
                    drawEraser(historicalX, historicalY, false);
                }
                Utils.expandDirtyRect(x, y, 1, false, dirtyRect, penState.size, vd.layout.zoom);
                debug_eraser(x, y);
                drawEraser(x, y, false);
                invalidate(dirtyRect);
                // After the invalidate, the rect is expanded again around the current point with
                // the same flag as at stroke start. This prepares the next move's dirty region.
                Utils.expandDirtyRect(x, y, 1, true, dirtyRect, penState.size, vd.layout.zoom);
                break;
            case 1: // stroke end
                // save transformation

                pen_x = -1;
                undoManager.transformStrokesPostProcessing(activeLayer);

                res=true;

                renderScreen();
                sketchChanged = true;
                // The temporary eraser ends here when the button mapping calls for it or the tool
                // is a physical eraser.
                if(checkButtonVsFunction(modeTemporaryChanged, 1) ||
                        e.getToolType(0)== MotionEvent.TOOL_TYPE_ERASER) {

                    deactivateTempEraser();
                }
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    private boolean touchPen(MotionEvent e, float x, float y, float pressure, int age) {
        // finger input: derive pressure from drawing speed
        if(!SPenSupport.stylusActive(touchMode)) {
           if(vary_pen_size_finger) {
               double velocity=0;
               if (age==0) {
                   last_draw_t = System.currentTimeMillis();
                   // The start velocity 5 gives a first pressure of 0.2.
                   velocity=5;
               } else {
                   long now = System.currentTimeMillis();
                   float deltaTime = (float) (now - last_draw_t) / (e.getHistorySize() + 1);
                   last_draw_t = now;
                   double deltaDist = Math.hypot(x - last2_draw_x1, y - last2_draw_y1);
                   // When no time has passed, the raw distance is used as the speed.
                   if (deltaTime != 0) deltaDist /= deltaTime;
                   velocity = deltaDist * .1 + .9 * lastVelocity;
               }

             // Pressure is capped at 1. A velocity of 0 gives 1/0 = Infinity, which min also
             // clamps to 1.
             pressure = (float) Math.min((1.0 / velocity), 1.0F);
               lastVelocity = velocity;
            } else { // use filler value
               pressure=1;
           }
        }
        switch (age) {
            case 0: { // stroke start
                record_line(x, y, pressure, age, false);

                break; }
            case 2: // stroking
            case 1: // stroke end
                int historySize = e.getHistorySize();
                for (int i = 0; i < historySize; i++) {
                    float historicalX = e.getHistoricalX(i);
                    float historicalY = e.getHistoricalY(i);
                    // Stylus input keeps each historical sample's own pressure. Finger input
                    // reuses the single derived value for all of them.
                    float pressure_i= SPenSupport.stylusActive(touchMode) ?
                            e.getHistoricalPressure(i) : pressure;
                    record_line(historicalX, historicalY, pressure_i,
                            age, false);

                }
                // The current point is recorded last and flagged with true. The batched historical
                // points come before it.
                record_line(x, y, pressure, age, true);
                if (age == 1) {
                    renderScreen();
                } else {
                    invalidate();
                }
                sketchChanged = true;

                break;
            default:
                return false;
        }
        return true;
    }

    private void debug_eraser(float x, float y) {
        // The eraser is a square whose side is the pen width at pressure 1. It is converted to
        // absolute coordinates to match the stroke points.
        float w = RenderUtils.pressureToWidth(1, penState.size, vd.layout.zoom) / 2;
        RectF eraserRectNoTransform = new RectF(x - w, y - w, x + w, y + w);
        RectF eraserRect = screenToAbsolute(eraserRectNoTransform);
        PointF tempp1 = new PointF();
        PointF tempp2 = new PointF();
        Layer layer = getActiveLayer();

        for (int i = 0; i < strokesCache.size(); ++i) {
            PathSketchObject stroke = strokesCache.get(i);

            if(stroke instanceof PenStroke) {
                PenStroke stroke_ = (PenStroke) stroke;

                stroke_.iteratePointPairs(
                        (prevc, depc, idx) -> {
                            if(!penState.softMode) {
                                eraseStrokeHard(eraserRect, tempp1, tempp2,
                                        stroke_, prevc.x, prevc.y, depc.x, depc.y);
                            } else {
                                eraseStrokeSoft(eraserRect, tempp1, tempp2, layer, stroke_, idx, prevc, depc);
                            }

                        });
            } else if(stroke instanceof MarkerStroke) {
                MarkerStroke stroke_ = (MarkerStroke) stroke;
                stroke_.iteratePointPairs(
                        (prevc, depc, idx) -> {
                            if(!penState.softMode) {
                                eraseStrokeHard(eraserRect, tempp1, tempp2, stroke_,
                                        prevc.x , prevc.y, depc.x, depc.y);
                            } else {
                                eraseStrokeSoft(eraserRect, tempp1, tempp2, layer, stroke_, idx, prevc, depc);
                            }

                        });
            }
        }
        // Erasing can leave strokes with no points. They are dropped from both the layer and the
        // cache.
        layer.removeEmptyStrokes();

        // The index advances only when nothing was removed, so the element that shifts into slot j
        // is still checked.
        for (int j = 0; j < strokesCache.size();  ){
            PathSketchObject ps = strokesCache.get(j);
            if(ps.isEmpty()) strokesCache.remove(j);
            else ++j;
        }

    }


    private void eraseStrokeHard(RectF eraserRect, PointF tmp1,
                                 PointF tmp2, PathSketchObject stroke_,
                                 float prevc_x, float prevc_y, float depc_x, float depc_y){
        // Any crossing result other than 1 (no crossing) clears the whole stroke. Only the
        // stroke's screen bounds are redrawn.
        if (Utils.segmentCrossesRectEraser(eraserRect,
                prevc_x, prevc_y,
                depc_x, depc_y,
                tmp1, tmp2) != 1)
        {
            Rect dirtyRectTmp = absoluteToScreen2(stroke_.getRect());
            stroke_.clear();
            // Rendering runs on a new thread. That is why renderPartScreen uses postInvalidate,
            // the View invalidation that may be called off the UI thread.
            renderAsync(dirtyRectTmp);

        }
    }

    /**
     * Soft erasing cuts the segment at the crossing points. tmp1 is the entry point into the
     * eraser and tmp2 the exit point.
     */
    private void eraseStrokeSoft(RectF eraserRect, PointF tmp1,
                                 PointF tmp2, Layer layer,
                                 PathSketchObject stroke_, int idx,
                                 Coordinate prevc, Coordinate depc){
        int crossing = Utils.segmentCrossesRectEraser(eraserRect, prevc.x, prevc.y, depc.x, depc.y, tmp1, tmp2);


        switch (crossing) {
            case 1: // no crossing
                return;
            case 2: // full crossing
                PathSketchObject emptyStroke = PathSketchObject.createEmpty(stroke_);
                stroke_.movePoints(emptyStroke, idx, layer, strokesCache);

                break;
            case 3: // partial crossing
                // Here the erased part starts at the stroke's first point, so that point just
                // moves to the exit point.
                if (idx == 1) {
                    prevc.setCoords(tmp2);

                } else {
                    PathSketchObject psto = PathSketchObject.createEmpty(stroke_);
                    psto.addPoint(
                            Coordinate.copy(tmp2, prevc));
                    stroke_.movePoints(psto, idx, layer, strokesCache);
                }

                break;
            case 4: // partial crossing
                // On the last segment the end point is pulled back to the entry point, and no
                // split is needed.
                if (idx == stroke_.pointsCount() - 1) {
                    depc.setCoords(tmp1);
                } else {
                    PathSketchObject psto = PathSketchObject.createEmpty(stroke_);
                    // The copy keeps the original end point as the start of the new stroke. After
                    // that, depc is clipped to the entry point.
                    psto.addPoint(
                            Coordinate.copy(depc));
                    // ==depc
                    depc.setCoords(tmp1);
                    stroke_.movePoints(psto, idx+1, layer, strokesCache);
                }
                break;
            // In this case the eraser lies inside the segment. The entry point is inserted to end
            // this stroke, and a new stroke starts at the exit point with the rest.
            case 5:
                stroke_.addPoint(idx, Coordinate.copy(tmp1, prevc));
                PathSketchObject newpsto = PathSketchObject.createEmpty(stroke_);
                newpsto.addPoint(Coordinate.copy(tmp2, depc));
                stroke_.movePoints(newpsto, idx+1, layer, strokesCache);

                break;
        }
        // Changed points need the cached calculations rebuilt.
        stroke_.resetCalcStatus();
    }

    private void init_drag_selection(boolean isHardSelection) {
        extractStrokesFromRect(selectionRect, isHardSelection, selectedStrokes);
        saveSelectionBitmap();
        feedbackSelectionButtons();
    }

    private void extractStrokesFromRect(RectF selectRect, boolean isHardSelection,
                                        List<PathSketchObject> newSelectedStrokes) {
        newSelectedStrokes.clear();
        RectF absRect = screenToAbsolute(selectRect);

        getActiveLayer().browseStrokesWithRemoval(css -> {
            if (isHardSelection) {
                // Hard selection takes a stroke only if every point lies inside the rect. A stroke
                // with no points is never taken.
                for (int i = 0; i < css.pointsCount(); i++) {
                    if (!absRect.contains(css.getPointX(i), css.getPointY(i))) return false;
                }

                if (css.pointsCount() > 0) {
                    newSelectedStrokes.add(css);
                    return true;
                }
                return false;
            } else {
                // Soft selection takes a stroke if any segment touches the rect. A stroke with a
                // single point has no segment and is never taken.
                for (int i = 0; i < css.pointsCount() - 1; ++i) {
                    if (Utils.segmentCrossesRect(absRect, (float) css.getPointX(i), (float) css.getPointY(i),
                            (float) css.getPointX(i + 1), (float) css.getPointY(i + 1))) {
                        newSelectedStrokes.add(css);
                        return true;
                    }
                }
                return false;
            }
        });

        if (newSelectedStrokes.size() == 0) {
            Toast.makeText(context, "Nothing selected", Toast.LENGTH_LONG).show();
        } else if (!isHardSelection) {
            // Starting from an inverted infinite rect lets the first stroke's bounds define it.
            // The selection then grows to cover whole strokes that only partly crossed it.
            RectF r = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (PathSketchObject stroke : newSelectedStrokes)
                stroke.getRect(r);
            RectF rScreen = absoluteToScreen(r);
            if (selectRect.left > rScreen.left) selectRect.left = rScreen.left;
            if (selectRect.right < rScreen.right) selectRect.right = rScreen.right;
            if (selectRect.top > rScreen.top) selectRect.top = rScreen.top;
            if (selectRect.bottom < rScreen.bottom) selectRect.bottom = rScreen.bottom;
        }
    }

    public void saveSelectionBitmap() {
        saveSelectionBitmap(selectionRect, vd.layout.x, vd.layout.y, vd.layout.zoom, width, height);
    }

    private void saveSelectionBitmap(RectF rect, float x, float y, float zoom, int width, int height) {
        // The size is truncated to whole pixels. A zero or negative size returns early and leaves
        // selection_bm unchanged.
        int w = (int) (rect.right - rect.left);
        int h = (int) (rect.bottom - rect.top);
        if (w <= 0 || h <= 0) return;


            try {
            selection_bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(selection_bm);
            // Drawing is shifted by -left and -top, so the selection's corner lands at the bitmap
            // origin.
            drawSelectedStrokes(bitmapCanvas, true, -rect.left, -rect.top, x, y, zoom, width, height);
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, "Selection is too large? Memory error: " + e.toString(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "Selection is too large? Other: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void drawSelectedStrokes(Canvas canvas, boolean usePathCache, float dx, float dy, float x, float y, float zoom, int width, int height) {
        // ensure that cache is updated
        for (PathSketchObject cs : selectedStrokes)
            cs.resetCalcStatus();
        RenderUtils.drawSelectedStrokes2(canvas, selectedStrokes, screenRect2Render(), new PointF(width, height), new PointF(dx, dy), usePathCache);
    }

    private void transformSelectedStrokes(Matrix m) {
        for (PathSketchObject cs : selectedStrokes){
            cs.transform(m);

        }
    }



    public void clearSelection() {
        undoManager.addUndoClearSelection(screenToAbsolute(selectionRect), selectedStrokes);
        finalizeDeselection();
        invalidate();
    }

    public void undo() {
        undoManager.undo();
        renderScreen();
    }

    public void redo() {
        undoManager.redo();
        renderScreen();
    }

    public void cut() {
        if (Utils.clipboardStrokes.size() > 0) {
            new AlertDialog.Builder(context)
                    .setTitle("Warning!")
                    .setMessage("Clipboard is not empty, \nwould you like to overwrite \ncurrent clipboard?")
                    .setPositiveButton("Yes", (dialog, which) -> cut(true))
                    .setNegativeButton("No", null)
                    .create().show();
        }
        else cut(true);
    }

    private void cut(boolean addUndo) {
        if (selectedStrokes.size() > 0) {
            if (addUndo) undoManager.addUndoCut(screenToAbsolute(selectionRect), selectedStrokes);
            // The clipboard rect is stored in absolute coordinates, so a paste is placed correctly
            // after pan or zoom.
            Utils.clipboardSelectionRect = screenToAbsolute(selectionRect);
            Utils.clipboardStrokes.clear();
            extractSelection(selectedStrokes, Utils.clipboardStrokes, true);
            feedbackPasteButton(true);
            renderScreen();
        }
    }

    public void feedbackPasteButton(boolean isPastePossible) {
        if (pasteCallback != null) {
            if (isPastePossible)
                pasteCallback.positive();
            else
                pasteCallback.negative();
        }
    }

    public void paste() {
        paste(true, true);
    }

    public void pasteInPlace() {
        paste(true, false);
    }

    private void paste(boolean enableUndo, boolean moveToCenter) {
        if (Utils.clipboardStrokes.size() > 0) {
            // The current selection goes back to the layer before the clipboard strokes are moved
            // into it. The clipboard is then empty, so a clip pastes only once.
            fix_drag_selection();
            PathSketchObject.moveStrokes(Utils.clipboardStrokes, selectedStrokes);
            restoreSelectionRect(Utils.clipboardSelectionRect);
            Utils.clipboardSelectionRect.setEmpty();
            if (moveToCenter) moveSelectionToTheCenter();
            if (enableUndo) undoManager.addUndoPaste(screenToAbsolute(selectionRect), selectedStrokes);
            saveSelectionBitmap();
            feedbackSelectionButtons();
            feedbackPasteButton(false);
            setModeHard(3);
            renderScreen();
        }
    }

    private void restoreSelectionRect(RectF r) {
        selectionRect = absoluteToScreen(r);
        selectionRectEmpty = false;
    }

    private void moveSelectionToTheCenter() {
        // This is the offset from the selection centre to the view centre. For example, width 1000
        // and a selection from 100 to 300 gives 500 − 200 = 300.
        float dx = (float) width / 2 - (selectionRect.left + (selectionRect.right - selectionRect.left) / 2);
        float dy = (float) height / 2 - (selectionRect.top + (selectionRect.bottom - selectionRect.top) / 2);
        if (snapSelectionToGrid && vd.layout.grid2 > 1 && vd.layout.zoom < 0.5f) {
            float g = getGridStep(vd.layout.zoom, vd.layout.grid2, context);
            // Casting to int truncates toward zero onto whole grid steps. For example, dx 305 with
            // step 20 gives 300.
            dx = (int) (dx / g) * g;
            dy = (int) (dy / g) * g;
        }
        shiftSelection(dx, dy);
    }

    private void feedbackSelectionButtons() {
        if (selectedStrokes.size() > 0) {
            if (cutCallback != null) cutCallback.positive();
        }
    }

    private void renderScreen() {
        renderV2(screen_canvas, true,null);
        print_debug_info();
        invalidate();
    }

    // Render to selected rect only
    private void renderPartScreen(Rect dirtyRect) {
        renderV2(screen_canvas, true, dirtyRect);
        postInvalidate(dirtyRect.left,dirtyRect.top,dirtyRect.right,dirtyRect.bottom);
    }


    private void renderAsync(final Rect dirtyRect) {
        Runnable r =new Runnable() {
            public void run(){
                renderPartScreen(dirtyRect);
            }
        };
        (new Thread(r)).start();
    }


    /*
     * Selection Callbacks
     */

    void shiftSelection(float dx, float dy) {
        // The rect is in screen pixels but stroke points are absolute, so the shift is divided by
        // zoom. At zoom 2, 100 px moves the points by 50 units.
        selectionRect.offset(dx, dy);
        dx = dx / vd.layout.zoom;
        dy = dy / vd.layout.zoom;
        for (PathSketchObject cs : selectedStrokes) {
            cs.shiftPoints(dx, dy);
        }
    }

    public void fix_drag_selection() {
        // An empty rect means there is no selection, so nothing is committed or redrawn.
        if (!selectionRect.isEmpty()) {
            Layer layer = getActiveLayer();
            if (layer != null) {
                undoManager.deselectAdd(layer, screenToAbsolute(selectionRect), selectedStrokes);
                for (PathSketchObject cs : selectedStrokes) {
                    cs.resetCalcStatus();
                }
                // The strokes move back into the layer's list, and extractSelection then clears
                // the selection state.
                extractSelection(selectedStrokes, (List) layer.objects, true);
            }
            renderScreen();
        }
    }

    private void extractSelection(List<PathSketchObject> selectedCSS,
                                  List<PathSketchObject> targetCSS, boolean removeFromScreen) {
        if (removeFromScreen) PathSketchObject.moveStrokes(selectedCSS, targetCSS);
        else PathSketchObject.copyStrokes(selectedCSS, targetCSS);
        finalizeDeselection();
    }

    public void finalizeDeselection() {
        if (cutCallback != null) {
            cutCallback.negative();
        }

        if (selection_bm != null) {
            // The bitmap is recycled at once to free its pixel memory, rather than waiting for
            // collection.
            selection_bm.recycle();
            selection_bm = null;
        }

        selectedStrokes.clear();
        selectionRect.setEmpty();
        selectionRectEmpty = true;
    }

    public interface ButtonBackclickListener {
        public void select();
    }
}
