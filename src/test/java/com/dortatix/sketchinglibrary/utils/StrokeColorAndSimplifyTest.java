/*
 * Checks two stroke utilities on plain data: Simplify.simplify2, which removes points of a
 * PenStroke within a tolerance, and ColorConversion, which maps colours between the light and dark
 * themes. The simplify checks use a tolerance compared with squared distances, as the worked
 * values show. The colour checks cover single colours, a round trip, the white-to-black print
 * variants, VectorData.invert acting on a stroke in place, and the ColorMatrix filter used for
 * whole images.
 */
package com.dortatix.sketchinglibrary.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.dortatix.sketchinglibrary.data.PenPoint;
import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.VectorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrokeColorAndSimplifyTest {

    @Test
    public void simplifyDropsPointsWithinTheSquaredToleranceOnly() {
        PenStroke s = new PenStroke(1f, Color.BLACK);
        float[][] pts = {{0, 0}, {10, 1}, {20, 0}, {30, 0}, {40, 20}, {50, 40}};
        // Six points: (20, 0) lies on the line from (0, 0) to (30, 0), and (40, 20) lies exactly
        // on the line from (30, 0) to (50, 40), both at distance zero.
        for (float[] p : pts) s.addPoint(new PenPoint(p[0], p[1], 1f));

        // (10, 1) is 1 away from its line: kept at tolerance 0.09 (0.3²), dropped at 4 (2²)
        PenStroke fine = new PenStroke(s);
        Simplify.simplify2(fine, 0.09f);
        // Five points stay at 0.09; this fits dropping only (40, 20), since (20, 0) is about 0.5
        // from the line through (10, 1) and (30, 0), 0.25 squared, above the tolerance.
        assertEquals(5, fine.pointsCount());
        Simplify.simplify2(s, 4f);
        // At 4, (10, 1) goes (1 squared is under 4) and so do the two collinear points, leaving x
        // 0, 30 and 50.
        assertEquals(3, s.pointsCount());
        assertEquals(0f, s.getPointX(0), 0f);
        assertEquals(30f, s.getPointX(1), 0f);
        assertEquals(50f, s.getPointX(2), 0f);
    }

    @Test
    public void themeConversionTurnsLightnessOverAndBack() {
        assertEquals(Color.WHITE, ColorConversion.convertColorLight2Dark(Color.BLACK));
        // Alpha survives the conversion: a half-transparent white becomes a half-transparent
        // black.
        assertEquals(0x80000000, ColorConversion.convertColorDark2Light(0x80FFFFFF));
        int darkBlue = 0xFF000080;
        int light = ColorConversion.convertColorLight2Dark(darkBlue);
        assertEquals(0xFF, Color.alpha(light));
        // Worked example: 0x000080 has lightness about 0.25 at full saturation and hue 240; turned
        // over to about 0.75 the strongest channel reaches 255 and the others about 127, hence
        // 0x80 within 1.
        assertEquals(0x80, Color.red(light), 1);
        assertEquals(0x80, Color.green(light), 1);
        assertEquals(0xFF, Color.blue(light));
        int back = ColorConversion.convertColorDark2Light(ColorConversion.convertColorLight2Dark(0xFF102030));
        // The round trip goes light to dark and back; each channel may drift by 1 from rounding in
        // the two conversions.
        assertEquals(0x10, Color.red(back), 1);
        assertEquals(0x20, Color.green(back), 1);
        assertEquals(0x30, Color.blue(back), 1);

        // print variant: white strokes become black, others come back from the dark theme
        assertEquals(Color.BLACK, ColorConversion.convertColorDark2LightAndWhiteToBlack(Color.BLACK));
        assertEquals(Color.RED, ColorConversion.convertWhiteToBlackOnly(Color.RED));

        VectorData vd = new VectorData();
        PenStroke s = new PenStroke(1f, Color.WHITE);
        // invert changes the stroke object itself, so s is read directly afterwards.
        vd.firstLayer().addStroke(s);
        vd.invert();
        assertEquals(Color.BLACK, s.color);

        // the card filter does the same to whole images
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) ColorConversion.getFilterLight2Dark()).getColorMatrix(m);
        // The matrix is 4 by 5, row-major; index row*5+4 is the constant added to each RGB output
        // and index 18 is the alpha row's alpha coefficient.
        float[] a = m.getArray();
        for (int row = 0; row < 3; row++) {
            assertEquals(255f, a[row * 5 + 4], 0.5f);
            // An offset of 255 with RGB coefficients summing to -1 gives 255 minus a weighted
            // brightness, so a grey g becomes 255 - g; alpha passes unchanged through the
            // coefficient 1.
            assertEquals(-1f, a[row * 5] + a[row * 5 + 1] + a[row * 5 + 2], 1e-4f);
        }
        assertEquals(1f, a[18], 0f);
    }
}
