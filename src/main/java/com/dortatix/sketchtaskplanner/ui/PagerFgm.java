/*
 * Shows three ThumbsFgm pages in a ViewPager2, one per sketch status 3, 4 and 5, under tabs
 * labelled by Sketch.statusToString. The selected page index is stored in default
 * SharedPreferences under "currentPage". That value restores the page when the view is created,
 * lets the page-change callback end the previous page's action mode, and lets getCurThumbsFgm find
 * the visible page. Turning to the status-5 page may scroll it to the top at most once per
 * calendar day. Reselecting a tab scrolls to the top when "ClickTabToScrollTop" is on.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.data.Sketch;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class PagerFgm extends Fragment {

  public final static String FILTER_STATUS = "FILTER_STATUS";

  /**
   * Array order is tab order: position i shows status statuses[i].
   */
  public final static int[] statuses = {3, 4, 5};

  @BindView(R.id.pager)
  ViewPager2 viewPager;

  @BindView(R.id.tab_layout)
  TabLayout tabLayout;

  private Unbinder unbinder;

  private SharedPreferences prefs;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fgm_pager, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The views are bound here and released in onDestroyView, so viewPager and tabLayout are null
    // outside that window.
    unbinder = ButterKnife.bind(this, view);
    prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

    viewPager.setAdapter(new FragmentStateAdapter(this) {
      @Override
      public int getItemCount() {
        return statuses.length;
      }

      @Override
      public Fragment createFragment(int position) {
        Fragment f = new ThumbsFgm();
        Bundle b = new Bundle();
        // Each page learns its status through this argument; for example, position 2 gets 5.
        b.putInt(FILTER_STATUS, statuses[position]);
        f.setArguments(b);
        return f;
      }
    });

    new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
      tab.setText(Sketch.statusToString(getContext(), statuses[position]));
    }).attach();

    // Keeps up to two pages on either side of the current one, which with three pages covers all
    // of them. getThumbsFgm can still return null before a page exists, hence the null checks
    // below.
    viewPager.setOffscreenPageLimit(2);
    viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageSelected(int page) {
        super.onPageSelected(page);

        ThumbsFgm tf;
        // "currentPage" is rewritten only further down, so here it still names the page being
        // left, and that page's action mode is ended. When nothing is stored yet, the new page
        // index is used as the default.
        if ((tf = getThumbsFgm(prefs.getInt("currentPage", page))) != null) {
          tf.finishActionMode();
        }

        // Reaches into the host activity's layout: btnToday is visible only on the first tab.
        getActivity().findViewById(R.id.btnToday)
            .setVisibility(page == 0 ? View.VISIBLE : View.GONE);

        prefs.edit().putInt("currentPage", page).apply();

        // Looks up status 5's position (2) instead of hardcoding it, so reordering statuses keeps
        // this tied to status 5.
        if (page == ArrayUtils.indexOf(statuses, 5)) {

          // Locale.ROOT makes the formatted day independent of device locale, so it compares equal
          // to the stored string.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
          String todayDate = sdf.format(new Date());

          // once a day
          if (prefs.getString("lastSwitchToDone", "").equals(todayDate)) {
            return;
          }

          // The day is recorded only when scrollToTopOnceADay returns true, so a switch on which
          // it declines to scroll leaves later switches that same day free to try again.
          if ((tf = getThumbsFgm(page)) != null) {
            if (tf.scrollToTopOnceADay(todayDate, sdf)) {
              prefs.edit()
                  .putString("lastSwitchToDone", todayDate)
                  .apply();
            }
          }
        }
      }
    });
    // Restores the saved page without animation, defaulting to the first.
    viewPager.setCurrentItem(prefs.getInt("currentPage", 0), false);


    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        // Only a tap on the already selected tab reaches here, and the setting defaults to off.
        if (prefs.getBoolean("ClickTabToScrollTop", false)) {
          getThumbsFgm(tab.getPosition()).scrollToTop();
        }
      }
    });

  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The fragment can outlive its view, so the bound view fields are cleared with it.
    unbinder.unbind();
  }

  /**
   * Relies on FragmentStateAdapter tagging child fragments "f" plus the item id, which by default
   * equals the position. Returns null when that page has not been created yet.
   */
  public ThumbsFgm getThumbsFgm(int viewPagerIdx) {
    return (ThumbsFgm) getChildFragmentManager()
        .findFragmentByTag("f" + viewPagerIdx);
  }

  public ThumbsFgm getCurThumbsFgm() {
    // Follows the stored index, which the page-change callback keeps in step with the visible
    // page.
    return getThumbsFgm(prefs.getInt("currentPage", 0));
  }

  /**
   * Skipped when the tab is already selected, so no reselect event fires.
   */
  public void selectTab(int idx) {
    if (tabLayout.getSelectedTabPosition() != idx) {
      tabLayout.selectTab(tabLayout.getTabAt(idx));
    }
  }

  public void selectPrevTab() {
    // Stops at the first tab; there is no wrap-around.
    if (tabLayout.getSelectedTabPosition() > 0) {
      tabLayout.selectTab(tabLayout.getTabAt(tabLayout.getSelectedTabPosition() - 1));
    }
  }

  public void selectNextTab() {
    // Stops at the last tab, which is index 2 with three statuses.
    if (tabLayout.getSelectedTabPosition() < statuses.length - 1) {
      tabLayout.selectTab(tabLayout.getTabAt(tabLayout.getSelectedTabPosition() + 1));
    }
  }
}
