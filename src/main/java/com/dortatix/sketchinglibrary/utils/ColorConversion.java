package com.dortatix.sketchinglibrary.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import androidx.core.graphics.ColorUtils;

/**
 * Colour maps between the light and the dark theme: lightness is turned over (black to white,
 * dark blue to light blue) while hue, saturation and alpha stay.
 */
public class ColorConversion {

    private static int invertLightness(int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] = 1 - hsl[2];
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), color >>> 24);
    }

    public static int convertColorLight2Dark(int color) {
        return invertLightness(color);
    }

    public static int convertColorDark2Light(int color) {
        return invertLightness(color);
    }

    /**
     * White (any alpha) becomes black; every other colour stays.
     */
    public static int convertWhiteToBlackOnly(int color) {
        if ((color & 0x00FFFFFF) == 0x00FFFFFF) return color & 0xFF000000;
        return color;
    }

    public static int convertColorDark2LightAndWhiteToBlack(int color) {
        return convertWhiteToBlackOnly(convertColorDark2Light(color));
    }

    /**
     * The same map for whole images, as a matrix: the RGB values are negated and the hue is then
     * turned by 180° so that it comes back.
     */
    private static ColorFilter lightnessInversionFilter() {
        ColorMatrix matrix = new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
        // Hue rotation that keeps luminance (weights 0.213, 0.715, 0.072), with cos -1, sin 0.
        float c = -1;
        matrix.postConcat(new ColorMatrix(new float[]{
                0.213f + c * 0.787f, 0.715f - c * 0.715f, 0.072f - c * 0.072f, 0, 0,
                0.213f - c * 0.213f, 0.715f + c * 0.285f, 0.072f - c * 0.072f, 0, 0,
                0.213f - c * 0.213f, 0.715f - c * 0.715f, 0.072f + c * 0.928f, 0, 0,
                0, 0, 0, 1, 0}));
        return new ColorMatrixColorFilter(matrix);
    }

    public static ColorFilter getFilterDark2Light() {
        return lightnessInversionFilter();
    }

    public static ColorFilter getFilterLight2Dark() {
        return lightnessInversionFilter();
    }
}
