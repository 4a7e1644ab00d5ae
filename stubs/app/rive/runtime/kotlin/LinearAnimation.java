// Stand-in for the Rive runtime (app.rive.runtime.kotlin). Rive is a renderer whose runtime needs
// Android-only native libraries that cannot run here, and the app calls members of its own
// (File.artboard2, File.myDestroy). Written for this project from its callers (intro.AnimationView,
// intro.IntroAnimationActivity); not the library's code. It draws a plain shape per artboard.
package app.rive.runtime.kotlin;

/**
 * A one-second animation of an artboard's pose: "exit" takes it from shown to gone, any other
 * name (such as "enter") from gone to shown.
 */
public class LinearAnimation {
    /**
     * Frames per second the duration is counted in.
     */
    static final int FPS = 60;

    private final boolean exit;

    LinearAnimation(String name) {
        exit = "exit".equals(name);
    }

    /**
     * Length in frames.
     */
    public float getDuration() {
        return FPS;
    }

    float poseAt(float progress) {
        return exit ? 1f - progress : progress;
    }
}
