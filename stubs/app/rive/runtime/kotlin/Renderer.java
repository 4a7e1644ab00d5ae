// Stand-in for the Rive runtime (app.rive.runtime.kotlin). Rive is a renderer whose runtime needs
// Android-only native libraries that cannot run here, and the app calls members of its own
// (File.artboard2, File.myDestroy). Written for this project from its callers (intro.AnimationView,
// intro.IntroAnimationActivity); not the library's code. It draws a plain shape per artboard.
package app.rive.runtime.kotlin;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Draws artboards on the canvas it was given, through the transform set by align.
 */
public class Renderer {
    Canvas canvas;
    final Matrix matrix = new Matrix();

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Scales the source box to fit whole in the target box (Fit.CONTAIN) and centres it there
     * (Alignment.CENTER).
     */
    public void align(Fit fit, Alignment alignment, AABB targetBounds, AABB sourceBounds) {
        float scale = Math.min(targetBounds.width / sourceBounds.width,
                targetBounds.height / sourceBounds.height);
        matrix.setScale(scale, scale);
        matrix.postTranslate((targetBounds.width - sourceBounds.width * scale) / 2f,
                (targetBounds.height - sourceBounds.height * scale) / 2f);
    }

    public void cleanup() {
        canvas = null;
    }
}
