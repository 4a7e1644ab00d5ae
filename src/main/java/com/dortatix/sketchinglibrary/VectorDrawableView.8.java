package com.dortatix.sketchinglibrary;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.print.PrintManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;
import com.dortatix.sketchinglibrary.data.EmbeddedObject;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.ScreenLayout;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchinglibrary.utils.VDPrintDocumentAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VectorDrawableView extends View {

    /**
     * A Handler created without a Looper binds to the constructing thread's Looper, normally the
     * UI thread.
     */
    private final Handler handlerAutoSave=new Handler();  //need for auto save


    public interface ButtonBackclickListener {
        void select();
    }


    protected Context context;
    protected int width;
    protected int height;

    private String drawingName="points";

    public interface ChangeBackgroundColorCallback {
        void onChange(boolean forOneLayer);
    }

    public interface ChangeColorCallback {
        int change(int colorRGB);
    }

    private VectorData vd;
    private float lastFocusX;
    private float lastFocusY;


    private List<PathSketchObject> selectedStrokes;
    private RectF selectionRect;
    private RectF dragCanvasRect;
    protected UndoManager undoManager;



    private BackgroundColorPolicy backgroundColorPolicy;
    public void setBackgroundColorPolicy(BackgroundColorPolicy pol){
       backgroundColorPolicy =pol;
    }

    public interface BackgroundColorPolicy {
        int action(int strokesColor, int defaultBackground);
    }


    /**
     * Transform from absolute coordinates to screen coordinates.
     */
    public RectF absoluteToScreen(RectF u) {
        RectF s = new RectF();
        s.left = absolute_to_screen(u.left, vd.layout.x, vd.layout.zoom, width);
        s.right = absolute_to_screen(u.right, vd.layout.x, vd.layout.zoom, width);
        s.top = absolute_to_screen(u.top, vd.layout.y, vd.layout.zoom, height);
        s.bottom = absolute_to_screen(u.bottom, vd.layout.y, vd.layout.zoom, height);
        return s;
    }

    public Rect absoluteToScreen2(RectF u) {
        Rect rect = new Rect();
        // roundOut makes the integer rect cover the float one entirely.
        absoluteToScreen(u).roundOut(rect);
        return rect;
    }

    /**
     * send strokes to custom class - other projects
     *
     * @param targetPackage
     * @param targetMainClass
     */

    public void sendSelectedStrokes(String targetPackage, String targetMainClass) {
        if (!Utils.isPackageInstalled(targetPackage, context)) {
            Toast.makeText(context, "package " + targetPackage + " is not installed", Toast.LENGTH_LONG).show();
            return;
        }

        VectorData vdSend = new VectorData(); //must have layers
        vdSend.layout = new ScreenLayout(vd.layout);
        Layer layer = vdSend.firstLayer();
        // Source priority: the current selection, then the clipboard, then the whole active layer.
        if (selectedStrokes.size() > 0) {
            layer.addStrokes(selectedStrokes);
        } else {
            if (Utils.clipboardStrokes.size()>0){
                layer.addStrokes(Utils.clipboardStrokes);
            }else{
                layer.addStrokes(getActiveLayer().getStrokes());
            }
        }

        if (layer.numberStrokes() == 0) {
            Toast.makeText(context, "no strokes to send", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(targetPackage);
        // targetMainClass is appended directly to the package name, so it must carry its own
        // leading separator.
        intent.setClassName(targetPackage, targetPackage + targetMainClass);

        intent.putExtra("Strokes", VectorData.writeStrokes(vdSend));
        intent.putExtra("Layout", ScreenLayout.toBytesShort(vd.layout));

        // Must match the type that processIntent accepts.
        intent.setType("application/vectordrawingsketch-stream");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ((Activity) context).startActivity(intent);
    }

    /**
     * receive stroke from other projects
     */

    public void processIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        String msg;
        try {
            // A null type throws here. The catch below turns it into a toast.
            if (Intent.ACTION_SEND.equals(action) && type.equals("application/vectordrawingsketch-stream")) {
                if (intent.hasExtra("Strokes")) {
                    List<PathSketchObject> strokes = VectorData.extractStrokes(intent.getByteArrayExtra("Strokes"));
                    if (strokes.size() > 0) {
                        // Replaces the clipboard contents rather than adding to them.
                        Utils.clipboardSelectionRect =  screenToAbsolute(PathSketchObject.getRect(strokes));
                        Utils.clipboardStrokes.clear();
                        PathSketchObject.copyStrokes(strokes, Utils.clipboardStrokes);
                        feedbackPasteButton(true);
                        msg = strokes.size() + " strokes copied to the clipboard";
                    } else {
                        msg = "No strokes received";
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public class UndoAddLayer implements UndoManager.UndoAction {
        private final Layer layer;
        private final int index;

        UndoAddLayer(Layer layer, int index) {
            this.layer = layer;
            this.index = index;
        }

        public void undo() {
            deleteLayer(false);
        }

        public void redo() {
            addLayer(false, layer, index);
        }

        public String getDetails() {
            return "Add layer, no details";
        }
    }

    public class UndoLayerVisibility implements UndoManager.UndoAction {

        private final int index;
        private final boolean visible;

        UndoLayerVisibility(int index, boolean visible) {
            this.index = index;
            this.visible = visible;
        }

        public void undo() {
            // visible is the state after the change, so undo applies its negation.
            switchLayerVisibility(false, this.index, !this.visible);
        }

        public void redo() {
            switchLayerVisibility(false, this.index, this.visible);
        }

        public String getDetails() {
            return "Layer visibility, no details";
        }
    }

    public class UndoDeleteLayer implements UndoManager.UndoAction {
        private final List<Layer> vectorData;
        private final Layer layer;
        private final int index;

        UndoDeleteLayer(List<Layer> vectorData, Layer layer) {
            this.vectorData = vectorData;
            this.layer = layer;
            // The index must be taken while the layer is still in the list. Once the layer has
            // been removed, indexOf returns -1.
            this.index = vectorData.indexOf(layer);
        }

        public void undo() {
            addLayer(false, layer, index);
        }

        public void redo() {
            deleteLayer(false);
        }

        public String getDetails() {
            return "Delete layer, no details";
        }
    }

    public class UndoMoveLayers implements UndoManager.UndoAction {
        private final int oldIndex;
        private final int newIndex;

        /**
         * @param oldIndex index
         * @param newIndex new index
         */
        UndoMoveLayers(int oldIndex, int newIndex) {
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }

        public void undo() {
            // Undo moves the layer back by swapping source and destination.
            moveLayers(false, this.newIndex, this.oldIndex);
        }

        public void redo() {
            moveLayers(false, this.oldIndex, this.newIndex);
        }

        public String getDetails() {
            return "Move layers, no details";
        }
    }






    public void doPrint() {
        // PrintManager needs API 19. Below it, this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The colour dialog appears only for an exactly black background. Only the "as is"
            // choice prints with the background filled.
            boolean bgIsDarkDefault = vd.layout.backgroundColor == Color.BLACK;
            if (bgIsDarkDefault) {
                new Utils.MenuBuilder(getContext()).setTitle("Would you like print as usual on the white paper?")
                        .add("Invert all colors", () -> print2(1, false))
                        .add("Make white strokes black", () -> print2(2, false))
                        .add("Brighten colors + white -> black", () -> print2(3, false))
                        .add("Keep background and strokes colors as is", () -> print2(0, true)).show();
            } else {
                print2(0, false);
            }
        }
    }

    private void print2(final int variant, final boolean fill) {

        PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);
        String jobName = "VD_" + new File(drawingName).getName();

        // Colour changes apply to a copy, so the drawing on screen stays untouched.
        VectorData vdToPrint = new VectorData(vd);
        switch (variant) {
            case 1:
                vdToPrint.invert();
                break;
            case 2:
                changeStrokeColor(ColorConversion::convertWhiteToBlackOnly, vdToPrint.vectorData);
                break;
            case 3:
                changeStrokeColor(ColorConversion::convertColorDark2LightAndWhiteToBlack, vdToPrint.vectorData);
                break;
        }

        printManager.print(jobName, new VDPrintDocumentAdapter(getContext(),
                jobName, new Rect(0, 0, width, height), vdToPrint, fill), null);
    }

    private boolean showDynamicDebugInfo = false;

    public void DEBUGswitchDrawDynamicInfo() {
        showDynamicDebugInfo = !showDynamicDebugInfo;
        Toast.makeText(getContext(), "Dynamic debug info [" + (showDynamicDebugInfo ? "displayed" : "off") + "]", Toast.LENGTH_LONG).show();
        invalidate();
    }

    List<PenStroke> debugLastUnsimplifiedStrokes;
    public void DEBUGcopyLastUnsimplifiedStrokes() {
        if (debugLastUnsimplifiedStrokes.size() > 0) {
            Utils.clipboardStrokes.clear();
            // Adds the same stroke objects, not copies.
            Utils.clipboardStrokes.addAll(debugLastUnsimplifiedStrokes);
            // Starts inverted at infinity so that the first stroke bounds joined to it replace it.
            RectF rec = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            for (PathSketchObject stroke : Utils.clipboardStrokes) {
                stroke.getRect(rec);
            }
            Utils.clipboardSelectionRect=rec;
            feedbackPasteButton(true);
            Toast.makeText(context, "Unsimplified strokes are copied to the clipboard", Toast.LENGTH_LONG).show();
        }
    }

    public void TESTdrawRandomSketch() {
        Random rnd = new Random();
        // Sixteen curls per row and rows three curl-widths apart. The curl radius equals dx.
        float dx = width / 16f;
        float dy = 3 * dx;

        for (float y0 = 0; y0 < height; y0 += dy) {
            for (float x0 = 0; x0 < width; x0 += dx) {
                // Pressure is in [0.3, 0.7). The curl runs from t in [0, 1) up to ct in [5, 8) in
                // 0.1 steps.
                float pressure = rnd.nextFloat() * 0.4f + 0.3f;
                float ct = rnd.nextFloat() * 3 + 5;
                float t = rnd.nextFloat();

                PenState ps;
                if (rnd.nextFloat() >= 0.5f) {
                    ps = new PenState(Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)), Utils.mm2px(1), 0);
                } else {
                    ps = new PenState(Color.argb(127, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)), Utils.mm2px(5), 2);
                }

                setPen(ps);

                // first point of the curl
                float angle = 5 * t;
                // Flag 0 starts a stroke, 2 continues it and 1 closes it, as the surrounding
                // comments show.
                record_line(
                        (float) (x0 + dx * Math.cos(angle)),
                        (float) (y0 + dx * Math.sin(angle)), pressure, 0, false);

                while (t < ct) {
                    t += 0.1f;
                    angle = 5 * t;
                    // This moves x0 itself, so the next curl in the row starts from where this one
                    // drifted to, plus dx.
                    x0 += 0.1f * dx * (rnd.nextFloat() * 1.2f + 0.4f);

                    record_line(
                            (float) (x0 + dx * Math.cos(angle)),
                            (float) (y0 + dx * Math.sin(angle)), pressure, 2, false);
                }

                // last point closes the stroke
                record_line(
                        (float) (x0 + dx * Math.cos(angle)),
                        (float) (y0 + dx * Math.sin(angle)), pressure, 1, false);
            }
        }
        renderScreen();
    }

    public void set_pen_friendly(boolean enable) {

    }


    public boolean isEmpty() {
        // Selected strokes count as content even when the layer holds none.
        return vd.isEmpty() && selectedStrokes.size() == 0;
    }

    //auto-save
    public void DEBUGstartAutoSave() {
        // Fires once after 60000 ms, one minute.
        handlerAutoSave.postDelayed(runnableAutoSave, 60000);
    }

    public void DEBUGstopAutoSave() {
        // Cancels only a pending run. A run that has already started is not stopped.
        handlerAutoSave.removeCallbacks(runnableAutoSave);
    }

    public void EXPERIMENTALshiftStrokes() {
        // Requires a non-null selectionRect. Strokes below the selection's top edge are pushed
        // down by its height.
        float y0 = selectionRect.top;
        float dy = selectionRect.height();

        y0 = screenYToAbsolute(y0);
        // Converts the selection height from screen pixels to absolute units, so strokes move by
        // what the selection covers on screen.
        dy /= vd.layout.zoom;
        List<PathSketchObject> affectedStrokes2 = new ArrayList<>();
        Layer layer = getActiveLayer();
        for (PathSketchObject stroke : layer.getStrokes()) {
            if (stroke.liesBelow(y0)) {
                affectedStrokes2.add(stroke);
            }
        }
        if (affectedStrokes2.size() > 0) {
            // The undo snapshot must be taken before the shift and finished after it.
            undoManager.transformStrokesCreate(layer);
            PathSketchObject.shiftPointsVert(affectedStrokes2, dy);
            undoManager.transformStrokesPostProcessing(layer);

            renderScreen();
            Toast.makeText(getContext(), "Shifted strokes " + affectedStrokes2.size(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), "Nothing shifted", Toast.LENGTH_LONG).show();
        }

    }


    public RectF getSelectionRect() {
        // Screen rect to density-independent units relative to the view centre. E.g. width 1080,
        // density 3: left 840 gives (840-540)/3 = 100.
        return new RectF(
                (selectionRect.left - width / 2f) / Utils.density
                , (selectionRect.top - height / 2f) / Utils.density
                , (selectionRect.right - width / 2f) / Utils.density
                , (selectionRect.bottom - height / 2f) / Utils.density
        );
    }

    public RectF adaptSelectionRect(RectF sel) {
        // Inverse of getSelectionRect: 100*3 + 540 = 840.
        return new RectF(
                sel.left * Utils.density + width / 2f
                , sel.top * Utils.density + height / 2f
                , sel.right * Utils.density + width / 2f
                , sel.bottom * Utils.density + height / 2f
        );
    }

    public void deselect() {
        fix_drag_selection();
    }


    public byte[] getBytes() {
        VectorData vdSend = new VectorData();
        Layer layer = vdSend.firstLayer();
        // Active layer strokes come first, followed by any selected strokes.
        layer.addStrokes(getActiveLayer().getStrokes());
        if (selectedStrokes.size() > 0) {
            layer.addStrokes(selectedStrokes);
        }
        if (layer.numberStrokes() == 0) {
            // An empty result is a zero-length array, never null.
            return new byte[0];
        }
        return VectorData.writeStrokes(vdSend);
    }


    /**
     * Absolute to screen: layout offset mx is in screen pixels and is not scaled. E.g. x=10, mx=5,
     * zoom=2, width=100 gives 5+20+50=75.
     */
    protected static float absolute_to_screen(float x, float mx, float zoom, float width) {
        return mx + zoom * x + width / 2f;
    }

    protected static float adjust_bm(float x, float mx, float zoom, float width) {
        return  x -mx * zoom -width / 2.0f;
    }


    /**
     * Inverse of absolute_to_screen: (75-5-50)/2 = 10 for the example above.
     */
    protected static float screen_to_absolute(float x, float mx, float zoom, float width) {
        return (x - mx - width / 2.0f) / zoom;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            RectF sel_old = null;
            // The selection is taken to absolute space before the layout changes, so it can be
            // projected back with the new zoom afterwards.
            if (!selectionRect.isEmpty()) {
                sel_old = screenToAbsolute(selectionRect);
            }

            float developed_zoom = detector.getScaleFactor();
            float zoom = vd.layout.zoom * developed_zoom;

            // keep the zoom within 0.1 .. 100
            if (zoom < 0.1f) {
                developed_zoom = 0.1f / vd.layout.zoom;
            }

            if (100.0f < zoom) {
                developed_zoom = 100.0f / vd.layout.zoom;
            }

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            // scale around the focus point
            vd.layout.x -= focusX - width / 2f;
            vd.layout.y -= focusY - height / 2f;

            vd.layout.x *= developed_zoom;
            vd.layout.y *= developed_zoom;

            vd.layout.zoom *= developed_zoom;

            vd.layout.x += focusX - width / 2f;
            vd.layout.y += focusY - height / 2f;

            lastFocusX = focusX;
            lastFocusY = focusY;


            if (sel_old != null) selectionRect = absoluteToScreen(sel_old);

            report_zoom_to_parent(vd.layout.zoom);
            if (dragCanvasRect != null) {
                Matrix transformMatrix = new Matrix();
                // The drag rect is in screen pixels, so it gets the same scale about the same
                // focus to stay on the canvas.
                transformMatrix.postScale(developed_zoom, developed_zoom, focusX, focusY);
                transformMatrix.mapRect(dragCanvasRect);
            }
            VectorDrawableView.this.invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            if (!selectionRect.isEmpty()) {
               // The selection bitmap is refreshed once the gesture ends, not on every scale step.
               saveSelectionBitmap();
            }
        }
    }


    private class PanListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (!selectionRect.isEmpty()) {
                // The scroll distance is previous minus current position, hence the negation. The
                // layout offset is in screen pixels, so it is not divided by zoom.
                selectionRect.offset(-distanceX, -distanceY);
            }
            vd.layout.x += -distanceX;
            vd.layout.y += -distanceY;
            if (dragCanvasRect != null)
                dragCanvasRect.offset(-distanceX, -distanceY);
            invalidate();
            return true;
        }
    }


    private double calcualte_mean_distance() {

return 0.0;
    }

    private void storeImage(Bitmap image) {

    }

    public void loadStep2() {

    }

    protected boolean processDragEmbeddedObject(int fingerId,float x_orig, float y_orig,MotionEvent event){
        return false;
    }

    protected void dynamicRepaintEmbeddedObjects(float lastPointerX, float lastPointerY, float dragScaleFactor){

    }

    protected  void repaintEmbeddedObjects(float lastPointerX, float lastPointerY, float dragScaleFactor){

    }

    protected  EmbeddedObject isEmbeddedObjectDragged(float x_orig,float y_orig){
       return null;
    }
     protected  EmbeddedObject getSelectedEmbeddedObject(){
        return null;

     }
     protected  boolean checkAnyEmbeddedObjectOnScreen(PointF p_orig){
            return false;
             } 

    public interface IGiveNewName{
        String newName();
    };

    public interface SimpleCallback {
        void action();
    }

    public interface DrawingBoardListener {

        void zoom_off();

        void zoom_on(float v);

    }


}
