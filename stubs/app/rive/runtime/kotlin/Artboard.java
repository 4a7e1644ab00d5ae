// Stand-in for the Rive runtime (app.rive.runtime.kotlin). Rive is a renderer whose runtime needs
// Android-only native libraries that cannot run here, and the app calls members of its own
// (File.artboard2, File.myDestroy). Written for this project from its callers (intro.AnimationView,
// intro.IntroAnimationActivity); not the library's code. It draws a plain shape per artboard.
package app.rive.runtime.kotlin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A square artboard showing one filled circle in its colour with its name written in it. Its
 * pose (0 = gone, 1 = fully shown) is set by the animation instances applied to it and grows
 * the circle and fades it in.
 */
public class Artboard {
    private static final int SIZE = 400;

    private final String name;
    private final int color;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float pose = 1f;

    Artboard(String name, int color) {
        this.name = name;
        this.color = color;
        shapePaint.setColor(color);
        // Dark text on light colours, white text on dark ones.
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        textPaint.setColor(luminance > 140 ? Color.BLACK : Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(SIZE / 8f);
    }

    public AABB bounds() {
        return new AABB(SIZE, SIZE);
    }

    public LinearAnimation animation(String name) {
        return new LinearAnimation(name);
    }

    /**
     * Nothing on this artboard moves by itself; only the applied animations change its pose.
     */
    public void advance(float elapsed) {
    }

    public void draw(Renderer renderer) {
        Canvas canvas = renderer.canvas;
        canvas.save();
        canvas.concat(renderer.matrix);
        int alpha = Math.round(255 * pose);
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        float center = SIZE / 2f;
        canvas.drawCircle(center, center, center * (0.5f + 0.5f * pose), shapePaint);
        canvas.drawText(name, center,
                center - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        canvas.restore();
    }
}
