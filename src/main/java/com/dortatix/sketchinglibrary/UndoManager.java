/*
 * Records each edit made in the view as an action object and replays it on request, calling
 * feedbackButtons after every change to either stack so the view's undo and redo buttons match.
 * The view uses two kinds of record call. Single calls such as addUndoStroke or addUndoPaste push
 * an action at once. Paired calls (transformStrokesCreate then transformStrokesPostProcessing,
 * transformSelectionCreate then transformSelectionPostProcessing) take a snapshot before a change
 * and compare it with one taken after, pushing only when they differ. While an action replays, the
 * replaying flag makes addAction and the paired calls return early, so view calls made by the
 * replay neither add actions nor empty the redo stack.
 */
package com.dortatix.sketchinglibrary;

import android.graphics.RectF;

import com.dortatix.sketchinglibrary.data.Coordinate;
import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.MarkerStroke;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.PenStroke;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Undo and redo of the changes made in a VectorDrawableView. Every change is kept as an
 * UndoAction on the undo stack, at most limit of them (the oldest are dropped first). Undo moves
 * the last action to the redo stack and redo moves it back; a new change empties the redo stack.
 * <p>
 * The actions hold the stroke objects themselves, so each one finds its strokes again whatever
 * was undone after it. Strokes changed in place (erased, moved, recoloured) are saved as copies,
 * and undo and redo write those copies back into the same objects. Rects are in absolute
 * coordinates.
 */
public class UndoManager {

    /**
     * Each action is undone and redone with replaying set; its getDetails text goes to the view's
     * log before every undo and redo.
     */
    public interface UndoAction {
        void undo();

        void redo();

        String getDetails();
    }

    private final VectorDrawableView view;
    private final Deque<UndoAction> undoActions = new ArrayDeque<>();
    private final Deque<UndoAction> redoActions = new ArrayDeque<>();
    /**
     * Default 100. trim treats a negative limit as 0, which empties the undo stack; the redo stack
     * is never trimmed.
     */
    private int limit = 100;
    /**
     * Set while an action is undone or redone: the view calls it makes then are not recorded.
     */
    private boolean replaying;
    /**
     * The view's own list of selected strokes, as the record calls hand it in.
     */
    private List<PathSketchObject> selection;

    // Taken by transformStrokesCreate, completed by transformStrokesPostProcessing.
    private Layer strokesLayer;
    /**
     * Null while no layer change is open; clear() and a matching transformStrokesPostProcessing
     * set it back to null, and a PostProcessing call with it null records nothing.
     */
    private List<SavedStroke> strokesBefore;
    // Taken by transformSelectionCreate, completed by transformSelectionPostProcessing.
    private RectF selectionRectBefore;
    /**
     * Null while no selection transform is open. selectionRectBefore is a copy, so changes the
     * caller makes to its rect during the drag do not reach it.
     */
    private List<SavedStroke> selectionBefore;

    public UndoManager(VectorDrawableView view) {
        this.view = view;
    }

    /**
     * Applies the new limit at once: with 30 actions and a new limit of 10, the 20 oldest are
     * dropped.
     */
    public void setLimit(int limit) {
        this.limit = limit;
        trim();
        feedbackButtons();
    }

    /**
     * Also closes any half-open transform, so a PostProcessing call arriving afterwards records
     * nothing. strokesLayer, selectionRectBefore and selection keep their values.
     */
    public void clear() {
        undoActions.clear();
        redoActions.clear();
        strokesBefore = null;
        selectionBefore = null;
        feedbackButtons();
    }

    /**
     * Pushing to the front makes the newest action the one undo takes. Emptying the redo stack
     * means that after undoing B out of A, B, a new change C leaves B beyond reach.
     */
    public void addAction(UndoAction action) {
        if (replaying) return;
        undoActions.push(action);
        redoActions.clear();
        trim();
        feedbackButtons();
    }

    /**
     * replaying is reset in finally so recording works again even if action.undo throws; in that
     * case the action is already popped and is not pushed onto the redo stack.
     */
    public void undo() {
        if (undoActions.isEmpty()) return;
        UndoAction action = undoActions.pop();
        view.log("undo: " + action.getDetails());
        replaying = true;
        try {
            action.undo();
        } finally {
            replaying = false;
        }
        redoActions.push(action);
        feedbackButtons();
    }

