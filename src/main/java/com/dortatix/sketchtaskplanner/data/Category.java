/*
 * Manages the category filter, kept in SharedPreferences under "filterCategory" as the selected
 * category values joined by ";". getCategories parses that string, and getChecked turns it into
 * one flag per entry of CATEGORY_VALUES. setCategory adds or removes one value, then sorts, saves
 * and passes the new list to ViewModel1. adjustList turns the strings into integers and treats an
 * empty selection as all categories, and getColor maps a category to its display color.
 */
package com.dortatix.sketchtaskplanner.data;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import com.dortatix.sketchtaskplanner.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Category {

    /**
     * Parallel to CATEGORY_TEXTS: index i of each array describes the same category.
     */
    public static final String[] CATEGORY_VALUES = {"0", "1", "2"};
    public static final String[] CATEGORY_TEXTS = {"Not specified", "Green", "Red"};

    public static final int CATEGORY_EMPTY = 0;

    public static List<String> getCategories(SharedPreferences preferences) {
        // Splitting an empty string gives [""], which the removal turns into an empty list; "1;2"
        // gives ["1", "2"].
        List<String> categories = new ArrayList<>(Arrays.asList(preferences.getString("filterCategory", "").split(";")));
        categories.remove("");

        return categories;
    }

    /**
     * Flags follow CATEGORY_VALUES order, e.g. a stored "2" gives {false, false, true}.
     */
    public static boolean[] getChecked(SharedPreferences preferences) {
        boolean[] checked = new boolean[Category.CATEGORY_VALUES.length];

        List<String> categories = getCategories(preferences);
        for (int i = 0; i < Category.CATEGORY_VALUES.length; i++) {
            boolean found = false;
            for (String category : categories) {
                if (Category.CATEGORY_VALUES[i].equals(category)) {
                    found = true;
                    break;
                }
            }

            checked[i] = found;
        }

        return checked;
    }

    public static void setCategory(int category, boolean isChecked, SharedPreferences pref, ViewModel1 model) {
        List<String> categories = getCategories(pref);

        if (!isChecked) {
            // remove
            for (String cat : categories) {
                // Compares numerically and removes only the first match; breaking right after
                // removal also keeps the for-each from continuing over a changed list.
                if (category == Integer.valueOf(cat)) {
                    categories.remove(cat);
                    break;
                }
            }
        } else {
            categories.add(String.valueOf(category));
        }

        // Plain string sort, which orders the single-digit values 0 to 2 correctly.
        Collections.sort(categories);

        pref.edit().putString("filterCategory", StringUtils.join(categories, ";")).apply();
        model.filterByCategory(categories);
    }

    static List<Integer> adjustList(List<String> categories) {
        List<Integer> result = new ArrayList<>();

        // An empty selection means no filter, so [] becomes [0, 1, 2] while ["2"] becomes [2].
        if (categories.size() == 0) {
            for (String cat : Category.CATEGORY_VALUES) {
                result.add(Integer.valueOf(cat));
            }
        } else {
            for (String cat : categories) {
                result.add(Integer.valueOf(cat));
            }
        }

        return result;
    }

    public static int getColor(int category, Resources resources) {
        switch (category) {
            case Category.CATEGORY_EMPTY:
                return Color.TRANSPARENT;
            case 1:
                return resources.getColor(R.color.category1);
            case 2:
                return resources.getColor(R.color.category2);
        }

        // Any other value gets 0, the same int as Color.TRANSPARENT.
        return 0;
    }

}
