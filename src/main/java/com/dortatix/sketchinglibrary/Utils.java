/*
 * Static helpers shared across the library: the stroke clipboard used by every view, display scale
 * fields, preference readers, unit conversions, tests of segments against rectangles and other
 * segments, bitmap helpers and a small list-dialog builder. Several methods pass straight through
 * to the pen toolbar's Utils class. clipSegment is the base of both rectangle-crossing tests.
 * density and dpi are plain static fields, so mm2px returns 0 until dpi is set.
 */
package com.dortatix.sketchinglibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Utils {

    public static final Locale LCLFMT = com.dortatix.sketchinglibrary.ui.pentoolbar.Utils.LCLFMT;

    /**
     * Pixels per dp, used for sizes given in dp such as the thumbnail side; starts at 1.
     */
    public static float density = 1f;
    /**
     * Dots per inch used by mm2px; starts at 0.
     */
    public static int dpi;

    /**
     * Clipboard shared by every view; the rect is in absolute coordinates.
     */
    public static List<PathSketchObject> clipboardStrokes = new ArrayList<>();
    public static RectF clipboardSelectionRect = new RectF();

    public static Gson gson = new Gson();

    /**
     * Locale.ROOT keeps the digits independent of the user's locale; two names made within the
     * same millisecond come out equal.
     */
    public static String generateNewDrawingName() {
        return "sketch_" + new SimpleDateFormat("yyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date());
    }

    /**
     * True when the colour hardly stands out from the (opaque) background.
     */
    public static boolean isContrastLow(int color, int background) {
        // The background's alpha is forced to opaque because calculateContrast needs an opaque
        // background. The ratio runs from 1 for the same colour to 21 for black on white, so below
        // 1.5 means nearly invisible.
        return ColorUtils.calculateContrast(color, background | 0xFF000000) < 1.5;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static float convertPtToPixel(Context context, float pt) {
        return com.dortatix.sketchinglibrary.ui.pentoolbar.Utils.convertPtToPixel(context, pt);
    }

    public static double convertMmToPixel(Context context, double mm) {
        return com.dortatix.sketchinglibrary.ui.pentoolbar.Utils.convertMmToPixel(context, mm);
    }

    /**
     * Millimetres to pixels at the drawing's dpi.
     */
    public static float mm2px(float mm) {
        // One inch is 25.4 mm; at 254 dpi, 1 mm gives 10 px.
        return mm * dpi / 25.4f;
    }

    public static boolean isDefaultBackgroundColorWhite(SharedPreferences prefs) {
        return !isThemeDark(prefs);
    }

    public static boolean colorsShouldBeInverted(SharedPreferences prefs) {
        return prefs.getBoolean("InvertColorsDarkTheme", false);
    }

    public static boolean isThemeDark(SharedPreferences prefs) {
        // Any AppTheme value other than "0" counts as dark.
        return !prefs.getString("AppTheme", "0").equals("0");
    }

    public static float StrToFloat(String str, float defaultVal) {
        return com.dortatix.sketchinglibrary.ui.pentoolbar.Utils.StrToFloat(str, defaultVal);
    }

    public static int strToInt(String s, int defaultVal) {
        return com.dortatix.sketchinglibrary.ui.pentoolbar.Utils.strToInt(s, defaultVal);
    }

    public static int readStrInt(String key, int defaultValue, SharedPreferences prefs) {
        return com.dortatix.sketchinglibrary.ui.pentoolbar.Utils.readStrInt(key, defaultValue, prefs);
    }

    public static int readDebugInfoLevel(SharedPreferences prefs) {
        return readStrInt("DebugInfoLevel", 0, prefs);
    }

    /**
     * Parses a number (such as the one in a layer name); 0 when there is none.
     */
    public static int strToInt(String s) {
        // Leading and trailing spaces are removed before parsing.
        return strToInt(s.trim(), 0);
    }

    public static String colorToStr(int color) {
        // Prints all eight hex digits, alpha first; opaque red 0xFFFF0000 gives "#FFFF0000", and
        // negative ints print as their unsigned bit pattern.
        return String.format(LCLFMT, "#%08X", color);
    }

    public static Bitmap Drawable2Bitmap(int resId, Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // The bitmap takes the drawable's intrinsic size, so the drawable needs one.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Copy with the colours converted like inverted strokes.
     */
    public static Bitmap invert(Bitmap bitmap) {
        Bitmap inverted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Draws the source through the same light-to-dark colour filter used for inverted strokes.
        paint.setColorFilter(ColorConversion.getFilterLight2Dark());
        new Canvas(inverted).drawBitmap(bitmap, 0, 0, paint);
        return inverted;
    }

    /**
     * Clips the segment to rect (Liang–Barsky). On success t holds the parameters, 0..1 along the
     * segment, where it enters and leaves.
     */
    private static boolean clipSegment(RectF rect, float x1, float y1, float x2, float y2, float[] t) {
        // Each edge i needs p[i]*t <= q[i]. p[i] == 0 means the segment runs parallel to that edge
        // and lies wholly outside when q[i] < 0. A negative p[i] is an entry and raises t0; a
        // positive one is an exit and lowers t1. Example: rect 0..10 by 0..10 and segment
        // (-5,5)-(5,5): dx=10 gives r=0.5 on the left edge, so t0=0.5, and the right edge gives
        // 1.5, which leaves t1=1.
        float dx = x2 - x1;
        float dy = y2 - y1;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {x1 - rect.left, rect.right - x1, y1 - rect.top, rect.bottom - y1};
        float t0 = 0;
        float t1 = 1;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else {
                float r = q[i] / p[i];
                if (p[i] < 0) {
                    if (r > t1) return false;
                    if (r > t0) t0 = r;
                } else {
                    if (r < t0) return false;
                    if (r < t1) t1 = r;
                }
            }
        }
        t[0] = t0;
        t[1] = t1;
        return true;
    }

    /**
     * True when any part of the segment lies in rect.
     */
    public static boolean segmentCrossesRect(RectF rect, float x1, float y1, float x2, float y2) {
        // A segment that only touches an edge counts as crossing; a zero-length segment crosses
        // when its point lies in rect.
        return clipSegment(rect, x1, y1, x2, y2, new float[2]);
    }

    /**
     * 1 no crossing; 2 the whole segment inside; 3 the start inside, exit point into out;
     * 4 the end inside, entry point into in; 5 both ends outside, entry into in and exit into out.
     */
    public static int segmentCrossesRectEraser(RectF rect, float x1, float y1, float x2, float y2,
                                               PointF in, PointF out) {
        float[] t = new float[2];
        if (!clipSegment(rect, x1, y1, x2, y2, t)) return 1;
        // t0 stays exactly 0 only when no edge moved it, so a start point lying on the edge counts
        // as inside. The example at clipSegment gives t = [0.5, 1], returns 4 and sets in to (0,
        // 5).
        boolean startInside = t[0] == 0;
        boolean endInside = t[1] == 1;
        if (startInside && endInside) return 2;
        float dx = x2 - x1;
        float dy = y2 - y1;
        if (!startInside) in.set(x1 + t[0] * dx, y1 + t[0] * dy);
        if (!endInside) out.set(x1 + t[1] * dx, y1 + t[1] * dy);
        if (startInside) return 3;
        if (endInside) return 4;
        return 5;
    }

    /**
     * Sets (reset) or grows the dirty rect by the pen square around (x, y) plus margin pixels.
     */
    public static void expandDirtyRect(float x, float y, int margin, boolean reset, Rect dirty,
                                       float penSize, float zoom) {
        // The square uses the width at full pressure. Example: penSize 2 and zoom 1.5 give width
        // 6, so half 3, and margin 2 makes half 5; x = 10.4 then spans 5 to 16.
        int half = (int) Math.ceil(RenderUtils.pressureToWidth(1f, penSize, zoom) / 2) + margin;
        int left = (int) Math.floor(x) - half;
        int top = (int) Math.floor(y) - half;
        int right = (int) Math.ceil(x) + half;
        int bottom = (int) Math.ceil(y) + half;
        if (reset) dirty.set(left, top, right, bottom);
        else dirty.union(left, top, right, bottom);
    }

    /**
     * Crossing point of the segments p0-p1 and p2-p3 into out; false when they do not cross.
     */
    public static boolean getLineIntersection(float p0x, float p0y, float p1x, float p1y,
                                              float p2x, float p2y, float p3x, float p3y, PointF out) {
        float s1x = p1x - p0x;
        float s1y = p1y - p0y;
        float s2x = p3x - p2x;
        float s2y = p3y - p2y;
        // A zero denominator means parallel or collinear segments, which give false even when they
        // overlap. s is the position along p2-p3 and t along p0-p1; both ends are included.
        float denom = -s2x * s1y + s1x * s2y;
        if (denom == 0) return false;
        float s = (-s1y * (p0x - p2x) + s1x * (p0y - p2y)) / denom;
        float t = (s2x * (p0y - p2y) - s2y * (p0x - p2x)) / denom;
        if (s < 0 || s > 1 || t < 0 || t > 1) return false;
        out.set(p0x + t * s1x, p0y + t * s1y);
        return true;
    }

    public static PointF copyPointF(PointF p) {
        return new PointF(p.x, p.y);
    }

    /**
     * Date and time, year first, for file names.
     */
    public static String getReverseDate() {
        // Locale.ROOT keeps the digits independent of the user's locale.
        return new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date());
    }

    public static void galleryAddPic(Context context, String path) {
        // Null MIME types let the scanner work out the type itself, and no completion callback is
        // given.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static File getOutputDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Creates the shared Documents folder when it is missing.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Builds a plain list dialog. Items appear in the order they were added.
     */
    public static class MenuBuilder {

        /**
         * May stay null, and the dialog then shows no title.
         */
        private String title;

        private Context context;

        private List<MItem> items;

        public MenuBuilder(Context context) {
            this.context = context;
            items = new ArrayList<>();
        }

        public MenuBuilder add(String title, Action action) {
            items.add(new MItem(title, action));
            return this;
        }

        public MenuBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public void show() {
            String[] titles = new String[items.size()];
            for (int i = 0; i < items.size(); i++)
                titles[i] = items.get(i).title;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            // which is the index of the tapped entry in titles, and that index matches items
            // because both follow the order items were added.
            builder.setItems(titles, (dialog, which) -> items.get(which).action.action());
            AlertDialog alert = builder.create();
            alert.show();
        }

        public interface Action {
            void action();
        }

        private class MItem {

            private final String title;
            private final Action action;

            public MItem(String title, Action action) {
                this.title = title;
                this.action = action;
            }
        }
    }
}
