/*
 * Builds the tool row in the constructor from resources and preferences: one pen for each default
 * colour, one or two erasers, selection and drag canvas. It then checks the tool saved in
 * preferences. Every tool click arrives in toolAction, which tells the ClickButtonsListener which
 * pen, eraser or mode to use. toolAction opens a tool's options when the active tool is clicked
 * again with the hint flag set, and saves the active tool's type and index. A change-pen workflow,
 * held in wfState and wfPen, turns pen clicks into recolouring the selection instead of switching
 * tools. Buttons registered from outside are unchecked together with the tools and checked again
 * while the workflow runs. The listener must be set before any tool is used.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Row of ToolButtons: the pens, the eraser(s), selection and drag canvas. A click on a tool goes
 * to the ClickButtonsListener; a click on the tool already in use opens its options.
 */
public class ToolbarLayout extends LinearLayout {

    public interface ToolCallback {
        /**
         * toolAction has this shape and is passed to every tool as this::toolAction.
         */
        void action(ToolButton toolButton, boolean showPenHint);
    }

    public interface ClickButtonsListener {
        void setPen(PenState penState);

        void changePenOfSelection(PenState penState);

        /**
         * toolAction passes constant as the opposite of the tool's softMode.
         */
        void setEraser(float size, boolean constant);

        // 1 selection, 2 drag canvas
        void setMode(int mode);

        void setSelectionHardMode(boolean hardMode);

        void clearAction();
    }

    // change-pen workflow started from the selection panel
    private static final int WF_NONE = 0;
    /**
     * Ends after the first pen chosen.
     */
    private static final int WF_CHANGE_PEN_ONCE = 1;
    /**
     * Stays on until a tool or the colour picker is chosen.
     */
    private static final int WF_CHANGE_PEN_CONTINUOUS = 2;

    /**
     * Read by PopupPanel to convert swatch colours for dark mode.
     */
    boolean applyLightIcons;
    int[] defaultPenColors;
    /**
     * Read from resources. 0 keeps type and size per pen; any other value makes distributeSize
     * share one size across pens.
     */
    int toolbarMode;
    float commonPenSize;
    int defaultPenTypesID;
    boolean secondEraser;
    float defaultEraserSizeMm;
    ClickButtonsListener clickButtonsListener;
    SharedPreferences prefs;

    /**
     * The tool last handed to the listener. It can differ from the checked button and is not
     * changed by pen clicks during the workflow.
     */
    private ToolButton activeButton;
    /**
     * Created on the first colour pick and reused afterwards.
     */
    private ToolButton pickedPen;
    /**
     * Keeps registration order. Registering the same button again replaces its type.
     */
    private final Map<CompoundButton, Integer> externalButtons = new LinkedHashMap<>();
    private int wfState = WF_NONE;
    /**
     * Stays null until a pen is chosen in the workflow.
     */
    private PenState wfPen;

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = getResources();
        TypedArray colors = res.obtainTypedArray(R.array.lib_default_pen_colors);
        defaultPenColors = new int[colors.length()];
        for (int i = 0; i < defaultPenColors.length; i++) {
            // Entries with no colour fall back to red.
            defaultPenColors[i] = colors.getColor(i, Color.RED);
        }
        colors.recycle();
        defaultPenTypesID = R.array.lib_default_pen_types;
        toolbarMode = res.getInteger(R.integer.lib_toolbar_mode);
        secondEraser = res.getBoolean(R.bool.lib_toolbar_second_eraser);
        // "PenSize" and "EraserSize" are the strings the pens write outside toolbar mode 0 and
        // with a second eraser.
        commonPenSize = Utils.readStrFloat("PenSize", PenState.getPenDefaultSize(context), prefs);
        defaultEraserSizeMm = Utils.readStrFloat("EraserSize", res.getInteger(R.integer.lib_default_eraser_size_mm), prefs);

        for (int i = 0; i < defaultPenColors.length; i++) {
            // Pens are added first, so pen i is child i and its colour index.
            addTool(-1).loadPen(this, i, this::toolAction);
        }
        for (int i = 0; i < (secondEraser ? 2 : 1); i++) {
            ToolButton eraser = addTool(-1);
            eraser.initEraser(this, i, this::toolAction);
            eraser.setText(R.string.tool_eraser);
        }
        ToolButton selection = addTool(-1);
        selection.initTool(this, ToolButton.TOOL_SELECTION, this::toolAction);
        selection.setText(R.string.tool_selection);
        ToolButton dragCanvas = addTool(-1);
        dragCanvas.initTool(this, ToolButton.TOOL_DRAG_CANVAS, this::toolAction);
        dragCanvas.setButtonDrawable(R.drawable.ic_tool_drag_canvas_stated);
        dragCanvas.setText(R.string.lib_tool_drag_canvas);