    /**
     * Mirror of undo: the action moves from the redo stack back onto the undo stack.
     */
    public void redo() {
        if (redoActions.isEmpty()) return;
        UndoAction action = redoActions.pop();
        view.log("redo: " + action.getDetails());
        replaying = true;
        try {
            action.redo();
        } finally {
            replaying = false;
        }
        undoActions.push(action);
        feedbackButtons();
    }

    /**
     * A finished stroke, already added to the layer.
     */
    public void addUndoStroke(Layer layer, PathSketchObject stroke) {
        // The action keeps the stroke object itself, so undo can find it in the layer list however
        // many changes came after.
        addAction(new UndoStroke(layer, stroke));
    }

    /**
     * Before strokes of the layer are changed in place (erasing, clearing).
     */
    public void transformStrokesCreate(Layer layer) {
        // The snapshot copies every stroke of the layer, each paired with its original object, so
        // both contents and order can be put back.
        if (replaying) return;
        strokesLayer = layer;
        strokesBefore = save(layer.objects);
    }

    /**
     * After the change that transformStrokesCreate opened; an unchanged layer is not recorded.
     */
    public void transformStrokesPostProcessing(Layer layer) {
        // A call for another layer than the one opened returns and leaves the snapshot open.
        // Erasing that cuts nothing gives two equal snapshots, so nothing is recorded; the
        // snapshot is then closed either way.
        if (replaying || strokesBefore == null || layer != strokesLayer) return;
        List<SavedStroke> strokesAfter = save(layer.objects);
        if (!same(strokesBefore, strokesAfter))
            addAction(new UndoLayerStrokes(layer, strokesBefore, strokesAfter));
        strokesBefore = null;
    }

    /**
     * A selection just made: the strokes have left the layer for the selection.
     */
    public void addUndoSelect(Layer layer, RectF rect, List<PathSketchObject> strokes) {
        // The selection field is set even for an empty list, so later actions that call select
        // refill the list the view holds now; an empty selection records no action.
        selection = strokes;
        if (strokes.isEmpty()) return;
        addAction(new UndoSelect(layer, rect, strokes));
    }

    /**
     * A selection about to go back into the layer.
     */
    public void deselectAdd(Layer layer, RectF rect, List<PathSketchObject> strokes) {
        selection = strokes;
        if (strokes.isEmpty()) return;
        addAction(new UndoDeselect(layer, rect, strokes));
    }

    /**
     * A selection about to be dropped: its strokes are deleted.
     */
    public void addUndoClearSelection(RectF rect, List<PathSketchObject> strokes) {
        selection = strokes;
        if (strokes.isEmpty()) return;
        addAction(new UndoClearSelection(rect, strokes));
    }

    /**
     * A selection about to be cut to the clipboard, which still holds what it had before.
     */
    public void addUndoCut(RectF rect, List<PathSketchObject> strokes) {
        // UndoCut copies the clipboard in its constructor, so this call has to come before the
        // clipboard is overwritten with the cut strokes.
        selection = strokes;
        if (strokes.isEmpty()) return;
        addAction(new UndoCut(rect, strokes));
    }

    /**
     * The clipboard just pasted as the selection.
     */
    public void addUndoPaste(RectF rect, List<PathSketchObject> strokes) {
        selection = strokes;
        if (strokes.isEmpty()) return;
        addAction(new UndoPaste(rect, strokes));
    }

    /**
     * Before the selected strokes are moved, scaled or rotated.
     */
    public void transformSelectionCreate(RectF rect, List<PathSketchObject> strokes) {
        // The rect is copied and the strokes are snapshot, since the view changes both in place
        // while the transform runs.
        if (replaying) return;
        selection = strokes;
        selectionRectBefore = new RectF(rect);
        selectionBefore = save(strokes);
    }

