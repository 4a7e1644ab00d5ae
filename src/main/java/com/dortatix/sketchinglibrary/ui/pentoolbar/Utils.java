/*
 * Static helpers for the toolbar: parsing strings with a fallback, reading numbers stored as
 * strings in preferences, formatting floats with a number of decimals that depends on their
 * magnitude, color transforms, unit conversion by densityDpi and feedback vibration. Float
 * formatting uses LCLFMT, so the decimal separator is always a dot whatever the device locale.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public final class Utils {

    public static final Locale LCLFMT = Locale.ENGLISH;

    public static float StrToFloat(String str, float defaultVal) {
        float ret;
        try {
            ret = Float.parseFloat(str);
        } catch (NumberFormatException ex) {
            ret = defaultVal;
        }
        return ret;
    }

    /**
     * A parse failure is logged and the fallback returned.
     */
    public static int strToInt(String s, int defaultVal) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.e("MyApp", "Error: " + e.getMessage());
            return defaultVal;
        }
    }

    //tries to parse a string, returns default if failed
    public static int readStrInt(String key, int defaultValue, SharedPreferences prefs) {
        // The default also serves as the string default, so a missing key parses back to
        // defaultValue.
        String tmpStr = prefs.getString(key, String.valueOf(defaultValue));
        return Utils.strToInt(tmpStr, defaultValue); //try parse, return default value if cannot be parsed
    }

    public static float readStrFloat(String key, float defaultValue, SharedPreferences prefs) {
        String tmpStr = prefs.getString(key, String.valueOf(defaultValue));
        return StrToFloat(tmpStr, defaultValue);
    }

    static int getColor(int color, boolean colorsInverted) {
        // XOR flips the RGB bits and keeps alpha: 0xFF000000 becomes 0xFFFFFFFF.
        return colorsInverted ? color ^ 0x00FFFFFF : color;
    }

    //returns the number of figures of the value before the floating point, or after(negative)
    static int getPrecision(double val) {
        // 250 steps compare through 10, 100 and 1000, giving 3. 0.05 steps through 0.1 and 0.01,
        // reaching -2, then the final increment gives -1. Zero and negatives give 0.
        int pre = 0;
        if (val > 1) {
            double compare = 1;
            while (val - compare > 0) {
                compare *= 10;
                pre++;
            }
        } else if (val > 0) {
            double compare = 1;
            while (val - compare < 0) {
                compare *= 0.1F;
                pre--;
            }
            pre++;
        }
        return pre;
    }

    public static String printFloat(double val, int forceThreshold) {
        int precision = getPrecision(val);
        String tempStr = "%";
        // Decimals equal forceThreshold minus precision, and 0 and 1 print without any. At
        // threshold 1, 0.05 gets 2 decimals ("0.05"); at threshold 2, 250 has precision 3, above
        // the threshold, so it gets 0 ("250").
        int prec = val == 0 || val == 1 ? 0 : precision <= forceThreshold ? -precision + forceThreshold : 0;
        tempStr += "." + prec + "f";
        return String.format(LCLFMT, tempStr, val);
    }

    public static String printFloat2(double val) {
        // 2.0 has precision 1, gives one decimal ("2.0") and is trimmed to "2"; 0.5 has precision
        // 0 and gives "0.5".
        String ret = printFloat(val, val < 1 ? 1 : 2);
        if (ret.endsWith(".0")) {
            ret = ret.substring(0, ret.length() - 2);
        }
        return ret;
    }

    public static String androidColorToHTML(int color) {
        // Drops alpha and always prints six hex digits.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    static boolean colorsShouldBeInverted(SharedPreferences prefs) {
        return prefs.getBoolean("InvertColorsDarkTheme", false);
    }

    static boolean isThemeDark(SharedPreferences prefs) {
        // Any "AppTheme" value other than "0" counts as dark.
        return !prefs.getString("AppTheme", "0").equals("0");
    }

    static int getOppositeHighContrastColor(int color) {
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        // Nearly grey colors get white or black by brightness; others get every bit inverted with
        // alpha forced opaque, so 0xFFFF0000 becomes 0xFF00FFFF.
        if (hsv[1] < 0.25) {//saturation
            return hsv[2] < 0.5 ? Color.WHITE : Color.BLACK;
        }
        return (0xFFFFFFFF - color) | 0xFF000000;
    }

    public interface ColorSelectedListener {

        void colorSelected(int color);

        void colorRemoved();

        void colorAdded(int color);
    }

    public static void pickColor(final Context context, int currentColor, final ColorSelectedListener listener, boolean useCustomColors) {
    }

    public static double convertMmToPixel(Context context, double mm) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // 25.4 mm per inch; 1 mm at 320 dpi is about 12.6 px.
        return mm * densityDpi / 25.4d;
    }

    public static float convertPtToPixel(Context context, float pt) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // 72 pt per inch.
        return pt * densityDpi / 72f;
    }

    public static void vibrate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent ringer mode or the "VibrationOnLongClick" preference, which defaults to on,
        // suppresses the 100 ms pulse.
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT && prefs.getBoolean("VibrationOnLongClick", true)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }
    }
}
