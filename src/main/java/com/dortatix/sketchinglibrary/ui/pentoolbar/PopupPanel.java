/*
 * Builds a dialog for each tool from one shared layout and hides the sections that do not apply.
 * Pens get size, colour swatches and, in toolbar mode 0, the pen or marker type. The eraser gets
 * size and a soft or hard mode, and selection gets only the mode. Every dialog edits a copy made
 * with PenState's copy constructor, and all of its listeners write into that copy. Only OK passes
 * the copy to the matching ToolButton method, so Cancel leaves the tool unchanged. The size seek
 * bar works in tenths of a millimetre.
 */
package com.dortatix.sketchinglibrary.ui.pentoolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dortatix.sketchinglibrary.PenState;
import com.dortatix.sketchinglibrary.R;
import com.dortatix.sketchinglibrary.utils.ColorConversion;

/**
 * Options dialogs of the pen, eraser and selection tools. OK hands an edited copy of the tool's
 * PenState back to the ToolButton.
 */
public final class PopupPanel {
    // sizes in mm, in steps of 0.1 mm
    private static final float MAX_PEN_SIZE = 20f;
    /**
     * Gives a seek bar maximum of 499, that is 50.0 mm.
     */
    private static final float MAX_ERASER_SIZE = 50f;

    public static void changePen(ToolButton toolButton, PenState penState, Context context, ToolbarLayout toolbarLayout) {
        PenState newPenState = new PenState(penState);
        View view = LayoutInflater.from(context).inflate(R.layout.lib_popup_panel, null);
        initSize(view, newPenState, MAX_PEN_SIZE);
        initColors(view, newPenState, toolbarLayout.applyLightIcons);
        // pen types are kept per pen only in toolbar mode 0
        RadioGroup type = view.findViewById(R.id.lib_popup_type);
        type.setVisibility(toolbarLayout.toolbarMode == 0 ? View.VISIBLE : View.GONE);
        type.check(newPenState.isMarker() ? R.id.lib_popup_type_marker : R.id.lib_popup_type_pen);
        // The group only holds the pen and marker buttons, so any id other than marker sets
        // TOOL_PEN.
        type.setOnCheckedChangeListener((group, id) -> newPenState.toolType = id == R.id.lib_popup_type_marker ? PenState.TOOL_MARKER : PenState.TOOL_PEN);
        // Pens have no soft or hard mode.
        view.findViewById(R.id.lib_popup_mode).setVisibility(View.GONE);
        // The title is taken from the state as it was before editing.
        show(context, penState.getName(context), view, () -> toolButton.changePen(newPenState));
    }

    public static void changeEraser(ToolButton toolButton, PenState penState, Context context, ToolbarLayout toolbarLayout) {
        PenState newPenState = new PenState(penState);
        View view = LayoutInflater.from(context).inflate(R.layout.lib_popup_panel, null);
        initSize(view, newPenState, MAX_ERASER_SIZE);
        view.findViewById(R.id.lib_popup_colors_scroll).setVisibility(View.GONE);
        view.findViewById(R.id.lib_popup_type).setVisibility(View.GONE);
        initMode(view, newPenState, R.string.tool_eraser_soft, R.string.tool_eraser_strokes);
        show(context, context.getString(R.string.tool_eraser), view, () -> toolButton.changeEraser(newPenState));
    }

    public static void changeSelection(ToolButton toolButton, PenState penState, Context context, ToolbarLayout toolbarLayout) {
        PenState newPenState = new PenState(penState);
        View view = LayoutInflater.from(context).inflate(R.layout.lib_popup_panel, null);
        view.findViewById(R.id.lib_popup_size_text).setVisibility(View.GONE);
        view.findViewById(R.id.lib_popup_size).setVisibility(View.GONE);
        view.findViewById(R.id.lib_popup_colors_scroll).setVisibility(View.GONE);
        view.findViewById(R.id.lib_popup_type).setVisibility(View.GONE);
        initMode(view, newPenState, R.string.tool_selection_soft, R.string.tool_selection_strict);
        show(context, context.getString(R.string.tool_selection), view, () -> toolButton.changeSelection(newPenState));
    }

