// Stand-in for the outside library co.mobiwise.materialintro (MaterialIntroView), which no package
// registry serves. Written for this project from its callers (ui.Tutorial); not the library's code.
package co.mobiwise.materialintro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which overlay usage ids have been shown to the end, so each step shows once until
 * resetAll. Kept in its own preferences file, apart from the app's default preferences.
 */
public class PreferencesManager {
    private static final String PREFERENCES_NAME = "material_intro_preferences";

    private final SharedPreferences prefs;

    public PreferencesManager(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isDisplayed(String usageId) {
        return prefs.getBoolean(usageId, false);
    }

    public void setDisplayed(String usageId) {
        prefs.edit().putBoolean(usageId, true).apply();
    }

    public void resetAll() {
        prefs.edit().clear().apply();
    }
}
