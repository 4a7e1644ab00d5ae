package com.dortatix.sketchinglibrary;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.ui.LayersLayout;
import com.dortatix.sketchinglibrary.ui.pentoolbar.ToolbarLayout;
import com.dortatix.sketchinglibrary.utils.KeyMapping;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class VectorDrawableView extends View {

    private Paint paint_path_record;
    private KeyMapping keyMapping;
    protected Context context;
    public boolean DEBUGautoSave = false;
    protected int width;
    protected int height;
    protected UndoManager undoManager;
    protected SharedPreferences prefs;
    private VectorData vd;
    private boolean applyLightIcons;
    private View editPanel1;
    private View selectionPanel;
    private View selectionPanel2;
    private RectF screenRect2;
    private RectF selectionRect;
    private boolean selectionRectEmpty;
    private int debug_text_left;
    private int debug_text_bottom;
    private int display_debug_info;
    int strokesNumber;
    int linesTotal;
    int linesDrawn;
    private DrawingBoardListener network_listener;
    ButtonBackclickListener selectionSwitchListener;
    private Paint paint_text;
    private String debug_text = "";
    private String debug_text1 = "";
    private long debug_update_delay;
    private String drawingName = "points";
    private Layer activeLayer;
    private LayersLayout layersPanel;
    private ToolbarLayout toolbar2;
    private PenState penState;
    private PenState lastPen;
    private PenState lastEraser;
    private List<PathSketchObject> selectedStrokes;
    private List<PathSketchObject> strokesCache;

    public void resume() {
        if (DEBUGautoSave) DEBUGstartAutoSave();
        if (toolbar2 != null) toolbar2.selectActiveButton(false);
    }

    public void DEBUGrecalcStrokes() {
        vd.resetStrokes();
        renderScreen();
    }

    public void applyLightIcons(boolean applyLight) {
        applyLightIcons = applyLight;
        applyLightColorSelectionPanel(applyLight, selectionPanel);
        applyLightColorSelectionPanel(applyLight, selectionPanel2);
        if (editPanel1 != null) {
            ((ImageButton) editPanel1.findViewById(R.id.btn_paste)).setImageResource(applyLight ? R.drawable.ic_paste_light : R.drawable.ic_paste);
            ((ImageButton) editPanel1.findViewById(R.id.btn_undo)).setImageResource(applyLight ? R.drawable.ic_undo_light : R.drawable.ic_undo);
            ((ImageButton) editPanel1.findViewById(R.id.btn_redo)).setImageResource(applyLight ? R.drawable.ic_redo_light : R.drawable.ic_redo);
        }

        if (toolbar2 != null) toolbar2.applyLightIcons(applyLight);
        if (layersPanel != null) layersPanel.applyLightIcons(applyLight);
    }

    private void applyLightColorSelectionPanel(boolean lightImages, View panel) {
        if (panel == null) return;

        // Light icons get a half-transparent black backing and dark icons a half-transparent white
        // one (alpha 0x80).
        panel.setBackgroundColor(lightImages ? 0x80000000 : 0x80ffffff);
        ((ImageButton) panel.findViewById(R.id.stClearSelection)).setImageResource(lightImages ? R.drawable.ic_clear_selection_light : R.drawable.ic_clear_selection);
        ((ImageButton) panel.findViewById(R.id.stCut)).setImageResource(lightImages ? R.drawable.ic_cut_enabled_light : R.drawable.ic_cut_enabled);
        ((ImageButton) panel.findViewById(R.id.stDuplicate)).setImageResource(lightImages ? R.drawable.ic_duplicate_light : R.drawable.ic_duplicate);
        ((RadioButton) panel.findViewById(R.id.stChangeColor)).setButtonDrawable(lightImages ? R.drawable.ic_tool_change_color_stated_light : R.drawable.ic_tool_change_color_stated);
        ((ImageButton) panel.findViewById(R.id.stSelectionToStroke)).setImageResource(lightImages ? R.drawable.ic_selection2stroke_light : R.drawable.ic_selection2stroke);
        ((RadioButton) panel.findViewById(R.id.stPicker)).setButtonDrawable(lightImages ? R.drawable.ic_picker_stated_light : R.drawable.ic_picker_stated);
    }

    public void changeStrokeColor(ChangeColorCallback sc) {
        changeStrokeColor(sc, vd.vectorData);
    }

    private static void changeStrokeColor(ChangeColorCallback sc, List<Layer> list) {
        Layer.browseStrokes(list, false, pso -> pso.color = sc.change(pso.color));
    }

    public interface DrawingBoardListener {
        void zoom_on(float zoom);

        void zoom_off();
    }

    public interface ButtonBackclickListener {
        void select();
    }

    public void setSketchEvents(DrawingBoardListener listener) {
        network_listener = listener;
    }

    public void setSelectionSwitchListener(ButtonBackclickListener selectionSwitchListener) {
        this.selectionSwitchListener = selectionSwitchListener;
    }

    public interface ChangeColorCallback {
        int change(int oldColor);
    }

    private void activatePenState(PenState state) {
        penState.copyContents(state);
        // CLEAR turns drawn pixels transparent for erasing. A null xfermode restores normal
        // painting for a pen.
        paint_path_record.setXfermode(penState.isEraser() ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        setMode(1);
    }

    public void setPen(PenState penState) {
        lastPen = new PenState(penState);
        activatePenState(penState);
    }

    public void changePenOfSelection(PenState newPenState) {
        // A zero colour or a zero size counts as no pen chosen.
        if (newPenState == null || newPenState.color == 0 || newPenState.size == 0f) {
            Toast.makeText(getContext(), "No pen selected!", Toast.LENGTH_LONG).show();
            return;
        }

        // The undo entry is recorded while the selected strokes still carry their old colour and
        // size.
        undoManager.addUndoChangeColor(selectedStrokes, newPenState.color, newPenState.size);
        for (PathSketchObject pso: selectedStrokes) {
            pso.recolor(newPenState.color, newPenState.size);
        }

        fix_drag_selection();
        invalidate();
    }

    public void setEraser(float size, boolean clearStroke) {
        lastEraser = PenState.createEraser(size, clearStroke);
        lastEraser.save(prefs);
        activatePenState(lastEraser);
    }

    private void print_debug_info() {
        // Debug output only shows at level 5 and above.
        if (display_debug_info < 5) return;
        debug_text = String.format(Utils.LCLFMT, "bm[%.0f, %.0f, %.3f] d[%d] p[%d/%d/%d] %s",
                vd.layout.x, vd.layout.y, vd.layout.zoom, debug_update_delay,
                strokesNumber, linesDrawn, linesTotal, debug_text1);
        Rect tr = new Rect();
        paint_text.getTextBounds(debug_text, 0, debug_text.length(), tr);
        // Text bounds are relative to the baseline origin, so they are shifted to the debug text
        // position. This invalidates only that area.
        tr.top += debug_text_bottom;
        tr.bottom += debug_text_bottom;
        tr.left += debug_text_left;
        tr.right += debug_text_left;
        invalidate(tr);
    }

    private double calculate_distance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private double angleBetween(double CenterX, double CenterY, double ExtremeX, double ExtremeY, double AnotherX, double AnotherY) {
        // atan2 gets the x difference first, so angles are measured from the y axis. Both angles
        // are taken at the Extreme point. The difference is not normalised, so the result can lie
        // anywhere in (-360, 360) degrees.
        return Math.toDegrees(Math.atan2(CenterX - ExtremeX, CenterY - ExtremeY) - Math.atan2(AnotherX - ExtremeX, AnotherY - ExtremeY));
    }

    long start_time = 0;

    void log(String msg) {
        log(msg, true);
    }

    long log(String msg, boolean add_time) {
        if (start_time == 0) start_time = System.currentTimeMillis();
        long delta = System.currentTimeMillis() - start_time;
        Log.d("MyApp", add_time ? String.format(Utils.LCLFMT, "%s [%d]", msg, delta) : msg);
        // The timer is reset on every call, so each delta is the time since the previous log call.
        // The first call reports 0.
        start_time = System.currentTimeMillis();
        return delta;
    }

    private Layer getActiveLayer() {
        // Lazily picks the last layer in the list when nothing is active yet. Returns null for an
        // empty list.
        if (activeLayer == null && vd.vectorData.size() > 0) {
            activeLayer = vd.vectorData.get(vd.vectorData.size() - 1);
            vd.layout.selectedLayer = vd.vectorData.size() - 1;
        }
        return activeLayer;
    }

    private int getActiveLayerIndex() {
        return vd.vectorData.indexOf(activeLayer);
    }

    private void setActiveLayer(Layer l) {
        setActiveLayer(vd.vectorData.indexOf(l));
    }

    private void setActiveLayer(int index) {
        if (vd.vectorData.size() == 0) {
            activeLayer = null;
            return;
        }

        // Out-of-range indices, including -1 and the position one past the end, fall back to the
        // first layer.
        if (index < 0 || index >= vd.vectorData.size()) index = 0;
        if (getActiveLayerIndex() != index) {
            // This is called while the old layer is still active, before the reference changes.
            fix_drag_selection();
            invalidate();

            activeLayer = vd.vectorData.get(index);
            vd.layout.selectedLayer = index;

            if (display_debug_info >= 5 && vd.vectorData.size() > 1)
                Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        }

        if (layersPanel != null) layersPanel.selectLayer(getActiveLayerIndex());
    }

    public void addLayer() {
        addLayer(true, null, -1);
    }

    public class UndoAddLayer implements UndoManager.UndoAction {
        private final Layer l;
        private final int addedIndex;

        UndoAddLayer(Layer l, int addedIndex) {
            this.l = l;
            this.addedIndex = addedIndex;
        }

        public void undo() {
            // Undo deletes the active layer. That is the added layer because addLayer always makes
            // the new layer active.
            deleteLayer(false);
        }

        public void redo() {
            addLayer(false, l, addedIndex);
        }

        public String getDetails() {
            return "Add layer, no details";
        }
    }

    public void addLayer(boolean addUndoAction, Layer l, int index) {
        if (l == null) {
            l = new Layer();
            int act = vd.vectorData.indexOf(getActiveLayer());
            // This is computed before the insert. The new layer goes right after the active one
            // only when the active layer is neither the first nor the last. Otherwise it is
            // appended at the end.
            if (act > 0 && act < vd.vectorData.size() - 1)
                vd.vectorData.add(act + 1, l);
            else vd.vectorData.add(l);

            int maxn = 0;
            for (Layer ld : vd.vectorData) {
                // "Layer " is 6 characters, so substring(6) is the number part. With "Layer 2" and
                // "Layer 5" present, the new layer is named "Layer 6".
                if (ld.name.indexOf("Layer ") == 0) {
                    int n = Utils.IntToStr(ld.name.substring(6));
                    if (maxn < n) maxn = n;
                }
            }
            l.name = "Layer " + (maxn + 1);

            // The index is taken after insertion, so redo puts the layer back in the same place.
            if (addUndoAction) undoManager.addAction(new UndoAddLayer(l, vd.vectorData.indexOf(l)));
        } else {
            vd.vectorData.add(index, l);
        }

        setActiveLayer(vd.vectorData.indexOf(l));
        if (display_debug_info >= 5 && vd.vectorData.size() > 1)
            Toast.makeText(context, "Layer added and selected: " + l.name, Toast.LENGTH_LONG).show();
        updateLayerList();
    }

    public void deleteLayer() {
        deleteLayer(true);
    }

    public class UndoDeleteLayer implements UndoManager.UndoAction {
        private final List<Layer> vectorData;
        private final Layer forgottenLayer;
        private final int index;

        UndoDeleteLayer(List<Layer> vectorData, Layer forgottenLayer) {
            this.vectorData = vectorData;
            this.forgottenLayer = forgottenLayer;
            // The index is captured in the constructor, so this must be built before the layer is
            // removed. After removal indexOf would give -1.
            index = vectorData.indexOf(forgottenLayer);
        }

        public void undo() {
            addLayer(false, forgottenLayer, index);
        }

        public void redo() {
            // Redo deletes whichever layer is active at that moment, not forgottenLayer itself.
            deleteLayer(false);
        }

        public String getDetails() {
            return "Delete layer, no details";
        }
    }

    public void deleteLayer(boolean addUndoAction) {
        // The last remaining layer is never deleted, so the list is never emptied from here.
        if (vd.vectorData.size() > 1) {
            String name = getActiveLayer().name;
            if (addUndoAction)
                undoManager.addAction(new UndoDeleteLayer(vd.vectorData, getActiveLayer()));
            int index = vd.vectorData.indexOf(getActiveLayer());
            vd.vectorData.remove(getActiveLayer());
            // The removed layer is no longer in the list, so setActiveLayer sees its index as -1
            // and always switches. Deleting the last of three layers leaves index 2 out of range,
            // so layer 0 becomes active.
            setActiveLayer(index);
            if (display_debug_info >= 5)
                Toast.makeText(context, "Layer deleted: " + name +
                        ", Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
            renderScreen();
        } else Toast.makeText(context, "Last layer can't be deleted", Toast.LENGTH_LONG).show();
        updateLayerList();
    }

    public void selectNextLayer() {
        setActiveLayer(vd.vectorData.indexOf(getActiveLayer()) + 1);
        if (display_debug_info >= 5 && vd.vectorData.size() > 1)
            Toast.makeText(context, "Layer selected: " + getActiveLayer().name, Toast.LENGTH_LONG).show();
    }

    public void hideShowLayer() {
        activeLayer.visible = !activeLayer.visible;
        if (display_debug_info >= 5)
            Toast.makeText(context, "Layer " + (activeLayer.visible ? "displayed" : "hidden") + ": " + getActiveLayer().name, Toast.LENGTH_LONG).show();
        renderScreen();
    }

    public class UndoLayerVisibility implements UndoManager.UndoAction {
        private final int index;
        private final boolean visible;

        UndoLayerVisibility(int index, boolean visible) {
            this.index = index;
            this.visible = visible;
        }

        public void undo() {
            // Undo assumes the layer had the opposite visibility before the change.
            switchLayerVisibility(false, index, !visible);
        }

        public void redo() {
            switchLayerVisibility(false, index, visible);
        }

        public String getDetails() {
            return "Layer visibility, no details";
        }
    }

    public void switchLayerVisibility(int index, boolean visible) {
        switchLayerVisibility(true, index, visible);
    }

    public void switchLayerVisibility(boolean addUndo, int index, boolean visible) {
        // Indices at or past the end are ignored.
        if (index < vd.vectorData.size()) {
            if (getActiveLayerIndex() == index) fix_drag_selection();
            Layer l = vd.vectorData.get(index);
            l.visible = visible;
            if (addUndo) undoManager.addAction(new UndoLayerVisibility(index, visible));
            else updateLayerList();
            if (display_debug_info >= 5)
                Toast.makeText(context, "Layer " + (l.visible ? "displayed" : "hidden") + ": " + l.name, Toast.LENGTH_LONG).show();
            renderScreen();
        }
    }

    private void moveLayer(boolean up) {
        int active = getActiveLayerIndex();
        // lower index of the pair of neighbouring layers to swap
        int index = active + (up ? 0 : -1);
        // At the top or bottom edge there is no neighbour to swap with, so nothing happens. With 3
        // layers and active 2, moving up gives index 2, and 2 + 1 >= 3.
        if (index < 0 || index + 1 >= vd.vectorData.size()) return;

        // Rotating a two-element sublist by -1 swaps the two neighbours in place. The activeLayer
        // reference is untouched, so the active layer stays the same object and the panel
        // selection just follows it to active ± 1.
        Collections.rotate(vd.vectorData.subList(index, index + 2), -1);
        if (layersPanel != null) {
            layersPanel.updateList(vd.vectorData);
            int newIndex = active + (up ? 1 : -1);
            layersPanel.selectLayer(newIndex);

        }

        renderScreen();
    }

    public void moveLayerUp() {
        moveLayer(true);
    }

    public void moveLayerDown() {
        moveLayer(false);

    }

    public class UndoMoveLayers implements UndoManager.UndoAction {
        private final int oldIndex;
        private final int newIndex;

        UndoMoveLayers(int oldIndex, int newIndex) {
            this.oldIndex = oldIndex;
            this.newIndex = newIndex;
        }

        public void undo() {
            // Swapping the indices exactly reverses a single remove-and-insert, as long as the
            // list has not changed since.
            moveLayers(false, newIndex, oldIndex);
        }

        public void redo() {
            moveLayers(false, oldIndex, newIndex);
        }

        public String getDetails() {
            return "Move layers, no details";
        }
    }

    private void moveLayers(int oldIndex, int newIndex) {
        moveLayers(true, oldIndex, newIndex);
    }

    private void moveLayers(boolean addUndo, int oldIndex, int newIndex) {
        if (addUndo) undoManager.addAction(new UndoMoveLayers(oldIndex, newIndex));

        int active = getActiveLayerIndex();

        Log.d("MyApp", String.format(Utils.LCLFMT, "layers %d --> %d /// %d", oldIndex, newIndex, active));

        // Removing and then inserting shifts every layer between the two positions by one. Moving
        // 0 to 2 puts the old layer 1 at 0 and the old layer 2 at 1, so an active layer at 2 is
        // reselected at 1.
        Layer l = vd.vectorData.get(oldIndex);
        vd.vectorData.remove(oldIndex);
        vd.vectorData.add(newIndex, l);
        if (layersPanel != null) {
            if (oldIndex == active) {
                Log.d("MyApp", "active layer moved");
                layersPanel.selectLayer(newIndex);
            } else if (oldIndex < active && active <= newIndex) {
                Log.d("MyApp", "layers moved through active layer down");
                layersPanel.selectLayer(active - 1);
            } else if (newIndex <= active && active < oldIndex) {
                Log.d("MyApp", "layers moved through active layer up");
                layersPanel.selectLayer(active + 1);
            } else {
                Log.d("MyApp", "layers moved on one side");
            }
        }

        renderScreen();
    }

    // Reports zoom level changes to the listener.
    private void report_zoom_to_parent(float zoom) {
        if (network_listener != null) {
            network_listener.zoom_on(zoom);
            // zoom_on is reported for every value, including 1.0. zoom_off is added only for
            // exactly 1.0.
            if (zoom == 1.0f) network_listener.zoom_off();
        }
    }

    public String showInfo() {
        // Calculate bounding box.
        RectF bbox = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        vd.getRect(bbox);
        absoluteToScreen(bbox);

        // getting lines numbers
        int[] stats = vd.getStats(screenToAbsolute(screenRect2));
        int linesTotalAll = stats[0];
        int linesTotalScreen = stats[1];
        int strokesTotalAll = stats[2];
        int strokesTotalScreen = stats[3];

        StringBuilder info = new StringBuilder();
        File f = new File(drawingName);
        info.append(f.getName() + "\n");
        info.append("(" + f.getParent() + ")\n");
        info.append("Strokes (lines):\n");
        info.append("  Total: " + strokesTotalAll + " (" + linesTotalAll + ")\n");
        info.append("  Screen: " + strokesTotalScreen + " (" + linesTotalScreen + "), cached " + strokesCache.size() + "\n");
        if (selectedStrokes.size() > 0) info.append("  Selected: " + selectedStrokes.size() + "\n");
        else info.append("  No selection\n");

        Log.d("MyApp3", vd.toFullString());

        return info.toString();
    }

    public void EXPERIMENTALbuildStrokesCache() {
        strokesCache.clear();
        // Only strokes of the active layer within the visible area are cached.
        getActiveLayer().extractScreenStrokes(screenToAbsolute(screenRect2), strokesCache);
    }

    void makeSelection(RectF selection, List<PathSketchObject> selectedStrokes) {
        // The selection list is cleared before copying, so strokes selected earlier do not stay
        // selected.
        this.selectedStrokes.clear();
        PathSketchObject.copyStrokes(selectedStrokes, this.selectedStrokes);

        selectionRect = absoluteToScreen(selection);
        selectionRectEmpty = false;
        saveSelectionBitmap();
        feedbackSelectionButtons();

        // Mode 3 is entered only after the selection bitmap and buttons are ready.
        setModeHard(3);
    }

    private void initKeymapping() {
        keyMapping = new KeyMapping();
        // The pan step scales with Utils.density, so it covers a similar physical distance on
        // different screens.
        final float step = 25 * Utils.density;
        keyMapping.addKey(1, "Up", KeyEvent.KEYCODE_DPAD_UP, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.y -= step;
                renderScreen();
            }
        });
        keyMapping.addKey(2, "", KeyEvent.KEYCODE_DPAD_DOWN, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.y += step;
                renderScreen();
            }
        });
        keyMapping.addKey(3, "", KeyEvent.KEYCODE_DPAD_LEFT, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.x -= step;
                renderScreen();
            }
        });
        keyMapping.addKey(4, "", KeyEvent.KEYCODE_DPAD_RIGHT, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.x += step;
                renderScreen();
            }
        });
        keyMapping.addKey(5, "", KeyEvent.KEYCODE_EQUALS, 0, new KeyMapping.KeyAction() {
            public void action() {
                // Zoom in and zoom out use the same factor of 1.2, so one press of each returns to
                // the previous zoom.
                vd.layout.zoom *= 1.2f;
                renderScreen();
            }
        });
        keyMapping.addKey(6, "", KeyEvent.KEYCODE_MINUS, 0, new KeyMapping.KeyAction() {
            public void action() {
                vd.layout.zoom /= 1.2f;
                renderScreen();
            }
        });
    }

    public boolean processKeymapping(KeyEvent event) {
        return keyMapping.processKeymapping(event);
    }

    private RectF screenToAbsolute(RectF screen) {
        RectF absolute = new RectF();
        // Horizontal edges use the x offset and the width. Vertical edges use the y offset and the
        // height.
        absolute.left = screen_to_absolute(screen.left, vd.layout.x, vd.layout.zoom, width);
        absolute.right = screen_to_absolute(screen.right, vd.layout.x, vd.layout.zoom, width);
        absolute.top = screen_to_absolute(screen.top, vd.layout.y, vd.layout.zoom, height);
        absolute.bottom = screen_to_absolute(screen.bottom, vd.layout.y, vd.layout.zoom, height);
        return absolute;
    }
}
