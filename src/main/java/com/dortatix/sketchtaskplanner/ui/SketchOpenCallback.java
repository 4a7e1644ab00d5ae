package com.dortatix.sketchtaskplanner.ui;

import android.view.View;

/**
 * Implemented by the context hosting ThumbsFgm to open a sketch.
 */
public interface SketchOpenCallback {
    /**
     * Called with the id of the sketch to open and the thumbnail view that was used.
     */
    void sketchOpenCallback(String sketchId, View thumbnail);
}
