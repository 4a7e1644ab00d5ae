package com.dortatix.sketchinglibrary.utils;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyboard shortcuts: each key code, with the meta keys that must be held, runs its action.
 */
public class KeyMapping {

    public interface KeyAction {
        void action();
    }

    private static class Key {
        final int keyCode;
        final int meta;
        final KeyAction action;

        Key(int keyCode, int meta, KeyAction action) {
            this.keyCode = keyCode;
            this.meta = meta;
            this.action = action;
        }
    }

    private final List<Key> keys = new ArrayList<>();

    public void addKey(int id, String name, int keyCode, int meta, KeyAction action) {
        keys.add(new Key(keyCode, meta, action));
    }

    /**
     * Runs the action of the first key that matches a key press (repeats included) and returns
     * true; false when no key matches. Meta 0 matches with any meta keys held, so "+" typed as
     * Shift and "=" still zooms in.
     */
    public boolean processKeymapping(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        for (Key key : keys) {
            if (key.keyCode == event.getKeyCode() && (event.getMetaState() & key.meta) == key.meta) {
                key.action.action();
                return true;
            }
        }
        return false;
    }
}
