package com.dortatix.sketchinglibrary;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.data.ScreenLayout;
import com.dortatix.sketchinglibrary.data.VectorData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Draws strokes from their outlines (PenStrokeCalc / MarkerStrokeCalc) and writes thumbnails.
 */
public class RenderUtils {
    /**
     * Largest thumbnail side, in dp.
     */
    private static final float THUMB_SIZE_DP = 160;

    /**
     * Stroke width on screen: the outline radius is pressure * size in absolute units.
     */
    public static float pressureToWidth(float pressure, float size, float zoom) {
        return 2 * pressure * size * zoom;
    }

    private static Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Draws the visible layers; matrix maps absolute to canvas coordinates.
     */
    public static void renderVisibleLayers(Canvas canvas, List<Layer> layers, Matrix matrix) {
        Paint paint = strokePaint();
        canvas.save();
        canvas.concat(matrix);
        for (Layer layer : layers) {
            if (!layer.visible) continue;
            for (PathSketchObject pso : layer.getStrokes()) {
                paint.setColor(pso.color);
                canvas.drawPath(pso.getPath(), paint);
            }
        }
        canvas.restore();
    }

    /**
     * Draws strokes as the screen shows them: visibleAbs is the screen area in absolute
     * coordinates, viewSize the screen size, and offset is added afterwards. Without the path
     * cache every outline is calculated again.
     */
    public static void drawSelectedStrokes2(Canvas canvas, List<PathSketchObject> strokes, RectF visibleAbs,
                                            PointF viewSize, PointF offset, boolean usePathCache) {
        float zoom = viewSize.x / visibleAbs.width();
        Matrix matrix = new Matrix();
        matrix.postTranslate(-visibleAbs.left, -visibleAbs.top);
        matrix.postScale(zoom, zoom);
        matrix.postTranslate(offset.x, offset.y);

        Paint paint = strokePaint();
        canvas.save();
        canvas.concat(matrix);
        for (PathSketchObject pso : strokes) {
            if (!usePathCache) pso.resetCalcStatus();
            paint.setColor(pso.color);
            canvas.drawPath(pso.getPath(), paint);
        }
        canvas.restore();
    }

    /**
     * Clears the area the eraser square (half side halfWidth) sweeps from (x1, y1) to (x2, y2):
     * both squares and the band between their corners.
     */
    public static void drawEraser(float x1, float y1, float x2, float y2, Canvas canvas, float halfWidth, Paint paint) {
        float h = halfWidth;
        canvas.drawRect(x1 - h, y1 - h, x1 + h, y1 + h, paint);
        canvas.drawRect(x2 - h, y2 - h, x2 + h, y2 + h, paint);
        // The band runs between the two corners that lie farthest across the direction of motion:
        // top-right and bottom-left, or top-left and bottom-right.
        float sx = (x2 - x1) * (y2 - y1) >= 0 ? h : -h;
        Path band = new Path();
        band.moveTo(x1 + sx, y1 - h);
        band.lineTo(x2 + sx, y2 - h);
        band.lineTo(x2 - sx, y2 + h);
        band.lineTo(x1 - sx, y1 + h);
        band.close();
        canvas.drawPath(band, paint);
    }

    /**
     * Writes a PNG; failures are only logged.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("MyApp", "Save bitmap error " + path + " " + e.toString());
        }
    }

    /**
     * Writes the thumbnail (suffix 4): the thumbnail rect when one is set, otherwise the square
     * in the middle of a screen of the given size as the layout shows it.
     */
    public static void saveThumb(String drawingName, ScreenLayout layout, List<Layer> layers, Point size) {
        int side = Math.min(size.x, size.y);
        int thumbSide = Math.min(side, (int) (THUMB_SIZE_DP * Utils.density));
        Bitmap bitmap = Bitmap.createBitmap(thumbSide, thumbSide, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(layout.backgroundColor);

        Matrix matrix = new Matrix();
        if (!layout.thumbRect.isEmpty()) {
            RectF r = layout.thumbRect;
            float scale = thumbSide / Math.max(r.width(), r.height());
            matrix.postTranslate(-r.centerX(), -r.centerY());
            matrix.postScale(scale, scale);
        } else {
            // Screen position relative to the screen centre is absolute * zoom + (x, y).
            matrix.postScale(layout.zoom, layout.zoom);
            matrix.postTranslate(layout.x, layout.y);
            float scale = (float) thumbSide / side;
            matrix.postScale(scale, scale);
        }
        matrix.postTranslate(thumbSide / 2f, thumbSide / 2f);

        renderVisibleLayers(canvas, layers, matrix);
        saveBitmap(bitmap, VectorData.getFilenameWithSuffix(drawingName, 4));
        bitmap.recycle();
    }

    /**
     * Writes the thumbnail of a saved drawing (full path, no suffix), as a screen of this device
     * would show it. A drawing that cannot be loaded gets none.
     */
    public static void saveThumb2(String drawingPath) {
        VectorData vd = new VectorData(drawingPath, true);
        if (vd.vectorData.size() == 0) {
            Log.e("MyApp", "No thumbnail for " + drawingPath);
            return;
        }
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        saveThumb(drawingPath, vd.layout, vd.vectorData, new Point(dm.widthPixels, dm.heightPixels));
    }
}
