package com.dortatix.sketchinglibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.Utils;
import com.dortatix.sketchinglibrary.VectorDrawableView;

/**
 * Stylus support and the TouchMode preference (a String): 0 automatic, switched to 2 on the
 * first stylus touch; 1 the finger draws; 2 the stylus draws and fingers move the canvas.
 */
public class SPenSupport {
    public static final String KEY_TOUCH_MODE = "TouchMode";
    public static final int TOUCH_MODE_AUTO = 0;
    public static final int TOUCH_MODE_STYLUS = 2;

    /**
     * System feature of devices built with an S Pen.
     */
    private static final String FEATURE_SPEN = "com.sec.feature.spen_usp";

    /**
     * Actions an S Pen reports while its side button is held: down, up, move, cancel.
     */
    private static final int ACTION_SPEN_DOWN = 211;
    private static final int ACTION_SPEN_CANCEL = 214;

    public static int getTouchMode(SharedPreferences prefs) {
        return Utils.readStrInt(KEY_TOUCH_MODE, TOUCH_MODE_AUTO, prefs);
    }

    public static boolean stylusActive(int touchMode) {
        return touchMode == TOUCH_MODE_STYLUS;
    }

    /**
     * Remembers that this device has a stylus: from now on the stylus draws.
     */
    public static void confirmStylusSupport(SharedPreferences prefs) {
        prefs.edit().putString(KEY_TOUCH_MODE, String.valueOf(TOUCH_MODE_STYLUS)).apply();
    }

    public static boolean isSPenSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(FEATURE_SPEN);
    }

    /**
     * Maps the S Pen button actions to the plain MotionEvent ones; other actions stay as they
     * are.
     */
    public static int convertSPenEventAction(int action) {
        if (action >= ACTION_SPEN_DOWN && action <= ACTION_SPEN_CANCEL)
            return MotionEvent.ACTION_DOWN + action - ACTION_SPEN_DOWN;
        return action;
    }

    /**
     * True when the stylus draws, so fingers move the canvas and need no tool of their own.
     */
    public static boolean penFriendly(Context context) {
        return stylusActive(getTouchMode(PreferenceManager.getDefaultSharedPreferences(context)));
    }

    /**
     * On a device built with an S Pen the automatic mode is settled at once; in stylus mode the
     * sketch's toolbar is set up for the stylus.
     */
    public static void detectOnStart(VectorDrawableView sketch) {
        Context context = sketch.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (getTouchMode(prefs) == TOUCH_MODE_AUTO && isSPenSupported(context))
            confirmStylusSupport(prefs);
        if (stylusActive(getTouchMode(prefs)))
            sketch.adaptToolbarForStylus();
    }

    /**
     * The TouchMode list of the settings shows the mode in use, also when none was chosen yet or
     * the automatic mode has switched to the stylus meanwhile.
     */
    public static void touchModePreference(PreferenceFragmentCompat fragment) {
        ListPreference preference = fragment.findPreference(KEY_TOUCH_MODE);
        if (preference == null) return;
        int touchMode = getTouchMode(PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()));
        preference.setValue(String.valueOf(touchMode));
        preference.setSummary(preference.getEntry());
    }
}