    /**
     * After the transform that transformSelectionCreate opened; no change is not recorded.
     */
    public void transformSelectionPostProcessing(RectF rect, List<PathSketchObject> strokes) {
        if (replaying || selectionBefore == null) return;
        selection = strokes;
        List<SavedStroke> selectionAfter = save(strokes);
        // Recorded when either the rect (compared by its four coordinates) or any saved stroke
        // differs; a move usually changes both.
        if (!rect.equals(selectionRectBefore) || !same(selectionBefore, selectionAfter))
            addAction(new UndoTransformSelection(selectionRectBefore, selectionBefore, rect, selectionAfter));
        selectionBefore = null;
    }

    /**
     * Before the selected strokes get the new colour and size.
     */
    public void addUndoChangeColor(List<PathSketchObject> strokes, int color, float size) {
        selection = strokes;
        if (strokes.isEmpty()) return;
        // The action takes its snapshot in its constructor, so this call has to come before the
        // strokes are recoloured.
        addAction(new UndoChangeColor(strokes, color, size));
    }

    /**
     * push adds at the front, so removeLast drops the oldest action first.
     */
    private void trim() {
        while (undoActions.size() > Math.max(limit, 0)) undoActions.removeLast();
    }

    /**
     * Either callback may be null and is then skipped; each present one is told its state on every
     * call, changed or not.
     */
    private void feedbackButtons() {
        if (view.undoCallback != null) {
            if (undoActions.isEmpty()) view.undoCallback.negative();
            else view.undoCallback.positive();
        }
        if (view.redoCallback != null) {
            if (redoActions.isEmpty()) view.redoCallback.negative();
            else view.redoCallback.positive();
        }
    }

    /**
     * Makes the strokes the view's selection. makeSelection fills the selection with copies, so
     * the strokes themselves are put in their places.
     */
    private void select(RectF rect, List<PathSketchObject> strokes) {
        // makeSelection runs first; the list is then refilled with the original objects so that
        // later actions still refer to the strokes the view holds. selection must already be set
        // by a record call, which every action that reaches here has made.
        view.makeSelection(rect, strokes);
        selection.clear();
        selection.addAll(strokes);
    }

    /**
     * The list holds the same stroke objects, not copies; the rect is copied so the clipboard does
     * not share it with the action.
     */
    private static void setClipboard(List<PathSketchObject> strokes, RectF rect) {
        Utils.clipboardStrokes.clear();
        Utils.clipboardStrokes.addAll(strokes);
        Utils.clipboardSelectionRect = new RectF(rect);
    }

    /**
     * A stroke together with a copy of its contents at one moment.
     */
    private static class SavedStroke {
        final PathSketchObject stroke;
        final PathSketchObject contents;

        SavedStroke(PathSketchObject stroke, PathSketchObject contents) {
            this.stroke = stroke;
            this.contents = contents;
        }

        /**
         * Points are copied again on each restore so contents stays untouched and can be written
         * back any number of times as undo and redo alternate. resetCalcStatus makes the outline
         * be worked out again from the new points.
         */
        void restore() {
            stroke.clear();
            for (Coordinate c : points(contents)) stroke.addPoint(Coordinate.copy(c));
            stroke.color = contents.color;
            stroke.size = contents.size;
            if (stroke instanceof MarkerStroke) {
                ((MarkerStroke) stroke).width = ((MarkerStroke) contents).width;
                ((MarkerStroke) stroke).angle = ((MarkerStroke) contents).angle;
            }
            stroke.resetCalcStatus();
        }
    }

    /**
     * Stroke types other than PenStroke and MarkerStroke give an empty list, so restore leaves
     * them with no points.
     */
    private static List<? extends Coordinate> points(PathSketchObject stroke) {
        if (stroke instanceof PenStroke) return ((PenStroke) stroke).points;
        if (stroke instanceof MarkerStroke) return ((MarkerStroke) stroke).points;
        return Collections.emptyList();
    }

    private static List<SavedStroke> save(List<PathSketchObject> strokes) {
        List<PathSketchObject> copies = new ArrayList<>();
        PathSketchObject.copyStrokes(strokes, copies);
        List<SavedStroke> saved = new ArrayList<>();
        // Pairs strokes.get(i) with copies.get(i), so copyStrokes has to add exactly one copy per
        // stroke, in the same order.
        for (int i = 0; i < strokes.size(); i++) saved.add(new SavedStroke(strokes.get(i), copies.get(i)));
        return saved;
    }

