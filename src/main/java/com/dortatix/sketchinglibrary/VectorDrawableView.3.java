package com.dortatix.sketchinglibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.SPenSupport;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A View that draws and edits vector sketch data.
 */
public class VectorDrawableView extends View {

    /**
     * If true, then strokes can be selected by touching them with a finger.
     */
    public boolean autoSelectEnabled;

    //height and width of the canvas
    protected int width, height;

    /**
     * The mode before the temporary eraser was activated.
     */
    private int modeBeforeTempEraser;

    /**
     * Source of the temporary mode change: pen button 1 or 2, 3 for the eraser tip, 0 for none.
     */
    private int modeTemporaryChanged;

    /**
     * If true, then a dragged selection is snapped to the grid.
     */
    private boolean snapSelectionToGrid;

    /**
     * If true, then the canvas can not be panned or zoomed.
     */
    private boolean lockCanvas;

    /**
     * Set by finger auto-selection; the next pen down commits that selection and returns to mode
     * 1.
     */
    private boolean lastSelectionAutomatic;

    /**
     * Set while the canvas is being dragged.
     */
    private RectF dragCanvasRect;

    private boolean selectionRectEmpty;

    private RectF selectionRect;

    private PointF selectionDragStartPoint;

    private List<PathSketchObject> selectedStrokes;

    private Bitmap ic_scale;

    private VectorData vd;

    protected SharedPreferences prefs;

    protected Context context;

    /**
     * How big are the selection manipulator handles.
     */
    private float selManupSize;

    private int touchMode;

    private TwoFingerDrag twoFingerDrag;

    //Gesture detectors for panning and zooming the canvas
    private GestureDetector mPanDetector;

    private ScaleGestureDetector mScaleDetector;

    private PenState penState;

    protected UndoManager undoManager;

    private Paint paintSelectionGuidelineText, paintSelectionGuidelineFill;

    /**
     * Current mode.
     */
    private int cur_mode = 1;

    /**
     * Function of button at pen no. 1.
     */
    private int penButtonFunction1;

    /**
     * Function of button at pen no. 2.
     */
    private int penButtonFunction2;

    /**
     * Pen state restored when the temporary eraser is deactivated.
     */
    private PenState lastPen;

    /**
     * Eraser state activated as temporary eraser.
     */
    private PenState lastEraser;

    PointF lastDragSelection;

    private ToolbarLayout toolbar2;

    float pen_x, pen_y;

    /**
     * Vertical placement reuses Paint.Align: LEFT keeps the baseline, CENTER and RIGHT move it
     * down by half or all of the text height. The caller's position is changed.
     */
    private void printText(String text, PointF position, Canvas canvas, Paint.Align horizontalAlignment, Paint.Align verticalAlignment) {
        paintSelectionGuidelineText.setTextAlign(horizontalAlignment);
        Rect boundaries = new Rect();
        paintSelectionGuidelineText.getTextBounds(text, 0, text.length(), boundaries);
        switch (horizontalAlignment) {
            case LEFT:
                break;
            case CENTER:
                boundaries.offset(-boundaries.width() / 2, 0);
                break;
            case RIGHT:
                boundaries.offset(-boundaries.width(), 0);
                break;
            default:
                break;
        }
        switch (verticalAlignment) {
            case LEFT:
                break;
            case CENTER:
                position.y += boundaries.height() / 2.0F;
                break;
            case RIGHT:
                position.y += boundaries.height();
                break;
            default:
                break;
        }
        // Text bounds are relative to the baseline origin, so offsetting by the position makes the
        // fill cover the drawn text.
        boundaries.offset((int) position.x, (int) position.y);
        canvas.drawRect(boundaries, paintSelectionGuidelineFill);
        canvas.drawText(text, position.x, position.y, paintSelectionGuidelineText);
    }

    private boolean displaySelectionManipulators() {
        boolean selectionNotEmpty = selectedStrokes.size() != 0;
        return selectionNotEmpty && selectionIsLarge();
    }

