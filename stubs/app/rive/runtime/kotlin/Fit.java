// Stand-in for the Rive runtime (app.rive.runtime.kotlin). Rive is a renderer whose runtime needs
// Android-only native libraries that cannot run here, and the app calls members of its own
// (File.artboard2, File.myDestroy). Written for this project from its callers (intro.AnimationView,
// intro.IntroAnimationActivity); not the library's code. It draws a plain shape per artboard.
package app.rive.runtime.kotlin;

/**
 * How an artboard is scaled into its target box. CONTAIN: as large as fits whole.
 */
public enum Fit {
    CONTAIN
}
