/*
 * A checkable toolbar button that stands for one drawing tool. It keeps that tool's PenState,
 * saves pen and eraser settings to the default SharedPreferences under keys suffixed with the
 * button's index, and draws its own icon. Constructors leave the collaborators null, so one of
 * loadPen, createPen, initEraser or initTool must run first; each of them calls init. A click
 * deselects the other tools through ToolbarLayout, checks this button and forwards it to the
 * ToolCallback. The change* methods, reached from PopupPanel, update the state, persist it, redraw
 * the icon and notify the callback again.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.R;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchinglibrary.utils.SPenSupport;

public class ToolButton extends CompoundButton {
    /**
     * Values for type. reinit, toString, savePenSize and toolLongClick switch on them, and most
     * values get no special handling there.
     */
    public static final int TOOL_PEN = 0;
    public static final int TOOL_ERASER = 1;
    public static final int TOOL_SELECTION = 2;
    public static final int TOOL_DRAG_CANVAS = 3;
    public static final int TOOL_INSERT_SPACE = 4;
    public static final int TOOL_CLEAR_SELECTION = 5;
    public static final int TOOL_UNDO = 6;
    public static final int TOOL_REDO = 7;
    public static final int TOOL_CUT = 8;
    public static final int TOOL_PASTE = 9;
    public static final int TOOL_CHANGE_SELECTION_COLOR = 10;
    public static final int TOOL_NEW_PEN = 11;
    public static final int TOOL_COLOR_PICKER = 12;


    /**
     * Suffix for preference keys such as "PenColor" + index and the position into
     * defaultPenColors; initTool sets it to -1.
     */
    int index;
    /**
     * A fresh object per button, created in init; createPen copies fields into it instead of
     * keeping the caller's instance.
     */
    PenState penState;
    int type;

    private SharedPreferences prefs;
    private ToolbarLayout toolbarLayout;
    /**
     * Called by toolSingleClick each time this tool is picked or its settings change.
     */
    private ToolbarLayout.ToolCallback action;


    /**
     * None of the constructors call init, so prefs, toolbarLayout and action stay null until an
     * init method runs.
     */
    public ToolButton(Context context) {
        super(context);
    }

    public ToolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shared setup for every init path. A plain click selects the tool with the pen hint shown; a
     * long click goes to toolLongClick.
     */
    private void init(ToolbarLayout toolbarLayout, int type, int index, ToolbarLayout.ToolCallback action) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.toolbarLayout = toolbarLayout;
        this.action = action;
        this.type = type;
        this.index = index;
        penState = new PenState();
        setOnClickListener(v -> toolSelected(true));
        setOnLongClickListener(v -> toolLongClick());
    }

    /**
     * load reads toolbarLayout fields, so init must run before it, and createPenIcon needs the
     * loaded color and size.
     */
    public void loadPen(ToolbarLayout toolbarLayout, int index, ToolbarLayout.ToolCallback action) {
        init(toolbarLayout, TOOL_PEN, index, action);
        load();
        createPenIcon();
    }

    /**
     * Copies only toolType, color and size, so softMode keeps its default. toolSelected then makes
     * the new pen active at once, deselecting the others and firing the callback. Nothing is saved
     * here.
     */
    public void createPen(ToolbarLayout toolbarLayout, int index, PenState penState, ToolbarLayout.ToolCallback action) {
        init(toolbarLayout, TOOL_PEN, index, action);
        this.penState.toolType = penState.toolType;
        this.penState.color = penState.color;
        this.penState.size = penState.size;
        this.createPenIcon();
        this.toolSelected(false);
    }

    /**
     * loadEraserSize checks type, so init must set TOOL_ERASER before it is called, or the size
     * comes back as 0.
     */
    public void initEraser(ToolbarLayout toolbarLayout, int index, ToolbarLayout.ToolCallback action) {
        init(toolbarLayout, TOOL_ERASER, index, action);
        penState.toolType = PenState.TOOL_ERASER;
        penState.size = loadEraserSize();
        penState.softMode = prefs.getBoolean("EraserSoft" + index, false);
        setEraserIcon(toolbarLayout.applyLightIcons);
    }

    /**
     * Non-pen tools get index -1 and take their look from reinit.
     */
    public void initTool(ToolbarLayout toolbarLayout, int type, ToolbarLayout.ToolCallback action) {
        init(toolbarLayout, type, -1, action);
        reinit();
    }

    /**
     * Selection stores "SelectionHard", so soft mode is its inverse. The drag-canvas button is
     * hidden when SPenSupport reports a pen-friendly setup. Other types are left unchanged.
     */
    public void reinit() {
        switch (type) {
            case TOOL_SELECTION:
                this.penState.softMode = !prefs.getBoolean("SelectionHard", false);
                setSelectionIcon(toolbarLayout.applyLightIcons);
                break;
            case TOOL_DRAG_CANVAS:
                this.setVisibility(SPenSupport.penFriendly(getContext()) ? GONE : VISIBLE);
                break;
        }
    }

    @Override
    public String toString() {
        switch (type) {
            case TOOL_PEN:
                return "[" + index + "] Pen (" + penState.getName(getContext()) + ")" + penState.size + "mm, "
                        + com.dortatix.sketchinglibrary.Utils.colorToStr(penState.color);
            case TOOL_ERASER:
                return "[" + index + "] Eraser " + penState.size;
            case TOOL_SELECTION:
                return "[" + index + "] Selection";
            case TOOL_DRAG_CANVAS:
                return "[" + index + "] Drag canvas";
            case TOOL_INSERT_SPACE:
                break;
            case TOOL_CLEAR_SELECTION:
                return "[" + index + "] Clear selection";
            case TOOL_UNDO:
                break;
            case TOOL_REDO:
                break;
            case TOOL_CUT:
                break;
            case TOOL_PASTE:
                break;
            case TOOL_CHANGE_SELECTION_COLOR:
                return "[" + index + "] Change pen";
            case TOOL_NEW_PEN:
                break;
        }
        return "[" + index + "] unknown";
    }

    /**
     * Writes type, size and color; loading them back is done by load.
     */
    void save() {
        savePenType();
        savePenSize();
        savePenColor();
    }

    private void savePenType() {
        prefs.edit().putInt("PenType" + index, penState.toolType).apply();
    }

    //save pen color and theme
    private void savePenColor() {
        // The theme is stored next to the color so applyLightIcons can tell which theme the color
        // was saved for.
        prefs.edit()
                .putInt("PenColor" + index, penState.color)
                .putBoolean("PenTheme" + index, toolbarLayout.applyLightIcons)
                .apply();
    }

    /**
     * Color falls back from the saved value to defaultPenColors[index], then to red; index 7 with
     * five defaults and nothing saved gets red.
     */
    private void load() {
        //load color
        String colorKey = "PenColor" + index;
        if (prefs.contains(colorKey)) {
            penState.color = prefs.getInt(colorKey, Color.RED);
        } else {
            if (index < toolbarLayout.defaultPenColors.length) {
                penState.color = toolbarLayout.defaultPenColors[index];
            } else {
                penState.color = Color.RED;
            }
        }
        //load pen type (discard if not right mode)
        if (toolbarLayout.toolbarMode == 0) {
            String penTypeKey = "PenType" + index;
            if (prefs.contains(penTypeKey)) {
                penState.toolType = prefs.getInt(penTypeKey, PenState.TOOL_PEN);
            } else {
                penState.toolType = PenState.TOOL_PEN;
            }
        } else {
            // Outside mode 0 the saved type is ignored and every pen is a plain pen.
            penState.toolType = PenState.TOOL_PEN;
        }
        //load pen size
        if (toolbarLayout.toolbarMode == 0) {
            String penSizeKey = "PenSize" + index;
            if (prefs.contains(penSizeKey)) {
                penState.size = prefs.getFloat(penSizeKey, toolbarLayout.commonPenSize);
            } else {
                //read default types and sizes
                penState.size = -1;
                // size was set to -1 as a marker. Only an entry "Marker" at this index changes it
                // (to a 5 marker); otherwise it stays -1 and the check below picks the default
                // pen.
                try {
                    TypedArray arrTypes = getContext().getResources().obtainTypedArray(toolbarLayout.defaultPenTypesID);
                    if (index < arrTypes.length() && arrTypes.getString(index).equals("Marker")) {
                        penState.toolType = PenState.TOOL_MARKER;
                        penState.size = 5f;
                    }
                    arrTypes.recycle();
                } catch (Exception e) {
                    // Any failure while reading the defaults leaves size at -1, so the default-pen
                    // fallback applies.
                    Log.e("MyApp", "Error on reading default values " + e.toString());
                }
                //no type or not recognized, use default pen
                if (penState.size <= 0f) {
                    penState.toolType = PenState.TOOL_PEN;
                    penState.size = PenState.getPenDefaultSize(getContext());
                }
            }
        } else {
            // Outside mode 0 all pens share commonPenSize.
            penState.size = toolbarLayout.commonPenSize;
            penState.toolType = PenState.TOOL_PEN;
        }
    }

    /**
     * In mode 0 each pen has its own float key. Otherwise one shared string "PenSize" is written
     * with printFloat at threshold 6: 0.5 becomes "0.500000" and 2.5 becomes "2.50000". Types
     * other than pen and eraser write nothing.
     */
    private void savePenSize() {
        switch (type) {
            case TOOL_PEN:
                if (toolbarLayout.toolbarMode == 0) {
                    prefs.edit().putFloat("PenSize" + index, penState.size).apply();
                } else {
                    prefs.edit().putString("PenSize", Utils.printFloat(penState.size, 6)).apply();
                }
                break;
            case TOOL_ERASER:
                if (!toolbarLayout.secondEraser) {
                    prefs.edit().putFloat("EraserSize" + index, penState.size).apply();
                } else {
                    prefs.edit().putString("EraserSize", Utils.printFloat(penState.size, 6)).apply();
                }
                break;
        }
    }

    /**
     * A stored size of zero or less is replaced by defaultEraserSizeMm. With secondEraser the
     * stored value is not read at all.
     */
    private float loadEraserSize() {
        if (type == TOOL_ERASER) {
            float eraserSize = 0f;
            if (!toolbarLayout.secondEraser) {
                eraserSize = prefs.getFloat("EraserSize" + index, toolbarLayout.defaultEraserSizeMm);
                if (eraserSize <= 0f) eraserSize = toolbarLayout.defaultEraserSizeMm;
            } else {
                eraserSize = toolbarLayout.defaultEraserSizeMm;
            }
            return eraserSize;
        } else {
            return 0f;
        }
    }

    //create a circle icon from the pen color
    public void createPenIcon() {
        // Stacks layers on a 32 dp square bitmap: tinted base shape, opaque inner shape for
        // translucent colors, outline and optional size text. From it a two-state drawable is
        // built.
        int penColor = penState.color;
        float size = penState.size;
        // With a density of 2 this gives 64 px.
        int baseSize = (int) (getResources().getDisplayMetrics().density * 32);
        Bitmap bitmap = Bitmap.createBitmap(baseSize, baseSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //semi transparent base circle
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), penState.isMarker() ? R.drawable.ic_tool_pen_square : R.drawable.ic_tool_pen_circle_normal, null);
        // The matrix drops the source RGB and puts in the pen color, and scales the source alpha
        // by the pen alpha; a pen alpha of 128 draws the shape at about half opacity.
        drawable.setColorFilter(new ColorMatrixColorFilter(new float[]{
                0, 0, 0, 0, Color.red(penColor),
                0, 0, 0, 0, Color.green(penColor),
                0, 0, 0, 0, Color.blue(penColor),
                0, 0, 0, Color.alpha(penColor) / 255f, 0}));
        drawDrawableOnCanvas(canvas, drawable);
        //small opaque circle icon (if semitransparent)
        if (Color.alpha(penColor) < 255) {
            // Same tint but with alpha factor 1, so a translucent pen still shows its full hue in
            // the middle.
            drawable = ResourcesCompat.getDrawable(getResources(), penState.isMarker() ? R.drawable.ic_tool_pen_square2 : R.drawable.ic_tool_pen_circle_small_internal, null);
            drawable.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    0, 0, 0, 0, Color.red(penColor),
                    0, 0, 0, 0, Color.green(penColor),
                    0, 0, 0, 0, Color.blue(penColor),
                    0, 0, 0, 1f, 0}));
            drawDrawableOnCanvas(canvas, drawable);
        }

        //fixed outline
        drawable = ResourcesCompat.getDrawable(getResources(), penState.isMarker() ? R.drawable.ic_tool_pen_square_outline : R.drawable.ic_tool_pen_circle_outline, null);
        drawDrawableOnCanvas(canvas, drawable);
        //add pen size
        if (toolbarLayout.toolbarMode == 0) {
            // Size text appears only in mode 0, because other modes use one shared size.
            drawTextOnCircle(size, bitmap, canvas, getContext());
        }
        //create selectable button
        Drawable drawableUnselected = new BitmapDrawable(getResources(), bitmap);
        Bitmap bitmapSelected = Bitmap.createBitmap(bitmap);
        canvas = new Canvas(bitmapSelected);
        drawDrawableOnCanvas(canvas, ResourcesCompat.getDrawable(getResources(), penState.isMarker() ? R.drawable.ic_tool_selected_square : R.drawable.ic_tool_selected_circle, null));
        Drawable drawableSelected = new BitmapDrawable(getResources(), bitmapSelected);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable takes the first matching entry, so the unchecked entry must come
        // before the empty state set, which then matches the checked state.
        states.addState(new int[]{-android.R.attr.state_checked}, drawableUnselected);
        states.addState(new int[]{}, drawableSelected);
        setButtonDrawable(states);
    }

    private static void drawTextOnCircle(float size, Bitmap bitmap, Canvas canvas, Context context) {
        // 4 pt converted by densityDpi; at 320 dpi that is about 17.8 px.
        float fontSize = Utils.convertPtToPixel(context, 4);
        //white text
        Paint textPaint = new Paint() {{
            setColor(Color.WHITE);
            setStyle(Paint.Style.FILL);
            setStrokeWidth(0);
            setTextSize(fontSize);
        }};
        //grey stroke
        Paint stroke = new Paint() {{
            setColor(0x88888888);
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(5);
            setTextSize(fontSize);
            setAntiAlias(true);
        }};
        Rect bounds = new Rect();
        // Short form of the size, such as "0.5" or "2".
        String strSize = Utils.printFloat2(size);
        textPaint.getTextBounds(strSize, 0, strSize.length(), bounds);
        float width = textPaint.measureText(strSize);

        // The grey stroke is drawn first so the white fill sits on top of it as an outline. The
        // baseline is half the text height below the center, and x is shifted slightly left of
        // center.
        canvas.drawText(strSize, bitmap.getWidth() / 2f - width * 0.55f, bitmap.getHeight() / 2f + bounds.height() / 2f, stroke);
        canvas.drawText(strSize, bitmap.getWidth() / 2f - width * 0.55f, bitmap.getHeight() / 2f + bounds.height() / 2f, textPaint);
    }

    //draws a drawable stretched over the whole canvas
    private static void drawDrawableOnCanvas(Canvas canvas, Drawable drawable) {
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
    }

    /**
     * Order matters: clear the other buttons, check this one, then notify the callback.
     */
    void toolSelected(boolean showPenHint) {
        toolbarLayout.deselectTools();
        setChecked(true);
        toolSingleClick(showPenHint);
    }

    void toolSingleClick(boolean showPenHint) {
        action.action(this, showPenHint);
    }

    /**
     * A long click on a button that is not selected only selects it. On the selected button it
     * vibrates, then a pen starts a drag with itself as local state, an eraser calls clearAction
     * and selection opens its dialog. Returning true keeps a click from also firing.
     */
    boolean toolLongClick() {
        if (!equals(toolbarLayout.getSelectedButton())) {
            toolSelected(false);
        } else {
            Utils.vibrate(getContext());
            switch (type) {
                case TOOL_PEN:
                    //DRAG AND DROP
                    startDrag(new ClipData("pen", new String[]{"text/plain"}, new ClipData.Item("")), new View.DragShadowBuilder(this), this, 0);
                    break;
                case TOOL_ERASER:
                    toolbarLayout.clearAction();
                    break;
                case TOOL_SELECTION:
                    changeSelectionDialog();
                    break;
            }
        }
        return true;//consume the long click
    }

    void changePenDialog() {
        PopupPanel.changePen(this, penState, getContext(), toolbarLayout);
    }

    void changePen(PenState newPenState) {
        // distributeSize gets the new state so other pens can pick up the size; then it saves,
        // redraws and notifies.
        penState.copyContents(newPenState);
        toolbarLayout.distributeSize(newPenState);
        save();
        createPenIcon();
        toolSingleClick(false);
    }

    /**
     * Color is saved together with the current theme before the icon is redrawn.
     */
    private void changeColor(int color) {
        penState.color = color;
        toolSingleClick(false);
        savePenColor();
        createPenIcon();
    }

    /**
     * Only pens share their size and show it on the icon; an eraser just keeps the new value and
     * saves it.
     */
    void changeSize(float size) {
        penState.size = size;
        if (type == TOOL_PEN) {
            toolbarLayout.distributeSize(penState);
            createPenIcon();
        }
        toolSingleClick(false);
        savePenSize();
    }

    void changeEraserDialog() {
        PopupPanel.changeEraser(this, penState, getContext(), toolbarLayout);
    }

    /**
     * The size is always applied and saved through changeSize. Soft mode is acted on only when it
     * changes: icon, callback, stored "EraserSoft" key and a toast joining the mode and tool
     * strings.
     */
    void changeEraser(PenState newPenState) {
        changeSize(newPenState.size);
        if (penState.softMode != newPenState.softMode) {
            penState.softMode = newPenState.softMode;
            setEraserIcon(toolbarLayout.applyLightIcons);
            toolSingleClick(false);
            prefs.edit().putBoolean("EraserSoft" + index, penState.softMode).apply();
            Toast.makeText(getContext(),
                    (penState.softMode ? getContext().getString(R.string.tool_eraser_soft) : getContext().getString(R.string.tool_eraser_strokes))
                            + " " + getContext().getString(R.string.tool_eraser),
                    Toast.LENGTH_SHORT).show();
        }
    }

    void changeSelectionDialog() {
        PopupPanel.changeSelection(this, penState, getContext(), toolbarLayout);
    }

    void changeSelection(PenState newPenState) {
        if (penState.softMode != newPenState.softMode) {
            penState.softMode = newPenState.softMode;
            // The listener gets hard mode, the inverse of softMode, matching the "SelectionHard"
            // key read in reinit.
            toolbarLayout.clickButtonsListener.setSelectionHardMode(!penState.softMode);
            setSelectionIcon(toolbarLayout.applyLightIcons);
            toolbarLayout.prefs.edit().putBoolean("SelectionHard", !penState.softMode).apply();
            Toast.makeText(getContext(),
                    (penState.softMode ? getContext().getString(R.string.tool_selection_soft) : getContext().getString(R.string.tool_selection_strict))
                            + " " + getContext().getString(R.string.tool_selection),
                    Toast.LENGTH_SHORT).show();
        }
    }

    void setEraserIcon(boolean light) {
        // Picks one of four stated drawables from softMode and the light flag.
        setButtonDrawable(penState.softMode ? (light ? R.drawable.ic_tool_eraser_soft_light_stated : R.drawable.ic_tool_eraser_soft_stated) : (light ? R.drawable.ic_tool_eraser_hard_light_stated : R.drawable.ic_tool_eraser_hard_stated));
    }

    void setSelectionIcon(boolean light) {
        setButtonDrawable(penState.softMode ? (light ? R.drawable.ic_tool_select_soft_light_stated : R.drawable.ic_tool_select_soft_stated) : (light ? R.drawable.ic_tool_select_hard_light_stated : R.drawable.ic_tool_select_hard_stated));
    }

    //change saved color depending on light icons state
    void applyLightIcons() {
        // The color is converted only when the current theme differs from the theme saved with it.
        // savePenColor then stores the current theme, so a second call does nothing. The tool is
        // reselected only if active, so the new color reaches the callback.
        int newColor = penState.color;
        boolean previouslySavedTheme = prefs.getBoolean("PenTheme" + index, false);
        if (toolbarLayout.applyLightIcons) {
            if (!previouslySavedTheme) newColor = ColorConversion.convertColorLight2Dark(penState.color);
        } else {
            if (previouslySavedTheme) newColor = ColorConversion.convertColorDark2Light(penState.color);
        }
        if (newColor != penState.color) {
            penState.color = newColor;
            savePenColor();
            createPenIcon();
            if (toolbarLayout.isButtonActive(this)) {
                toolSelected(false);
            }
        }
    }


    boolean isPen() {
        return type == TOOL_PEN;
    }
}