    public boolean selectionIsLarge() {
        // The handles show if the icon fits both ways, or if one side exceeds half the icon and
        // the other five icons. Example: icon 40x40, selection 25x210 passes via b2.
        boolean b1 = ic_scale.getWidth() < selectionRect.width() && ic_scale.getHeight() < selectionRect.height();
        boolean b2 = ic_scale.getWidth() * 0.5F < selectionRect.width() && ic_scale.getHeight() * 5.0F < selectionRect.height();
        boolean b3 = ic_scale.getWidth() * 5.0F < selectionRect.width() && ic_scale.getHeight() * 0.5F < selectionRect.height();
        return b1 || b2 || b3;
    }

    /**
     * Edges may arrive swapped after a drag through a corner; this returns min/max ordered edges.
     */
    private RectF getRightRect(RectF selRect) {
        float minX = Math.min(selRect.left, selRect.right);
        float maxX = Math.max(selRect.left, selRect.right);
        float minY = Math.min(selRect.top, selRect.bottom);
        float maxY = Math.max(selRect.top, selRect.bottom);
        return new RectF(minX, minY, maxX, maxY);
    }

    private Matrix getRotationMatrix(boolean includeZoom, double startAngle, double curAngle, RectF startRect) {
        Matrix rotationMatrix = new Matrix();
        if (includeZoom) {
            rotationMatrix.postRotate((float) Math.toDegrees(curAngle - startAngle),
                    screen_to_absolute(startRect.centerX(), vd.layout.x, vd.layout.zoom, width),
                    screen_to_absolute(startRect.centerY(), vd.layout.y, vd.layout.zoom, height));
        } else {
            // Without zoom the content is moved to startRect's top-left, then rotated about the
            // rect's centre.
            rotationMatrix.postTranslate(startRect.left, startRect.top);
            rotationMatrix.postRotate((float) Math.toDegrees(curAngle - startAngle), startRect.centerX(), startRect.centerY());
        }
        return rotationMatrix;
    }

    private Matrix getTransformMatrix(boolean includeZoom, RectF startRect, RectF targetRect) {
        Matrix transformMatrix = new Matrix();
        // Scale is target size over start size, e.g. 100 to 150 wide gives 1.5; a zero-sized start
        // rect gives a non-finite scale.
        float scaleX = (targetRect.right - targetRect.left) / (startRect.right - startRect.left);
        float scaleY = (targetRect.bottom - targetRect.top) / (startRect.bottom - startRect.top);
        if (includeZoom) {
            // With zoom the pivot is targetRect's bottom-left corner in absolute coordinates.
            transformMatrix.postScale(scaleX, scaleY,
                    screen_to_absolute(targetRect.left, vd.layout.x, vd.layout.zoom, width),
                    screen_to_absolute(targetRect.bottom, vd.layout.y, vd.layout.zoom, height));
        } else {
            transformMatrix.postScale(scaleX, scaleY);
            transformMatrix.postTranslate(targetRect.left, targetRect.top);
        }
        return transformMatrix;
    }

    private void zoom(float scaleFactor, float spanX, float spanY, float distanceX, float distanceY) {

        float previousZoom = vd.layout.zoom;
        float newZoom = vd.layout.zoom * scaleFactor;

        // snap to default zoom
        if (Math.abs(1 - newZoom) < 0.01)
            newZoom = 1;

        // minimal zoom = 0.01, maximal zoom = 10
        if (newZoom < 0.01)
            return;
        else if (newZoom > 10)
            return;

        // reposition everything to make zoom centered on fingers position
        float redx = spanX - vd.layout.x;
        float redy = spanY - vd.layout.y;
        // This keeps the absolute point under the fingers fixed on screen, then adds the pan
        // distance. Example: x 0, spanX 100, zoom 1 to 2 gives x -100, and absolute 100 still
        // lands at 2*100-100 = 100.
        vd.layout.x = (vd.layout.x - (redx * newZoom) / previousZoom + redx) + distanceX;
        vd.layout.y = (vd.layout.y - (redy * newZoom) / previousZoom + redy) + distanceY;
        vd.layout.zoom = newZoom;

    }

