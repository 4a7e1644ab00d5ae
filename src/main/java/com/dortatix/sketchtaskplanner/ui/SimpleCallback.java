/*
 * Declares a single-method callback that takes no arguments and returns nothing.
 */
package com.dortatix.sketchtaskplanner.ui;

public interface SimpleCallback {
  void action();
}
