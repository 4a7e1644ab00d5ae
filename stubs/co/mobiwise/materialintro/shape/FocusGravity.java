// Stand-in for the outside library co.mobiwise.materialintro (MaterialIntroView), which no package
// registry serves. Written for this project from its callers (ui.Tutorial); not the library's code.
package co.mobiwise.materialintro.shape;

/**
 * Where the focus hole sits on the target. CENTER: centred on the target.
 */
public enum FocusGravity {
    CENTER
}