    public void action_reset_zoom() {
        float x0 = vd.layout.x;
        float y0 = vd.layout.y;
        float zoom0 = vd.layout.zoom;
        float x1 = 0;
        float y1 = 0;
        float zoom1 = 0;
        if (vd.layout.zoom != 1) {
            // At any zoom other than 1 the first press returns to zoom 1; only at zoom 1 does it
            // fit the content.
            x1 = x0 / vd.layout.zoom;
            y1 = y0 / vd.layout.zoom;
            zoom1 = 1;
        } else {
            // Starts as an inverted infinite rect; if nothing widens it, its width stays negative
            // and the toast branch runs.
            RectF totalRect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

            vd.getRect(totalRect);
            // Selected strokes are counted separately from vd's bounds.
            for (PathSketchObject curPSO : selectedStrokes) {
                curPSO.getRect(totalRect);
            }

            if (totalRect.width() > 0 && totalRect.height() > 0) {
                // The smaller ratio fits all content in both dimensions.
                zoom1 = Math.min(width / totalRect.width(), height / totalRect.height());
                x1 = -totalRect.centerX() * zoom1;
                y1 = -totalRect.centerY() * zoom1;
            } else {
                Toast.makeText(context, "no strokes in sight", Toast.LENGTH_LONG).show();
            }
        }
        final RectF startRect;
        final RectF endRect;
        if (selectionRect.isEmpty() || (cur_mode != 3 && cur_mode != 4)) {
            startRect = new RectF();
            endRect = new RectF();
        } else {
            startRect = new RectF(selectionRect);
            // The on-screen selection is scaled by zoom1/zoom0 about the screen centre and moved
            // with the new offset, so it follows its strokes.
            float deltaStartX = (-x0 - width / 2f) * zoom1 / zoom0 + x1 + width / 2f;
            float deltaStartY = (-y0 - height / 2f) * zoom1 / zoom0 + y1 + height / 2f;
            float zoomFactor = zoom1 / zoom0;
            endRect = new RectF(startRect.left * zoomFactor + deltaStartX,
                    startRect.top * zoomFactor + deltaStartY,
                    startRect.right * zoomFactor + deltaStartX,
                    startRect.bottom * zoomFactor + deltaStartY);
        }
        // Checked after endRect is built; zoom1 of 0 there only yields an unused rect.
        if (zoom1 == 0) {
            return;
        }
        final float finalX = x1;
        final float finalY = y1;
        final float finalZoom = zoom1;
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(250);
        animator.addUpdateListener(animation -> {
            float curFrac = (Float) animation.getAnimatedValue();
            vd.layout.x = x0 + (finalX - x0) * curFrac;
            vd.layout.y = y0 + (finalY - y0) * curFrac;
            vd.layout.zoom = zoom0 + (finalZoom - zoom0) * curFrac;
            // The selection rect and its bitmap are interpolated and saved on every frame so they
            // move with the strokes.
            if (!selectionRect.isEmpty() && (cur_mode == 3 || cur_mode == 4)) {
                selectionRect.set(startRect.left + (endRect.left - startRect.left) * curFrac,
                        startRect.top + (endRect.top - startRect.top) * curFrac,
                        startRect.right + (endRect.right - startRect.right) * curFrac,
                        startRect.bottom + (endRect.bottom - startRect.bottom) * curFrac);
                saveSelectionBitmap();
            }
            report_zoom_to_parent(vd.layout.zoom);
            renderScreen();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        animator.start();
        // Runs right after start(), not when the 250 ms animation ends.
        repaintEmbeddedObjects(vd.layout.x, vd.layout.y, vd.layout.zoom);
    }

    private void absolute_to_screen(PenPoint pt, PointF o) {
        // No width term here. Example: zoom 2, offset 10 maps absolute 5 to screen 20.
        o.x = vd.layout.zoom * pt.x + vd.layout.x;
        o.y = vd.layout.zoom * pt.y + vd.layout.y;
    }

    protected float absoluteXtoScreen(float x) {
        return absolute_to_screen(x, vd.layout.x, vd.layout.zoom, width);
    }

    protected float absoluteYtoScreen(float y) {
        return absolute_to_screen(y, vd.layout.y, vd.layout.zoom, height);
    }

    protected float screenXToAbsolute(float x) {
        return screen_to_absolute(x, vd.layout.x, vd.layout.zoom, width);
    }

    protected float screenYToAbsolute(float y) {
        return screen_to_absolute(y, vd.layout.y, vd.layout.zoom, height);
    }

    private int buttonPressedOnHover;

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        int buttonPressed = buttonPressed(event);
        // Undo fires only on the edge from no button to a button, so holding the button does not
        // repeat it.
        if (buttonPressed != 0 && buttonPressedOnHover == 0) {
            buttonPressedOnHover = buttonPressed;
            // 3 is the undo function of a pen button
            if (checkButtonVsFunction(buttonPressed, 3)) {
                undo();
                return true;
            }
        }
        // Updated on every hover event so a release rearms the edge test.
        buttonPressedOnHover = buttonPressed;
        if (penState.isEraser()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_HOVER_ENTER:
                    pen_x = event.getX();
                    pen_y = event.getY();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_HOVER_EXIT:
                    // -1 marks the hovering eraser as outside the view.
                    pen_x = -1;
                    invalidate();
                    return true;
            }
        }
        return super.onHoverEvent(event);
    }

