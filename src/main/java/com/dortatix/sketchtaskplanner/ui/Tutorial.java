/*
 * Runs the list screen's guided tutorial as a chain of MaterialIntroView overlays, where each
 * overlay's listener opens the next one. Progress is kept as four booleans in the default
 * SharedPreferences. They are read with a default of true, so a missing key counts as finished,
 * and initTutorial(false) arms them. autoStart resumes at the first unfinished chain: chain 1 is
 * the new-task button; chain 2 is the first card, the tabs, the command icon and the second tab;
 * chain 3 is the due handle and the drop panel. layoutHelpProtector is shown while chain 2 runs
 * and is hidden on skip, on giving up, or at the end.
 */
package com.dortatix.sketchtaskplanner.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import co.mobiwise.materialintro.prefs.PreferencesManager;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.dortatix.sketchinglibrary.utils.SPenSupport;
import com.dortatix.sketchtaskplanner.R;
import com.dortatix.sketchtaskplanner.intro.IntroAnimationActivity;
import com.google.android.material.tabs.TabLayout;

class Tutorial {
    private final ListActivity activity;
    private final SharedPreferences prefs;
    /**
     * Made visible when the card steps begin; hidden when polling gives up, when the card
     * vanishes, on skip, and after the final step.
     */
    private View layoutHelpProtector;
    private View dropPanel;
    private final View fabNew;
    private final View btnNew;
    private AlertDialog dialog;

    /**
     * Counts failed polls in showHelp4CardDelayed; reset to 0 on each call, so repeated calls each
     * get the full number of attempts.
     */
    private int counter;

    /**
     * Each key is read with getBoolean(key, true), so a step runs only once its flag has been
     * written as false.
     */
    private static final String HELP_CHAIN_1_STARTED = "HELP_CHAIN_1_STARTED";
    private static final String HELP_CHAIN_1_ENDED = "HELP_CHAIN_1_ENDED";
    private static final String HELP_CHAIN_2 = "HELP_CHAIN_2";
    private static final String HELP_CHAIN_3 = "HELP_CHAIN_3";


    /**
     * Views are looked up once here, so the activity's layout must already be set when the
     * tutorial is created.
     */
    public Tutorial(ListActivity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        fabNew = activity.findViewById(R.id.fabNew);
        btnNew = activity.findViewById(R.id.btnNew);
        dropPanel = activity.findViewById(R.id.dropPanel);
        layoutHelpProtector = activity.findViewById(R.id.layoutHelpProtector);
    }

    private void showHelp1() {
        // Without S Pen support, text tasks are chosen; with it, sketch tasks plus
        // DirectSwitchSketchText.
        if (!SPenSupport.isSPenSupported(activity)) {
            setTaskTypeAndContinueTutorial(true);
        } else {
            setTaskTypeAndContinueTutorial(false);
            prefs.edit().putBoolean("DirectSwitchSketchText", true).apply();
        }
    }

    /**
     * Writing TextTasks means autoStart never takes the first-run branch again. When the intro may
     * run, every flag is set to done and the intro activity is started; otherwise the flags are
     * armed and step 2 shows at once.
     */
    private void setTaskTypeAndContinueTutorial(boolean textTasks) {
        prefs.edit().putBoolean("TextTasks", textTasks).apply();

        if(IntroAnimationActivity.runningAllowed()) {
            setSkipAll();
            playIntroduction();
        } else {
            initTutorial(false);
            showHelp2New();
        }
    }