        // the tool saved by saveToolbarState; selectActiveButton hands it to the listener
        ToolButton saved = findTool(prefs.getInt("ToolbarToolType", ToolButton.TOOL_PEN), prefs.getInt("ToolbarToolIndex", 0));
        if (saved != null) saved.setChecked(true);
    }

    private ToolButton addTool(int position) {
        ToolButton button = new ToolButton(getContext());
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.lib_tool_text_dark));
        button.setTextSize(10);
        button.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        int margin = (int) (2 * getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        // A position of -1 appends the button.
        addView(button, position, params);
        return button;
    }

    private ToolButton findTool(int type, int index) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A negative index matches any index. Only visible buttons count, and the first match
            // in child order wins.
            if (child instanceof ToolButton && ((ToolButton) child).type == type
                    && (index < 0 || ((ToolButton) child).index == index)
                    && child.getVisibility() == VISIBLE) {
                return (ToolButton) child;
            }
        }
        return null;
    }

    private void toolAction(ToolButton button, boolean showPenHint) {
        // For example, after a click on the change-pen button, this pen click recolours the
        // selection. It then clears the checks and checks the active tool again, and resets the
        // workflow, so the next pen click switches pens as usual.
        if (button.type == ToolButton.TOOL_PEN && wfState != WF_NONE) {
            // the pen recolours the selection; selection stays the tool in use
            wfPen = new PenState(button.penState);
            clickButtonsListener.changePenOfSelection(wfPen);
            deselectTools();
            if (activeButton != null) activeButton.setChecked(true);
            if (wfState == WF_CHANGE_PEN_ONCE) {
                wfState = WF_NONE;
            } else {
                // deselectTools unchecked the external buttons, so the continuous workflow checks
                // them again.
                checkExternalButtons(ToolButton.TOOL_CHANGE_SELECTION_COLOR);
            }
            return;
        }
        // Any other tool click, or a pen click outside the workflow, ends the workflow.
        wfState = WF_NONE;
        // Calls with showPenHint false, such as from clickToolButton, never open a dialog.
        boolean clickedAgain = showPenHint && button == activeButton;
        activeButton = button;
        switch (button.type) {
            case ToolButton.TOOL_PEN:
                // Also sent on a second click, before the dialog opens.
                clickButtonsListener.setPen(button.penState);
                if (clickedAgain) {
                    button.changePenDialog();
                } else if (showPenHint) {
                    Toast.makeText(getContext(), getContext().getString(R.string.lib_pen_hint,
                            button.penState.getName(getContext()), Utils.printFloat2(button.penState.size)),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case ToolButton.TOOL_ERASER:
                // soft erases parts of strokes, hard clears whole strokes
                clickButtonsListener.setEraser(button.penState.size, !button.penState.softMode);
                if (clickedAgain) button.changeEraserDialog();
                break;
            case ToolButton.TOOL_SELECTION:
                // Modes as in ClickButtonsListener.setMode: 1 is selection, 2 is drag canvas.
                clickButtonsListener.setMode(1);
                clickButtonsListener.setSelectionHardMode(!button.penState.softMode);
                if (clickedAgain) button.changeSelectionDialog();
                break;
            case ToolButton.TOOL_DRAG_CANVAS:
                clickButtonsListener.setMode(2);
                break;
        }
        saveToolbarState();
    }

    public void setClickButtonsListener(ClickButtonsListener clickButtonsListener) {
        this.clickButtonsListener = clickButtonsListener;
    }

    public void clickToolButton(int type) {
        ToolButton button = findTool(type, -1);
        // No hint and no options dialog.
        if (button != null) button.toolSelected(false);
    }

    // hands the checked tool (else the first pen) to the listener again
    public void selectActiveButton(boolean showPenHint) {
        ToolButton button = getSelectedButton();
        if (button == null) button = findTool(ToolButton.TOOL_PEN, -1);
        button.toolSelected(showPenHint);
    }

    ToolButton getSelectedButton() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ToolButton && ((ToolButton) child).isChecked()) {
                return (ToolButton) child;
            }
        }
        return null;
    }

    boolean isButtonActive(ToolButton button) {
        return button == activeButton;
    }

    /**
     * Also unchecks every registered external button.
     */
    void deselectTools() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ToolButton) ((ToolButton) child).setChecked(false);
        }
        for (CompoundButton button : externalButtons.keySet()) {
            button.setChecked(false);
        }
    }

    private void checkExternalButtons(int type) {
        for (Map.Entry<CompoundButton, Integer> entry : externalButtons.entrySet()) {
            // Unboxes the stored type and compares the values.
            if (entry.getValue() == type) entry.getKey().setChecked(true);
        }
    }

    void clearAction() {
        clickButtonsListener.clearAction();
    }

    // outside toolbar mode 0 all pens share one size
    void distributeSize(PenState penState) {
        if (toolbarMode == 0) return;
        // For example, a 1.5 mm edit sets every pen to 1.5 mm and redraws its icon.
        commonPenSize = penState.size;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ToolButton && ((ToolButton) child).isPen()) {
                ((ToolButton) child).penState.size = commonPenSize;
                ((ToolButton) child).createPenIcon();
            }
        }
    }

    public void registerExternalButton(CompoundButton button, int type) {
        externalButtons.put(button, type);
    }

    /**
     * Click: the next pen chosen recolours the selection. Long press: the chosen pen also
     * recolours every later selection, until another tool is chosen.
     */
    public void wfActivateChangePen(boolean longPress) {
        wfState = longPress ? WF_CHANGE_PEN_CONTINUOUS : WF_CHANGE_PEN_ONCE;
        wfPen = null;
        // Checked external buttons show that the workflow is waiting for a pen.
        checkExternalButtons(ToolButton.TOOL_CHANGE_SELECTION_COLOR);
    }

    public boolean wfChangePenContinuousRecoloringActive() {
        return wfState == WF_CHANGE_PEN_CONTINUOUS;
    }

    // before a pen is chosen wfPen is null, which the listener reports as no pen
    public void wfChangePenOfSelection() {
        clickButtonsListener.changePenOfSelection(wfPen);
    }

    // draws with the picked colour and size on an extra pen placed after the pens
    public void wfActivateColorPicker(PenState penState) {
        // A picked colour ends any change-pen workflow.
        wfState = WF_NONE;
        if (pickedPen == null) {
            // Pens fill children 0 to length-1, so this slot sits right after them, and its index
            // is one past the last pen's.
            pickedPen = addTool(defaultPenColors.length);
        }
        // Each later pick redefines the same button instead of adding another.
        pickedPen.createPen(this, defaultPenColors.length, penState, this::toolAction);
    }

    public void adaptForStylus(float factor) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ToolButton) ((ToolButton) child).reinit();
        }
        // a tool hidden for the stylus gives way to the first pen
        if (activeButton != null && activeButton.getVisibility() != VISIBLE) {
            findTool(ToolButton.TOOL_PEN, -1).toolSelected(false);
        }
    }

    public void saveToolbarState() {
        // Nothing is saved until a tool has been handed to the listener.
        if (activeButton == null) return;
        prefs.edit()
                .putInt("ToolbarToolType", activeButton.type)
                .putInt("ToolbarToolIndex", activeButton.index)
                .apply();
    }

    /**
     * Each kind of tool updates its icon its own way; all of them get the text colour.
     */
    public void applyLightIcons(boolean light) {
        applyLightIcons = light;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof ToolButton)) continue;
            ToolButton button = (ToolButton) child;
            button.setTextColor(ContextCompat.getColor(getContext(), light ? R.color.lib_tool_text_light : R.color.lib_tool_text_dark));
            switch (button.type) {
                case ToolButton.TOOL_PEN:
                    button.applyLightIcons();
                    break;
                case ToolButton.TOOL_ERASER:
                    button.setEraserIcon(light);
                    break;
                case ToolButton.TOOL_SELECTION:
                    button.setSelectionIcon(light);
                    break;
                case ToolButton.TOOL_DRAG_CANVAS:
                    button.setButtonDrawable(light ? R.drawable.ic_tool_drag_canvas_light_stated : R.drawable.ic_tool_drag_canvas_stated);
                    break;
            }
        }
    }
}