    private boolean checkButtonVsFunction(int buttonPressed, int function) {
        return (buttonPressed == 1 && penButtonFunction1 == function) ||
                (buttonPressed == 2 && penButtonFunction2 == function);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // adaptToolbarForStylus sets touchMode to 2, so this runs on the first stylus event seen
        // while touchMode is 0.
        if (touchMode == 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            SPenSupport.confirmStylusSupport(prefs);
            adaptToolbarForStylus();
            Toast.makeText(context, R.string.toast_pen, Toast.LENGTH_LONG).show();
        }
        // Checked before getX, which needs at least one pointer.
        if (event.getPointerCount() == 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();
        int action = event.getAction();

        if (processDragEmbeddedObject(action, x, y, event)) {
            return true;
        }

        // Without stylus mode, fingers do everything: mode 2 pans, drawing and selection modes go
        // to the two-finger drag.
        if (!SPenSupport.stylusActive(touchMode)) {
            switchBetweenSelectionAndDragSelection(action, x, y);
            if (cur_mode == 2) {
                return processDragCanvas(event);
            } else if (cur_mode == 1 || cur_mode == 3 || cur_mode == 4 || cur_mode == 6 || cur_mode == 7) {
                twoFingerDrag.onTouchEvent(event);
                return true;
            }
            return false;
        }

        switch (event.getToolType(0)) {
            case MotionEvent.TOOL_TYPE_FINGER:
                if (event.getPointerCount() == 1 && autoSelectEnabled) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        // A finger down outside the current selection commits it, then tries a
                        // fresh auto-selection at the touch point.
                        if (selectionRectEmpty || !selectionRect.contains(x, y)) {
                            //Deselect the last few strokes
                            if (selectedStrokes.size() != 0) {
                                fix_drag_selection();
                            }

                            boolean selection = debugAutoSelect(x, y);
                            if (selection) {
                                lastSelectionAutomatic = true;
                                renderScreen();
                                cur_mode = 4;
                            } else {
                                cur_mode = 1;
                            }
                        } else {
                            cur_mode = 4;
                        }
                    }
                    if (cur_mode == 4) {
                        return processSelectionDrag(action, x, y);
                    }
                }

                return processDragCanvas(event);

            case MotionEvent.TOOL_TYPE_ERASER:
            case MotionEvent.TOOL_TYPE_STYLUS:
                if (SPenSupport.isSPenSupported(context)) {
                    // S Pen actions are converted before any action test below.
                    action = SPenSupport.convertSPenEventAction(action);
                }

                if (action == MotionEvent.ACTION_DOWN) {
                    modeTemporaryChanged = 0;
                    int buttonPressed = buttonPressed(event);
                    // A pen down after a finger auto-selection commits that selection and returns
                    // to drawing.
                    if (lastSelectionAutomatic) {
                        cur_mode = 1;
                        lastSelectionAutomatic = false;
                        if (selectedStrokes.size() != 0) {
                            fix_drag_selection();
                        }
                    }
                    //set mode to eraser if eraser tip was used
                    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                        activateTempEraser(3); // 3 indicates it originated from the eraser tip
                    } else if (buttonPressed != 0) {
                        if (buttonPressed == 1 || buttonPressed == 2) {
                            // function 1 is the eraser, function 2 the selection
                            if (checkButtonVsFunction(buttonPressed, 1)) {
                                activateTempEraser(buttonPressed);
                            } else if (checkButtonVsFunction(buttonPressed, 2)) {
                                modeTemporaryChanged = buttonPressed;
                                setMode(3);
                            }
                        }
                    } else if (checkButtonVsFunction(modeTemporaryChanged, 2) && !selectionRect.contains(x, y)) {
                        deactivateTempEraser();
                    }
                }
                if (!getActiveLayer().visible) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Toast.makeText(context, "Active layer hidden", Toast.LENGTH_LONG).show();
                    }
                    // The event is still consumed so nothing is drawn on the hidden layer; the
                    // toast shows only on down.
                    return true;
                }
                switchBetweenSelectionAndDragSelection(action, x, y);

                if (cur_mode == 1) {
                    if (penState.isEraser()) {
                        return touchEraser(event, x, y, action);
                    }
                    return touchPen(event, x, y, pressure, action);
                } else if (cur_mode == 3) {
                    return processSelection(action, x, y);
                } else if (cur_mode == 4) {
                    return processSelectionDrag(action, x, y);
                } else if (cur_mode == 6) {
                    return processSelectionTransform(action, x, y);
                } else if (cur_mode == 7) {
                    return processSelectionRotate(action, x, y);
                }
                return false;
            default:
                return false;
        }
    }

    private boolean debugAutoSelect(float x, float y) {

        // The 5 mm touch margin is converted to absolute units by screenToAbsolute, and later by
        // dividing by zoom, so it stays 5 mm on screen at any zoom.
        float distance = (float) Utils.convertMmToPixel(context, 5.0) * vd.layout.zoom;

        RectF rect = screenToAbsolute(new RectF(x - distance, y - distance, x + distance, y + distance));
        Layer layer = getActiveLayer();
        // AtomicBoolean is used because the lambda cannot assign a local flag.
        AtomicBoolean changes = new AtomicBoolean();
        do {
            changes.set(false);
            // The scan repeats until a pass adds nothing, because each hit widens rect to the
            // stroke's bounds plus the margin. Any stroke within the margin of an already selected
            // stroke's box is therefore pulled in too, chained across passes. True is returned
            // only for strokes added to selectedStrokes.
            layer.browseStrokesWithRemoval(pathSketchObject -> {
                // Only segments are tested, so a stroke with fewer than two points can never be
                // auto-selected.
                for (int i = 0; i < pathSketchObject.pointsCount() - 1; i++) {
                    if (Utils.segmentCrossesRect(rect, pathSketchObject.getPointX(i), pathSketchObject.getPointY(i), pathSketchObject.getPointX(i + 1), pathSketchObject.getPointY(i + 1))) {
                        RectF pathRect = pathSketchObject.getRect();
                        rect.set(Math.min(rect.left, pathRect.left - distance / vd.layout.zoom),
                                Math.min(rect.top, pathRect.top - distance / vd.layout.zoom),
                                Math.max(rect.right, pathRect.right + distance / vd.layout.zoom),
                                Math.max(rect.bottom, pathRect.bottom + distance / vd.layout.zoom));
                        selectedStrokes.add(pathSketchObject);
                        changes.set(true);
                        return true;
                    }
                }
                return false;
            });
        } while (changes.get());
        if (selectedStrokes.size() == 0) {
            selectionRectEmpty = true;
            return false;
        } else {
            selectionRect.set(absoluteToScreen(rect));
            saveSelectionBitmap();
            feedbackSelectionButtons();
            selectionRectEmpty = false;
            return true;
        }
    }

    private void activateTempEraser(int type) {
        // Without a stored eraser state the button or eraser tip changes nothing.
        if (lastEraser != null) {
            modeBeforeTempEraser = cur_mode;
            modeTemporaryChanged = type;
            activatePenState(lastEraser);
        }
    }

    private void deactivateTempEraser() {
        // Returning to drawing mode restores the pen; any other mode is restored as a mode only.
        if (modeBeforeTempEraser == 1) {
            activatePenState(lastPen);
        } else {
            cur_mode = modeBeforeTempEraser;
        }
        modeTemporaryChanged = 0;
    }

    private int buttonPressed(MotionEvent event) {
        // Primary stylus and secondary buttons both count as button 1; if several bits are set,
        // the first match wins.
        if ((event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) > 0) {
            return 1;
        } else if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) > 0) {
            return 1;
        } else if ((event.getButtonState() & MotionEvent.BUTTON_TERTIARY) > 0) {
            return 2;
        }
        return 0;
    }

    private void switchBetweenSelectionAndDragSelection(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (cur_mode == 3 || cur_mode == 4 || cur_mode == 6 || cur_mode == 7) {
                // Hit-test order matters: handle squares overlap the rect's top corners, so they
                // are checked before the body. Handles count only while displayed. A miss in mode
                // 3 leaves it at 3.
                if (!selectionRectEmpty && getSelectionManipRightRect().contains(x, y) && displaySelectionManipulators()) {
                    // 6 is scaling via the right handle, 7 rotation via the left, 4 dragging the
                    // body.
                    cur_mode = 6;
                } else if (!selectionRectEmpty && getSelectionManipLeftRect().contains(x, y) && displaySelectionManipulators()) {
                    cur_mode = 7;
                } else if (!selectionRectEmpty && selectionRect.contains(x, y)) {
                    cur_mode = 4;
                } else if (cur_mode == 4 || cur_mode == 6 || cur_mode == 7) {
                    cur_mode = 3;
                }
            }
        }
    }

    public void adaptToolbarForStylus() {
        touchMode = 2;
        if (toolbar2 != null) toolbar2.adaptForStylus(2.0F);
    }

    private RectF getSelectionManipLeftRect() {
        // A square of side 2*selManupSize centred on the top-left corner.
        return new RectF(
                selectionRect.left - selManupSize,
                selectionRect.top - selManupSize,
                selectionRect.left + selManupSize,
                selectionRect.top + selManupSize
        );
    }

    private RectF getSelectionManipRightRect() {
        // A square of side 2*selManupSize centred on the top-right corner.
        return new RectF(
                selectionRect.right - selManupSize,
                selectionRect.top - selManupSize,
                selectionRect.right + selManupSize,
                selectionRect.top + selManupSize
        );
    }

    private boolean processDragCanvas(MotionEvent event) {
        // Returning false leaves the event unconsumed while the canvas is locked.
        if (lockCanvas)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (dragCanvasRect == null)
                    dragCanvasRect = new RectF(0, 0, width, height);
                mPanDetector.onTouchEvent(event);
                mScaleDetector.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // No break: end events fall through so the detectors still receive them. A lifted
                // second finger also ends the drag.
                dragCanvasRect = null;
                renderScreen();
            default:
                mPanDetector.onTouchEvent(event);
                mScaleDetector.onTouchEvent(event);
                return true;
        }
    }

    PointF startDragSelection;

    private boolean processSelectionDrag(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                selectionDragStartPoint.set(selectionRect.left, selectionRect.top);
                lastDragSelection.set(x, y);
                startDragSelection.set(lastDragSelection);
                // The undo snapshot is taken before any shift, in absolute coordinates, so it
                // survives later zoom changes.
                undoManager.transformSelectionCreate(screenToAbsolute(selectionRect), selectedStrokes);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                if (snapSelectionToGrid && vd.layout.grid2 > 1 && vd.layout.zoom < 0.5f) {
                    float gridStep = getGridStep(vd.layout.zoom, vd.layout.grid2, context);
                    // Snapping truncates the offset from the drag start toward zero in whole grid
                    // steps. Example: step 20, moved 47 gives 40, moved -47 gives -40.
                    x = startDragSelection.x + gridStep * (int) ((x - startDragSelection.x) / gridStep);
                    y = startDragSelection.y + gridStep * (int) ((y - startDragSelection.y) / gridStep);
                }
                // Shifting by the change since the previous event makes the total shift equal the
                // snapped offset from the drag start.
                shiftSelection(x - lastDragSelection.x, y - lastDragSelection.y);
                if (action == MotionEvent.ACTION_UP) {
                    // Post-processing runs with the final rect before the mode returns to plain
                    // selection.
                    undoManager.transformSelectionPostProcessing(screenToAbsolute(selectionRect), selectedStrokes);
                }
                lastDragSelection.set(x, y);
                if (action == MotionEvent.ACTION_UP) {
                    cur_mode = 3;
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

}
