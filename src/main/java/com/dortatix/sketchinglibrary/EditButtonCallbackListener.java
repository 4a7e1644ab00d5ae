package com.dortatix.sketchinglibrary;

/**
 * Handed out by an edit panel for one of its buttons: positive() enables the button and
 * negative() disables it.
 */
public interface EditButtonCallbackListener {
    void positive();

    void negative();
}