    public void showHelp2New() {
        // Shows only while chain 1 is armed; with no flags stored, the default true skips it.
        if (!prefs.getBoolean(HELP_CHAIN_1_ENDED, true)) {
            // Targets the floating button when visible, else the plain button, so one step covers
            // both layouts.
            new MaterialIntroView.Builder(activity)
                    .setUsageId("help2")
                    .setInfoText(activity.getString(R.string.help_text_2))
                    .setTarget(fabNew.getVisibility() == View.VISIBLE ? fabNew : btnNew)
                    .performClick(true)
                    .setListener(materialIntroView -> {
                        dropPanel.setVisibility(View.GONE);
                        final PreferencesManager preferencesManager = new PreferencesManager(activity);
                        // Clears the intro library's record of shown usage ids, so the later
                        // overlays are not suppressed as already seen.
                        preferencesManager.resetAll();
                        prefs.edit().putBoolean(HELP_CHAIN_1_STARTED, true).apply();
                    })
                    .enableDotAnimation(true)
                    .setShape(ShapeType.CIRCLE)
                    .setIcon(R.drawable.ic_tutorial_user_action)
                    .setMaskColor(ContextCompat.getColor(activity, R.color.helpOverlayColor))
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.ALL)
                    .enableFadeAnimation(false)
                    .setSkipButton(materialIntroView -> {
                        // A skip from any step marks every chain done and hides the protector.
                        setSkipAll();
                    })
                    .show();
        }
    }

    private void switchTab(int position) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Selects only when the tab differs, so re-selecting the current tab is avoided.
        if (tabs.getSelectedTabPosition() != position) {
            tabs.getTabAt(position).select();
        }
    }

    /**
     * Walks ViewPager2 to its inner RecyclerView (child 0), then to the laid-out page at child
     * index position, its rvThumbs list, and the first cvThumb found. It returns null at any
     * missing level. The index counts attached pages, not adapter positions.
     */
    private View getCard(int position) {
        View viewList = activity.findViewById(R.id.pager);
        if (viewList == null) {
            // view is not available -> stop
            return null;
        }
        RecyclerView recycler = (RecyclerView) ((ViewPager2) viewList).getChildAt(0);
        View page = recycler.getChildAt(position);
        if (page == null) {
            // page is not laid out yet -> stop
            return null;
        }
        View viewRV = page.findViewById(R.id.rvThumbs);
        if (viewRV == null) {
            // view is not available -> stop
            return null;
        }
        return viewRV.findViewById(R.id.cvThumb);
    }


    public void showHelp4CardDelayed() {
        // Chain 1 is marked ended before the chain 2 check, so autoStart never falls back to step
        // 2, even if polling gives up.
        prefs.edit().putBoolean(HELP_CHAIN_1_ENDED, true).apply();
        if (!prefs.getBoolean(HELP_CHAIN_2, true)) {
            layoutHelpProtector.setVisibility(View.VISIBLE);
            counter = 0;
            // A Handler built this way uses the calling thread's Looper, so this must run on the
            // UI thread.
            Handler handler = new Handler();
            // poll until the first card is available, give up after 10 attempts
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getCard(0) != null) {
                        showHelp4Card();
                    } else {
                        // First poll at 100 ms; after the tenth failure (about 1000 ms) polling
                        // stops and the protector is hidden without setting HELP_CHAIN_2.
                        counter++;
                        if (counter < 10) {
                            handler.postDelayed(this, 100);
                        } else {
                            layoutHelpProtector.setVisibility(View.GONE);
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * The card is looked up again here rather than reused from the poll, so it is the view present
     * at show time.
     */
    private void showHelp4Card() {
        new MaterialIntroView.Builder(activity)
                .setUsageId("help4")
                .setInfoText(activity.getString(R.string.help_text_4))
                .setTarget(getCard(0))
                .setListener(materialIntroView -> {
                    Log.d("MyApp2", "click showHelp4");
                    showHelp5Tabs();
                })
                .dismissOnTouch(true)
                .setShape(ShapeType.RECTANGLE)
                .setIcon(R.drawable.ic_tutorial_info)
                .setMaskColor(ContextCompat.getColor(activity, R.color.helpOverlayColor))
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.ALL)
                .enableFadeAnimation(false)
                .setSkipButton(materialIntroView -> {
                    setSkipAll();
                })
                .show();
    }


    private void showHelp5Tabs() {
        // The card can vanish between steps. Returning here leaves HELP_CHAIN_2 false, so
        // autoStart restarts at the card step; the protector is hidden, as when polling gives up.
        if (getCard(0) == null) {
            // control is not available -> stop
            layoutHelpProtector.setVisibility(View.GONE);
            return;
        }
        // The tab bar as a whole is highlighted; only a tap dismisses it and moves on.
        new MaterialIntroView.Builder(activity)
                .setUsageId("help5")
                .setInfoText(activity.getString(R.string.help_text_5))
                .setTarget(activity.findViewById(R.id.tab_layout))
                .setListener(materialIntroView -> {
                    Log.d("MyApp2", "click showHelp5");
                    showHelp6Command();
                })
                .dismissOnTouch(true)
                .setShape(ShapeType.RECTANGLE)
                .setIcon(R.drawable.ic_tutorial_info)
                .setMaskColor(ContextCompat.getColor(activity, R.color.helpOverlayColor))
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.ALL)
                .enableFadeAnimation(false)
                .setSkipButton(materialIntroView -> {
                    setSkipAll();
                })
                .show();
    }

    private void showHelp6Command() {
        new MaterialIntroView.Builder(activity)
                .setUsageId("help6")
                .setInfoText(activity.getString(R.string.help_text_6))
                .setTarget(getCard(0).findViewById(R.id.ivCommand))
                .performClick(true)
                .setListener(materialIntroView -> {
                    Log.d("MyApp2", "click showHelp6");
                    // Chain 2 is finished only once the command icon is tapped; from here,
                    // autoStart resumes at the due step.
                    prefs.edit().putBoolean(HELP_CHAIN_2, true).apply();
                    showHelp7SwitchToWork();
                })
                .setShape(ShapeType.RECTANGLE)
                .setIcon(R.drawable.ic_tutorial_user_action)
                .setMaskColor(ContextCompat.getColor(activity, R.color.helpOverlayColor))
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.ALL)
                .enableFadeAnimation(false)
                .setSkipButton(materialIntroView -> {
                    setSkipAll();
                })
                .show();
    }

    private void showHelp7SwitchToWork() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // TabLayout's first child is the strip holding the tab views; its child 1 is the second
        // tab, which performClick lets the user's tap select.
        LinearLayout tabStrip =
                (LinearLayout) tabs.getChildAt(0);
        new MaterialIntroView.Builder(activity)
                .setUsageId("help7")
                .setInfoText(activity.getString(R.string.help_text_7))
                .setTarget(tabStrip.getChildAt(1))
                .setListener(materialIntroView -> {
                    showHelp8DueDelayed();
                })
                .performClick(true)
                .setShape(ShapeType.RECTANGLE)
                .setIcon(R.drawable.ic_tutorial_user_action)
                .setMaskColor(ContextCompat.getColor(activity, R.color.helpOverlayColor))
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.ALL)
                .enableFadeAnimation(false)
                .setSkipButton(materialIntroView -> {
                    setSkipAll();
                })
                .show();
    }

    private void showHelp8DueDelayed() {
        // The 500 ms delay gives the pager time to lay out the second tab's page before getCard(1)
        // reads it.
        new Handler().postDelayed(() -> showHelp8Due(), 500);
    }


    private void showHelp8Due() {
        new MaterialIntroView.Builder(activity)
                .setUsageId("help8")
                .setInfoText(activity.getString(R.string.help_text_8))
                .setTarget(getCard(1).findViewById(R.id.ivDragDue))
                .setListener(materialIntroView -> showHelp9DropPanel())
                .dismissOnTouch(true)
                .setShape(ShapeType.RECTANGLE)
                .setIcon(R.drawable.ic_tutorial_info)
                .setMaskColor(ContextCompat.getColor(activity, R.color.helpOverlayColor))
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.ALL)
                .enableFadeAnimation(false)
                .setSkipButton(materialIntroView -> {
                    setSkipAll();
                })
                .show();

    }

    private void showHelp9DropPanel() {
        // The panel must be visible for dropPanelTop to be a usable target; the listener hides it
        // again.
        dropPanel.setVisibility(View.VISIBLE);
        new MaterialIntroView.Builder(activity)
                .setUsageId("help9")
                .setInfoText(activity.getString(R.string.help_text_9))
                .setTarget(activity.findViewById(R.id.dropPanelTop))
                .setListener(materialIntroView -> {
                    dropPanel.setVisibility(View.GONE);
                    // Setting HELP_CHAIN_3 completes the tutorial, leaving autoStart with no
                    // branch to run. This last step has no skip button.
                    prefs.edit().putBoolean(HELP_CHAIN_3, true).apply();

                    layoutHelpProtector.setVisibility(View.GONE);

                    Toast.makeText(activity, R.string.action_confirmation_end_tutorial, Toast.LENGTH_LONG).show();

                })
                .dismissOnTouch(true)
                .setShape(ShapeType.RECTANGLE)
                .setIcon(R.drawable.ic_tutorial_info)
                .setMaskColor(ContextCompat.getColor(activity, R.color.helpOverlayColor2))
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.ALL)
                .enableFadeAnimation(false)
                .show();
    }

    
    /**
     * With no TextTasks key this is the first run. Otherwise the first chain whose flag is false
     * is resumed, checked in order 1, 2, 3.
     */
    public void autoStart() {
        if (!prefs.contains("TextTasks")) {
            showHelp1();
        } else {
            if (!prefs.getBoolean(HELP_CHAIN_1_ENDED, true)) {
                // Step 2 is shown only when exactly one fragment is attached to the activity.
                if(activity.getSupportFragmentManager().getFragments().size() == 1) {
                    showHelp2New();
                }
            } else if (!prefs.getBoolean(HELP_CHAIN_2, true)) {
                showHelp4CardDelayed();
            } else if (!prefs.getBoolean(HELP_CHAIN_3, true)) {
                // Chain 3 resumes on tab 1, and the step is delayed so the card there is laid out
                // first.
                switchTab(1);
                showHelp8DueDelayed();
            }
        }

    }
        
    public void playIntroduction() {
        if (IntroAnimationActivity.runningAllowed()) {
            // A stored LastIntroCrashed key makes the user confirm with Play; Cancel leaves the
            // intro unplayed.
            if(!prefs.contains("LastIntroCrashed")) {
                playIntroduction2();
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle("Warning")
                        .setMessage("Introduction is unstable.\nLast time it crashed the app.\nPlease be careful!")
                        .setPositiveButton("Play", ((dialog, which) -> playIntroduction2()))
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        }
    }

    private void playIntroduction2() {
        // The crash marker is removed and IntroStarted set before launching; the result returns to
        // ListActivity under REQUEST_CODE_INTRO.
        prefs.edit().remove("LastIntroCrashed")
                .putBoolean("IntroStarted", true).apply();
        activity.startActivityForResult(new Intent(activity, IntroAnimationActivity.class),
                ListActivity.REQUEST_CODE_INTRO);
    }

    public void replay() {
        // Arming the flags first is what lets showHelp2New pass its chain-1 check; tab 0 is
        // selected so later steps find the first card.
        initTutorial(false);
        switchTab(0);
        showHelp2New();
    }

    /**
     * Hiding the protector here covers skips from the card steps, where it was made visible.
     */
    private void setSkipAll() {
        layoutHelpProtector.setVisibility(View.GONE);
        initTutorial(true);
    }

    private void initTutorial(boolean done) {
        // All four flags get the same value in one apply: true marks the tutorial finished, false
        // arms every chain.
        prefs.edit().putBoolean(HELP_CHAIN_1_STARTED, done).putBoolean(HELP_CHAIN_1_ENDED, done)
                .putBoolean(HELP_CHAIN_2, done)
                .putBoolean(HELP_CHAIN_3, done)
                .apply();
    }
}
