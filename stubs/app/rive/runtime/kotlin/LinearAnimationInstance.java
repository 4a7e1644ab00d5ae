// Stand-in for the Rive runtime (app.rive.runtime.kotlin). Rive is a renderer whose runtime needs
// Android-only native libraries that cannot run here, and the app calls members of its own
// (File.artboard2, File.myDestroy). Written for this project from its callers (intro.AnimationView,
// intro.IntroAnimationActivity); not the library's code. It draws a plain shape per artboard.
package app.rive.runtime.kotlin;

/**
 * Plays a LinearAnimation once: time runs in seconds from 0 and stops at the animation's end.
 */
public class LinearAnimationInstance {
    private final LinearAnimation animation;
    private float time;

    public LinearAnimationInstance(LinearAnimation animation) {
        this.animation = animation;
    }

    public LinearAnimation getAnimation() {
        return animation;
    }

    private float endTime() {
        return animation.getDuration() / LinearAnimation.FPS;
    }

    public float time() {
        return time;
    }

    public void time(float time) {
        this.time = Math.min(time, endTime());
    }

    public void advance(float elapsed) {
        time(time + elapsed);
    }

    /**
     * Sets the artboard's pose for the current time, mixed with its present pose by mix (1 =
     * this animation's pose only).
     */
    public void apply(Artboard artboard, float mix) {
        float pose = animation.poseAt(time / endTime());
        artboard.pose = artboard.pose * (1f - mix) + pose * mix;
    }
}
