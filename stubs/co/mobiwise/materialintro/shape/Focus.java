// Stand-in for the outside library co.mobiwise.materialintro (MaterialIntroView), which no package
// registry serves. Written for this project from its callers (ui.Tutorial); not the library's code.
package co.mobiwise.materialintro.shape;

/**
 * How much of the target the focus hole takes in. ALL: the whole target.
 */
public enum Focus {
    ALL
}
