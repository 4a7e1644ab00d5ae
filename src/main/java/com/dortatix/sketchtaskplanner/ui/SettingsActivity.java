/*
 * Hosts the settings screen. onCreate stores this activity and the default SharedPreferences in
 * static fields, then shows MyPreferenceFragment, which loads R.xml.settings, removes the Utils
 * and Debug entries, and wires the backup, clear-database, store-link and version entries. The
 * summary listener shows each bound preference's value. For numeric text preferences it also
 * clamps input to min and max attributes read back from the same XML with an XmlResourceParser.
 * The static helpers read context, so they work only after onCreate has run. The home, up and back
 * actions all finish with RESULT_OK.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dortatix.sketchinglibrary.utils.SPenSupport;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.Utils;
import com.dortatix.sketchtaskplanner.data.Backup;

import org.xmlpull.v1.XmlPullParser;

public class SettingsActivity extends AppCompatActivity {

  public final static int REQUEST_CODE_PERMISSION_EXPORT = 152;
  public final static int REQUEST_CODE_IMPORT = 154;
  /**
   * Used to read android:-prefixed attributes, such as android:key, from the settings XML.
   */
  public static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
  private static final int PERMISSION_REQUEST_SETTINGS = 15;
  /**
   * Read by the static listener and helpers below. It is set in each onCreate, so it holds the
   * most recently created instance.
   */
  static Activity context;
  private static SharedPreferences prefs;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = this;
    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // replace() into android.R.id.content puts the fragment in place of a content view, so no
    // layout file is set.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(android.R.id.content, new MyPreferenceFragment())
        .commit();

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      save_n_close();
    }
    // Returns true for every item, consuming the event even when it is not home.
    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {
    save_n_close();
    return true;
  }

  @Override
  public void onBackPressed() {
    save_n_close();
  }

  private void save_n_close() {
    Intent intent = new Intent();
    // The empty Intent carries no extras, so the caller sees only RESULT_OK.
    setResult(RESULT_OK, intent);
    finish();
  }


  public static class MyPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      init();
    }

    /**
     * Runs from onCreatePreferences, after the activity's onCreate has set context and prefs.
     */
    public void init() {
      addPreferencesFromResource(R.xml.settings);

      // Only these three keys get summary binding. bindPreferenceSummaryToValue skips any key that
      // findPreference cannot find.
      String keys[] = {
          "TouchMode",
          "CardSize",
          "DarkMode"
      };

      for (String key : keys) {
        bindPreferenceSummaryToValue(findPreference(key));
      }

      PreferenceScreen preferenceScreen = findPreference("mainScreen");
      preferenceScreen.removePreference(findPreference("Utils"));
      preferenceScreen.removePreference(findPreference("Debug"));

      SPenSupport.touchModePreference(this);

      findPreference("ExportBackup").setOnPreferenceClickListener(MyPreferenceFragment::exportBackupPreference);
      findPreference("ImportBackup").setOnPreferenceClickListener(MyPreferenceFragment::importBackupPreference);
      findPreference("ClearDatabase").setOnPreferenceClickListener(MyPreferenceFragment::clearDatabasePreference);

      findPreference("MarketLink").setOnPreferenceClickListener(preference -> {
        Utils.openMarketLink(context);
        return true;
      });

      // Text shown in the About title if the package lookup fails.
      String versionName = "unknown";
      try {
        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      // For example, the version label, a space, then the package's versionName.
      findPreference("About").setTitle(getContext().getString(R.string.version) + " " + versionName);
    }

    private static boolean importBackupPreference(Preference preference) {
      Backup.pickBackupFile(context);
      return true;
    }

    private static boolean exportBackupPreference(Preference preference) {
      Backup.export(context, null);
      return true;
    }

    private static boolean clearDatabasePreference(Preference preference) {
      Backup.clearDB(context);
      return true;
    }

  }


  /**
   * A preference value change listener that updates the preference's summary
   * to reflect its new value.
   */
  private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = (preference, newValue) -> {
    // newValue is the value about to be saved, or the stored string when
    // bindPreferenceSummaryToValue makes the first call.
    String stringValue = newValue.toString();

    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      // List preferences show the entry label rather than the stored value. An unknown value gives
      // index -1 and a null summary.
      int index = listPreference.findIndexOfValue(stringValue);
      preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

    } else if (preference instanceof EditTextPreference) {
      EditTextPreference edittextPreference = (EditTextPreference) preference;

      // getETAttribute returns "" when the attribute is absent, so equals never sees null. A field
      // counts as decimal only when android:inputType reads exactly "0x2002". A field whose
      // android:numeric reads "0x1" is numeric but not decimal, which decides how a clamped value
      // is written below.
      boolean isDecimal = getETAttribute(edittextPreference.getKey(), "inputType")
          .equals("0x2002");
      boolean isNumeric = isDecimal
          || getETAttribute(edittextPreference.getKey(), "numeric")
          .equals("0x1");

      if (isNumeric) {
        float[] vals = getExtremums(preference.getKey());
        float min = vals[0];
        float max = vals[1];
        // Clamping runs only when both bounds are nonzero and min is below max. For example, min 0
        // and max 100 leaves input unclamped.
        if (min != 0 && max != 0 && min < max) {
          // Unparseable text becomes 0, so with min 5 it counts as too low and is replaced by 5.
          float input_value = StrToFloat(stringValue, 0);
          boolean newValueIsReplacement = false;
          if (input_value < min) {
            // newValue becomes a boxed Float here, which the (float) cast below relies on.
            newValue = min;
            newValueIsReplacement = true;
            Toast.makeText(context, R.string.toast_error_value_low, Toast.LENGTH_LONG).show();
          } else if (max < input_value) {
            newValue = max;
            newValueIsReplacement = true;
            Toast.makeText(context, R.string.toast_error_value_high, Toast.LENGTH_LONG).show();
          }
          if (newValueIsReplacement) {
            // Decimal fields keep float text, such as "2.5"; other fields round, so a max of 10.0
            // is written as "10".
            String out = isDecimal ? Float.toString((float) newValue) : Integer.toString(Math.round((float) newValue));
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(preference.getKey(), out);
            edit.apply();
            edittextPreference.setText(out);
            preference.setSummary(out);
            // Returning false rejects the typed value. The clamped string has already been written
            // to prefs and the field, so that is what persists.
            return false;
          } else {
            preference.setSummary(stringValue);
          }
        } else {
          preference.setSummary(stringValue);
        }
      } else {
        preference.setSummary(stringValue);
      }
    } else {
      preference.setSummary(stringValue);
    }

    return true;
  };

  private static void bindPreferenceSummaryToValue(Preference preference) {
    if (preference == null)
      return;

    // The listener is attached before the direct call, so later edits run through the same code.
    preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

    // Runs the listener once with the stored string so the summary is filled at load. An
    // out-of-range stored value is clamped and rewritten here as well.
    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
        PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
  }

  /**
   * Returns {min, max} from the first EditTextPreference in the settings XML whose android:key
   * matches. min and max are read without a namespace. Any entry not found or not parseable stays
   * 0, which the listener treats as no range.
   */
  static float[] getExtremums(String key) {
    float[] vals = {0, 0};

    try (XmlResourceParser xpp = context.getResources().getXml(R.xml.settings)) {

      // Advances past the document start, so the loop begins on the root element.
      xpp.next();
      int eventType = xpp.getEventType();

      for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
        if (eventType == XmlPullParser.START_TAG) {
          if (xpp.getName().equals("EditTextPreference")) {
            String keyAttrValue = xpp.getAttributeValue(ANDROID_NAMESPACE, "key");
            if (keyAttrValue != null && keyAttrValue.equals(key)) {
              vals[0] = StrToFloat(xpp.getAttributeValue(null, "min"), 0);
              vals[1] = StrToFloat(xpp.getAttributeValue(null, "max"), 0);
              // Stops at the first match, so any later element with the same key is ignored.
              break;
            }
          }
        }
      }

    } catch (Throwable t) {
    }

    // Reached with {0, 0} when the key is absent or reading failed, since the catch above discards
    // every Throwable.
    return vals;
  }

  /**
   * Reads an android:-namespaced attribute from the EditTextPreference with this key in
   * R.xml.settings.
   */
  private static String getETAttribute(String key, String attribute) {
    return getAttribute("EditTextPreference", key, ANDROID_NAMESPACE, attribute, R.xml.settings);
  }

  /**
   * Scans the given XML resource for the first prefTag element whose android:key matches and
   * returns its attribute value. It returns "" when the element or attribute is missing or parsing
   * throws, so callers can use equals directly.
   */
  static String getAttribute(String prefTag, String key, String namespace, String attribute, int xmlId) {
    String out = "";

    try (XmlResourceParser xpp = context.getResources().getXml(xmlId)) {

      xpp.next();
      int eventType = xpp.getEventType();

      for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
        if (eventType == XmlPullParser.START_TAG) {
          if (xpp.getName().equals(prefTag)) {
            String keyAttrValue = xpp.getAttributeValue(ANDROID_NAMESPACE, "key");
            if (keyAttrValue != null && keyAttrValue.equals(key)) {
              String s = xpp.getAttributeValue(namespace, attribute);
              if (s != null) {
                out = s;
              }
              break;
            }
          }
        }
      }
    } catch (Throwable t) {
    }

    return out;
  }

  /**
   * Returns defaultVal for null or unparseable text. For example, "abc" is logged and yields the
   * default, while "1e3" yields 1000.
   */
  public static float StrToFloat(String s, float defaultVal) {
    if (s == null)
      return defaultVal;

    try {
      return Float.parseFloat(s);
    } catch (NumberFormatException e) {
      Log.e("MyApp", "Error: " + e.getMessage());
      return defaultVal;
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only successful results are handled, and of those only REQUEST_CODE_IMPORT, whose picked Uri
    // goes to Backup.importBackup.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case REQUEST_CODE_IMPORT: {
          Backup.importBackup(this, data.getData());
          break;
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Checks only the first result, whatever the request code. An empty result array counts as
    // denied too.
    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
      Backup.deniedAlert(this);
    }
  }
}
