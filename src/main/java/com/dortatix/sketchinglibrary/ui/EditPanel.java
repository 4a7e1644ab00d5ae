package com.dortatix.sketchinglibrary.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dortatix.sketchinglibrary.EditButtonCallbackListener;
import com.dortatix.sketchinglibrary.R;

import java.util.function.Consumer;

/**
 * Paste, undo and redo buttons. The view that owns them wires each one through setCallbacks and
 * enables or disables it through the EditButtonCallbackListener it is given.
 */
public class EditPanel extends LinearLayout {

    public EditPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.lib_edit_panel, this);
    }

    /**
     * button: 2 paste, 3 undo, 4 redo; other numbers have no button here. A button that gets a
     * listener starts disabled.
     */
    public EditPanel setCallbacks(int button, Runnable click, Runnable longClick, Consumer<EditButtonCallbackListener> register) {
        int id;
        switch (button) {
            case 2:
                id = R.id.btn_paste;
                break;
            case 3:
                id = R.id.btn_undo;
                break;
            case 4:
                id = R.id.btn_redo;
                break;
            default:
                return this;
        }
        View view = findViewById(id);
        if (click != null) view.setOnClickListener(v -> click.run());
        if (longClick != null) view.setOnLongClickListener(v -> {
            longClick.run();
            return true;
        });
        if (register != null) {
            EditButtonCallbackListener callback = new EditButtonCallbackListener() {
                @Override
                public void positive() {
                    view.setEnabled(true);
                    view.setAlpha(1f);
                }

                @Override
                public void negative() {
                    view.setEnabled(false);
                    view.setAlpha(0.3f);
                }
            };
            callback.negative();
            register.accept(callback);
        }
        return this;
    }
}