    private static void show(Context context, String title, View view, Runnable apply) {
        // Cancel has no listener and only closes the dialog, so the edited copy is dropped.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> apply.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void initSize(View view, PenState penState, float maxSize) {
        TextView text = view.findViewById(R.id.lib_popup_size_text);
        SeekBar seekBar = view.findViewById(R.id.lib_popup_size);
        text.setText(view.getContext().getString(R.string.lib_popup_size, Utils.printFloat2(penState.size)));
        // progress 0 is 0.1 mm
        seekBar.setMax(Math.round(maxSize * 10) - 1);
        // A size that is not a multiple of 0.1 rounds to the nearest step. For example, 2.35 gives
        // round(23.5) - 1 = 23. The text still shows the exact size until the user moves the bar.
        seekBar.setProgress(Math.round(penState.size * 10) - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress reports fromUser false, so the initial setup does not overwrite the
                // size. Only the user's drags change it.
                if (!fromUser) return;
                // After any drag the size is a multiple of 0.1 mm, from 0.1 up to the maximum.
                penState.size = (progress + 1) / 10f;
                text.setText(view.getContext().getString(R.string.lib_popup_size, Utils.printFloat2(penState.size)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // light icons mean dark mode, where pens hold colours converted for the dark background
    private static void initColors(View view, PenState penState, boolean lightIcons) {
        Context context = view.getContext();
        LinearLayout colors = view.findViewById(R.id.lib_popup_colors);
        TypedArray palette = context.getResources().obtainTypedArray(R.array.lib_pen_palette);
        // 32 dp in pixels for each square swatch.
        int swatchSize = (int) (32 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < palette.length(); i++) {
            int color = palette.getColor(i, Color.BLACK);
            // The swatch shows and stores the converted colour, so it matches what a pen holds in
            // dark mode.
            if (lightIcons) color = ColorConversion.convertColorLight2Dark(color);
            View swatch = new View(context);
            // The tag is the colour read back by the click handler and by markColor.
            swatch.setTag(color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(swatchSize / 8, 0, swatchSize / 8, 0);
            colors.addView(swatch, params);
            swatch.setOnClickListener(v -> {
                // the pen keeps its transparency, e.g. a marker's
                penState.color = ((int) v.getTag() & 0x00FFFFFF) | (penState.color & 0xFF000000);
                markColor(colors, penState.color);
            });
        }
        palette.recycle();
        // Marks the pen's current colour before any click.
        markColor(colors, penState.color);
    }

    private static void markColor(LinearLayout colors, int penColor) {
        // One dp in pixels. A selected swatch gets a 4 dp border, the others 1 dp.
        int border = (int) colors.getResources().getDisplayMetrics().density;
        for (int i = 0; i < colors.getChildCount(); i++) {
            View swatch = colors.getChildAt(i);
            int color = (int) swatch.getTag();
            // Compares RGB only, so the pen's alpha does not stop a match. If no swatch matches,
            // none is marked, and equal swatches are all marked.
            boolean selected = (color & 0x00FFFFFF) == (penColor & 0x00FFFFFF);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setStroke(selected ? border * 4 : border, ContextCompat.getColor(colors.getContext(),
                    selected ? R.color.lib_tool_checked : R.color.lib_swatch_border));
            swatch.setBackground(drawable);
        }
    }

    private static void initMode(View view, PenState penState, int softText, int hardText) {
        RadioGroup mode = view.findViewById(R.id.lib_popup_mode);
        ((RadioButton) view.findViewById(R.id.lib_popup_mode_soft)).setText(softText);
        ((RadioButton) view.findViewById(R.id.lib_popup_mode_hard)).setText(hardText);
        // The check is made before the listener is attached, so it causes no write back.
        mode.check(penState.softMode ? R.id.lib_popup_mode_soft : R.id.lib_popup_mode_hard);
        mode.setOnCheckedChangeListener((group, id) -> penState.softMode = id == R.id.lib_popup_mode_soft);
    }
}
