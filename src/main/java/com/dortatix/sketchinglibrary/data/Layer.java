package com.dortatix.sketchinglibrary.data;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named layer of strokes, drawn only while visible.
 */
public class Layer {
    public String name = "";
    public boolean visible = true;
    public List<PathSketchObject> objects = new ArrayList<>();

    public interface StrokeFilter {
        boolean test(PathSketchObject pso);
    }

    public interface StrokeAction {
        void action(PathSketchObject pso);
    }

    public Layer() {
    }

    /**
     * The live list of the layer's strokes.
     */
    public List<PathSketchObject> getStrokes() {
        return objects;
    }

    public void addStroke(PenStroke stroke) {
        objects.add(stroke);
    }

    public void addStrokes(List<PathSketchObject> strokes) {
        objects.addAll(strokes);
    }

    public int numberStrokes() {
        return objects.size();
    }

    public void clearStrokes() {
        objects.clear();
    }

    public void removeEmptyStrokes() {
        objects.removeIf(PathSketchObject::isEmpty);
    }

    public boolean isEmpty() {
        return objects.size() == 0;
    }

    /**
     * Removes every stroke for which the filter returns true.
     */
    public void browseStrokesWithRemoval(StrokeFilter filter) {
        Iterator<PathSketchObject> it = objects.iterator();
        while (it.hasNext()) {
            if (filter.test(it.next())) it.remove();
        }
    }

    /**
     * Adds the strokes whose outline reaches into rect (absolute coordinates) to out.
     */
    public void extractScreenStrokes(RectF rect, List<PathSketchObject> out) {
        for (PathSketchObject pso : objects) {
            if (!pso.isEmpty() && RectF.intersects(rect, pso.getRect()))
                out.add(pso);
        }
    }

    public RectF getRect(RectF rect) {
        return getRect(objects, rect);
    }

    /**
     * Grows rect to take in the strokes. A null rect starts inverted, so it stays empty when
     * there are no points.
     */
    public static RectF getRect(List<PathSketchObject> strokes, RectF rect) {
        if (rect == null)
            rect = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        for (PathSketchObject pso : strokes)
            pso.getRect(rect);
        return rect;
    }

    public static void browseStrokes(List<Layer> layers, boolean visibleOnly, StrokeAction action) {
        for (Layer layer : layers) {
            if (visibleOnly && !layer.visible) continue;
            for (PathSketchObject pso : layer.objects)
                action.action(pso);
        }
    }
}
