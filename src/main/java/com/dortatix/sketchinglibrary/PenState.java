package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The tool the view draws with: colour, size, and tool type (0 pen, 1 eraser, 2 marker).
 * softMode means cutting segments for an eraser (hard erases whole strokes) and touching
 * strokes for a selection (hard takes only strokes lying fully inside).
 */
public class PenState {
    public static final int TOOL_PEN = 0;
    public static final int TOOL_ERASER = 1;
    public static final int TOOL_MARKER = 2;

    /**
     * Pen size in mm that a pen button starts with before the user picks one.
     */
    private static final float DEFAULT_PEN_SIZE = 0.5f;

    private static final String KEY_COLOR = "PenStateColor";
    private static final String KEY_SIZE = "PenStateSize";
    private static final String KEY_TOOL_TYPE = "PenStateToolType";
    private static final String KEY_SOFT_MODE = "PenStateSoftMode";

    public int color = Color.BLACK;
    public float size = 1f;
    public int toolType = TOOL_PEN;
    public boolean softMode;

    public PenState() {
    }

    public PenState(int color, float size, int toolType) {
        this.color = color;
        this.size = size;
        this.toolType = toolType;
    }

    public PenState(PenState penState) {
        copyContents(penState);
    }

    public void copyContents(PenState penState) {
        color = penState.color;
        size = penState.size;
        toolType = penState.toolType;
        softMode = penState.softMode;
    }

    public boolean isPen() {
        return toolType == TOOL_PEN;
    }

    public boolean isEraser() {
        return toolType == TOOL_ERASER;
    }

    public boolean isMarker() {
        return toolType == TOOL_MARKER;
    }

    public String getName(Context context) {
        if (isEraser()) return context.getString(R.string.tool_eraser);
        return context.getString(isMarker() ? R.string.lib_popup_marker : R.string.lib_popup_pen);
    }

    public void save(SharedPreferences prefs) {
        prefs.edit()
                .putInt(KEY_COLOR, color)
                .putFloat(KEY_SIZE, size)
                .putInt(KEY_TOOL_TYPE, toolType)
                .putBoolean(KEY_SOFT_MODE, softMode)
                .apply();
    }

    /**
     * The state saved last, or null when none was saved.
     */
    public static PenState load(SharedPreferences prefs) {
        if (!prefs.contains(KEY_SIZE)) return null;
        PenState penState = new PenState(prefs.getInt(KEY_COLOR, Color.BLACK),
                prefs.getFloat(KEY_SIZE, 1f), prefs.getInt(KEY_TOOL_TYPE, TOOL_ERASER));
        penState.softMode = prefs.getBoolean(KEY_SOFT_MODE, false);
        return penState;
    }

    /**
     * clearStroke: the eraser takes whole strokes; otherwise it cuts out the segments it touches.
     */
    public static PenState createEraser(float size, boolean clearStroke) {
        PenState penState = new PenState(Color.TRANSPARENT, size, TOOL_ERASER);
        penState.softMode = !clearStroke;
        return penState;
    }

    public static PenState createPen(int color, float size) {
        return new PenState(color, size, TOOL_PEN);
    }

    public static float getPenDefaultSize(Context context) {
        return DEFAULT_PEN_SIZE;
    }
}
