/*
 * Static helpers shared by the app's screens. They read device and preference state (tablet sketch
 * layout, dark mode, orientation lock), compare dates and strings that may be null, and compute
 * local midnight for a day or month offset from now. Two fluent builders collect labelled actions
 * through chained add calls and build their AlertDialog only when show is called, so every add
 * must come before show. Preferences come from the default SharedPreferences under the keys
 * "TextTasks" and "LockPortraitMode".
 */
package com.dortatix.sketchtaskplanner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class Utils {

    public static String getRootFolder(Activity activity) {
        return activity.getFilesDir().getAbsolutePath();
    }

    /**
     * Any parse failure returns defaultValue, including null input (parseFloat throws
     * NullPointerException) and text such as "abc". For example, strToFloat("2.5", 0) gives 2.5f
     * and strToFloat("", 1) gives 1f.
     */
    public static float strToFloat(String string, float defaultValue) {
        float result = defaultValue;
        try {
            result = Float.parseFloat(string);
        } catch(Exception e) {}
        return result;
    }

    /**
     * The market: URI is built from the running package name, so every build opens its own store
     * listing.
     */
    public static void openMarketLink(Context context) {
        String url = "market://details?id=" + context.getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * On KitKat and later this makes the navigation bar translucent and pushes R.id.mainLayout
     * down by the status bar height so content starts below the bar. setPadding replaces all four
     * sides, so any left, right or bottom padding becomes zero.
     */
    private static void transparentStatusAndNavigation(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //make navigation bar translucent
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            //bar height
            int statusBarHeight = Utils.getBarsHeight(activity, "status_bar_height");
            int navigationBarHeight = Utils.getBarsHeight(activity, "navigation_bar_height");
            //add padding to the layout so it appears below the bars
            View main = activity.findViewById(R.id.mainLayout);
            main.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    /**
     * getIdentifier returns 0 when the platform has no dimen with this name, so the result stays 0
     * and callers add no padding.
     */
    private static int getBarsHeight(Context context, String barName) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier(barName, "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Read-modify-write on the window flags: OR sets the given bits, AND with the complement
     * clears only them, and setAttributes applies the change. For example, flags 0b0101 with bits
     * 0b0100 and on false become 0b0001.
     */
    private static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Phones always get false. Tablets use the sketch layout unless they are in landscape with the
     * TextTasks preference on, which defaults to off.
     */
    public static boolean isTabletSketch(Context context)
    {
        if (!isTablet(context))
            return false;

        int mode = context.getResources().getConfiguration().orientation;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean textTasks = prefs.getBoolean("TextTasks", false);

        return !(mode == Configuration.ORIENTATION_LANDSCAPE && textTasks);
    }

    public static boolean isTablet(Context context)
    {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Two nulls count as equal, and a null never equals a non-null date.
     */
    public static boolean datesEqual(Date d1, Date d2)
    {
        if (d1 != null && d2 != null)
            return d1.equals(d2);

        return d1 == null && d2 == null;
    }

    /**
     * Null sorts before every date, so datesCompare(null, d) is -1 and datesCompare(d, null) is 1.
     */
    public static int datesCompare(Date d1, Date d2)
    {
        if (d1 == null && d2 == null)
            return 0;

        if (d1 == null)
            return -1;

        if (d2 == null)
            return 1;

        return d1.compareTo(d2);
    }

    /**
     * Null equals only null, and a non-null s1 uses String.equals.
     */
    public static boolean stringsEqual(String s1, String s2)
    {
        if (s1 != null)
            return s1.equals(s2);

        return s2 == null;
    }

    /**
     * Shows a plain list dialog whose rows keep the order in which items were added.
     */
    public static class MenuBuilder {

        private String title;

        private Context context;

        private List<MItem> items;

        public MenuBuilder(Context context) {
            this.context = context;
            items = new ArrayList<>();
        }

        public MenuBuilder add(int stringResID, Action action) {
            return add(context.getString(stringResID), action);
        }

        public MenuBuilder add(String title, Action action) {
            items.add(new MItem(title, action));
            return this;
        }

        /**
         * The conditional overloads let callers skip optional entries without breaking the call
         * chain. The string resource is still resolved when addItem is false.
         */
        public MenuBuilder add(boolean addItem, int stringResID, Action action) {
            return add(addItem, context.getString(stringResID), action);
        }

        public MenuBuilder add(boolean addItem, String title, Action action) {
            if (addItem)
                return add(title, action);
            return this;
        }

        public MenuBuilder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        /**
         * Map keys are the item indexes in insertion order, so the tapped row position maps
         * straight back to its item.
         */
        public void show() {
            // Add items to list:
            LinkedHashMap<Integer, String> list = new LinkedHashMap<>();
            for (int i = 0; i < items.size(); i++)
                list.put(i, items.get(i).title);
            // Build menu:
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setItems(list.values().toArray(new String[0]), (dialog, which) -> {
                // For example, tapping the third row gives which 2, which maps to key 2 and runs
                // items.get(2).
                int id = (int)(list.keySet().toArray())[which];
                items.get(id).action.action();
            });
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

    /**
     * Shows a dialog laid out as a grid of three cells per row, each with text and an optional
     * image.
     */
    public static class MenuImgBuilder {

        private String title;

        private Context context;

        private List<MItem> items;

        public MenuImgBuilder(Context context) {
            this.context = context;
            items = new ArrayList<>();
        }

        public MenuImgBuilder add(int stringResID, Action action) {
            return add(context.getString(stringResID), action);
        }

        public MenuImgBuilder add(String title, Action action) {
            items.add(new MItem(title, action));
            return this;
        }

        public MenuImgBuilder add(int stringResID, int imgId, Action action) {
            return add(context.getString(stringResID), imgId, action);
        }

        public MenuImgBuilder add(String title, int imgId, Action action) {
            items.add(new MItem(title, imgId, action));
            return this;
        }

        public MenuImgBuilder add(boolean addItem, int stringResID, Action action) {
            return add(addItem, context.getString(stringResID), action);
        }

        public MenuImgBuilder add(boolean addItem, int stringResID, int imgId, Action action) {
            return add(addItem, context.getString(stringResID), imgId, action);
        }

        public MenuImgBuilder add(boolean addItem, String title, Action action) {
            if (addItem)
                return add(title, action);
            return this;
        }

        public MenuImgBuilder add(boolean addItem, String title, int imgId, Action action) {
            if (addItem)
                return add(title, imgId, action);
            return this;
        }

        public MenuImgBuilder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public void show() {
            FrameLayout fl = new FrameLayout(context);
            final LinearLayout ll = new LinearLayout(context);
            fl.addView(ll);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Converts 16 dp to pixels, so a density of 2.0 gives a 32 px margin on each side of
            // the grid.
            int dp16 = (int)(16 * context.getResources().getDisplayMetrics().density);
            params.setMargins(dp16, dp16, dp16, dp16);
            ll.setLayoutParams(params);
            // Build menu:
            AlertDialog alert = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(fl).create();

            ll.setOrientation(LinearLayout.VERTICAL);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            // create new row
            LinearLayout linearLayout = new LinearLayout(context);
            ll.addView(linearLayout);

            // The alert already exists at this point, so each click listener can capture it and
            // dismiss it after running the item's action.
            for (int i = 0; i < items.size(); i++) {
                // The lambda needs an effectively final copy of the loop index.
                int ci = i;
                View view = inflater.inflate(R.layout.menu_item_with_image, null);
                // An imgID of 0 means no image was given, so the image view keeps whatever the
                // inflated layout sets.
                if (items.get(i).imgID != 0) {
                    ImageView img = view.findViewById(R.id.menuImg);
                    img.setImageResource(items.get(i).imgID);
                }
                view.setOnClickListener(view1 -> {
                    items.get(ci).action.action();
                    alert.dismiss();
                });

                TextView tv = view.findViewById(R.id.menuText);
                tv.setText(items.get(i).title);

                // Zero width with weight 1 splits each row's width equally among its three cells.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                view.setLayoutParams(param);

                linearLayout.addView(view);
                // Starts a new row after every third item except the last, so no empty row is left
                // at the end. With 6 items, a new row starts after index 2 only, because at index
                // 5 the test 6 < 6 is false.
                if (i + 1 < items.size() && (i + 1) % 3 == 0) {
                    linearLayout = new LinearLayout(context);
                    ll.addView(linearLayout);
                }
            }
            // Pads the final row with invisible spacers so its items keep a third of the width
            // each. For example, 7 items leave 7 % 3 = 1, so 2 spacers are added. With no items,
            // nothing is added and the dialog holds one empty row.
            if (items.size() %3 > 0) {
                for (int i = 0; i < 3 - (items.size() % 3); i++) {
                    // add dummy view filling empty space:
                    View v = new View(context);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0, 1.0f);
                    v.setLayoutParams(param);
                    linearLayout.addView(v);
                }
            }

            alert.show();
        }

        public interface Action {
            void action();
        }

        private class MItem {

            private final String title;
            private final Action action;
            /**
             * Zero marks an item without an image.
             */
            private int imgID;

            public MItem(String title, Action action) {
                this.title = title;
                this.action = action;
                this.imgID = 0;
            }

            public MItem(String title, int imgID, Action action) {
                this(title, action);
                this.imgID = imgID;
            }
        }
    }

    /**
     * Only the night bits of uiMode are kept. UI_MODE_NIGHT_UNDEFINED therefore counts as not
     * dark.
     */
    public static boolean isDarkModeOn(Context context) {
        int nightModeFlags =
                context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;

        return nightModeFlags ==
                Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Keeps today's year, month and day from the local calendar. setTimeInMillis(0) clears
     * milliseconds, which set does not touch. Adding days rolls across month and year ends; for
     * example, on 31 January, daysFromNow 1 gives 1 February 00:00:00.000 local time. Negative
     * values go back in time.
     */
    public static Date getDayStart(int daysFromNow) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.setTimeInMillis(0);
        c.set(year, month, day, 0, 0 , 0);
        c.add(Calendar.DATE, daysFromNow);
        return c.getTime();
    }

    /**
     * Works like getDayStart but on day 1 of the month. For example, in November, monthsFromNow 2
     * gives 1 January of the next year at local midnight.
     */
    public static Date getMonthStart(int monthsFromNow) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        c.setTimeInMillis(0);
        c.set(year, month, 1, 0, 0 , 0);
        c.add(Calendar.MONTH, monthsFromNow);
        return c.getTime();
    }

    /**
     * Walks down the chain of wrapped base contexts. A plain Activity is also a ContextWrapper, so
     * it is unwrapped as well, and the result is null unless an AppCompatActivity is found further
     * down.
     */
    public static AppCompatActivity scanForActivity(Context context) {
        if (context == null)
            return null;
        else if (context instanceof AppCompatActivity)
            return (AppCompatActivity)context;
        else if (context instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)context).getBaseContext());

        return null;
    }

    /**
     * Only phones are affected and tablets keep their current setting. The preference defaults to
     * true, so phones lock to portrait until the user turns it off. UNSPECIFIED then hands the
     * choice back to the system.
     */
    public static void lockOrientation(Activity activity) {
        if (!isTablet(activity)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean lockMode = prefs.getBoolean("LockPortraitMode", true);
            activity.setRequestedOrientation(lockMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
