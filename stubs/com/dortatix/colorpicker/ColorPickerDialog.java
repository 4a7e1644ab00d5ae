// Stand-in for the outside library com.dortatix.colorpicker, which no package registry serves.
// Written for this project from its caller (ui.DialogTaskList); not the library's code.
package com.dortatix.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a preview of the chosen colour and a grid of colour swatches. Tapping a swatch
 * chooses its colour; the positive button hands the chosen colour to its listener.
 */
public class ColorPickerDialog {
    private static final int[] SWATCHES = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
            0xFF2196F3, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50,
            0xFFCDDC39, 0xFFFFC107, 0xFFFF9800, 0xFF795548,
    };
    private static final int COLUMNS = 4;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final Context context;
    private int color = Color.RED;
    private String negativeText;
    private DialogInterface.OnClickListener negativeListener;
    private String positiveText;
    private OnColorSelectedListener positiveListener;

    public ColorPickerDialog(Context context) {
        this.context = context;
    }

    public ColorPickerDialog setInitialColor(int color) {
        this.color = color;
        return this;
    }

    public ColorPickerDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public ColorPickerDialog setPositiveButton(String text, OnColorSelectedListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public void show() {
        float density = context.getResources().getDisplayMetrics().density;
        int gap = Math.round(8 * density);
        int size = Math.round(48 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(gap * 3, gap * 2, gap * 3, 0);

        View preview = new View(context);
        preview.setBackgroundColor(color);
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
        previewParams.bottomMargin = gap;
        content.addView(preview, previewParams);

        LinearLayout row = null;
        for (int i = 0; i < SWATCHES.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                content.addView(row);
            }
            int swatchColor = SWATCHES[i];
            View swatch = new View(context);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(swatchColor);
            circle.setStroke(Math.round(density), Color.GRAY);
            swatch.setBackground(circle);
            swatch.setOnClickListener(v -> {
                color = swatchColor;
                preview.setBackgroundColor(swatchColor);
            });
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(size, size);
            swatchParams.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
            row.addView(swatch, swatchParams);
        }

        new AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(negativeText, negativeListener)
                .setPositiveButton(positiveText,
                        (dialog, which) -> positiveListener.onColorSelected(color))
                .show();
    }
}
