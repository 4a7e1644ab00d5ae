package com.dortatix.sketchinglibrary.data;

/**
 * Point of a pen stroke with its pressure; the outline radius there is p * stroke size.
 */
public class PenPoint extends Coordinate {
    public float p;

    public PenPoint(float x, float y, float p) {
        super(x, y);
        this.p = p;
    }
}
