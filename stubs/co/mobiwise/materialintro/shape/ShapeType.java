// Stand-in for the outside library co.mobiwise.materialintro (MaterialIntroView), which no package
// registry serves. Written for this project from its callers (ui.Tutorial); not the library's code.
package co.mobiwise.materialintro.shape;

/**
 * Shape of the hole cut into the overlay's mask around the target.
 */
public enum ShapeType {
    CIRCLE,
    RECTANGLE
}
