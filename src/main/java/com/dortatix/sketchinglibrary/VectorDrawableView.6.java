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
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.MarkerStrokeCalc;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.PenStrokeCalc;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.Simplify;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VectorDrawableView  extends View {

    public interface ChangeBackgroundColorCallback {
        // dark = true if background color is dark
        void onChange(boolean dark);
    }

    private VectorData vd;
    protected Context context;
    protected int width;
    protected int height;
    private Paint paint_debug_line;
    private Paint paint_debug_line2;
    private Paint paint_outside_line;
    private Paint paint_background;
    private Paint paint_grid_line;
    private Paint paintEraser;
    private Paint paintSelectionGuidelineText;
    private Paint paintSelectionGuidelineFill;
    private int gridLineColor;
    private ToolbarLayout toolbar2;
    private PenState penState;

    private Layer activeLayer;
    private PenStroke curStroke;
    private Path curStrokePath;
    protected UndoManager undoManager;
    private boolean selectionRectEmpty; // true if selection rect is inactive
    private RectF selectionRect;
    private List<PathSketchObject> selectedStrokes;

    private Matrix matrix2;
    private String debug_text1 = "";
    Bitmap selection_bm = null;
    private Canvas screen_canvas;

    private boolean simplificationDisabled; // simplification switched off
    private float simplificationTolerance;
    private String drawingName = "points";

    private boolean applyLightIcons;

    ChangeBackgroundColorCallback changeBackgroundColorCallback;

    public boolean debugSaveUnsimplifiedStrokes;
    List<PenStroke> debugLastUnsimplifiedStrokes2;

    /**
     * The base step is 5 mm scaled by zoom. Grid modes 3, 5 and 7 double it, giving 10 mm at scale
     * 1.
     */
    private static float getGridStep(float scale, int gridMode, Context context) {
        // grid step in pixels
        float step = (float) Utils.convertMmToPixel(context, (float)5) * scale;
        if(gridMode == 3 || gridMode == 5 || gridMode == 7) step = step * 2;
        return step;
    }

    private static void paintGridLineStroke(float scale, Context context, Paint paint, boolean bold) {
        // Stroke width for grid lines
        paint.setStyle(Paint.Style.STROKE);
        // 0.2 mm scaled by zoom. Bold lines are four times wider, 0.8 mm at scale 1.
        float strokeWidth = (float) Utils.convertMmToPixel(context, (float)0.2) * scale;
        if(bold) strokeWidth *= 4;
        paint.setStrokeWidth(strokeWidth);
    }

    private static void paintGridLineFill(Paint paint) {
        // Paint style for grid lines
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
    }

    private void debug_lines_to_center() {
        float angleStart, angleEnd;
        // The test rectangle is the middle half of the view. For a 1000x2000 view it spans x
        // 250..750 and y 500..1500.
        Rect screenRect2 = new Rect(width/4, height/4, width*3/4, height*3/4);
        screen_canvas.drawRect(screenRect2, paint_debug_line);
        log("Test action", false);

        PointF center = new PointF(0.5f * width, 0.5f * height);
        PointF point2 = new PointF();
        PointF point21 = new PointF();
        PointF point22 = new PointF();
        boolean line_intersected1, line_intersected2;
        List<PointF> optimized = new ArrayList<>();

        for(Layer layer : vd.vectorData){
            if(layer.visible) {
                List<PathSketchObject> strokes = layer.getStrokes();
                for(int k = 0; k < strokes.size(); k++) {
                    PathSketchObject stroke = strokes.get(k);
                    if(stroke.pointsCount() > 1) {
                        line_intersected1 = false;
                        line_intersected2 = false;
                        float x1 = absolute_to_screen(stroke.getPointX(0), vd.layout.x, vd.layout.zoom, width);
                        float y1 = absolute_to_screen(stroke.getPointY(0), vd.layout.y, vd.layout.zoom, height);
                        if(checkIntersectionsFilter(screenRect2, center, x1, y1, point2)) {
                            line_intersected1 = true;
                            point21.set(point2.x, point2.y);
                        }
                        screen_canvas.drawLine(center.x, center.y, x1, y1, paint_debug_line);
                        float x2 = absolute_to_screen(stroke.getPointX(stroke.pointsCount() - 1), vd.layout.x, vd.layout.zoom, width);
                        float y2 = absolute_to_screen(stroke.getPointY(stroke.pointsCount() - 1), vd.layout.y, vd.layout.zoom, height);
                        if(checkIntersectionsFilter(screenRect2, center, x2, y2, point2)) {
                            line_intersected2 = true;
                            point22.set(point2.x, point2.y);
                        }
                        screen_canvas.drawLine(center.x, center.y, x2, y2, paint_debug_line);
                        // A stroke contributes a pair only when both endpoint lines cross the
                        // rectangle, so optimized always has an even size.
                        if(line_intersected1 && line_intersected2) {
                            optimized.add(new PointF(point21.x, point21.y));
                            optimized.add(new PointF(point22.x, point22.y));
                        }
                    }
                }
            }
        }
        for (int i = 0; i + 1 < optimized.size(); i = i + 2) {
            angleStart = calcAngle(center, optimized.get(i));
            angleEnd = calcAngle(center, optimized.get(i + 1));
            // Swaps points so the first point of each pair always has the smaller angle. The merge
            // and corner tests below rely on this.
            if(angleStart > angleEnd) {
                PointF tmpPoint = new PointF();
                tmpPoint.set(optimized.get(i));
                optimized.get(i).set(optimized.get(i + 1));
                optimized.get(i + 1).set(tmpPoint);
            }
            screen_canvas.drawCircle(optimized.get(i).x, optimized.get(i).y, 10, paint_debug_line);
            screen_canvas.drawCircle(optimized.get(i + 1).x, optimized.get(i + 1).y, 10, paint_debug_line2);
        }
        for(int k1 = 0; k1 + 1 < optimized.size(); k1 = k1 + 2) {
            PointF pF11 = optimized.get(k1);
            PointF pF12 = optimized.get(k1 + 1);
            float pF11Angle = calcAngle(center, pF11);
            float pF12Angle = calcAngle(center, pF12);
            // Later pairs whose angle range overlaps this one are merged into it, widening it. Its
            // angles are recomputed so the following pairs compare against the widened range.
            for(int k2 = k1 + 2; k2 + 1 < optimized.size(); k2 = k2 + 2) {
                PointF pF21 = optimized.get(k2);
                PointF pF22 = optimized.get(k2 + 1);
                boolean shouldJoin = false;
                float pF21Angle = calcAngle(center, pF21);
                float pF22Angle = calcAngle(center, pF22);
                if (pF11Angle <= pF21Angle && pF21Angle <= pF12Angle) {
                    shouldJoin = true;
                    if (!(pF11Angle <= pF22Angle && pF22Angle <= pF12Angle)) {
                        pF12.set(pF22);
                    }
                } else if (pF21Angle <= pF11Angle && pF11Angle <= pF22Angle) {
                    shouldJoin = true;
                    if (pF21Angle <= pF12Angle && pF12Angle <= pF22Angle) {
                        pF11.set(pF21);
                        pF12.set(pF22);
                    } else {
                        pF11.set(pF21);
                    }
                }
                if(shouldJoin) {
                    pF11Angle = calcAngle(center, pF11);
                    pF12Angle = calcAngle(center, pF12);
                    // Removing at k2 twice deletes both points of the absorbed pair, since the
                    // second point shifts into k2.
                    optimized.remove(k2);
                    optimized.remove(k2);
                    k2 -= 2; // continue with the pair that moved into this index
                }
            }
        }
        Log.d("MyAoo", String.format("optimized size [%d]", optimized.size()));
        // Taken after merging, so only the surviving pairs are drawn.
        int lineCount = optimized.size();
        float angleLeftTop = calcAngle(center, new PointF(screenRect2.left, screenRect2.top));
        float angleRightTop = calcAngle(center, new PointF(screenRect2.right, screenRect2.top));
        float angleRightBottom = calcAngle(center, new PointF(screenRect2.right, screenRect2.bottom));
        float angleLeftBottom = calcAngle(center, new PointF(screenRect2.left, screenRect2.bottom));
        Log.d("MyApp", String.format("angles [%.2f, %.2f, %.2f, %.2f]", angleLeftTop, angleRightTop, angleRightBottom, angleLeftBottom));
        for (int k1 = 0; k1 + 1 < lineCount; k1 = k1 + 2) {
            PointF pF11 = optimized.get(k1);
            PointF pF12 = optimized.get(k1 + 1);
            float pF11Angle = calcAngle(center, pF11);
            float pF12Angle = calcAngle(center, pF12);
            Log.d("MyApp", String.format("angle12 [%.2f, %.2f]", pF11Angle, pF12Angle));
            List<Float> lineDrawPoints = new ArrayList<>();
            lineDrawPoints.add(pF11.x);
            lineDrawPoints.add(pF11.y);
            // Corners are tested in ascending angle order. calcAngle puts left-top in (0, π/2),
            // right-top in (π/2, π), right-bottom in (π, 3π/2) and left-bottom in (3π/2, 2π), so
            // the polyline walks the edges in sequence.
            boolean isCombinationLine1 = pF11Angle <= angleLeftTop && angleLeftTop <= pF12Angle;
            boolean isCombinationLine2 = pF11Angle <= angleRightTop && angleRightTop <= pF12Angle;
            boolean isCombinationLine3 = pF11Angle <= angleRightBottom && angleRightBottom <= pF12Angle;
            boolean isCombinationLine4 = pF11Angle <= angleLeftBottom && angleLeftBottom <= pF12Angle;
            // Each corner is added twice because drawLines takes separate segments of four floats.
            // The first copy ends one segment and the second starts the next, so start, one corner
            // and end give two segments.
            if (isCombinationLine1) {
                lineDrawPoints.add((float) screenRect2.left);
                lineDrawPoints.add((float) screenRect2.top);
                lineDrawPoints.add((float) screenRect2.left);
                lineDrawPoints.add((float) screenRect2.top);
            }
            if (isCombinationLine2) {
                lineDrawPoints.add((float) screenRect2.right);
                lineDrawPoints.add((float) screenRect2.top);
                lineDrawPoints.add((float) screenRect2.right);
                lineDrawPoints.add((float) screenRect2.top);
            }
            if (isCombinationLine3) {
                lineDrawPoints.add((float) screenRect2.right);
                lineDrawPoints.add((float) screenRect2.bottom);
                lineDrawPoints.add((float) screenRect2.right);
                lineDrawPoints.add((float) screenRect2.bottom);
            }
            if (isCombinationLine4) {
                lineDrawPoints.add((float) screenRect2.left);
                lineDrawPoints.add((float) screenRect2.bottom);
                lineDrawPoints.add((float) screenRect2.left);
                lineDrawPoints.add((float) screenRect2.bottom);
            }
            lineDrawPoints.add(pF12.x);
            lineDrawPoints.add(pF12.y);
            float[] lineDrawPointsArray = new float[lineDrawPoints.size()];
            for(int i = 0; i < lineDrawPoints.size(); i++) lineDrawPointsArray[i] = lineDrawPoints.get(i);
            screen_canvas.drawLines(lineDrawPointsArray, paint_outside_line);
        }
        debug_text1 = "Test " + log("Test action", true);

    }

    /**
     * Finds where the line from center to (x, y) crosses the rectangle and writes that point into
     * intersectionPoint. A point inside the rectangle returns false.
     */
    private boolean checkIntersectionsFilter(Rect screenRect, PointF center, float x, float y, PointF intersectionPoint) {
        boolean intersected = false;
        // The top or bottom edge is chosen by y and tried first.
        if(y < screenRect.top) {
            intersected = checkIntersections(x, y, center, screenRect.left, screenRect.top, screenRect.right, screenRect.top, intersectionPoint);
        } else if(y > screenRect.bottom) {
            intersected = checkIntersections(x, y, center, screenRect.left, screenRect.bottom, screenRect.right, screenRect.bottom, intersectionPoint);
        }
        if(!intersected) {
            // no hit on a horizontal edge, try the vertical edges
            if (x < screenRect.left) {
                intersected = checkIntersections(x, y, center, screenRect.left, screenRect.top, screenRect.left, screenRect.bottom, intersectionPoint);
            } else if (x > screenRect.right) {
                intersected = checkIntersections(x, y, center, screenRect.right, screenRect.top, screenRect.right, screenRect.bottom, intersectionPoint);
            }
        }
        return intersected;
    }

    private boolean checkIntersections(float x, float y, PointF center, float a, float b, float c, float d, PointF intersectionPoint) {
        return Utils.getLineIntersection(center.x, center.y, x, y, a, b, c, d, intersectionPoint);
    }

    /**
     * The comparisons are strict, so a point on an edge counts as outside.
     */
    private boolean pointInsideRect(Rect screenRectInt, PointF pointToCheck) {
        return screenRectInt.left < pointToCheck.x && pointToCheck.x < screenRectInt.right && screenRectInt.top < pointToCheck.y && pointToCheck.y < screenRectInt.bottom;
    }

    /**
     * Angle of the vector from point to center, mapped to [0, 2π). A point straight left of center
     * gives 0, and one straight above gives π/2, since screen y grows downward.
     */
    private float calcAngle(PointF center, PointF point) {
        float result = (float) Math.atan2(center.y - point.y, center.x - point.x);
        if(result < 0.0f) result = (float) (result + 2 * Math.PI);
        return result;
    }

    private PointF getPoint(PenPoint pt) {
        return new PointF(absolute_to_screen(pt.x, vd.layout.x, vd.layout.zoom, width), absolute_to_screen(pt.y, vd.layout.y, vd.layout.zoom, height));
    }

    float last2_draw_x1, last2_draw_y1, last2_draw_p;
    private void record_line(float x1, float y1, float p, int step, boolean draw_incomplete) {
        // Step 0 starts a stroke, step 1 finishes it, and any other step appends a point. The
        // matrix is taken once here, so the preview keeps the layout the stroke began with.
        if (step == 0) {
            curStroke = new PenStroke(penState.size, penState.color);
            matrix2 = setMatrix();
        }
        // Records the last input point even when no stroke is active.
        last2_draw_x1 = x1;
        last2_draw_y1 = y1;
        last2_draw_p = p;
        // Without a preceding step 0, or after step 1 has cleared it, curStroke is null and the
        // point is dropped, though the last positions are still updated.
        if (curStroke != null) {
            float x2 = screen_to_absolute(x1, vd.layout.x, vd.layout.zoom, width);
            float y2 = screen_to_absolute(y1, vd.layout.y, vd.layout.zoom, height);
            // Points are stored in drawing coordinates, not screen pixels.
            curStroke.points.add(new PenPoint(x2, y2, p));
            // The threshold scales inversely with zoom, so it stays about the same on screen. For
            // example, tolerance 1 and density 2 give 1 at zoom 0.5 and 0.25 at zoom 2.
            float maxDistanceSq = simplificationTolerance * Utils.density / (vd.layout.zoom * 4.0f);
            if (step != 1) { // incomplete line
                if (draw_incomplete) {
                    PenStroke curPenStroke;
                    if (simplificationDisabled) curPenStroke = curStroke;
                    else {
                        // The preview simplifies a copy, so curStroke keeps every raw point and
                        // each move re-simplifies the full input rather than an already reduced
                        // one.
                        curPenStroke = new PenStroke(curStroke);
                        Simplify.simplify2(curPenStroke, maxDistanceSq);
                    }
                    Path curPath;
                    if(penState.isPen()) curPath = PenStrokeCalc.calcPath(curPenStroke);
                    else curPath = MarkerStrokeCalc.calcPath(new MarkerStroke(curPenStroke));
                    curPath.transform(matrix2);
                    curStrokePath = curPath;
                }
            } else { // ready stroke
                // Drops the in-progress preview path once the stroke is committed.
                curStrokePath = null;
                // Only the finished stroke is simplified in place. The object added to the layer
                // is the same one handed to undo.
                if (!simplificationDisabled) Simplify.simplify2(curStroke, maxDistanceSq);
                Layer layer = getActiveLayer();
                if(penState.isPen()) {
                    layer.addStroke(curStroke);
                    undoManager.addUndoStroke(layer, curStroke);
                } else {
                    MarkerStroke markerStroke = new MarkerStroke(curStroke);
                    layer.objects.add(markerStroke);
                    undoManager.addUndoStroke(layer, markerStroke);
                }
                curStroke = null;
            }
        }
        last_x1 = x1;
        last_y1 = y1;
    }

    protected float last_x1, last_y1;
    private void drawEraser(float x2, float y2, boolean draw_lines) {
        // Outside soft mode nothing is drawn, and last_x1/last_y1 keep their old values.
        if (!penState.softMode) return;
        // With draw_lines set only the position is tracked, so the next erase segment starts from
        // here.
        if (!draw_lines) {
            // The eraser width is the full-pressure pen width at the current zoom.
            float eraser_half_width = RenderUtils.pressureToWidth(1.0f, penState.size, vd.layout.zoom) / 2.0f;
            RenderUtils.drawEraser(last_x1, last_y1, x2, y2, screen_canvas, eraser_half_width, paintEraser);
        }
        last_x1 = x2;
        last_y1 = y2;
    }

    private void DEBUGsaveUnsimplifiedStrokes() {
        if(debugLastUnsimplifiedStrokes2.size() == 0) return;
        VectorData vectorData = new VectorData();
        Layer layer = vectorData.firstLayer();
        // Strokes are removed as they are copied, so the list ends up empty and the same strokes
        // are not collected again.
        while(debugLastUnsimplifiedStrokes2.size() > 0) {
            layer.addStroke(debugLastUnsimplifiedStrokes2.remove(0));
        }
        Toast.makeText(context, "saveUnsimplifiedStrokes " + layer.numberStrokes(), Toast.LENGTH_LONG).show();
        // Coordinate scaling and naming run off the UI thread. shutdown lets the queued task
        // finish while refusing new ones.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Dividing by density turns pixel coordinates into density-independent units.
                vectorData.multiplyCoordinates(1.0f/Utils.density);
                // debug information goes next to the drawing
                File dir = new File(new File(drawingName).getParentFile(), "debuginfo");
                if(!dir.exists()) dir.mkdirs();
                // A millisecond timestamp keeps names from colliding between quick calls.
                // Locale.ROOT keeps the digits independent of the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HH-mm-ss_SSS", Locale.ROOT);
                String fileName = sdf.format(new Date());
                vectorData.drawingName = new File(dir, fileName).getAbsolutePath();
            } catch (Exception e) {
                Log.e("MyApp", "Save vector file thread error " + e.toString());
            }
        });
        executor.shutdown();
    }

    public boolean autoSelectEnabled;

    public boolean EXPERIMENTALSwitchAutoSelect() {
        autoSelectEnabled = !autoSelectEnabled;
        Toast.makeText(context, "Autoselect " + (autoSelectEnabled ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
        return autoSelectEnabled;
    }

    public void thumbnailToggle() {
        // With a selection: if it matches the stored thumbnail, offer to clear it; if it differs,
        // ask whether to restore or overwrite; if there is no thumbnail, save the selection.
        // Without a selection, an existing thumbnail is restored.
        if(!selectionRectEmpty) {
            if(!vd.layout.thumbRect.isEmpty()) {
                // Compared in screen coordinates because the thumbnail is stored in drawing
                // coordinates.
                if(selectionRect.equals(absoluteToScreen(vd.layout.thumbRect))) {
                    thumbnailClear();
                } else {
                    new AlertDialog.Builder(context).setTitle("Thumbnail").setMessage("Would you like to restore selection or " +
                            "save a new thumbnail rectangle?").setPositiveButton("Restore", (dialog, which) -> {
                                thumbnailRestoreSelection();
                    }).setNegativeButton("Save", (dialog, which) -> {
                                thumbnailSetFromSelection();
                    }).create().show();
                }
            } else thumbnailSetFromSelection();
        } else {
            if(!vd.layout.thumbRect.isEmpty()) {
                thumbnailRestoreSelection();
            } else {
                Toast.makeText(context, "Selection and thumbnail rectangualar are empty", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void thumbnailSetFromSelection() {
        // Stored in drawing coordinates so it stays in place across pan and zoom.
        vd.layout.thumbRect = screenToAbsolute(selectionRect);
        fix_drag_selection();
        renderScreen();
        Toast.makeText(context, "Thumbnail rectangle has been set", Toast.LENGTH_LONG).show();
    }

    public void thumbnailRestoreSelection() {
        selectionRect = absoluteToScreen(vd.layout.thumbRect);
        selectionRectEmpty = false;
        init_drag_selection(true);
        renderScreen();
        Toast.makeText(context, "Thumbnail selection has been restored", Toast.LENGTH_LONG).show();
    }

    public boolean thumbnailIsSet() {
        return !vd.layout.thumbRect.isEmpty();
    }

    public void thumbnailClear() {
        // Clearing happens only in the Yes handler. This method returns before the user answers.
        new AlertDialog.Builder(context).setTitle("Question").setMessage("Would you like to clear thumbnail rectangle?").setPositiveButton("Yes", (dialog, which) -> {
            vd.layout.thumbRect.setEmpty();
            renderScreen();
            Toast.makeText(context, "Thumbnail rectangle has been cleared", Toast.LENGTH_LONG).show();
        }).setNegativeButton("No", null).create().show();
    }

    public void EXPERIMENTALSelectionToStroke() {
        if(!selectionRectEmpty) {
            RectF selectRect = new RectF(selectionRect);
            // Traces the selection as a closed stroke. Step 0 opens it at the top-left, three
            // corners are appended with step 2, and step 1 returns to the start and commits it.
            // Every point uses pressure 0.5, and no preview is built.
            record_line(selectRect.left, selectRect.top, 0.5f, 0, false);
            record_line(selectRect.right, selectRect.top, 0.5f, 2, false);
            record_line(selectRect.right, selectRect.bottom, 0.5f, 2, false);
            record_line(selectRect.left, selectRect.bottom, 0.5f, 2, false);
            record_line(selectRect.left, selectRect.top, 0.5f, 1, false);
            invalidate();
        }
    }

    public void DEBUGswitchSaveUnsimplifiedStrokes() {
        debugSaveUnsimplifiedStrokes = !debugSaveUnsimplifiedStrokes;
        Toast.makeText(context, "SaveUnsimplifiedStrokes " + debugSaveUnsimplifiedStrokes, Toast.LENGTH_LONG).show();
    }

    public void changeBackgroundColor1() {
        new Utils.MenuBuilder(getContext()).setTitle("Background color").add("White", () -> {
            setBackgroundColor2(0xffffffff);
            invalidate();
        }).add("Black", () -> {
            setBackgroundColor2(0xff000000);
            invalidate();
        }).show();
    }

    public void setBackgroundColor2(int backgroundColor) {
        vd.layout.backgroundColor = backgroundColor;
        paint_background.setColor(backgroundColor);
        // Only exact opaque black counts as dark. Every other color, including dark grays, uses
        // the light palette.
        boolean dark = (backgroundColor == 0xff000000);
        if(dark) {
            gridLineColor = getResources().getColor(R.color.colorGridLineDark);
            paintSelectionGuidelineText.setColor(getResources().getColor(R.color.colorGuidelineTextDark));
            paintSelectionGuidelineFill.setColor(getResources().getColor(R.color.colorGuidelineFillDark));
        } else {
            gridLineColor = getResources().getColor(R.color.colorGridLineLight);
            paintSelectionGuidelineText.setColor(getResources().getColor(R.color.colorGuidelineTextLight));
            paintSelectionGuidelineFill.setColor(getResources().getColor(R.color.colorGuidelineFillLight));
        }
        paint_grid_line.setColor(gridLineColor);
        // Icons follow the background only when a callback is registered.
        if(changeBackgroundColorCallback != null) {
            changeBackgroundColorCallback.onChange(dark);
            applyLightIcons(dark);
        }
    }

    public int getBackgroundColor() {
        return vd.layout.backgroundColor;
    }

    public void setChangeBackgroundColorCallback(ChangeBackgroundColorCallback changeBackgroundColorCallback) {
        this.changeBackgroundColorCallback = changeBackgroundColorCallback;
    }

    public void invert() {
        // With a selection, the strokes and the cached selection bitmap are inverted together so
        // they match. Otherwise the whole drawing is inverted.
        if(selectedStrokes.size() > 0) {
            PathSketchObject.invertList(selectedStrokes);
            selection_bm = Utils.invert(selection_bm);
        } else {
            VectorData.invert(vd.vectorData);
        }
        renderScreen();
    }

    public boolean anyStrokesSelected() {
        return selectedStrokes.size() > 0;
    }

    /**
     * Only updates the layout values. No redraw is requested here.
     */
    public void setScreenLayout(float x, float y, float zoom) {
        vd.layout.x = x;
        vd.layout.y = y;
        vd.layout.zoom = zoom;
    }

    public boolean DEBUGautoSave = false;

    public void pause() {
        if(DEBUGautoSave) DEBUGstopAutoSave();
        if(toolbar2 != null) toolbar2.saveToolbarState();
    }

}