    /**
     * Writes the saved contents back and returns the strokes in their saved order.
     */
    private static List<PathSketchObject> restore(List<SavedStroke> saved) {
        // Returning the originals in saved order lets a layer be rebuilt with its strokes in their
        // old order, including strokes that had been removed after the snapshot.
        List<PathSketchObject> strokes = new ArrayList<>();
        for (SavedStroke s : saved) {
            s.restore();
            strokes.add(s.stroke);
        }
        return strokes;
    }

    /**
     * Compares stroke identity, colour, size, point count and each point's coordinates with exact
     * float equality; marker width and angle are not compared.
     */
    private static boolean same(List<SavedStroke> a, List<SavedStroke> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            PathSketchObject p = a.get(i).contents;
            PathSketchObject q = b.get(i).contents;
            if (a.get(i).stroke != b.get(i).stroke || p.color != q.color || p.size != q.size
                    || p.pointsCount() != q.pointsCount())
                return false;
            for (int j = 0; j < p.pointsCount(); j++)
                if (p.getPointX(j) != q.getPointX(j) || p.getPointY(j) != q.getPointY(j)) return false;
        }
        return true;
    }

    /**
     * undo removes the stroke with List.remove; redo appends it at the end of the layer list.
     */
    private static class UndoStroke implements UndoAction {
        private final Layer layer;
        private final PathSketchObject stroke;

        UndoStroke(Layer layer, PathSketchObject stroke) {
            this.layer = layer;
            this.stroke = stroke;
        }

        public void undo() {
            layer.objects.remove(stroke);
        }

        public void redo() {
            layer.objects.add(stroke);
        }

        public String getDetails() {
            return "Stroke of " + stroke.pointsCount() + " points";
        }
    }

    /**
     * Both directions rebuild the whole layer list from a snapshot, so strokes the change removed
     * come back and strokes it created disappear.
     */
    private static class UndoLayerStrokes implements UndoAction {
        private final Layer layer;
        private final List<SavedStroke> before;
        private final List<SavedStroke> after;

        UndoLayerStrokes(Layer layer, List<SavedStroke> before, List<SavedStroke> after) {
            this.layer = layer;
            this.before = before;
            this.after = after;
        }

        public void undo() {
            layer.objects.clear();
            layer.objects.addAll(restore(before));
        }

        public void redo() {
            layer.objects.clear();
            layer.objects.addAll(restore(after));
        }

        public String getDetails() {
            return "Layer strokes " + before.size() + " -> " + after.size();
        }
    }

    /**
     * The stroke list is copied because the view's selection list keeps changing after this action
     * is made. undo returns the strokes to the end of the layer before deselecting; redo takes
     * them out again and selects them.
     */
    private class UndoSelect implements UndoAction {
        private final Layer layer;
        private final RectF rect;
        private final List<PathSketchObject> strokes;

        UndoSelect(Layer layer, RectF rect, List<PathSketchObject> strokes) {
            this.layer = layer;
            this.rect = new RectF(rect);
            this.strokes = new ArrayList<>(strokes);
        }

        public void undo() {
            layer.objects.addAll(strokes);
            view.finalizeDeselection();
        }

        public void redo() {
            layer.objects.removeAll(strokes);
            select(rect, strokes);
        }

        public String getDetails() {
            return "Select " + strokes.size() + " strokes";
        }
    }

    /**
     * The reverse of UndoSelect: undo pulls the strokes back out of the layer into the selection,
     * redo returns them.
     */
    private class UndoDeselect implements UndoAction {
        private final Layer layer;
        private final RectF rect;
        private final List<PathSketchObject> strokes;

        UndoDeselect(Layer layer, RectF rect, List<PathSketchObject> strokes) {
            this.layer = layer;
            this.rect = new RectF(rect);
            this.strokes = new ArrayList<>(strokes);
        }

        public void undo() {
            layer.objects.removeAll(strokes);
            select(rect, strokes);
        }

        public void redo() {
            layer.objects.addAll(strokes);
            view.finalizeDeselection();
        }

        public String getDetails() {
            return "Deselect " + strokes.size() + " strokes";
        }
    }

    /**
     * Keeping the stroke objects lets undo bring the dropped strokes back as the selection; redo
     * simply drops the selection again.
     */
    private class UndoClearSelection implements UndoAction {
        private final RectF rect;
        private final List<PathSketchObject> strokes;

        UndoClearSelection(RectF rect, List<PathSketchObject> strokes) {
            this.rect = new RectF(rect);
            this.strokes = new ArrayList<>(strokes);
        }

        public void undo() {
            select(rect, strokes);
        }

        public void redo() {
            view.finalizeDeselection();
        }

        public String getDetails() {
            return "Clear selection of " + strokes.size() + " strokes";
        }
    }

    /**
     * The old clipboard is kept so undo can put it back; the paste button then follows whether
     * that old clipboard held any strokes.
     */
    private class UndoCut implements UndoAction {
        private final RectF rect;
        private final List<PathSketchObject> strokes;
        private final RectF clipboardRect;
        private final List<PathSketchObject> clipboardStrokes;

        UndoCut(RectF rect, List<PathSketchObject> strokes) {
            this.rect = new RectF(rect);
            this.strokes = new ArrayList<>(strokes);
            clipboardRect = new RectF(Utils.clipboardSelectionRect);
            clipboardStrokes = new ArrayList<>(Utils.clipboardStrokes);
        }

        public void undo() {
            setClipboard(clipboardStrokes, clipboardRect);
            select(rect, strokes);
            view.feedbackPasteButton(!clipboardStrokes.isEmpty());
        }

        public void redo() {
            setClipboard(strokes, rect);
            view.finalizeDeselection();
            view.feedbackPasteButton(true);
        }

        public String getDetails() {
            return "Cut " + strokes.size() + " strokes";
        }
    }

    /**
     * undo returns the pasted strokes to the clipboard and enables paste; redo empties the
     * clipboard, with an empty rect, and disables paste.
     */
    private class UndoPaste implements UndoAction {
        private final RectF rect;
        private final List<PathSketchObject> strokes;

        UndoPaste(RectF rect, List<PathSketchObject> strokes) {
            this.rect = new RectF(rect);
            this.strokes = new ArrayList<>(strokes);
        }

        public void undo() {
            setClipboard(strokes, rect);
            view.finalizeDeselection();
            view.feedbackPasteButton(true);
        }

        public void redo() {
            setClipboard(Collections.emptyList(), new RectF());
            select(rect, strokes);
            view.feedbackPasteButton(false);
        }

        public String getDetails() {
            return "Paste " + strokes.size() + " strokes";
        }
    }

    /**
     * Both snapshots refer to the same stroke objects; restoring one writes its contents back and
     * then makes those strokes the selection inside the saved rect.
     */
    private class UndoTransformSelection implements UndoAction {
        private final RectF rectBefore;
        private final List<SavedStroke> before;
        private final RectF rectAfter;
        private final List<SavedStroke> after;

        UndoTransformSelection(RectF rectBefore, List<SavedStroke> before, RectF rectAfter, List<SavedStroke> after) {
            this.rectBefore = new RectF(rectBefore);
            this.before = before;
            this.rectAfter = new RectF(rectAfter);
            this.after = after;
        }

        public void undo() {
            select(rectBefore, restore(before));
        }

        public void redo() {
            select(rectAfter, restore(after));
        }

        public String getDetails() {
            return "Transform selection " + rectBefore.toShortString() + " -> " + rectAfter.toShortString();
        }
    }

    /**
     * Only the old contents are saved; redo gets the new look by calling recolor again, and both
     * directions refresh the selection bitmap afterwards.
     */
    private class UndoChangeColor implements UndoAction {
        private final List<SavedStroke> before;
        private final int color;
        private final float size;

        UndoChangeColor(List<PathSketchObject> strokes, int color, float size) {
            before = save(strokes);
            this.color = color;
            this.size = size;
        }

        public void undo() {
            restore(before);
            view.saveSelectionBitmap();
        }

        public void redo() {
            for (SavedStroke s : before) s.stroke.recolor(color, size);
            view.saveSelectionBitmap();
        }

        public String getDetails() {
            return "Change colour of " + before.size() + " strokes";
        }
    }
}
